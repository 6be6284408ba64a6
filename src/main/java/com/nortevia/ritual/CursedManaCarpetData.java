/*
 * Keeps a per-level map from packed block positions to carpet DyeColors, persisted as a SavedData
 * record under DATA_NAME. get obtains the instance from the level's storage, load rebuilds it from
 * the Carpets list, and m_7176_ writes it back. add and remove call m_77762_ when they change the
 * map.
 */
package com.nortevia.ritual;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-owned record of placed Curse Rite mana carpets and their colors.
 */
public final class CursedManaCarpetData extends SavedData {
    private static final String DATA_NAME = "imode_cursed_mana_carpets";

    /**
     * Keys are positions packed with BlockPos.m_121878_. LinkedHashMap keeps insertion order, so
     * entries are saved in the order they were first added.
     */
    private final Map<Long, DyeColor> carpets = new LinkedHashMap<>();

    /**
     * Private, so instances come only from load or from the constructor reference that get hands
     * to the level storage.
     */
    private CursedManaCarpetData() {
    }

    public static CursedManaCarpetData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                CursedManaCarpetData::load,
                CursedManaCarpetData::new,
                DATA_NAME);
    }

    public static CursedManaCarpetData load(CompoundTag tag) {
        CursedManaCarpetData data = new CursedManaCarpetData();
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Carpets", 10);
        // Entries without a long Pos are skipped, and WHITE is passed as the fallback when reading
        // Color. A repeated Pos keeps the color of the later entry.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag carpet = list.m_128728_(i);
            // 4 = long tag type
            if (!carpet.m_128425_("Pos", 4)) {
                continue;
            }
            DyeColor color = DyeColor.m_41057_(carpet.m_128461_("Color"), DyeColor.WHITE);
            data.carpets.put(carpet.m_128454_("Pos"), color);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, DyeColor> entry : carpets.entrySet()) {
            CompoundTag carpet = new CompoundTag();
            carpet.m_128356_("Pos", entry.getKey());
            carpet.m_128359_("Color", entry.getValue().m_41065_());
            list.add(carpet);
        }
        tag.m_128365_("Carpets", list);
        return tag;
    }

    /**
     * Overwrites any existing color at the same position and marks the record changed.
     */
    public void add(BlockPos pos, DyeColor color) {
        carpets.put(pos.m_121878_(), color);
        m_77762_();
    }

    public boolean contains(BlockPos pos) {
        return carpets.containsKey(pos.m_121878_());
    }

    /**
     * Returns null for a position that was never added or has been removed.
     */
    public DyeColor color(BlockPos pos) {
        return carpets.get(pos.m_121878_());
    }

    /**
     * Returns null and leaves the record unmarked when the position was not stored.
     */
    public DyeColor remove(BlockPos pos) {
        DyeColor removed = carpets.remove(pos.m_121878_());
        if (removed != null) {
            m_77762_();
        }
        return removed;
    }
}
