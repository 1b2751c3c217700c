// Stand-in (stubs/) server console, not a Minecraft server: one command a line.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Console {
    private static final List<String> ARMOR = List.of("BOOTS", "LEGGINGS", "CHESTPLATE", "HELMET");

    private final Server server;
    private final MemoryEconomy economy;
    private final long msPerTick;

    /** A server in the folder; with vault, a Vault plug-in entry serving an in-memory economy. */
    public Console(File folder, boolean vault, long msPerTick) {
        this.server = new Server(folder);
        this.msPerTick = msPerTick;
        this.economy = vault ? new MemoryEconomy() : null;
        if (vault) {
            server.getPluginManager().addPlugin(() -> "Vault");
            server.getServicesManager().register(Economy.class, economy);
        }
    }

    public Server server() { return server; }

    /** Arguments: the plug-in jars to load, and --no-vault to start without Vault. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        });
        List<String> jars = new ArrayList<>(List.of(args));
        Console console = new Console(new File("server"), !jars.remove("--no-vault"), 50);
        for (String jar : jars) {
            console.server.loadPlugin(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                console.exec(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        console.server.shutdown();
    }

    public void exec(String line) throws Exception {
        String[] a = line.trim().split(" +");
        World w = server.getWorlds().get(0);
        switch (a[0]) {
            case "join" -> server.join(a[1]);
            case "quit" -> server.quit(player(a[1]));
            case "op" -> player(a[1]).setOp(true);
            case "perm" -> player(a[1]).setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "give" -> give(player(a[1]), Material.valueOf(a[2].toUpperCase(Locale.ROOT)),
                    a.length > 3 ? num(a[3]) : 1, a.length > 4 ? a[4] : "");
            case "xp" -> {
                player(a[1]).setLevel(num(a[2]));
                player(a[1]).setExp(a.length > 3 ? Float.parseFloat(a[3]) : 0);
            }
            case "money" -> {
                if (economy == null) System.out.println("no economy: started with --no-vault");
                else economy.setBalance(player(a[1]), Double.parseDouble(a[2]));
            }
            case "move" -> move(player(a[1]), new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            case "hit" -> hit(player(a[1]), player(a[2]), a.length > 3);
            case "die" -> die(player(a[1]), DamageCause.valueOf(a[2].toUpperCase(Locale.ROOT)), a.length > 3 ? a[3] : null);
            case "block" -> w.setType(num(a[1]), num(a[2]), num(a[3]), Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
            case "click" -> click(player(a[1]), w.getBlockAt(num(a[2]), num(a[3]), num(a[4])), List.of(a));
            case "take" -> take(player(a[1]));
            case "close" -> player(a[1]).closeInventory();
            case "inv" -> inv(player(a[1]));
            case "break" -> blockEvent(a[0], w.getBlockAt(num(a[2]), num(a[3]), num(a[4])), player(a[1]));
            case "explode", "burn", "piston", "flow", "hopper", "change" ->
                    blockEvent(a[0], w.getBlockAt(num(a[1]), num(a[2]), num(a[3])), null);
            case "unload" -> w.unloadChunk(num(a[1]), num(a[2]));
            case "load" -> w.getChunkAt(num(a[1]), num(a[2]));
            case "entities" -> w.getEntities().forEach(e -> System.out.println(describe(e)));
            case "wait" -> {
                for (int t = num(a[1]); t > 0; t--) {
                    server.getScheduler().tick();
                    if (msPerTick > 0) Thread.sleep(msPerTick);
                }
            }
            case "restart" -> server.restart();
            case "cmd" -> server.dispatchCommand(sender(a[1]), rest(line));
            case "tab" -> System.out.println("tab: " + String.join(" ", server.tabComplete(sender(a[1]), rest(line))));
            default -> System.out.println("unknown command: " + a[0]);
        }
    }

    private static int num(String s) { return Integer.parseInt(s); }

    /** What follows the verb and the sender, spaces kept. */
    private static String rest(String line) { return line.stripLeading().split(" +", 3)[2]; }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
    }

    private void call(Event event) { server.getPluginManager().callEvent(event); }

    private void give(Player p, Material type, int amount, String slot) {
        ItemStack item = new ItemStack(type, amount);
        PlayerInventory inv = p.getInventory();
        if (slot.equals("offhand")) {
            inv.setItemInOffHand(item);
        } else if (slot.equals("armor")) {
            ItemStack[] armor = inv.getArmorContents();
            armor[ARMOR.indexOf(type.name().replaceAll(".*_", ""))] = item;
            inv.setArmorContents(armor);
        } else {
            inv.addItem(item);
        }
    }

    private void move(Player p, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
        call(event);
        if (event.isCancelled()) System.out.println("move: cancelled");
        else p.teleport(to);
    }

    private void hit(Player attacker, Player victim, boolean arrow) {
        EntityDamageByEntityEvent event = arrow
                ? new EntityDamageByEntityEvent(new Projectile(attacker.getLocation(), attacker), victim, DamageCause.PROJECTILE)
                : new EntityDamageByEntityEvent(attacker, victim, DamageCause.ENTITY_ATTACK);
        call(event);
        // A hit here only records the event as the victim's last damage cause: it carries no
        // damage amount and the victim loses no health, whereas a server applies the damage of an
        // uncancelled hit.
        if (!event.isCancelled()) victim.setLastDamageCause(event);
    }

    /** The killing blow is the last hit when it has this cause and no killer is named. */
    private void die(Player p, DamageCause cause, String killer) {
        Player killerPlayer = killer == null ? null : server.getPlayerExact(killer);
        Entity damager = killer == null || killerPlayer != null ? killerPlayer
                : new Entity(EntityType.valueOf(killer.toUpperCase(Locale.ROOT)), p.getLocation());
        EntityDamageEvent blow = p.getLastDamageCause();
        if (damager != null || blow == null || blow.getCause() != cause) {
            blow = damager == null ? new EntityDamageEvent(p, cause) : new EntityDamageByEntityEvent(damager, p, cause);
            call(blow);
            p.setLastDamageCause(blow);
        }
        p.setKiller(killerPlayer);
        List<ItemStack> drops = new ArrayList<>(Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).toList());
        PlayerDeathEvent death = new PlayerDeathEvent(p, drops, Math.min(100, 7 * p.getLevel()));
        call(death);
        if (death.getKeepInventory()) {
            System.out.println(p.getName() + " died and kept the inventory");
        } else {
            p.getInventory().clear();
            p.setLevel(0);
            p.setExp(0);
            p.setTotalExperience(0);
            death.getDrops().forEach(item -> p.getWorld().dropItemNaturally(p.getLocation(), item));
            System.out.println(p.getName() + " died: " + death.getDrops().size() + " stacks and " + death.getDroppedExp() + " XP dropped");
        }
        // The player goes straight to world spawn with no respawn step and no PlayerRespawnEvent,
        // unlike a server, which waits for the player to respawn.
        p.teleport(p.getWorld().getSpawnLocation());
    }

    private void click(Player p, Block block, List<String> flags) {
        p.setSneaking(flags.contains("sneak"));
        // Only the event fires; nothing acts on an uncancelled click, whereas a server would open
        // a container or place a block.
        call(new PlayerInteractEvent(p, flags.contains("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, block, EquipmentSlot.HAND));
        p.setSneaking(false);
    }

    /** Moves the open view's items into the player's inventory; what does not fit stays. */
    private void take(Player p) {
        // No InventoryClickEvent fires, so listeners cannot cancel the items leaving the view,
        // unlike a server, where each click is an event.
        Inventory top = p.getOpenInventory().getTopInventory();
        ItemStack[] items = top.getContents();
        top.clear();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) top.setItem(slot, p.getInventory().addItem(items[slot]).get(0));
        }
    }

    private void inv(Player p) {
        PlayerInventory inv = p.getInventory();
        Location l = p.getLocation();
        System.out.println(p.getName() + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
                + ": items " + items(inv.getStorageContents()) + ", armor " + items(inv.getArmorContents())
                + ", offhand " + items(new ItemStack[]{inv.getItemInOffHand()}) + ", level " + p.getLevel()
                + (economy == null ? "" : ", money " + economy.getBalance(p)));
        if (p.getOpenInventory() != null) {
            System.out.println("  open \"" + ChatColor.stripColor(p.getOpenInventory().getTitle()) + "\": "
                    + items(p.getOpenInventory().getTopInventory().getContents()));
        }
    }

    private static String items(ItemStack[] items) {
        return Arrays.stream(items).filter(i -> i != null && !i.getType().isAir()).toList().toString();
    }

    /** Fires the verb's event on the block and prints whether it went through. */
    private void blockEvent(String verb, Block b, Player p) {
        List<Block> blocks = new ArrayList<>(List.of(b));
        World w = b.getWorld();
        Event event = switch (verb) {
            case "break" -> new BlockBreakEvent(b, p);
            case "explode" -> new EntityExplodeEvent(blocks);
            case "burn" -> new BlockBurnEvent(b);
            case "piston" -> new BlockPistonExtendEvent(w.getBlockAt(b.getX() - 1, b.getY(), b.getZ()), blocks);
            case "flow" -> new BlockFromToEvent(w.getBlockAt(b.getX(), b.getY() + 1, b.getZ()), b);
            case "change" -> new EntityChangeBlockEvent(b);
            // The chest and hopper are new, empty inventories, and an allowed move transfers
            // nothing, whereas a real hopper moves an item.
            default -> new InventoryMoveItemEvent(new Inventory(null, 27, "Chest", b.getLocation()), new Inventory(null, 5, "Hopper", null));
        };
        call(event);
        // An explosion counts as cancelled when a listener removes the block from its list, as a
        // server spares removed blocks.
        boolean allowed = !event.isCancelled() && blocks.contains(b);
        System.out.println(verb + " " + b.getX() + " " + b.getY() + " " + b.getZ() + ": " + (allowed ? "allowed" : "cancelled"));
        // Break and explode clear the block without drops, and flow always writes water whatever
        // the block above holds, unlike a server, which drops items and spreads the source's own
        // fluid.
        if (allowed && !verb.equals("hopper")) b.setType(verb.equals("flow") ? Material.WATER : Material.AIR);
    }

    private static String describe(Entity e) {
        String what = e instanceof TextDisplay t ? t.getText() : e instanceof Item i ? i.getItemStack().toString() : e.getCustomName();
        Location l = e.getLocation();
        return e.getType() + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
                + (what == null ? "" : ": " + ChatColor.stripColor(what).replace("\n", " | "));
    }
}
