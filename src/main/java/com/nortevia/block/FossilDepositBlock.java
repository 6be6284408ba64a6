/*
 * Declares a plain block whose only data lives in two enum block-state properties, a body type and
 * a preservation tier. Placed states start as HUMAN and FRAGMENTED unless something sets other
 * values.
 */
package com.nortevia.block;

import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyPreservationTier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class FossilDepositBlock extends Block {
    public static final EnumProperty<NecromancyBodyType> BODY_TYPE =
            EnumProperty.m_61587_("body_type", NecromancyBodyType.class);

    public static final EnumProperty<NecromancyPreservationTier> PRESERVATION_TIER =
            EnumProperty.m_61587_("preservation_tier", NecromancyPreservationTier.class);

    public FossilDepositBlock(BlockBehaviour.Properties properties) {
        super(properties);

        // The default state may only use properties registered in m_7926_; setting a property the
        // state definition lacks throws IllegalArgumentException.
        m_49959_(
                this.f_49792_.m_61090_()
                        .m_61124_(BODY_TYPE, NecromancyBodyType.HUMAN)
                        .m_61124_(PRESERVATION_TIER, NecromancyPreservationTier.FRAGMENTED)
        );
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every constant of both enums becomes a legal value, so the number of states is the
        // product of their constant counts.
        builder.m_61104_(BODY_TYPE, PRESERVATION_TIER);
    }
}
