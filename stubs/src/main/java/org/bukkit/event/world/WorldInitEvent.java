// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldInitEvent {
    private final World world;

    public WorldInitEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
