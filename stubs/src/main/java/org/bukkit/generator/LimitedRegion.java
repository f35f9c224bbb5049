// Stand-in for the server's Bukkit API, holding only what the plug-in and the stand-in server call.
package org.bukkit.generator;

import org.bukkit.Material;

/**
 * One chunk plus getBuffer() blocks around it, from the world's min height up to its max height,
 * held in memory. Coordinates are world block coordinates.
 */
public class LimitedRegion {
    private static final int BUFFER = 16;

    private final int minX;
    private final int minZ;
    private final int minY;
    private final int width = 16 + 2 * BUFFER;
    private final int height;
    private final Material[] blocks;

    public LimitedRegion(WorldInfo world, int chunkX, int chunkZ) {
        minX = chunkX * 16 - BUFFER;
        minZ = chunkZ * 16 - BUFFER;
        minY = world.getMinHeight();
        height = world.getMaxHeight() - minY;
        blocks = new Material[width * width * height];
    }

    public int getBuffer() {
        return BUFFER;
    }

    public boolean isInRegion(int x, int y, int z) {
        return x >= minX && x < minX + width && z >= minZ && z < minZ + width && y >= minY && y < minY + height;
    }

    public Material getType(int x, int y, int z) {
        Material type = blocks[index(x, y, z)];
        return type == null ? Material.AIR : type;
    }

    public void setType(int x, int y, int z, Material type) {
        blocks[index(x, y, z)] = type;
    }

    private int index(int x, int y, int z) {
        if (!isInRegion(x, y, z))
            throw new IllegalArgumentException("Block " + x + ", " + y + ", " + z + " is not in the region");
        return ((x - minX) * width + (z - minZ)) * height + (y - minY);
    }
}
