/*
 * Finds the Vault economy, when the Vault plugin is loaded and an economy provider is registered.
 */
package com.telnenor.gravechestno.util;

import com.telnenor.gravechestno.GraveChestNO;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;

public class EconomyHook {

    private final GraveChestNO plugin;
    private Economy economy;

    public EconomyHook(GraveChestNO plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks the provider up again on every call, so /grave reload notices a provider that came or
     * went.
     */
    public void setup() {
        economy = null;
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) economy = rsp.getProvider();
    }

    public boolean available() { return economy != null; }

    public Economy get() { return economy; }
}
