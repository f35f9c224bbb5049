/*
 * Bukkit plugin entry point that makes sure a default config exists, logs the far-terrain distance
 * settings, registers itself for world events and attaches a terrain populator to each world whose
 * initialization event it then receives.
 */
package com.teldazo;

import com.teldazo.generation.TeldaZoPopulator;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Log config
        int dist = getConfig().getInt("teldazo.distance");
        int voidStart = getConfig().getInt("teldazo.void.start-distance", 13000000);
        int voidEnd = getConfig().getInt("teldazo.void.end-distance", 14000000);
        // The distance key is read with no fallback, so a missing key logs 0 while the populator
        // uses its own default. The void defaults match the populator's.
        getLogger().info("Far Lands Config: Distance=" + dist + ", VoidStart=" + voidStart + ", VoidEnd=" + voidEnd);

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("AetheriaAH (TeldaZo Populator Edition) has been enabled!");
    }

    @Override
    public void onDisable() {
        getLogger().info("AetheriaAH has been disabled!");
    }

    @EventHandler
    public void onWorldInit(WorldInitEvent event) {
        // Each world gets its own populator, built from the config as it stands at that moment.
        event.getWorld().getPopulators().add(new TeldaZoPopulator(getConfig()));
    }
}
