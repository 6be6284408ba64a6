/*
 * Collects the ritual anchors in a box around a ritual origin by reading each block in turn. Mob
 * heads, trophy pedestals holding a recognized relic, and active defense dome cores each become a
 * RitualAnchorData; other blocks are skipped. Pedestal power comes from RitualAnchorRegistry,
 * while heads and cores use fixed values. Results keep scan order and are not merged.
 */
package com.nortevia.ritual;

import com.nortevia.block.DefenseDomeCoreBlock;
import com.nortevia.block.TrophyPedestalBlock;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.TrophyPedestalBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class RitualAnchorScanner {
    /**
     * The box spans 2*radius+1 blocks on each horizontal axis and four vertical layers. Radius 3
     * therefore checks 7*4*7 = 196 positions.
     */
    public static List<RitualAnchorData> scanAnchors(Level level, BlockPos originPos, int radius) {
        List<RitualAnchorData> anchors = new ArrayList<>();
        // Scans the horizontal radius from one block below to two blocks above the origin
        for (BlockPos checkPos : BlockPos.m_121940_(
                originPos.m_7918_(-radius, -1, -radius),
                originPos.m_7918_(radius, 2, radius))) {

            BlockState state = level.m_8055_(checkPos);
            Block block = state.m_60734_();
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(block);
            // Every anchor records an id, so blocks without a registry key are skipped before any
            // type checks.
            if (blockId == null) {
                continue;
            }

            // Floor and wall heads both count, each with a fixed power of 3.
            if (block instanceof SkullBlock || block instanceof WallSkullBlock) {
                anchors.add(new RitualAnchorData(checkPos.m_7949_(), blockId, "mob_head", 3));
                continue;
            }

            // A pedestal counts only when its block entity holds an item that RitualAnchorRegistry
            // accepts. Its type label is then the relic's display name, and its power is the relic
            // tier's power.
            if (block instanceof TrophyPedestalBlock) {
                BlockEntity blockEntity = level.m_7702_(checkPos);
                if (blockEntity instanceof TrophyPedestalBlockEntity pedestal && pedestal.hasStoredItem()) {
                    ItemStack storedItem = pedestal.getStoredItem();
                    Optional<RitualAnchorRegistry.RitualAnchorInfo> optionalAnchor = RitualAnchorRegistry.getAnchor(storedItem);
                    if (optionalAnchor.isEmpty()) {
                        continue;
                    }

                    RitualAnchorRegistry.RitualAnchorInfo anchorInfo = optionalAnchor.get();
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(storedItem.m_41720_());
                    // Prefers the stored item's id, falling back to the pedestal block's id.
                    anchors.add(new RitualAnchorData(
                            checkPos.m_7949_(),
                            itemId != null ? itemId : blockId,
                            anchorInfo.displayName(),
                            anchorInfo.power()
                    ));
                }
                continue;
            }

            if (block instanceof DefenseDomeCoreBlock) {
                BlockEntity blockEntity = level.m_7702_(checkPos);
                // Only an active dome core counts, and it adds a fixed power of 5.
                if (blockEntity instanceof DefenseDomeCoreBlockEntity domeCore && domeCore.isActive()) {
                    anchors.add(new RitualAnchorData(checkPos.m_7949_(), blockId, "active_defense_dome_core", 5));
                }
            }
        }
        return anchors;
    }
}
