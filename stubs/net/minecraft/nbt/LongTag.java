// Stand-in for Minecraft 1.20.1: not the real LongTag; only what the mod uses.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private LongTag(long value) {
        super(Long.valueOf(value));
    }

    /** valueOf */
    public static LongTag m_128882_(long value) {
        // A new tag each call; Minecraft caches small values.
        return new LongTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    protected String suffix() {
        return "L";
    }
}
