/*
 * Handles the /grave subcommands and their tab completion, and reaches every service through the
 * plugin's accessors. tp and where need a player sender and act on that player's own grave.
 * remove, cleanup and reload accept any sender that holds the matching permission. tp checks funds
 * only to pick a message and leaves charging and scheduling to GraveChestNO.startGraveTeleport.
 * Every branch returns true, so the server never prints the usage line; no arguments or an unknown
 * subcommand show the help lines.
 */
package com.telnenor.gravechestno.commands;

import com.telnenor.gravechestno.GraveChestNO;
import com.telnenor.gravechestno.grave.Grave;
import com.telnenor.gravechestno.grave.GravePlaceholders;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GraveCommand implements CommandExecutor, TabCompleter {

    private final GraveChestNO plugin;

    public GraveCommand(GraveChestNO plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            plugin.lang().msgList("help", Map.of()).forEach(sender::sendMessage);
            return true;
        }

        // Lower-cased with Locale.ROOT, so "TP" and "Tp" both match "tp" whatever the server
        // locale is.
        final String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "tp" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(plugin.lang().msg("not-a-player", Map.of("prefix", plugin.lang().prefix())));
                    return true;
                }
                if (!p.hasPermission("gravechestno.tp")) { p.sendMessage(plugin.lang().msg("no-permission", Map.of())); return true; }

                // Looked up by the sender's own UUID; a grave that has no grave location is
                // treated as missing.
                Grave g = plugin.graves().get(p.getUniqueId());
                if (g == null || g.graveLocation() == null) {
                    p.sendMessage(plugin.lang().msg("grave-not-found", Map.of()));
                    return true;
                }

                // Read from config on each use, 0.0 when the key is absent; zero or negative means
                // a free teleport.
                double price = plugin.getConfig().getDouble("teleport_price", 0.0);

                // Evitar doble TP
                if (plugin.pendingTeleport(p.getUniqueId()) != null) {
                    p.sendMessage(plugin.lang().msg("grave-tp-already", Map.of()));
                    return true;
                }

                // Validación previa de dinero (informativa)
                if (price > 0) {
                    // This only gives the specific message early. The balance can still change
                    // before the real charge, which startGraveTeleport makes at once or when its
                    // delayed task runs.
                    if (!plugin.economy().available()) {
                        p.sendMessage(plugin.lang().msg("grave-tp-no-economy", Map.of()));
                        return true;
                    }
                    double bal = plugin.economy().get().getBalance(p);
                    if (bal < price) {
                        p.sendMessage(plugin.lang().msg("grave-tp-no-money", Map.of("price", String.valueOf(price))));
                        return true;
                    }
                }

                // False covers missing economy, low funds, a failed withdrawal, a teleport that did not
                // go through or an existing pending teleport.
                boolean started = plugin.startGraveTeleport(p, g.graveLocation(), price);
                // For a delayed teleport, true means it was scheduled and the start message was
                // sent; payment and arrival messages come later from the task.
                if (!started) {
                    p.sendMessage(plugin.lang().msg("grave-tp-failed", Map.of()));
                }
                return true;
            }

            case "where" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(plugin.lang().msg("not-a-player", Map.of("prefix", plugin.lang().prefix())));
                    return true;
                }
                if (!p.hasPermission("gravechestno.where")) { p.sendMessage(plugin.lang().msg("no-permission", Map.of())); return true; }

                Grave g = plugin.graves().get(p.getUniqueId());
                if (g == null || g.graveLocation() == null) { p.sendMessage(plugin.lang().msg("grave-not-found", Map.of())); return true; }

                // The full placeholder map is passed, so the where text can use any key
                // GravePlaceholders builds, such as gx, gy, gz or expires_in.
                p.sendMessage(plugin.lang().msg("grave-where", GravePlaceholders.placeholders(plugin, g)));
                return true;
            }

            case "remove" -> {
                // Permission is checked on the sender instead of requiring a Player, so the
                // console can use remove, cleanup and reload.
                if (!sender.hasPermission("gravechestno.remove")) {
                    sender.sendMessage(plugin.lang().msg("no-permission", Map.of("prefix", plugin.lang().prefix())));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(plugin.lang().msg("grave-remove-usage", Map.of("prefix", plugin.lang().prefix())));
                    return true;
                }

                String name = args[1];
                // Looked up by name. Any name that yields a UUID reaches the hasGraves check, and
                // a player without graves gets the not-found message.
                OfflinePlayer target = Bukkit.getOfflinePlayer(name);
                if (target == null || target.getUniqueId() == null) {
                    sender.sendMessage(plugin.lang().msg("grave-remove-not-found", Map.of("prefix", plugin.lang().prefix(), "player", name)));
                    return true;
                }

                // borrar todas las tumbas del jugador (si las hay)
                if (!plugin.graves().hasGraves(target.getUniqueId())) {
                    sender.sendMessage(plugin.lang().msg("grave-remove-not-found",
                            Map.of("prefix", plugin.lang().prefix(), "player", name)));
                    return true;
                }

                // Every grave under that UUID is removed in one call.
                plugin.graves().removeAllGraves(target.getUniqueId(), true);

                // Falls back to the typed name when the offline player has no stored name.
                sender.sendMessage(plugin.lang().msg("grave-remove-done",
                        Map.of("prefix", plugin.lang().prefix(),
                                "player", target.getName() == null ? name : target.getName())));

                // si está online, avísale
                if (target.isOnline() && target instanceof Player tp) {
                    // Only a target that is online and a Player instance is told.
                    tp.sendMessage(plugin.lang().msg("grave-removed", Map.of("prefix", plugin.lang().prefix())));
                }

                return true;
            }

            case "cleanup" -> {
                if (!sender.hasPermission("gravechestno.cleanup")) {
                    sender.sendMessage(plugin.lang().msg("no-permission", Map.of("prefix", plugin.lang().prefix())));
                    return true;
                }
                // Slot 0 holds the graves count and slot 1 the holograms count, and they fill
                // those two placeholders.
                int[] result = plugin.graves().cleanupInvalidGravesAndHolograms();
                sender.sendMessage(plugin.lang().msg("grave-cleanup-done", Map.of(
                        "prefix", plugin.lang().prefix(),
                        "graves", String.valueOf(result[0]),
                        "holograms", String.valueOf(result[1])
                )));
                return true;
            }

            case "reload" -> {
                if (!sender.hasPermission("gravechestno.reload")) {
                    sender.sendMessage(plugin.lang().msg("no-permission", Map.of("prefix", plugin.lang().prefix())));
                    return true;
                }
                // Config is re-read first, so language, economy, the expiry task and the holograms
                // all see the new values.
                plugin.reloadConfig();
                plugin.lang().reload();
                plugin.economy().setup();
                plugin.graves().startExpiryTask();
                plugin.graves().refreshLoadedHolograms();
                sender.sendMessage(plugin.lang().msg("reloaded", Map.of("prefix", plugin.lang().prefix())));
                return true;
            }

            default -> {
                plugin.lang().msgList("help", Map.of()).forEach(sender::sendMessage);
                return true;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Matches the typed prefix without regard to case; an empty first argument lists all
            // five subcommands.
            return Arrays.asList("tp", "where", "remove", "cleanup", "reload").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Suggests only online players, sorted, for the second argument of remove, although remove
        // itself accepts any name.
        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .sorted()
                    .toList();
        }
        // Every other position gets no suggestions.
        return Collections.emptyList();
    }
}
