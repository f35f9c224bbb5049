/*
 * Checks NoiseGeneratorOctaves for continuity and repeatability. A line of 4000 samples along each
 * axis at scale 0.001 may change by under 0.01 per step. The same seed must reproduce both the
 * eight-argument and the ten-argument output, while another seed changes it.
 */
package com.teldazo.generation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class NoiseGeneratorOctavesTest {

    @Test
    void neighbouringSamplesDifferByLittleAlongEachAxis() {
        NoiseGeneratorOctaves noise = new NoiseGeneratorOctaves(new Random(1), 1);
        // Each row makes one axis 4000 samples long and the other two 1, so consecutive array
        // entries are neighbours along that axis alone.
        int[][] sizes = {{4000, 1, 1}, {1, 4000, 1}, {1, 1, 4000}};
        for (int[] size : sizes) {
            double[] values = noise.generateNoiseOctaves(null, 0, 0, 0, size[0], size[1], size[2], 0.001, 0.001, 0.001);
            for (int i = 1; i < values.length; i++)
                assertTrue(Math.abs(values[i] - values[i - 1]) < 0.01, "sizes " + Arrays.toString(size) + " at " + i);
        }
    }

    @Test
    void theSameSeedGivesTheSameNoiseInAReusedArray() {
        double[] flat = new NoiseGeneratorOctaves(new Random(5), 4).generateNoiseOctaves(null, 3, 7, 5, 5, 200.0, 200.0, 0.5);
        double[] solid = new NoiseGeneratorOctaves(new Random(5), 4).generateNoiseOctaves(null, 3, 0, 7, 5, 33, 5, 684.412, 684.412, 684.412);

        NoiseGeneratorOctaves again = new NoiseGeneratorOctaves(new Random(5), 4);
        double[] reused = again.generateNoiseOctaves(null, 3, 7, 5, 5, 200.0, 200.0, 0.5);
        // Passing back the array that already holds this call's output must give the same values,
        // so what the array held must not add into the result.
        assertArrayEquals(flat, again.generateNoiseOctaves(reused, 3, 7, 5, 5, 200.0, 200.0, 0.5));
        assertArrayEquals(solid, new NoiseGeneratorOctaves(new Random(5), 4).generateNoiseOctaves(null, 3, 0, 7, 5, 33, 5, 684.412, 684.412, 684.412));
        assertFalse(Arrays.equals(solid, new NoiseGeneratorOctaves(new Random(6), 4).generateNoiseOctaves(null, 3, 0, 7, 5, 33, 5, 684.412, 684.412, 684.412)));
    }
}
