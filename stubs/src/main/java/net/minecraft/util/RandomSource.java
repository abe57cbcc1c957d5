// Stand-in for Minecraft's net.minecraft.util.RandomSource: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.util;

import java.util.Random;

/**
 * A class wrapping java.util.Random here; Minecraft's RandomSource is an interface with several
 * implementations.
 */
public class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public static RandomSource create() {
        return new RandomSource(System.nanoTime());
    }

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    public double nextDouble() {
        return random.nextDouble();
    }

    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    public double nextGaussian() {
        return random.nextGaussian();
    }
}
