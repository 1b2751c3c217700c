// Stand-in (stubs/) economy behind the stand-in Vault, kept in memory.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    public void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }

    @Override
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        // A response here carries only its type, unlike Vault's, which also holds the amount, new
        // balance and error message.
        if (amount < 0 || balance < amount) return new EconomyResponse(ResponseType.FAILURE);
        setBalance(player, balance - amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(ResponseType.FAILURE);
        setBalance(player, getBalance(player) + amount);
        return new EconomyResponse(ResponseType.SUCCESS);
    }
}
