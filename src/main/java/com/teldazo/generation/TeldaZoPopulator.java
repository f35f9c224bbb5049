/*
 * Rewrites chunks lying beyond a configured distance from the origin into banded far terrain. Past
 * that distance, each stageInterval blocks of the larger axis distance advances the stage from 0
 * up to 4, and the last 1000 blocks of each band blend toward the next stage. For such a chunk,
 * populate clears the columns and has initializeNoiseField build a coarse 5×33×5 density grid from
 * six octave noise generators, created once from the world seed. It then trilinearly interpolates
 * that grid into stone and water, adds spikes in stage 2 and as stage 1 approaches it, and finally
 * turns exposed stone tops into grass and dirt. Per-thread scratch arrays keep concurrent populate
 * calls from sharing buffers.
 */
package com.teldazo.generation;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

public class TeldaZoPopulator extends BlockPopulator {

    /**
     * Block distance from the origin, per axis, where far terrain begins. Chunks that are closer
     * on both axes are left untouched.
     */
    private final int distance;
    private final double coordinateScale;
    private final double heightScale;
    /**
     * Along the larger axis distance, density is pulled down linearly between the void start and
     * end, and no water is placed past the end.
     */
    private final int voidStartDistance;
    private final int voidEndDistance;
    /**
     * Width in blocks of each stage band. It must be positive, because getStage and getStageBlend
     * divide by it.
     */
    private final int stageInterval;

    // Noise Generators
    private NoiseGeneratorOctaves minLimitNoise;
    /**
     * These generators, together with minLimitNoise, stay null until initGenerators runs. After
     * that they are shared by every thread using this populator.
     */
    private NoiseGeneratorOctaves maxLimitNoise;
    private NoiseGeneratorOctaves mainNoise;
    private NoiseGeneratorOctaves depthNoise;
    private NoiseGeneratorOctaves scaleNoise;
    private NoiseGeneratorOctaves spikeNoise;

    // Reusable arrays via ThreadLocal for populate() safety
    private final ThreadLocal<double[]> threadLocalNoiseArray = ThreadLocal.withInitial(() -> new double[5 * 33 * 5]);
    /**
     * The sizes match the 5×33×5 noise grid and the 5×5 column arrays that populate passes in, so
     * changing the grid constants there requires changing these too.
     */
    private final ThreadLocal<double[]> threadLocalMinLimitArray = ThreadLocal.withInitial(() -> new double[5 * 33 * 5]);
    private final ThreadLocal<double[]> threadLocalMaxLimitArray = ThreadLocal.withInitial(() -> new double[5 * 33 * 5]);
    private final ThreadLocal<double[]> threadLocalMainNoiseArray = ThreadLocal.withInitial(() -> new double[5 * 33 * 5]);
    private final ThreadLocal<double[]> threadLocalDepthArray = ThreadLocal.withInitial(() -> new double[5 * 5]);
    private final ThreadLocal<double[]> threadLocalScaleArray = ThreadLocal.withInitial(() -> new double[5 * 5]);

    /**
     * Settings are read once into final fields, so later config changes do not affect an existing
     * populator.
     */
    public TeldaZoPopulator(FileConfiguration config) {
        this.distance = config.getInt("teldazo.distance", 12550821);
        this.coordinateScale = config.getDouble("teldazo.coordinate-scale", 684.412);
        this.heightScale = config.getDouble("teldazo.height-scale", 684.412);
        this.voidStartDistance = config.getInt("teldazo.void.start-distance", 13000000);
        this.voidEndDistance = config.getInt("teldazo.void.end-distance", 14000000);
        this.stageInterval = config.getInt("teldazo.stage-interval", 10000);
    }

    /**
     * Lazily builds all noise generators from the first seed passed in. It is synchronized so only
     * one thread creates them. All six draw from one Random in a fixed order, so reordering these
     * lines changes every generated shape for the same seed.
     */
    private synchronized void initGenerators(long seed) {
        if (minLimitNoise == null) {
            Random rand = new Random(seed);
            minLimitNoise = new NoiseGeneratorOctaves(rand, 16);
            maxLimitNoise = new NoiseGeneratorOctaves(rand, 16);
            mainNoise = new NoiseGeneratorOctaves(rand, 8);
            scaleNoise = new NoiseGeneratorOctaves(rand, 10);
            depthNoise = new NoiseGeneratorOctaves(rand, 16);
            spikeNoise = new NoiseGeneratorOctaves(rand, 4);
        }
    }

    /**
     * The stage comes from the larger axis distance of the chunk's minimum corner block. With
     * distance 12550821 and interval 10000, blockX 12575000 is 24179 past, which gives stage 2.
     * Anything 50000 or more past is capped at 4.
     */
    private int getStage(int chunkX, int chunkZ) {
        long blockX = chunkX * 16L;
        long blockZ = chunkZ * 16L;
        long maxDist = Math.max(Math.abs(blockX), Math.abs(blockZ));
        long pastTeldaZo = maxDist - distance;
        if (pastTeldaZo < 0) return 0;
        int stage = (int) (pastTeldaZo / stageInterval);
        return Math.min(stage, 4);
    }

    /**
     * Returns 0 until the last 1000 blocks of a band, then ramps linearly toward 1. For example,
     * 19500 past with interval 10000 gives withinStage 9500 and blendStart 9000, so the blend is
     * 0.5.
     */
    private double getStageBlend(int chunkX, int chunkZ) {
        long blockX = chunkX * 16L;
        long blockZ = chunkZ * 16L;
        long maxDist = Math.max(Math.abs(blockX), Math.abs(blockZ));
        long pastTeldaZo = maxDist - distance;
        if (pastTeldaZo < 0) return 0.0;
        long withinStage = pastTeldaZo % stageInterval;
        long blendZone = 1000L;
        long blendStart = stageInterval - blendZone;
        if (withinStage >= blendStart) {
            return (double) (withinStage - blendStart) / blendZone;
        }
        return 0.0;
    }

    /**
     * Works in world block coordinates through the limited region and regenerates only the 16×16
     * columns of this chunk.
     */
    @Override
    public void populate(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, LimitedRegion region) {
        long blockX = chunkX * 16L;
        long blockZ = chunkZ * 16L;

        boolean isFarX = Math.abs(blockX) >= distance;
        boolean isFarZ = Math.abs(blockZ) >= distance;

        // A chunk whose minimum corner is closer than distance on both axes keeps its normal
        // terrain.
        if (!isFarX && !isFarZ) return;

        // Generators need the world seed, so they are first created when a far chunk is populated.
        initGenerators(worldInfo.getSeed());

        // Actual noise generator dimensions
        final int NOISE_SIZE_X = 5;
        final int NOISE_SIZE_Z = 5;
        final int NOISE_SIZE_Y = 33;

        double[] localNoiseArray = threadLocalNoiseArray.get();
        double[] localMinLimitArray = threadLocalMinLimitArray.get();
        double[] localMaxLimitArray = threadLocalMaxLimitArray.get();
        double[] localMainNoiseArray = threadLocalMainNoiseArray.get();
        double[] localDepthArray = threadLocalDepthArray.get();
        double[] localScaleArray = threadLocalScaleArray.get();

        int stage = getStage(chunkX, chunkZ);
        double blend = getStageBlend(chunkX, chunkZ);

        // The grid origin is in 4-block units horizontally, so chunkX*4 with five samples spans
        // this chunk's 16 blocks plus the edge shared with the next chunk. The y origin is 0 with
        // 8-block steps, so the 33 samples cover heights 0 to 256.
        initializeNoiseField(localNoiseArray, localMinLimitArray, localMaxLimitArray,
                localMainNoiseArray, localDepthArray, localScaleArray,
                chunkX * 4, 0, chunkZ * 4, NOISE_SIZE_X, NOISE_SIZE_Y, NOISE_SIZE_Z,
                stage, blend, isFarX, isFarZ);

        int worldX = chunkX * 16;
        int worldZ = chunkZ * 16;

        // Clear terrain
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int gx = worldX + x;
                int gz = worldZ + z;

                if (worldInfo.getMinHeight() >= region.getBuffer() - 64) {
                    region.setType(gx, worldInfo.getMinHeight(), gz, Material.BEDROCK);
                }

                // Everything above the bottom layer is wiped to air before generation, so the
                // original terrain never shows through.
                for (int y = worldInfo.getMinHeight() + 1; y < worldInfo.getMaxHeight(); y++) {
                    region.setType(gx, y, gz, Material.AIR);
                }
            }
        }

        // Spikes appear at full density in stage 2 and fade in with the blend during the last 1000
        // blocks of stage 1.
        if (stage == 2 || (stage == 1 && blend > 0)) {
            double spikeFactor = (stage == 2) ? 1.0 : blend;
            generateSpikes(worldInfo, region, worldX, worldZ, spikeFactor);
        }

        // Stage 2 has no terrain - only spikes and bedrock
        if (stage != 2) {
            // Generate block placement in 4x4 horizontal regions with 8-block vertical steps
            for (int x = 0; x < 4; x++) {
                for (int z = 0; z < 4; z++) {
                    for (int y = 0; y < 32; y++) {
                        // The noise index is (x*5 + z)*33 + y. The four corner densities at the
                        // cell's lower y, and their per-block y steps (difference times 1/8),
                        // drive trilinear interpolation over a 4×8×4 block cell.
                        double densityX0Z0 = localNoiseArray[((x + 0) * NOISE_SIZE_Z + z + 0) * NOISE_SIZE_Y + y + 0];
                        double densityX0Z1 = localNoiseArray[((x + 0) * NOISE_SIZE_Z + z + 1) * NOISE_SIZE_Y + y + 0];
                        double densityX1Z0 = localNoiseArray[((x + 1) * NOISE_SIZE_Z + z + 0) * NOISE_SIZE_Y + y + 0];
                        double densityX1Z1 = localNoiseArray[((x + 1) * NOISE_SIZE_Z + z + 1) * NOISE_SIZE_Y + y + 0];
                        double stepYX0Z0 = (localNoiseArray[((x + 0) * NOISE_SIZE_Z + z + 0) * NOISE_SIZE_Y + y + 1] - densityX0Z0) * 0.125D;
                        double stepYX0Z1 = (localNoiseArray[((x + 0) * NOISE_SIZE_Z + z + 1) * NOISE_SIZE_Y + y + 1] - densityX0Z1) * 0.125D;
                        double stepYX1Z0 = (localNoiseArray[((x + 1) * NOISE_SIZE_Z + z + 0) * NOISE_SIZE_Y + y + 1] - densityX1Z0) * 0.125D;
                        double stepYX1Z1 = (localNoiseArray[((x + 1) * NOISE_SIZE_Z + z + 1) * NOISE_SIZE_Y + y + 1] - densityX1Z1) * 0.125D;

                        // Each of the 8 block layers walks x and z in quarter steps between the
                        // corners. The corners then advance by their y steps before the next
                        // layer.
                        for (int dy = 0; dy < 8; dy++) {
                            double densityZ0 = densityX0Z0;
                            double densityZ1 = densityX0Z1;
                            double stepXZ0 = (densityX1Z0 - densityX0Z0) * 0.25D;
                            double stepXZ1 = (densityX1Z1 - densityX0Z1) * 0.25D;

                            for (int dx = 0; dx < 4; dx++) {
                                double interpolated = densityZ0;
                                double stepZ = (densityZ1 - densityZ0) * 0.25D;

                                for (int dz = 0; dz < 4; dz++) {
                                    int bx = x * 4 + dx;
                                    int bz = z * 4 + dz;
                                    int by = y * 8 + dy;

                                    int gbx = worldX + bx;
                                    int gbz = worldZ + bz;

                                    // Nothing is placed at y 250 or above.
                                    if (by >= 250) continue;

                                    // Check bounds relative to region
                                    if (region.isInRegion(gbx, by, gbz)) {
                                        // Void Blending
                                        double maxAxisDist = Math.max(Math.abs(gbx), Math.abs(gbz));
                                        // The void factor is 0 up to voidStartDistance and rises
                                        // to 1 at voidEndDistance. At 13500000 with default
                                        // settings it is 0.5, which subtracts 75 from the density.
                                        double voidFactor = 0.0;

                                        if (maxAxisDist > voidStartDistance) {
                                            voidFactor = (maxAxisDist - voidStartDistance) / (voidEndDistance - voidStartDistance);
                                            voidFactor = Math.max(0.0, Math.min(1.0, voidFactor));
                                        }

                                        double density = interpolated;
                                        if (voidFactor > 0.0) {
                                            density = interpolated - voidFactor * 150.0;
                                        }

                                        // Cave Noise for Stage 1
                                        if (stage == 1) {
                                            // Stage 1 carving reads the cell's corner sample
                                            // rather than the interpolated value. When that sample
                                            // is below -5, the whole 4×8×4 cell becomes air with
                                            // density -100; otherwise the density is amplified.
                                            double caveNoise = localNoiseArray[(x * NOISE_SIZE_Z + z) * NOISE_SIZE_Y + y];
                                            if (caveNoise < -5.0) {
                                                density = -100.0;
                                            } else {
                                                density *= 1.8;
                                            }
                                        }

                                        // Use region.setType to respect Region Boundaries
                                        if (density > 0.0D) {
                                            region.setType(gbx, by, gbz, Material.STONE);
                                        } else if (by < 63 && maxAxisDist <= voidEndDistance) {
                                            // Non-solid blocks below y 63 become water, except
                                            // beyond voidEndDistance. In stage 1 the water depends
                                            // on the column's bottom sample, and inside the void
                                            // ramp water is placed only while voidFactor is under
                                            // 0.2.
                                            if (stage == 1) {
                                                double caveNoise = localNoiseArray[(x * NOISE_SIZE_Z + z) * NOISE_SIZE_Y + 0]; // y index 0
                                                if (caveNoise >= -5.0) {
                                                    region.setType(gbx, by, gbz, Material.WATER);
                                                }
                                            } else if (maxAxisDist > voidStartDistance) {
                                                if (voidFactor < 0.2) {
                                                    region.setType(gbx, by, gbz, Material.WATER);
                                                }
                                            } else {
                                                region.setType(gbx, by, gbz, Material.WATER);
                                            }
                                        }
                                    }

                                    interpolated += stepZ;
                                }

                                densityZ0 += stepXZ0;
                                densityZ1 += stepXZ1;
                            }

                            densityX0Z0 += stepYX0Z0;
                            densityX0Z1 += stepYX0Z1;
                            densityX1Z0 += stepYX1Z0;
                            densityX1Z1 += stepYX1Z1;
                        }
                    }
                }
            }
        }

        // Handle Surface Replacement
        int surfaceScanTop = (stage >= 2) ? 319 : 250;
        // Stage 2 and above scan from 319 because spikes can reach y 298; otherwise terrain stops
        // below 250. The scan runs top-down to -63, turning the first stone under air into grass
        // and stone up to three blocks under grass into dirt.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int gx = worldX + x;
                int gz = worldZ + z;
                boolean surfaceFound = false;

                for (int y = surfaceScanTop; y >= -63; y--) {
                    if (region.isInRegion(gx, y, gz)) {
                        Material type = region.getType(gx, y, gz);

                        if (type == Material.STONE) {
                            if (!surfaceFound) {
                                region.setType(gx, y, gz, Material.GRASS_BLOCK);
                                surfaceFound = true;
                            } else if (region.isInRegion(gx, y + 1, gz)) {
                                Material above = region.getType(gx, y + 1, gz);
                                // Because the scan runs top-down, the blocks above are already
                                // converted. A dirt block above is therefore checked for grass two
                                // or three blocks up, which keeps the dirt layer at most three
                                // deep.
                                if (above == Material.GRASS_BLOCK || above == Material.DIRT) {
                                    // If grass is within 1-3 blocks above, we are in the top layers -> DIRT.
                                    // Otherwise we are deep -> keep STONE.
                                    if (above == Material.GRASS_BLOCK) {
                                        region.setType(gx, y, gz, Material.DIRT);
                                    } else if (region.isInRegion(gx, y + 2, gz) && region.getType(gx, y + 2, gz) == Material.GRASS_BLOCK) {
                                        region.setType(gx, y, gz, Material.DIRT);
                                    } else if (region.isInRegion(gx, y + 3, gz) && region.getType(gx, y + 3, gz) == Material.GRASS_BLOCK) {
                                        region.setType(gx, y, gz, Material.DIRT);
                                    }
                                }
                            }
                        } else if (type == Material.AIR) {
                            // Resetting on air gives every floating layer or overhang its own
                            // grass top. Water does not reset the flag.
                            surfaceFound = false; // Reset if we hit air
                        }
                    }
                }
            }
        }
    }

    /**
     * Spike placement is derived from the seed and block coordinates rather than from the chunk's
     * Random, so a column gets the same spike whatever the generation order. Bits 16 to 31 of the
     * mixed hash give a chance in the range 0 to 1, so at factor 1 about 3% of columns get a
     * spike.
     */
    private void generateSpikes(WorldInfo worldInfo, LimitedRegion region, int worldX, int worldZ, double factor) {
        long seed = worldInfo.getSeed();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int gx = worldX + x;
                int gz = worldZ + z;

                long hash = (gx * 341873128712L + gz * 132897987541L + seed) ^ 0x5DEECE66DL;
                hash = (hash * hash * 42317861L + hash * 11L);
                double spikeChance = ((hash >> 16) & 0xFFFF) / 65535.0;

                if (spikeChance < (0.03 * factor)) {
                    long heightHash = hash * 6364136223846793005L + 1442695040888963407L;
                    // Height is 80 plus 0 to 219, so a spike ends at most at y 298, and the loop
                    // also stops at the world's max height. About one in five hash values produces
                    // a 2-wide spike.
                    int spikeHeight = 80 + (int) (Math.abs(heightHash >> 16) % 220);
                    int baseY = 0;
                    int spikeWidth = (Math.abs((int) (heightHash >> 32)) % 5 == 0) ? 2 : 1;

                    for (int sy = baseY; sy < baseY + spikeHeight && sy < worldInfo.getMaxHeight(); sy++) {
                        for (int sw = 0; sw < spikeWidth; sw++) {
                            // The first width step writes the origin column. The second adds
                            // (gx+1, gz+1) and (gx, gz+1), so a 2-wide spike covers three columns.
                            int sgx = gx + (sw > 0 ? 1 : 0);
                            int sgz = gz + (sw > 0 ? 1 : 0);
                            if (region.isInRegion(sgx, sy, sgz)) region.setType(sgx, sy, sgz, Material.STONE);
                            if (region.isInRegion(gx, sy, sgz)) region.setType(gx, sy, sgz, Material.STONE);
                        }
                    }
                    // A 3×3 stone pad sits at the base of the spike.
                    for (int bx = -1; bx <= 1; bx++) {
                        for (int bz = -1; bz <= 1; bz++) {
                            int pgx = gx + bx;
                            int pgz = gz + bz;
                            if (region.isInRegion(pgx, baseY, pgz)) region.setType(pgx, baseY, pgz, Material.STONE);
                        }
                    }
                }

                // Every column in the chunk, spike or not, gets a snow block at y 0 and a snow
                // layer at y 1 wherever those are still air.
                if (region.isInRegion(gx, 0, gz)) {
                    Material existing = region.getType(gx, 0, gz);
                    if (existing == Material.AIR) {
                        region.setType(gx, 0, gz, Material.SNOW_BLOCK);
                    }
                }
                if (region.isInRegion(gx, 1, gz)) {
                    Material existing = region.getType(gx, 1, gz);
                    if (existing == Material.AIR) {
                        region.setType(gx, 1, gz, Material.SNOW);
                    }
                }
            }
        }
    }

    /**
     * Initialize the noise field using stage-based parameters.
     * Each stage has distinct noise parameters that produce different terrain shapes.
     *
     * Stage 0: Mild overhangs (original Far Lands)
     * Stage 1: Swiss cheese caves (industrial strip terrain on surface)
     * Stage 2: Only spikes from Y=0
     * Stage 3: Giant flat blocks
     * Stage 4: Checkerboard 1:1 pattern
     */
    private void initializeNoiseField(double[] array, double[] minLimitArray, double[] maxLimitArray,
                                      double[] mainNoiseArray, double[] depthArray, double[] scaleArray,
                                      int x, int y, int z, int xSize, int ySize, int zSize,
                                      int stage, double blend, boolean farOnX, boolean farOnZ) {
        if (array == null) {
            array = new double[xSize * ySize * zSize];
        }

        // Stage-specific noise parameters
        int mainQuantizeStep;
        double mainScaleDivisorXZ;
        double mainScaleDivisorY;
        boolean snapInterpolation;
        double minMaxMultiplier;
        double heightStretch;
        boolean useGridPattern;

        // The quantize step, snapping and grid mode come only from the current stage. Only the
        // four numeric scale parameters are blended toward the next stage below.
        switch (stage) {
            case 0:
                // Stage 0: Original Far Lands - overhang/sky islands
                mainQuantizeStep = 5000;
                mainScaleDivisorXZ = 200.0;
                mainScaleDivisorY = 320.0;
                snapInterpolation = true;
                minMaxMultiplier = 1.0;
                heightStretch = 1.0;
                useGridPattern = false;
                break;
            case 1:
                // Stage 1: Swiss cheese - heavy carving (cave noise handled in block placement)
                // Strip terrain look comes from cave noise overriding density per-block
                mainQuantizeStep = 5000;
                mainScaleDivisorXZ = 200.0;
                mainScaleDivisorY = 320.0;
                snapInterpolation = true;
                minMaxMultiplier = 1.5;
                heightStretch = 1.8;
                useGridPattern = false;
                break;
            case 2:
                // Stage 2: Void - noise still generates but no terrain is placed
                // This stage effectively has no terrain, just spikes and bedrock
                mainQuantizeStep = 5000;
                mainScaleDivisorXZ = 200.0;
                mainScaleDivisorY = 320.0;
                snapInterpolation = true;
                minMaxMultiplier = 1.0;
                heightStretch = 1.0;
                useGridPattern = false;
                break;
            case 3:
                // Stage 3: Giant flat blocks
                mainQuantizeStep = 50;
                mainScaleDivisorXZ = 100.0;
                mainScaleDivisorY = 100.0;
                snapInterpolation = false;
                minMaxMultiplier = 2.0;
                heightStretch = 2.5;
                useGridPattern = false;
                break;
            case 4:
                // Stage 4: Checkerboard 1:1 pattern
                mainQuantizeStep = 1;
                mainScaleDivisorXZ = 80.0;
                mainScaleDivisorY = 80.0;
                snapInterpolation = true;
                minMaxMultiplier = 2.5;
                heightStretch = 2.0;
                useGridPattern = true;
                break;
            default:
                // Fallback to original parameters
                mainQuantizeStep = 5000;
                mainScaleDivisorXZ = 200.0;
                mainScaleDivisorY = 320.0;
                snapInterpolation = true;
                minMaxMultiplier = 1.0;
                heightStretch = 1.0;
                useGridPattern = false;
                break;
        }

        // Blend between stages for smooth transitions
        if (blend > 0.0 && stage < 4) {
            // Blends linearly toward the next stage's values. Stage 1 at blend 0.5 gives minMax
            // 1.25 and height stretch 1.4, while the divisors stay 200 and 320. Stage 4 never
            // blends.
            double nextMainDivisorXZ, nextMainDivisorY, nextMinMax, nextHeightStretch;
            switch (stage + 1) {
                case 1:
                    nextMainDivisorXZ = 200.0;
                    nextMainDivisorY = 320.0;
                    nextMinMax = 1.5;
                    nextHeightStretch = 1.8;
                    break;
                case 2:
                    nextMainDivisorXZ = 200.0;
                    nextMainDivisorY = 320.0;
                    nextMinMax = 1.0;
                    nextHeightStretch = 1.0;
                    break;
                case 3:
                    nextMainDivisorXZ = 100.0;
                    nextMainDivisorY = 100.0;
                    nextMinMax = 2.0;
                    nextHeightStretch = 2.5;
                    break;
                case 4:
                    nextMainDivisorXZ = 80.0;
                    nextMainDivisorY = 80.0;
                    nextMinMax = 2.5;
                    nextHeightStretch = 2.0;
                    break;
                default:
                    nextMainDivisorXZ = mainScaleDivisorXZ;
                    nextMainDivisorY = mainScaleDivisorY;
                    nextMinMax = minMaxMultiplier;
                    nextHeightStretch = heightStretch;
                    break;
            }
            mainScaleDivisorXZ = mainScaleDivisorXZ + (nextMainDivisorXZ - mainScaleDivisorXZ) * blend;
            mainScaleDivisorY = mainScaleDivisorY + (nextMainDivisorY - mainScaleDivisorY) * blend;
            minMaxMultiplier = minMaxMultiplier + (nextMinMax - minMaxMultiplier) * blend;
            heightStretch = heightStretch + (nextHeightStretch - heightStretch) * blend;
        }

        // Scale and depth noise are 2D, with one value per column (5×5), read through columnIndex
        // below.
        scaleArray = scaleNoise.generateNoiseOctaves(scaleArray, x, z, xSize, zSize, 0.5, 0.5, 0.5);
        depthArray = depthNoise.generateNoiseOctaves(depthArray, x, z, xSize, zSize, 200.0, 200.0, 0.5);

        // Apply quantization
        int quantizedX = farOnX ? Math.floorDiv(x, mainQuantizeStep) * mainQuantizeStep : x;
        // Far axes snap the main-noise origin down to a multiple of the stage step, so chunks
        // within the same span get identical main noise. With step 5000, x 3141236 becomes
        // 3140000, while stage 4's step of 1 leaves it unchanged. Min, max and grid noise keep the
        // true origin.
        int quantizedZ = farOnZ ? Math.floorDiv(z, mainQuantizeStep) * mainQuantizeStep : z;

        // Main noise with stage-specific scale
        mainNoiseArray = mainNoise.generateNoiseOctaves(mainNoiseArray, quantizedX, y, quantizedZ,
                xSize, ySize, zSize,
                coordinateScale / mainScaleDivisorXZ,
                heightScale / mainScaleDivisorY,
                coordinateScale / mainScaleDivisorXZ);

        // Min/Max limit noise with stage-specific multipliers
        minLimitArray = minLimitNoise.generateNoiseOctaves(minLimitArray, x, y, z, xSize, ySize, zSize,
                coordinateScale * minMaxMultiplier,
                heightScale * heightStretch,
                coordinateScale * minMaxMultiplier);

        maxLimitArray = maxLimitNoise.generateNoiseOctaves(maxLimitArray, x, y, z, xSize, ySize, zSize,
                coordinateScale * minMaxMultiplier,
                heightScale * heightStretch,
                coordinateScale * minMaxMultiplier);

        // Stage 4: Additional grid noise that caps the limit-noise value
        double[] gridNoiseArray = null;
        // Stage 4 only: a separate grid sample is taken from the min-limit generator at three
        // times the coordinate frequency. When only X is far, the x and z origins are swapped.
        if (useGridPattern) {
            // Generate additional noise for grid pattern reinforcement
            gridNoiseArray = new double[xSize * ySize * zSize];
            // Use high frequency for the checkerboard effect; swap X/Z when only far on X
            boolean swapCoords = farOnX && !farOnZ;

            if (swapCoords) {
                 gridNoiseArray = minLimitNoise.generateNoiseOctaves(gridNoiseArray, z, y, x, xSize, ySize, zSize,
                        coordinateScale * 3.0, heightScale * 2.0, coordinateScale * 3.0);
            } else {
                 gridNoiseArray = minLimitNoise.generateNoiseOctaves(gridNoiseArray, x, y, z, xSize, ySize, zSize,
                        coordinateScale * 3.0, heightScale * 2.0, coordinateScale * 3.0);
            }
        }

        int index = 0;
        int columnIndex = 0;

        // Fills the array in x, z, y order with y fastest, so the index matches the layout
        // populate reads.
        for (int i = 0; i < xSize; i++) {
            for (int j = 0; j < zSize; j++) {
                // Horizontal scale from noise
                double horizontalScale = (scaleArray[columnIndex] + 256.0) / 512.0;
                horizontalScale = Math.min(horizontalScale, 1.0);

                // Vertical offset
                double offset = depthArray[columnIndex] / 8000.0;
                // The depth offset is |d/8000|*3 - 3. A negative result is halved, clamped to -1,
                // divided by 2.8, and sets horizontalScale to 0 (0.5 after the shift). A positive
                // result is clamped to 1 and divided by 6. For example, depth 0 gives -0.357, then
                // ×33/16 = -0.737 and centerY = 16.5 - 2.95 ≈ 13.55.
                if (offset < 0.0) {
                    offset = -offset;
                }
                offset = offset * 3.0 - 3.0;

                if (offset < 0.0) {
                    offset /= 2.0;
                    if (offset < -1.0) {
                        offset = -1.0;
                    }
                    offset /= 1.4;
                    offset /= 2.0;
                    horizontalScale = 0.0;
                } else {
                    if (offset > 1.0) {
                        offset = 1.0;
                    }
                    offset /= 6.0;
                }

                horizontalScale += 0.5;
                offset = offset * ySize / 16.0;
                double centerY = ySize / 2.0 + offset * 4.0;
                columnIndex++;

                for (int k = 0; k < ySize; k++) {
                    // Falloff from center (creates overhangs and caves)
                    double falloff = (k - centerY) * 12.0 * heightStretch / horizontalScale;

                    // Stronger falloff below the center
                    if (falloff < 0.0) {
                        // Since falloff is subtracted from the value, samples below centerY gain
                        // density four times as fast as samples above it lose density.
                        falloff *= 4.0;
                    }

                    double minValue = minLimitArray[index] / 512.0;
                    double maxValue = maxLimitArray[index] / 512.0;
                    // Main noise chooses between the min and max limits. With snapping on, the
                    // selector is 0 or 1, so each sample takes one limit outright, which produces
                    // hard steps between layers.
                    double selector = (mainNoiseArray[index] / 10.0 + 1.0) / 2.0;

                    // Snap interpolation creates sharp overhangs
                    if (snapInterpolation) {
                        selector = selector < 0.5 ? 0.0 : 1.0;
                    }

                    double value;
                    if (selector < 0.0) {
                        value = minValue;
                    } else if (selector > 1.0) {
                        value = maxValue;
                    } else {
                        value = minValue + (maxValue - minValue) * selector;
                    }

                    // Stage 4: Cap the value with the grid noise for sharp blocks
                    if (useGridPattern && gridNoiseArray != null) {
                        double gridVal = gridNoiseArray[index] / 512.0;
                        // Taking the minimum with the grid sample means the value stays positive
                        // only where both the limit value and the grid sample are positive. The
                        // 1.5 factor then scales the result.
                        value = Math.min(value, gridVal);
                        // Boost the base value to ensure we have mass
                        value *= 1.5;
                    }

                    value -= falloff;

                    // Fade the top layers towards a negative density
                    if (k > ySize - 4) {
                        // The top three samples (k 30, 31 and 32 of 33) fade toward -10 with
                        // weights 1/3, 2/3 and 1, so the topmost sample is always -10.
                        double edge = (k - (ySize - 4)) / 3.0F;
                        value = value * (1.0 - edge) + (-10.0) * edge;
                    }

                    array[index] = value;
                    index++;
                }
            }
        }
    }
}
