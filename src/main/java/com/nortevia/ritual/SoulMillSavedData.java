/*
 * Stores, per level, the active soul mills, each tied to a cage position with the tick of its next
 * processing step, its expiry tick and its interval. add starts or restarts a mill, clear drops
 * them all, and iterator hands out the live list so entries can be walked and removed.
 * nextProcessAt and expiresAt are absolute times computed from the now value passed to add.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class SoulMillSavedData extends SavedData {
    private static final String DATA_NAME = "imode_soul_mills";
    final List<SoulMillState> mills = new ArrayList<>();

    private SoulMillSavedData() {
    }

    /**
     * Unlike the soul links, each level keeps its own list.
     */
    static SoulMillSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                SoulMillSavedData::load,
                SoulMillSavedData::new,
                DATA_NAME
        );
    }

    static SoulMillSavedData load(CompoundTag tag) {
        SoulMillSavedData data = new SoulMillSavedData();
        ListTag list = tag.m_128437_("mills", 10);
        for (int i = 0; i < list.size(); ++i) {
            // Entries for which load returns null are skipped.
            SoulMillState state = SoulMillState.load(list.m_128728_(i));
            if (state != null) {
                data.mills.add(state);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (SoulMillState mill : mills) {
            list.add(mill.save());
        }
        tag.m_128365_("mills", list);
        return tag;
    }

    boolean add(BlockPos cagePos, long now, int totalTicks, int intervalTicks) {
        // At most one mill per cage: an existing entry has its timers restarted instead of a
        // duplicate being added, and the result is always true. With now 1000, totalTicks 1200 and
        // intervalTicks 100, the next step falls at 1100 and expiry at 2200.
        for (SoulMillState mill : mills) {
            if (mill.cagePos.equals(cagePos)) {
                mill.nextProcessAt = now + intervalTicks;
                mill.expiresAt = now + totalTicks;
                mill.intervalTicks = intervalTicks;
                this.m_77762_();
                return true;
            }
        }

        mills.add(new SoulMillState(cagePos.m_7949_(), now + intervalTicks, now + totalTicks, intervalTicks));
        this.m_77762_();
        return true;
    }

    void clear() {
        // Marked changed only when something is actually removed.
        if (!mills.isEmpty()) {
            mills.clear();
            this.m_77762_();
        }
    }

    Iterator<SoulMillState> iterator() {
        // This is the backing list's iterator, so removing through it changes the saved list.
        return mills.iterator();
    }

    static final class SoulMillState {
        final net.minecraft.core.BlockPos cagePos;
        long nextProcessAt;
        long expiresAt;
        int intervalTicks;

        SoulMillState(net.minecraft.core.BlockPos cagePos, long nextProcessAt, long expiresAt, int intervalTicks) {
            this.cagePos = cagePos;
            this.nextProcessAt = nextProcessAt;
            this.expiresAt = expiresAt;
            this.intervalTicks = intervalTicks;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // The position is packed into one value that load unpacks with the matching BlockPos
            // call.
            tag.m_128356_("cagePos", cagePos.m_121878_());
            tag.m_128356_("nextProcessAt", nextProcessAt);
            tag.m_128356_("expiresAt", expiresAt);
            tag.m_128405_("intervalTicks", intervalTicks);
            return tag;
        }

        static SoulMillState load(CompoundTag tag) {
            // Entries without a stored position are dropped.
            if (!tag.m_128425_("cagePos", 4)) {
                return null;
            }
            // The interval is raised to at least 20, so a stored 0 loads as 20; the stored times
            // are taken as they are.
            int interval = Math.max(20, tag.m_128451_("intervalTicks"));
            return new SoulMillState(
                    net.minecraft.core.BlockPos.m_122022_(tag.m_128454_("cagePos")),
                    tag.m_128454_("nextProcessAt"),
                    tag.m_128454_("expiresAt"),
                    interval
            );
        }
    }
}
