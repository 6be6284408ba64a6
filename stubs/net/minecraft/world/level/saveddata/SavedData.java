// Stand-in for Minecraft 1.20.1: not the real SavedData; only what the mod uses.
package net.minecraft.world.level.saveddata;

import net.minecraft.nbt.CompoundTag;

/** Data kept with a level and written when the level saves. */
public abstract class SavedData {
    private boolean dirty;

    /** save */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() {
        dirty = true;
    }

    /** setDirty, to a value */
    public void m_77760_(boolean value) {
        dirty = value;
    }

    /** isDirty */
    public boolean m_77764_() {
        return dirty;
    }
}
