// Stand-in for Minecraft 1.20.1: not the real DoubleTag; only what the mod uses.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(Double.valueOf(value));
    }

    /** valueOf */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_DOUBLE;
    }

    @Override
    protected String suffix() {
        return "d";
    }
}
