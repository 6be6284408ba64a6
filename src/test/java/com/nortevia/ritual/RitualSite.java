package com.nortevia.ritual;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.mana.ManaData;
import com.nortevia.progression.PlayerProgressionData;
import com.nortevia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** A ritual laid out on the stand-in level around a rite anchor, as a player builds it. */
final class RitualSite {
    final IModeTestServer game;
    final ServerLevel level;
    final BlockPos focus;

    RitualSite(IModeTestServer game, BlockPos focus) {
        this.game = game;
        this.level = game.player.m_284548_();
        this.focus = focus;
        level.m_7731_(focus, ModBlocks.RITE_ANCHOR.get().m_49966_(), 3);
    }

    /**
     * Looks blocks up by path in the imode namespace, so colour names passed to chalk must match
     * registered glyph paths.
     */
    static Block block(String path) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("imode", path));
    }

    /** Chalk of a colour on each of the given offsets from the focus, at its height. */
    RitualSite chalk(String color, List<BlockPos> offsets) {
        // Only the first glyph variant is placed; every cell of a shape uses the same state.
        Block glyph = block(color + "_chalk_glyph_1");
        for (BlockPos offset : offsets) {
            level.m_7731_(focus.m_121955_(offset), glyph.m_49966_(), 3);
        }
        return this;
    }

    RitualSite circle(String color, int size) {
        return chalk(color, RitualCirclePattern.offsets(size));
    }

    RitualSite square(String color, int size) {
        return chalk(color, RitualSquarePattern.offsets(size));
    }

    /** An offering tray holding the stack at the layout point of a shape of this size. */
    RitualSite tray(int shapeSize, RitualLayoutPoint point, ItemStack stack) {
        // The position comes from the validator itself, so the tray sits exactly where the rite
        // looks for it.
        BlockPos pos = RitualLayoutValidator.getTargetPosition(focus, shapeSize, point);
        level.m_7731_(pos, ModBlocks.OFFERING_TRAY.get().m_49966_(), 3);
        ((OfferingTrayBlockEntity) level.m_7702_(pos)).setStoredItem(stack);
        return this;
    }

    OfferingTrayBlockEntity trayAt(int shapeSize, RitualLayoutPoint point) {
        return (OfferingTrayBlockEntity) level.m_7702_(RitualLayoutValidator.getTargetPosition(focus, shapeSize, point));
    }

    /** The player, empty-handed, uses the anchor; then the ticks run. Returns what they were told. */
    List<String> use(int ticks) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The use and the following ticks run inside act, which returns every line the player was
        // told during them.
        return game.act(() -> game.player.useItemOn(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(focus), Direction.UP, focus, false)), ticks);
    }

    /** The player at a progression level whose mana pool holds the amount, filled. */
    RitualSite mana(int amount) {
        // The pool is taken to grow by 10 per level above the base. At or below base + 10, for
        // example 0 or 70 mana, this clamps to level 1.
        PlayerProgressionData.setLevel(game.player, Math.max(1, (amount - ManaData.BASE_MAX_MANA) / 10));
        ManaData.set(game.player, amount);
        return this;
    }

    /** Seeds the level's random, so the instability roll is the same each run. */
    RitualSite seed(long seed) {
        level.f_46441_.m_188584_(seed);
        return this;
    }

    /** A ritual brazier with a stack of coal in its fuel slot, lit by its own tick, at the layout point. */
    RitualSite brazier(int shapeSize, RitualLayoutPoint point) {
        BlockPos pos = RitualLayoutValidator.getTargetPosition(focus, shapeSize, point);
        level.m_7731_(pos, ModBlocks.RITUAL_BRAZIER.get().m_49966_(), 3);
        ((RitualBrazierBlockEntity) level.m_7702_(pos)).getItemHandler()
                .setStackInSlot(RitualBrazierBlockEntity.FUEL_SLOT, new ItemStack(Items.f_42413_, 64));
        // This server tick lets the brazier light itself before the rite inspects it.
        game.server.tick();
        return this;
    }

    /** A ritual brazier lit with the given fuel (a mob soul burns as soul fire) at the layout point. */
    RitualSite brazier(int shapeSize, RitualLayoutPoint point, ItemStack fuel) {
        // Converted back to an offset because brazierOn adds the focus again.
        return brazierOn(RitualLayoutValidator.getTargetPosition(focus, shapeSize, point).m_121996_(focus), fuel);
    }

    /** A ritual brazier lit with the given fuel at an offset from the focus (layouts with fixed offsets). */
    RitualSite brazierOn(BlockPos offset, ItemStack fuel) {
        BlockPos pos = focus.m_121955_(offset);
        level.m_7731_(pos, ModBlocks.RITUAL_BRAZIER.get().m_49966_(), 3);
        ((RitualBrazierBlockEntity) level.m_7702_(pos)).getItemHandler()
                .setStackInSlot(RitualBrazierBlockEntity.FUEL_SLOT, fuel);
        // As above, the brazier needs one tick to light from the fuel just set.
        game.server.tick();
        return this;
    }

    /** An offering tray holding the stack at an offset from the focus. */
    RitualSite trayOn(BlockPos offset, ItemStack stack) {
        BlockPos pos = focus.m_121955_(offset);
        level.m_7731_(pos, ModBlocks.OFFERING_TRAY.get().m_49966_(), 3);
        ((OfferingTrayBlockEntity) level.m_7702_(pos)).setStoredItem(stack);
        return this;
    }
}
