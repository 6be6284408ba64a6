/*
 * A jar block that holds one spirit, stored as a CompoundTag in its SpiritJarBlockEntity, with a
 * FILLED block-state flag that mirrors whether a spirit is present. On placement, SpiritJarData
 * copies any spirit from the item into the entity. On interaction, the spirit is taken out and
 * handed to SpiritJarData.release, and it is put back if release returns nothing. The drop method
 * rebuilds a filled jar item from the entity's spirit, so the spirit moves between block and item.
 * Particles appear only while FILLED is true.
 */
package com.nortevia.block;

import com.nortevia.block.entity.SpiritJarBlockEntity;
import com.nortevia.registry.ModItems;
import com.nortevia.spirit.SpiritJarData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SpiritJarBlock extends BaseEntityBlock {

    /**
     * Only the placement and release code keeps FILLED in step with the entity, and the particle
     * method reads FILLED alone, so any new path that changes the spirit must also set this flag.
     */
    public static final BooleanProperty FILLED = BooleanProperty.m_61465_("filled");

    /**
     * The box is in pixel units: 8 wide on x and z (4 to 12), so it is centred, and 12 tall from
     * the floor.
     */
    private static final VoxelShape SHAPE = m_49796_(4, 0, 4, 12, 12, 12);

    public SpiritJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new jar defaults to FILLED false, and placement then overwrites it from the item.
        m_49959_(f_49792_.m_61090_().m_61124_(FILLED, false));
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Checking m_61138_ first means a state without FILLED returns early instead of having
        // FILLED read from it.
        if (!state.m_61138_(FILLED) || !state.m_61143_(FILLED)) {
            return;
        }

        // The method only goes on when random.m_188503_(3) returns 0, which thins out the
        // particles.
        if (random.m_188503_(3) != 0) {
            return;
        }

        // The horizontal spread is (draw - 0.5) * 0.25 around the block centre, so a draw of 0.9
        // puts x at pos.x + 0.5 + 0.1 = pos.x + 0.6. The vertical value is 0.35 plus draw * 0.45,
        // so a draw of 0.5 gives pos.y + 0.575.
        double x = pos.m_123341_() + 0.5D + (random.m_188500_() - 0.5D) * 0.25D;
        double y = pos.m_123342_() + 0.35D + random.m_188500_() * 0.45D;
        double z = pos.m_123343_() + 0.5D + (random.m_188500_() - 0.5D) * 0.25D;
        level.m_7106_(ParticleTypes.f_123745_, x, y, z, 0.0D, 0.002D, 0.0D);

        // A second, slightly higher particle is added only when m_188503_(4) also returns 0.
        if (random.m_188503_(4) == 0) {
            level.m_7106_(ParticleTypes.f_123771_, x, y + 0.05D, z, 0.0D, 0.001D, 0.0D);
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpiritJarBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hitResult) {
        // PASS is returned when the entity is missing or empty, so the interaction falls through
        // to other handling.
        if (!(level.m_7702_(pos) instanceof SpiritJarBlockEntity jar)) {
            return InteractionResult.PASS;
        }
        if (!jar.hasSpirit()) {
            return InteractionResult.PASS;
        }

        // Only the ServerLevel branch touches the entity, while both sides reach the return below.
        if (!level.m_5776_() && level instanceof ServerLevel serverLevel) {
            // The tag is taken out before release is attempted, so the same tag is still at hand
            // to put back on failure.
            CompoundTag stored = jar.removeSpirit();
            Vec3 releasePos = Vec3.m_82512_(pos).m_82520_(0.0D, 0.75D, 0.0D);
            var summoned = SpiritJarData.release(serverLevel, stored, releasePos);
            if (summoned.isPresent()) {
                // FILLED is cleared only after a successful release. On failure the spirit is
                // restored and FILLED stays true, which still matches the entity.
                level.m_7731_(pos, state.m_61124_(FILLED, false), 3);
                player.m_5661_(
                        Component.m_237113_("The spirit is free.").m_130940_(ChatFormatting.LIGHT_PURPLE),
                        true);
            } else {
                // Release failed: put the spirit back into the jar
                jar.setSpirit(stored);
                player.m_5661_(
                        Component.m_237113_("The jar rattles, but nothing escapes.").m_130940_(ChatFormatting.RED),
                        true);
            }
        }

        // The result is chosen from m_5776_, so each side reports a value that fits its role.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // The super call runs first, and then only the non-m_5776_ side writes to the entity.
        super.m_6402_(level, pos, state, placer, stack);
        if (!level.m_5776_() && level.m_7702_(pos) instanceof SpiritJarBlockEntity jar) {
            // One boolean drives both the entity copy and the FILLED value, so an item with no
            // spirit leaves the entity empty and writes FILLED false.
            boolean hasSpirit = SpiritJarData.hasStoredSpirit(stack);
            if (hasSpirit) {
                jar.setSpirit(SpiritJarData.storedSpirit(stack));
            }
            level.m_7731_(pos, state.m_61124_(FILLED, hasSpirit), 3);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering FILLED here lets the constructor and the setters use it. A property that is
        // not in the state definition would be rejected.
        builder.m_61104_(FILLED);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The block entity comes from the loot context and may be absent; the instanceof test also
        // covers null.
        BlockEntity blockEntity = builder.m_287159_(LootContextParams.f_81462_);
        if (blockEntity instanceof SpiritJarBlockEntity jar && jar.hasSpirit()) {
            // A jar with a spirit drops as one filled jar carrying the spirit tag. Every other
            // case drops one empty jar, whatever FILLED says.
            return List.of(SpiritJarData.filledJar(jar.getSpirit()));
        }
        return List.of(new ItemStack(ModItems.EMPTY_SPIRIT_JAR.get()));
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block entity is removed only when the block type changes, so flipping FILLED on the
        // same jar keeps the entity and its spirit.
        if (!oldState.m_60713_(newState.m_60734_())) {
            level.m_46747_(pos);
        }
        super.m_6810_(oldState, level, pos, newState, moved);
    }

}
