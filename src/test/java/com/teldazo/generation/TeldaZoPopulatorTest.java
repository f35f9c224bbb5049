/*
 * Runs the plug-in's populator on single chunks and checks the blocks it leaves. Inside the
 * distance the ground stays untouched, and stage zero gives grass-topped terrain that follows the
 * seed. Stage two gives snow and tall spikes, the void removes water, and each of the six settings
 * changes the result. Every chunk comes from generate, which writes its own config.yml, starts a
 * new server and world, and copies the chunk's 16 by 16 columns into a flat array read through at.
 */
package com.teldazo.generation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.generator.LimitedRegion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generates chunks through the plug-in as the stand-in server loads it, with the default distance
 * (stage 0 from chunk 784427, stage 2 from chunk 785677) and the void from block 12551000 to
 * 12553000, so chunk 784500 has a void factor of 0.5.
 */
class TeldaZoPopulatorTest {
    /**
     * SETTINGS and VALUES line up by index with the %s slots of the YAML written in generate, so
     * replacing values[i] changes one setting alone.
     */
    private static final String[] SETTINGS = {"distance", "coordinate-scale", "height-scale", "stage-interval", "start-distance", "end-distance"};
    private static final String[] VALUES = {"12550821", "684.412", "684.412", "10000", "12551000", "12553000"};

    @TempDir
    Path tempDir;

    /** The chunk's own blocks, column by column, from y -64 up to y 319. */
    private Material[] generate(String[] values, long seed, int chunkX, int chunkZ) throws Exception {
        // A new folder per call keeps each config apart. Because config.yml is written before
        // enabling, saveDefaultConfig finds it and leaves it.
        Path folder = Files.createTempDirectory(tempDir, "server");
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/AetheriaAH"));
        Files.writeString(dataFolder.resolve("config.yml"), String.format("teldazo:\n  distance: %s\n  coordinate-scale: %s\n"
                + "  height-scale: %s\n  stage-interval: %s\n  void:\n    start-distance: %s\n    end-distance: %s\n", (Object[]) values));
        Server server = new Server();
        server.enablePlugin(folder.toFile());
        World world = server.createWorld(seed);
        LimitedRegion region = server.generateChunk(world, chunkX, chunkZ);
        // 16 * 16 * 384 = 98304 entries, filled with x outermost, then z, then y, the order that
        // at reads back.
        Material[] blocks = new Material[16 * 16 * 384];
        int i = 0;
        for (int x = chunkX * 16; x < chunkX * 16 + 16; x++)
            for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++)
                for (int y = -64; y < 320; y++)
                    blocks[i++] = region.getType(x, y, z);
        return blocks;
    }

    private static Material at(Material[] blocks, int x, int y, int z) {
        // With x and z local to the chunk, at(blocks, 3, 62, 5) reads index (3 * 16 + 5) * 384 +
        // 126 = 20478.
        return blocks[(x * 16 + z) * 384 + y + 64];
    }

    private static List<Material> materials(Material[] blocks) {
        return Arrays.stream(blocks).distinct().toList();
    }

    @Test
    void chunksNearerThanTheDistanceOnBothAxesKeepTheGround() throws Exception {
        for (int[] chunk : new int[][] {{784426, -784426}, {-784427, 0}, {0, 784427}}) {
            Material[] blocks = generate(VALUES, 1, chunk[0], chunk[1]);
            boolean ground = true;
            for (int y = -64; y < 320; y++)
                ground &= at(blocks, 3, y, 5) == (y < 63 ? Material.STONE : Material.AIR);
            // Only chunk 784426 on both axes may keep the stone-under-air ground laid before
            // populating. At 784427 on either axis, negative included, column 3, 5 must change.
            assertEquals(chunk[0] == 784426, ground, "chunk " + chunk[0] + " " + chunk[1]);
        }
    }

    @Test
    void stageZeroIsStoneUnderGrassAndFollowsTheSeed() throws Exception {
        Material[] blocks = generate(VALUES, 1, 784427, 0);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                int y = 319;
                // Scans down past air and water. A column whose first other block sits at y -64 is
                // accepted whatever that block is.
                while (at(blocks, x, y, z) == Material.AIR || at(blocks, x, y, z) == Material.WATER)
                    y--;
                assertTrue(y == -64 || at(blocks, x, y, z) == Material.GRASS_BLOCK, "top of column " + x + " " + z);
            }
        assertTrue(materials(blocks).containsAll(List.of(Material.STONE, Material.DIRT, Material.GRASS_BLOCK)));
        assertArrayEquals(blocks, generate(VALUES, 1, 784427, 0));
        assertFalse(Arrays.equals(blocks, generate(VALUES, 2, 784427, 0)));
    }

    @Test
    void stageTwoHasOnlySpikesOnSnow() throws Exception {
        Material[] blocks = generate(VALUES, 1, 785677, 0);
        int spikes = 0;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                int top = 319;
                while (at(blocks, x, top, z) == Material.AIR)
                    top--;
                // A top above y 1 counts as a spike and must reach at least y 79. Any other column
                // must end in snow at y 1.
                if (top > 1) {
                    assertTrue(top >= 79, "spike height " + top);
                    spikes++;
                } else {
                    assertEquals(Material.SNOW, at(blocks, x, 1, z));
                }
                // y -64 is not checked, so only -63 through -1 must be air.
                for (int y = -63; y < 0; y++)
                    assertEquals(Material.AIR, at(blocks, x, y, z));
            }
        // Spikes must exist yet stay sparse, in fewer than 40 of the 256 columns.
        assertTrue(spikes > 0 && spikes < 40, spikes + " spike columns");
        assertTrue(materials(blocks).contains(Material.SNOW_BLOCK));
        assertFalse(materials(blocks).contains(Material.WATER));
    }

    @Test
    void waterFadesOutWithTheVoid() throws Exception {
        String[] noVoid = VALUES.clone();
        // With the void moved to 13000000 through 14000000, chunk 784500 (first block 12552000)
        // lies outside it and keeps water. With the default void it sits about halfway in and has
        // none.
        noVoid[4] = "13000000";
        noVoid[5] = "14000000";
        assertTrue(materials(generate(noVoid, 1, 784500, 0)).contains(Material.WATER));
        assertFalse(materials(generate(VALUES, 1, 784500, 0)).contains(Material.WATER));
        // Past the void end
        assertFalse(materials(generate(VALUES, 1, 784700, 0)).contains(Material.WATER));
    }

    @Test
    void everySettingChangesTheResult() throws Exception {
        Material[] base = generate(VALUES, 1, 784500, 0);
        // Each value is applied on its own. Distance 12552100, for one, moves past the chunk's
        // first block 12552000, and end-distance 100000000 stretches the void far beyond it.
        String[] changed = {"12552100", "100", "100", "1000", "12551900", "100000000"};
        for (int i = 0; i < SETTINGS.length; i++) {
            String[] values = VALUES.clone();
            values[i] = changed[i];
            assertFalse(Arrays.equals(base, generate(values, 1, 784500, 0)), SETTINGS[i]);
        }
    }
}
