// Stand-in for Minecraft 1.20.1: not the real ShortTag; only what the mod uses.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private ShortTag(short value) {
        super(Short.valueOf(value));
    }

    /** valueOf */
    public static ShortTag m_129258_(short value) {
        // A new tag each call; Minecraft caches small values.
        return new ShortTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    protected String suffix() {
        return "s";
    }
}
