package com.teldazo.generation;

import java.util.Random;

/**
 * Generates Perlin-like noise using an array of Perlin noise generators.
 */
public class NoiseGeneratorOctaves {
	/**
	 * A list of Perlin noise generators.
	 */
	private final NoiseGeneratorPerlin[] generatorCollection;
	/**
	 * The number of octaves that will be used to generate noise.
	 */
	private final int octaves;

	public NoiseGeneratorOctaves(Random rand, int octaves) {
		this.octaves = octaves;
		generatorCollection = new NoiseGeneratorPerlin[octaves];

		for(int i = 0; i < octaves; i++)
			generatorCollection[i] = new NoiseGeneratorPerlin(rand);
	}

	/**
	 * Fills a noise array for a flat region at y = 10 with a height of 1.
	 * The given yScale is not used; a y scale of 1.0 is applied instead.
	 */
	public double[] generateNoiseOctaves(double[] noise, int x, int z, int xSize, int zSize, double xScale, double zScale, double yScale) {
		return generateNoiseOctaves(noise, x, 10, z, xSize, 1, zSize, xScale, 1.0, zScale);
	}

	/**
	 * Fills a noise array for the given region by summing all octaves.
	 */
	public double[] generateNoiseOctaves(double[] noise, int x, int y, int z, int xSize, int ySize, int zSize, double xScale, double yScale, double zScale) {
		// The existing array is cleared because octaves add into it rather than overwrite it. It
		// must hold at least xSize * ySize * zSize values.
		if(noise == null)
			noise = new double[xSize * ySize * zSize];
		else for(int i = 0; i < noise.length; i++)
			noise[i] = 0.0;

		double freq = 1.0;

		for(int i = 0; i < octaves; i++) {
			generatorCollection[i].populateNoiseArray(noise, x, y, z, xSize, ySize, zSize, xScale * freq, yScale * freq, zScale * freq, freq);
			freq /= 2.0;
		}

		return noise;
	}

	/**
	 * Improved Perlin noise generator for a single octave.
	 */
	private static class NoiseGeneratorPerlin {
		/**
		 * Translates [0,255] to a randomized number in [0,255].
		 * The upper 256 entries repeat the lower 256.
		 */
		private final int[] permutations = new int[512];
		public double xCoord, yCoord, zCoord;

		public NoiseGeneratorPerlin(Random rand) {
			// The offsets are drawn before the shuffle. Changing the order of calls on rand
			// changes the output for a given seed.
			xCoord = rand.nextDouble() * 256.0;
			yCoord = rand.nextDouble() * 256.0;
			zCoord = rand.nextDouble() * 256.0;

			// Populate permutations with 0-255
			int i = 0;

			while(i < 256)
				permutations[i] = i++;

			// Shuffle the table and mirror it into the upper half
			for(int j = 0; j < 256; j++) {
				// The swap partner is drawn from [j, 255], so entries below j are already final.
				// That makes copying entry j into the upper half right after the swap correct.
				int swapIndex = rand.nextInt(256 - j) + j;
				int old = permutations[j];

				permutations[j] = permutations[swapIndex];
				permutations[swapIndex] = old;
				permutations[j + 256] = permutations[j];
			}
		}

		/**
		 * Interpolate between two values.
		 */
		public double lerp(double t, double a, double b) {
			return a + t * (b - a);
		}

		/**
		 * Converts the bottom four bits of a value (the "hash") into a vector
		 * that points from the center of a cube to an edge (e.g. if the hash is
		 * 4, the corresponding vector is (1, 0, 1)).
		 * 
		 * @param hash what vector to produce
		 * @param x1, y1, z1 the position at which the noise is being generated
		 */
		public double grad(int hash, double x1, double y1, double z1) {
			int h = hash & 0xF;
			double u = h < 8 ? x1 : y1;
			// Hashes 12 and 14 reuse x, so all 16 hash values map to edge vectors.
			double v = h < 4 ? y1 : h != 12 && h != 14 ? z1 : x1;

			return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
		}

		/**
		 * Fade() interpolates between the start and end points so that the
		 * transition is smooth, using the curve 6t^5 - 15t^4 + 10t^3.
		 *
		 * @param t a value to interpolate (must be between 0 and 1)
		 */
		public double fade(double t) {
			return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
		}

		/**
		 * Computes noise for the given region and adds the values to the noise
		 * array.
		 *
		 * @param noise where to add the computed noise
		 * @param x, y, z the coordinates of the noise to compute
		 * @param xSize, ySize, zSize the size of the given noise array
		 * @param xScale, yScale, zScale how much to scale the coordinates
		 * @param amplitude each value is divided by this before being added
		 */
		public void populateNoiseArray(double[] noise, double x, double y, double z, int xSize, int ySize, int zSize, double xScale, double yScale, double zScale, double amplitude) {
			int i = 0;
			// Callers pass freq as the amplitude, so each halving of freq doubles the weight. With
			// freq 0.25 the octave is sampled at a quarter of the scale and added four times over.
			double ampInverse = 1.0 / amplitude;
			int lastX = -1;

			for(int xNoise = 0; xNoise < xSize; xNoise++) {
				double origX = (x + xNoise) * xScale + xCoord;
				// The cast truncates toward zero, so for negative input the next step turns it
				// into a floor. For example, -0.5 casts to 0 and is then lowered to -1, leaving a
				// fraction of 0.5.
				int roundedX = (int) origX;

				if(origX < roundedX)
					roundedX--;

				// Masking wraps the lattice cell into 0-255. Indices built from it reach at most
				// 255 + 255 + 1 = 511, which is why the table holds 512 entries.
				int lX = roundedX & 0xFF;    // Measured in units of 1 (0-255). Fractional part is origX.
				origX -= roundedX;

				double smoothedX = fade(origX);

				for(int zNoise = 0; zNoise < zSize; zNoise++) {
					double origZ = (z + zNoise) * zScale + zCoord;
					int roundedZ = (int) origZ;

					if(origZ < roundedZ)
						roundedZ--;

					int lZ = roundedZ & 0xFF;    // Measured in units of 1 (0-255). Fractional part is origZ.
					origZ -= roundedZ;

					double smoothedZ = fade(origZ);

					for(int yNoise = 0; yNoise < ySize; yNoise++) {
						double origY = (y + yNoise) * yScale + yCoord;
						int roundedY = (int) origY;

						if(origY < roundedY)
							roundedY--;

						int lY = roundedY & 0xFF;    // Measured in units of 1 (0-255). Fractional part is origY.
						origY -= roundedY;
						double smoothedY = fade(origY);

						int hashX0 = permutations[lX] + lY;
						int hashX0Y0 = permutations[hashX0] + lZ;
						int hashX0Y1 = permutations[hashX0 + 1] + lZ;
						int hashX1 = permutations[lX + 1] + lY;
						int hashX1Y0 = permutations[hashX1] + lZ;
						int hashX1Y1 = permutations[hashX1 + 1] + lZ;

						double gradValX1 = grad(permutations[hashX0Y0], origX, origY, origZ);
						double gradValX2 = grad(permutations[hashX1Y0], origX - 1.0, origY, origZ);
						double blendX1 = lerp(smoothedX, gradValX1, gradValX2);

						double gradValX3 = grad(permutations[hashX0Y1], origX, origY - 1.0, origZ);
						double gradValX4 = grad(permutations[hashX1Y1], origX - 1.0, origY - 1.0, origZ);
						double blendX2 = lerp(smoothedX, gradValX3, gradValX4);

						double gradValX5 = grad(permutations[hashX0Y0 + 1], origX, origY, origZ - 1.0);
						double gradValX6 = grad(permutations[hashX1Y0 + 1], origX - 1.0, origY, origZ - 1.0);
						double blendX3 = lerp(smoothedX, gradValX5, gradValX6);

						double gradValX7 = grad(permutations[hashX0Y1 + 1], origX, origY - 1.0, origZ - 1.0);
						double gradValX8 = grad(permutations[hashX1Y1 + 1], origX - 1.0, origY - 1.0, origZ - 1.0);
						double blendX4 = lerp(smoothedX, gradValX7, gradValX8);

						// Each lerp pairs corners that share the same y, blending along z before
						// the final blend along y.
						double blendZ1 = lerp(smoothedZ, blendX1, blendX3);
						double blendZ2 = lerp(smoothedZ, blendX2, blendX4);
						double blendY = lerp(smoothedY, blendZ1, blendZ2);

						// Values are written with x outermost and y innermost, so the index is
						// (xNoise * zSize + zNoise) * ySize + yNoise.
						noise[i++] += blendY * ampInverse;
					}
				}
			}
		}
	}
}
