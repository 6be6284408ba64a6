/*
 * Makes the fossil deposit block item carry a chosen body type and preservation tier in the
 * stack's BlockStateTag. It reads those values back both for placement and for the tooltip. When
 * placed without valid stored values, the block instead rolls them from the level's random source.
 * That roll uses a context inferred from position and from whether the block's registry path marks
 * it as a nether-fossil or sediment variant.
 */
package com.nortevia.item;

import com.nortevia.block.FossilDepositBlock;
import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyFossilSelections;
import com.nortevia.necromancy.NecromancyPreservationTier;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class FossilDepositBlockItem extends BlockItem {
    public FossilDepositBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * Writes both properties under their property names as serialized values, the same keys and
     * format storedState reads back.
     */
    public static ItemStack withState(BlockStateAccess state) {
        ItemStack stack = new ItemStack(state.block());
        CompoundTag blockStateTag = new CompoundTag();
        blockStateTag.m_128359_(FossilDepositBlock.BODY_TYPE.m_61708_(), state.bodyType().m_7912_());
        blockStateTag.m_128359_(FossilDepositBlock.PRESERVATION_TIER.m_61708_(), state.tier().m_7912_());
        stack.m_41784_().m_128365_("BlockStateTag", blockStateTag);
        return stack;
    }

    /**
     * Picks the placed block state: stored values from the stack take priority, otherwise body
     * type and tier are rolled.
     */
    @Override
    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState baseState = super.m_5965_(context);
        // Null or a block of another type is passed through untouched, since the fossil properties
        // would not exist on it.
        if (baseState == null || !(baseState.m_60734_() instanceof FossilDepositBlock)) {
            return baseState;
        }

        Optional<BlockStateAccess> storedState = storedState(context.m_43722_(), baseState.m_60734_());
        if (storedState.isPresent()) {
            return baseState
                    .m_61124_(FossilDepositBlock.BODY_TYPE, storedState.get().bodyType())
                    .m_61124_(FossilDepositBlock.PRESERVATION_TIER, storedState.get().tier());
        }

        BlockPos pos = context.m_8083_();
        // The two family flags come from the block's registry path, so the same position can yield
        // different contexts for nether and sediment variants.
        NecromancyFossilSelections.FossilContext fossilContext = NecromancyFossilSelections.inferContext(
                context.m_43725_(),
                pos,
                isNetherFamily(baseState.m_60734_()),
                isSedimentFamily(baseState.m_60734_())
        );
        return baseState
                .m_61124_(FossilDepositBlock.BODY_TYPE, NecromancyFossilSelections.rollBodyType(context.m_43725_().m_213780_(), fossilContext))
                .m_61124_(FossilDepositBlock.PRESERVATION_TIER, NecromancyFossilSelections.rollTier(context.m_43725_().m_213780_()));
    }

    /**
     * Body and preservation lines are added only when the stack holds a complete, parseable stored
     * state; otherwise only the base tooltip remains.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        storedState(stack, m_40614_()).ifPresent(state -> {
            tooltip.add(Component.m_237110_("tooltip.imode.ancient_remains.body", state.bodyType().displayNameComponent()).m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237110_("tooltip.imode.ancient_remains.preservation", state.tier().displayNameComponent()).m_130940_(ChatFormatting.DARK_AQUA));
        });
        super.m_7373_(stack, level, tooltip, flag);
    }

    /**
     * Returns empty unless both keys exist and both ids resolve, so a half-written or unknown
     * value is treated as no stored state and placement falls back to rolling.
     */
    private static Optional<BlockStateAccess> storedState(ItemStack stack, Block block) {
        CompoundTag blockStateTag = stack.m_41737_("BlockStateTag");
        if (blockStateTag == null
                || !blockStateTag.m_128441_(FossilDepositBlock.BODY_TYPE.m_61708_())
                || !blockStateTag.m_128441_(FossilDepositBlock.PRESERVATION_TIER.m_61708_())) {
            return Optional.empty();
        }

        Optional<NecromancyBodyType> bodyType = NecromancyBodyType.optionalById(blockStateTag.m_128461_(FossilDepositBlock.BODY_TYPE.m_61708_()));
        Optional<NecromancyPreservationTier> tier = NecromancyPreservationTier.optionalById(blockStateTag.m_128461_(FossilDepositBlock.PRESERVATION_TIER.m_61708_()));
        if (bodyType.isEmpty() || tier.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new BlockStateAccess(block, bodyType.get(), tier.get()));
    }

    private static boolean isNetherFamily(Block block) {
        return registryPath(block).contains("nether_fossil");
    }

    private static boolean isSedimentFamily(Block block) {
        return registryPath(block).contains("sediment");
    }

    /**
     * An unregistered block has no key and yields "", so both family checks return false for it.
     */
    private static String registryPath(Block block) {
        return java.util.Optional.ofNullable(ForgeRegistries.BLOCKS.getKey(block))
                .map(location -> location.m_135815_().toLowerCase(Locale.ROOT))
                .orElse("");
    }

    /**
     * Bundles a block with a body type and tier so withState can build a stack and storedState can
     * return a parsed result.
     */
    public record BlockStateAccess(Block block, NecromancyBodyType bodyType, NecromancyPreservationTier tier) {
    }
}
