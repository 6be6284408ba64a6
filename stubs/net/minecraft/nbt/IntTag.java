// Stand-in for Minecraft 1.20.1: not the real IntTag; only what the mod uses.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private IntTag(int value) {
        super(Integer.valueOf(value));
    }

    /** valueOf */
    public static IntTag m_128679_(int value) {
        // A new tag each call; Minecraft caches small values.
        return new IntTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
    }

    @Override
    protected String suffix() {
        return "";
    }
}
