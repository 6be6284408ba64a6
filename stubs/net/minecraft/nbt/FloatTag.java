// Stand-in for Minecraft 1.20.1: not the real FloatTag; only what the mod uses.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super(Float.valueOf(value));
    }

    /** valueOf */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }

    @Override
    protected String suffix() {
        return "f";
    }
}
