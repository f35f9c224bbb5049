// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.WorldInfo;

/**
 * An overworld from y -64 up to, but not including, y 320.
 */
public class World implements WorldInfo {
    private final long seed;
    private final List<BlockPopulator> populators = new ArrayList<>();

    public World(long seed) {
        this.seed = seed;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    public List<BlockPopulator> getPopulators() {
        return populators;
    }
}
