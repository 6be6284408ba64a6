// Stand-in for Minecraft 1.20.1: not the real RandomSource; declares only what the mod uses.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; the stand-in wraps java.util.Random. */
public interface RandomSource {
    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    /** create() */
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }

    /** nextInt(bound) */
    int m_188503_(int bound);

    /** nextBoolean */
    boolean m_188499_();

    /** nextDouble */
    double m_188500_();

    /** nextFloat */
    float m_188501_();

    /** nextLong */
    long m_188505_();

    /** nextGaussian */
    double m_188583_();

    /** The stand-in's one implementation. */
    final class JavaRandomSource implements RandomSource {
        private final Random random;

        JavaRandomSource(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override public double m_188583_() { return random.nextGaussian(); }

        @Override public int m_188502_() { return random.nextInt(); }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }
    }

    /** nextInt */
    int m_188502_();

    /** nextIntBetweenInclusive */
    default int m_216339_(int min, int max) {
        return min + m_188503_(max - min + 1);
    }

    /** nextInt(min, max): min inclusive, max exclusive */
    default int m_216332_(int min, int max) {
        // When max is not above min this stub returns min, unlike Minecraft, which throws
        // IllegalArgumentException.
        return min + m_188503_(Math.max(1, max - min));
    }

    /** setSeed */
    void m_188584_(long seed);
}
