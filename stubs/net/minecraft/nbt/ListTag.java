// Stand-in for Minecraft 1.20.1: not the real ListTag; only what the mod uses.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    private boolean accepts(Tag tag) {
        return tag.m_7060_() != TAG_END && (type == TAG_END || list.isEmpty() || type == tag.m_7060_());
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        type = tag.m_7060_();
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // The element type is kept once the list empties; Minecraft resets it to 0, so m_7264_
        // answers differently there.
        return list.remove(index);
    }

    /** getElementType */
    public int m_7264_() {
        return type;
    }

    /** getCompound */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** getInt */
    public int m_128763_(int index) {
        // Any numeric element converts here and in m_128772_ and m_128775_; Minecraft gives 0
        // unless the element is exactly an int, double or float tag.
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsNumber().intValue() : 0;
    }

    /** getString */
    public String m_128778_(int index) {
        if (index < 0 || index >= size()) {
            return "";
        }
        Tag tag = get(index);
        return tag instanceof StringTag ? tag.m_7916_() : tag.toString();
    }

    /** getDouble */
    public double m_128772_(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsNumber().doubleValue() : 0.0;
    }

    /** getFloat */
    public float m_128775_(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsNumber().floatValue() : 0.0F;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.m_6426_());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return out.append(']').toString();
    }
}
