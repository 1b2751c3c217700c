/*
 * Drives a test server through scripted steps and checks the whole life of a grave: creation on
 * death, placement, access rules, claiming, teleport, commands, protection, holograms, expiry and
 * surviving a restart. Each test sets options with config, acts through run, then checks the
 * grave, world blocks, entity counts and chat lines with the inherited helpers. Deaths with no
 * move step happen at the spawn point, so their chest sits at 0 64 0, which chestAtSpawn and the
 * click steps rely on. Expected texts are Spanish unless a test switches the language to en.
 */
package com.telnenor.gravechestno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnenor.gravechestno.grave.Grave;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class GraveJobsTest extends ServerTest {

    /**
     * Keeps only filled slots and turns each stack into text such as 5xDIAMOND, so assertions
     * compare types and amounts in slot order.
     */
    private static List<String> items(ItemStack[] items) {
        return Arrays.stream(items).filter(Objects::nonNull).map(ItemStack::toString).toList();
    }

    private boolean chestAtSpawn() { return world().getBlockAt(0, 64, 0).getType() == Material.CHEST; }

    /**
     * The top inventory of the open view, or null; the tests read null as a refused click.
     */
    private Inventory openView(String name) {
        return player(name).getOpenInventory() == null ? null : player(name).getOpenInventory().getTopInventory();
    }

    @Test
    void startWritesFilesAndGravesSurviveARestart() throws Exception {
        assertTrue(dataFile("config.yml").exists() && dataFile("lang/es.yml").exists() && dataFile("lang/en.yml").exists());
        assertNotNull(server.getPluginCommand("grave").getExecutor());
        // After restart the grave can only come back from graves.yml through loadAll, which also
        // rebuilds the block cache that isGraveChest reads.
        run("join Steve", "give Steve DIAMOND 5", "die Steve FALL", "restart");

        assertTrue(dataFile("graves.yml").exists());
        assertEquals(List.of("5xDIAMOND"), items(grave("Steve").contents()));
        assertTrue(plugin().graves().isGraveChest(world().getBlockAt(0, 64, 0)));
        // The hologram refresh that loadAll schedules first runs after 20 ticks and respawns the
        // display.
        run("wait 20");
        assertEquals(1, count(EntityType.TEXT_DISPLAY));
    }

    @Test
    void deathPutsItemsArmourOffhandAndXpShareIntoAChest() throws Exception {
        config("xp_save_percent", 50);
        run("join Steve", "give Steve DIAMOND 5", "give Steve DIAMOND_HELMET 1 armor", "give Steve SHIELD 1 offhand",
                "xp Steve 10 0.5", "die Steve FALL");

        Grave g = grave("Steve");
        // The order follows createFromDeath: storage slots, then armor, then the offhand item.
        assertEquals(List.of("5xDIAMOND", "1xDIAMOND_HELMET", "1xSHIELD"), items(g.contents()));
        assertEquals(87, g.storedXp());
        assertTrue(chestAtSpawn());
        // No item entities, because the whole inventory went into the chest instead of dropping.
        assertEquals(0, count(EntityType.ITEM));
        assertEquals("[GraveChestNO] Has muerto por una caída. Tu tumba está en 0 64 0.", last("Steve"));
    }

    @Test
    void noGraveWithoutPermissionWithKeptInventoryOrWithNothingToKeep() throws Exception {
        // Without the use permission the death drops normally, leaving one item entity.
        run("join Steve", "perm Steve gravechestno.use false", "give Steve DIAMOND 1", "die Steve FALL");
        assertNull(grave("Steve"));
        assertEquals(1, count(EntityType.ITEM));

        // With permission but nothing carried there is nothing to keep, so no grave is made.
        run("perm Steve gravechestno.use true", "die Steve FALL");
        assertNull(grave("Steve"));

        // A LOW priority listener keeps the inventory, and the plugin then makes no grave.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void keep(PlayerDeathEvent e) { e.setKeepInventory(true); }
        }, plugin());
        run("give Steve DIAMOND 1", "die Steve FALL");
        assertNull(grave("Steve"));
    }

    @Test
    void killerIsCreditedDirectlyByArrowByMobTypeAndWithinTheCombatWindow() throws Exception {
        run("join Steve", "join Alex");
        run("give Steve DIAMOND 1", "die Steve ENTITY_ATTACK Alex");
        assertEquals(player("Alex").getUniqueId(), grave("Steve").killerUuid());
        // An arrow credits its shooter, and the mob case below credits the entity type instead of
        // a player.
        run("give Steve DIAMOND 1", "hit Alex Steve arrow", "die Steve PROJECTILE");
        assertEquals("Alex", grave("Steve").killerPlayer());
        run("give Steve DIAMOND 1", "die Steve ENTITY_ATTACK ZOMBIE");
        assertEquals("ZOMBIE", grave("Steve").killerEntityType());
        assertTrue(last("Steve").contains("Has muerto por Zombi."));
        // A hit shortly before a fall death still credits the hitter.
        run("give Steve DIAMOND 1", "hit Alex Steve", "die Steve FALL");
        assertEquals("Alex", grave("Steve").killerPlayer());

        // With a zero combat window that earlier hit no longer counts.
        config("combat_killer_window_seconds", 0);
        run("give Steve DIAMOND 1", "hit Alex Steve", "die Steve FALL");
        assertNull(grave("Steve").killerPlayer());
    }

    @Test
    void lavaDeathGoesBesideTheLavaAndVoidDeathToTheSurface() throws Exception {
        // Lava sits at y 63, so the chest must land at y 64 and one block from it horizontally, as
        // findPlace tries findSafeNearLavaEdge first for lava deaths.
        run("join Steve", "block 5 63 5 LAVA", "move Steve 5.5 63 5.5", "give Steve DIAMOND 1", "die Steve LAVA");
        Location l = grave("Steve").graveLocation();
        assertEquals(64, l.getBlockY());
        assertEquals(1, Math.max(Math.abs(l.getBlockX() - 5), Math.abs(l.getBlockZ() - 5)));
        assertTrue(last("Steve").contains("junto a la lava"));

        // Below the world floor findPlace searches toward the surface with findSafeNear, so the
        // chest ends at 20 64 20 above the death column.
        run("move Steve 20.5 -70 20.5", "give Steve DIAMOND 1", "die Steve VOID");
        l = grave("Steve").graveLocation();
        assertEquals(List.of(20, 64, 20), List.of(l.getBlockX(), l.getBlockY(), l.getBlockZ()));
        assertTrue(last("Steve").contains("en la superficie"));
    }

    @Test
    void accessModesDecideWhoOpensTheGrave() throws Exception {
        run("join Steve", "join Alex", "join Eve", "give Steve DIAMOND 1", "die Steve ENTITY_ATTACK Alex");
        // The default mode admits only the owner, even when the clicker is the credited killer.
        run("click Alex 0 64 0");
        assertNull(openView("Alex"));
        assertTrue(last("Alex").contains("Solo el dueño puede"));

        // KILLER mode also admits the credited killer, until quitting forfeits that right through
        // forfeitKiller.
        config("access_mode", "KILLER");
        run("click Alex 0 64 0");
        assertNotNull(openView("Alex"));
        run("close Alex", "click Eve 0 64 0");
        assertNull(openView("Eve"));
        assertTrue(last("Eve").contains("o su asesino"));
        run("quit Alex", "join Alex", "click Alex 0 64 0");
        assertNull(openView("Alex"));

        config("access_mode", "PUBLIC");
        run("click Eve 0 64 0");
        assertEquals(List.of("1xDIAMOND"), items(openView("Eve").getContents()));
        config("access_mode", "PRIVATE");
        // In PRIVATE mode an operator still gets in.
        run("close Eve", "op Eve", "click Eve 0 64 0");
        assertNotNull(openView("Eve"));
    }

    @Test
    void protectionBypassDecidesOverAnotherPluginsCancelledClick() throws Exception {
        // This LOWEST listener cancels every interact, as a protection plugin would; the owner
        // still opens the grave, others only once protection_bypass.public is set.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void protect(PlayerInteractEvent e) { e.setCancelled(true); }
        }, plugin());
        config("access_mode", "PUBLIC");
        run("join Steve", "join Alex", "give Steve DIAMOND 1", "die Steve FALL", "click Alex 0 64 0", "click Steve 0 64 0");
        assertNull(openView("Alex"));
        assertNotNull(openView("Steve"));

        config("protection_bypass.public", true);
        run("click Alex 0 64 0");
        assertNotNull(openView("Alex"));
    }

    @Test
    void ownerGetsTheStoredXpAndAnEmptiedGraveIsRemovedOnClose() throws Exception {
        config("xp_save_percent", 100);
        // With 100 percent saved, the 55 stored points match level 5, and clicking the chest gives
        // them back.
        run("join Steve", "give Steve DIAMOND 1", "xp Steve 5", "die Steve FALL", "click Steve 0 64 0");
        assertEquals(5, player("Steve").getLevel());
        assertTrue(player("Steve").messages().contains("[GraveChestNO] Has recuperado 55 puntos de experiencia."));

        // Taking everything and closing leaves empty contents and zero XP, so onInventoryClosed
        // removes the grave, its chest and its hologram.
        run("take Steve", "close Steve");
        assertNull(grave("Steve"));
        assertFalse(chestAtSpawn());
        assertEquals(0, count(EntityType.TEXT_DISPLAY));
    }

    @Test
    void sneakClickGivesTheOwnerWhatFitsAndRefusesOthers() throws Exception {
        config("access_mode", "PUBLIC");
        run("join Steve", "join Alex", "give Steve DIAMOND 5", "die Steve FALL", "click Alex 0 64 0 sneak");
        assertTrue(last("Alex").contains("agachado"));
        assertNull(openView("Alex"));

        // 2240 cobblestone fills 35 storage slots at 64 each and 62 diamonds take the last one
        // with room for 2 more, so 3 of the 5 diamonds stay behind, the count quickClaim returns.
        run("give Steve COBBLESTONE 2240", "give Steve DIAMOND 62", "click Steve 0 64 0 sneak");
        assertTrue(player("Steve").messages().contains("[GraveChestNO] Has recuperado tus objetos. Quedan 3 en la tumba."));
        assertEquals(List.of("3xDIAMOND"), items(openView("Steve").getContents()));
    }

    @Test
    void graveTeleportWaitsChargesAndIsCancelled() throws Exception {
        config("teleport_price", 10.0);
        Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
        run("join Steve", "join Alex", "move Steve 30.5 64 30.5", "give Steve DIAMOND 1", "die Steve FALL");
        // A balance of 5 is below the price of 10, so the request is refused.
        run("money Steve 5", "cmd Steve grave tp");
        assertTrue(last("Steve").contains("Necesitas 10.0"));

        // The second request while one waits is refused, so one charge of 10 leaves 15 after the
        // 60 tick wait.
        run("money Steve 25", "cmd Steve grave tp", "cmd Steve grave tp");
        assertTrue(last("Steve").contains("Ya tienes un teletransporte"));
        run("wait 60");
        assertEquals(30, player("Steve").getLocation().getBlockX());
        assertEquals(15.0, economy.getBalance(player("Steve")));

        // Moving during the delay cancels the teleport, as does the damage case below, so the
        // player stays at x 1.
        run("move Steve 0.5 64 0.5", "cmd Steve grave tp", "move Steve 1.5 64 0.5", "wait 60");
        assertTrue(player("Steve").messages().contains("[GraveChestNO] Teletransporte cancelado: te has movido."));
        run("cmd Steve grave tp", "hit Alex Steve", "wait 60");
        assertTrue(player("Steve").messages().contains("[GraveChestNO] Teletransporte cancelado: has recibido daño."));
        assertEquals(1, player("Steve").getLocation().getBlockX());

        config("teleport_price", 0.0);
        config("teleport_delay_seconds", 0);
        run("cmd Steve grave tp");
        assertEquals(30, player("Steve").getLocation().getBlockX());

        // This listener cancels every teleport; both the instant and the delayed attempt then fail
        // without taking money, so the balance stays 15.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void refuse(PlayerTeleportEvent e) { e.setCancelled(true); }
        }, plugin());
        config("teleport_price", 10.0);
        run("cmd Steve grave tp");
        assertEquals(15.0, economy.getBalance(player("Steve")));
        config("teleport_delay_seconds", 1);
        run("cmd Steve grave tp", "wait 20");
        assertEquals(15.0, economy.getBalance(player("Steve")));
        assertTrue(last("Steve").contains("No se pudo"));
    }

    @Test
    void paidTeleportNeedsVault() throws Exception {
        // A server started with false here has no economy for the paid teleport to use.
        server.shutdown();
        startServer(false);
        config("teleport_price", 10.0);
        run("join Steve", "give Steve DIAMOND 1", "die Steve FALL", "cmd Steve grave tp");
        assertTrue(last("Steve").contains("No hay economía"));
    }

    @Test
    void whereAndRemoveTellRealGraves() throws Exception {
        run("join Steve", "join Alex", "give Steve DIAMOND 2", "die Steve FALL", "cmd Steve grave where");
        assertTrue(last("Steve").contains("Tu tumba está en world 0 64 0"));
        // The default grave_expire_seconds of 7200 goes through formatDurationSeconds as h 2, m 0
        // and 0 seconds.
        assertTrue(last("Steve").endsWith("Expira en 2h 0m 0s."));

        run("cmd Alex grave remove Steve", "cmd console grave remove Nobody");
        assertTrue(last("Alex").contains("No tienes permiso"));
        assertTrue(server.consoleMessages().contains("[GraveChestNO] Nobody no tiene tumbas."));
        // The single item entity afterwards shows the grave's two diamonds were dropped as one
        // stack.
        run("cmd console grave remove Steve");
        assertTrue(last("Steve").contains("Un administrador ha borrado tus tumbas"));
        assertNull(grave("Steve"));
        assertEquals(1, count(EntityType.ITEM));
    }

    @Test
    void cleanupReloadHelpAndTabCompletion() throws Exception {
        // Stone in place of the chest makes cleanup remove the grave without drops; remove already
        // took its hologram, so no orphans remain and the stone stays.
        run("join Steve", "give Steve DIAMOND 1", "die Steve FALL", "block 0 64 0 STONE", "cmd console grave cleanup");
        assertTrue(server.consoleMessages().contains("[GraveChestNO] Limpieza: 1 tumbas y 0 hologramas borrados."));
        assertEquals(Material.STONE, world().getBlockAt(0, 64, 0).getType());

        config("language", "en");
        run("cmd console grave reload", "cmd Steve grave");
        assertTrue(server.consoleMessages().contains("[GraveChestNO] Configuration reloaded."));
        assertTrue(player("Steve").messages().containsAll(List.of("[GraveChestNO] Grave commands:", "/grave tp - teleport to your grave")));

        // Completion lists only subcommands and online names that start with the typed text,
        // ignoring case.
        assertEquals(List.of("remove", "reload"), server.tabComplete(player("Steve"), "grave re"));
        assertEquals(List.of("Steve"), server.tabComplete(player("Steve"), "grave remove st"));
    }

    @Test
    void graveChestsResistEverythingButAnAdminBreak() throws Exception {
        run("join Steve", "join Alex", "give Steve DIAMOND 2", "die Steve FALL");
        // None of these break, blast, burn, piston, flow or change steps removes the chest.
        run("break Alex 0 64 0", "explode 0 64 0", "burn 0 64 0", "piston 0 64 0", "flow 0 64 0", "change 0 64 0");
        assertTrue(chestAtSpawn());
        Block chest = world().getBlockAt(0, 64, 0);
        BlockExplodeEvent explode = new BlockExplodeEvent(chest, new ArrayList<>(List.of(chest)));
        BlockPistonRetractEvent retract = new BlockPistonRetractEvent(chest, List.of(chest));
        // Hand-built events check that an explosion loses the chest from its block list, a piston
        // retract is cancelled and a pickup into an inventory at the chest location is refused.
        InventoryPickupItemEvent pickup = new InventoryPickupItemEvent(new Inventory(null, 27, "Chest", chest.getLocation()));
        call(explode);
        call(retract);
        call(pickup);
        assertTrue(explode.blockList().isEmpty() && retract.isCancelled() && pickup.isCancelled());
        // An ordinary block still breaks for a player who is not an operator.
        run("hopper 0 64 0", "break Alex 3 63 3");
        assertEquals(Material.AIR, world().getBlockAt(3, 63, 3).getType());

        // An operator's break goes through removeGraveAtBlock, which drops the items.
        run("op Alex", "break Alex 0 64 0");
        assertNull(grave("Steve"));
        assertFalse(chestAtSpawn());
        assertEquals(1, count(EntityType.ITEM));
    }

    @Test
    void hologramsFollowTheGraveAreRestoredAndProtected() throws Exception {
        config("xp_save_percent", 100);
        run("join Steve", "give Steve DIAMOND 1", "xp Steve 5", "die Steve FALL");
        TextDisplay holo = (TextDisplay) world().getEntities().stream().filter(e -> e instanceof TextDisplay).findFirst().orElseThrow();
        assertTrue(holo.getText().contains("XP: 55"));
        // The XP was paid out by the click, so the closing update shows XP: 0.
        run("click Steve 0 64 0", "close Steve");
        assertTrue(holo.getText().contains("XP: 0"));

        PlayerInteractAtEntityEvent click = new PlayerInteractAtEntityEvent(player("Steve"), holo);
        EntityDamageEvent damage = new EntityDamageEvent(holo, DamageCause.FIRE);
        call(click);
        call(damage);
        assertTrue(click.isCancelled() && damage.isCancelled());

        // A hologram deleted while its chunk was unloaded is respawned by onChunkLoaded when the
        // chunk comes back.
        run("unload 0 0");
        holo.remove();
        run("load 0 0");
        assertEquals(1, count(EntityType.TEXT_DISPLAY));

        // With text displays off, the next refresh replaces the display with three named entities,
        // one per line.
        config("hologram.use_text_display", false);
        run("wait 20");
        assertEquals(0, count(EntityType.TEXT_DISPLAY));
        List<String> lines = world().getEntities().stream().map(Entity::getCustomName).filter(Objects::nonNull).toList();
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("\u00a76Tumba de"));

        // Deleting graves.yml before loading again leaves three armor stands with no grave, which
        // cleanup counts as orphaned holograms.
        File saved = dataFile("graves.yml");
        server.shutdown();
        assertTrue(saved.delete());
        server.loadPlugin(getClass().getClassLoader());
        run("cmd console grave cleanup");
        assertTrue(server.consoleMessages().contains("[GraveChestNO] Limpieza: 0 tumbas y 3 hologramas borrados."));
        assertEquals(0, count(EntityType.ARMOR_STAND));
    }

    @Test
    void expiredGravesAreRemovedAndDropTheirItems() throws Exception {
        // Reload restarts the expiry task with a one second limit; it compares wall clock time
        // with createdAt, so the test sleeps a real second before the next check.
        config("grave_expire_seconds", 1);
        run("cmd console grave reload", "join Steve", "give Steve DIAMOND 3", "die Steve FALL", "wait 20");
        assertNotNull(grave("Steve"));

        Thread.sleep(1000);
        run("wait 20");
        assertNull(grave("Steve"));
        assertFalse(chestAtSpawn());
        // Expiry removes with drops, so the three diamonds lie on the ground as one stack.
        assertEquals(List.of("3xDIAMOND"), world().getEntities().stream()
                .filter(e -> e instanceof Item).map(e -> ((Item) e).getItemStack().toString()).toList());
    }
}
