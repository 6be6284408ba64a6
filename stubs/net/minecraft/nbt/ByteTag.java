// Stand-in for Minecraft 1.20.1: not the real ByteTag; only what the mod uses.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super(Byte.valueOf(value));
    }

    /** valueOf */
    public static ByteTag m_128266_(byte value) {
        // A new tag each call; Minecraft caches every value.
        return new ByteTag(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    protected String suffix() {
        return "b";
    }
}
