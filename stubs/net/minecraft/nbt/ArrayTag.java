// Stand-in for Minecraft 1.20.1: not the real ArrayTag; only what the mod uses.
package net.minecraft.nbt;

import java.util.Arrays;

/** A byte, int or long array tag. */
public class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    ArrayTag(byte id, Object array) {
        this.id = id;
        this.array = array;
    }

    public Object array() {
        return array;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public ArrayTag m_6426_() {
        return switch (id) {
            case TAG_BYTE_ARRAY -> new ArrayTag(id, ((byte[]) array).clone());
            case TAG_INT_ARRAY -> new ArrayTag(id, ((int[]) array).clone());
            default -> new ArrayTag(id, ((long[]) array).clone());
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArrayTag tag && tag.id == id && Arrays.deepEquals(new Object[] {array}, new Object[] {tag.array});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {array});
    }

    @Override
    public String toString() {
        String prefix = id == TAG_BYTE_ARRAY ? "B;" : id == TAG_INT_ARRAY ? "I;" : "L;";
        String body = id == TAG_BYTE_ARRAY ? Arrays.toString((byte[]) array) : id == TAG_INT_ARRAY ? Arrays.toString((int[]) array) : Arrays.toString((long[]) array);
        // Byte and long elements print bare here, as in [B;1,2]; Minecraft writes a B or L after
        // each one, as in [B;1B,2B].
        return "[" + prefix + body.substring(1).replace(" ", "");
    }
}
