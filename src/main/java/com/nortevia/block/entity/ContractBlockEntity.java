/*
 * Holds one contract item placed as a block and runs its server-side behaviour each tick.
 * serverTick takes one branch per tick: a timed-out Coward's Gambit burns the contract and raises
 * nearby players' collector risk, a collector trap waits for a player to step on it and then
 * detonates, and an active or signed contract shows orbiting particles and burns once its expiry
 * passes. setContractStack, removeContractStack, onLoad and m_7651_ keep the server-wide
 * PlacedContractIndex entry for this position in step with the stored stack. The stack is saved
 * under the "Contract" key, and the same data goes to clients.
 */
package com.nortevia.block.entity;

import com.nortevia.block.ContractBlock;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.PlacedContractIndex;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.event.ReworkedContractEvents;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ContractBlockEntity extends BlockEntity {
    /**
     * Starts as the empty stack, so hasContract is false until a contract is set; setContractStack
     * and loading only ever assign a copy or the empty stack.
     */
    private ItemStack contractStack = ItemStack.f_41583_;

    public ContractBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONTRACT_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * The checks run in a fixed order, and each branch that fires returns early, so a failed
     * gambit or a trap never reaches the particle or expiry logic.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ContractBlockEntity contract) {
        if (!(level instanceof ServerLevel serverLevel) || !contract.hasContract()) {
            return;
        }

        ItemStack stack = contract.getContractStack();
        // Stage 1 of a Coward's Gambit fails once level time is strictly past the stored expiry
        // tick: with an expiry of 12000 it burns at 12001, not 12000.
        if (stack.m_41782_()
                && "cowards_gambit".equals(stack.m_41784_().m_128461_("iModeContractKind"))
                && stack.m_41784_().m_128451_("iModeCowardStage") == 1
                && level.m_46467_() > stack.m_41784_().m_128454_("iModeCowardStageExpiresAt")) {
            punishNearbyPlayersForCowardFailure(serverLevel, pos);
            ContractBlock.burnPlacedReworkedContract(serverLevel, pos, contract, stack, "Coward's Gambit payment failed");
            return;
        }
        if (ContractData.isCollectorTrap(stack)) {
            tickCollectorTrap(serverLevel, pos, contract);
            return;
        }

        // Runs every 10 ticks over an 80-tick cycle, so the particle steps through 8 positions on
        // a 0.38 circle; at time 20 the angle is 20/80 of a turn (π/2), putting x at the block
        // centre and z 0.38 further.
        if ((ContractData.isActive(stack) || ReworkedContractData.isSigned(stack))
                && level.m_46467_() % 10L == 0L) {
            double angle = (level.m_46467_() % 80L) / 80.0D * Math.PI * 2.0D;
            double x = pos.m_123341_() + 0.5D + Math.cos(angle) * 0.38D;
            double z = pos.m_123343_() + 0.5D + Math.sin(angle) * 0.38D;
            serverLevel.m_8767_(ParticleTypes.f_123784_, x, pos.m_123342_() + 0.16D, z, 2, 0.03D, 0.04D, 0.03D, 0.01D);
            serverLevel.m_8767_(ParticleTypes.f_123746_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.12D, pos.m_123343_() + 0.5D, 1, 0.18D, 0.03D, 0.18D, 0.005D);
        }

        // The expiry check below runs only once every 20 ticks.
        if (level.m_46467_() % 20L != 0L) {
            return;
        }

        // An expiry of 0 or less means the contract never expires. This expiry is compared with
        // System.currentTimeMillis, a wall-clock time, unlike the gambit stage above, which uses
        // level time. The bound ally is discarded before the contract is burned.
        if (ReworkedContractData.isSigned(stack) && ReworkedContractData.getExpiresAt(stack) > 0L
                && System.currentTimeMillis() >= ReworkedContractData.getExpiresAt(stack)) {
            ReworkedContractEvents.discardBoundAllyForContract(serverLevel, stack);
            ContractBlock.burnPlacedReworkedContract(serverLevel, pos, contract, stack, "Contract expired");
        }
    }

    /**
     * Adds 10 to the stored collector risk of every player within 30 blocks who passes the filter.
     */
    private static void punishNearbyPlayersForCowardFailure(ServerLevel level, BlockPos pos) {
        for (Player player : level.m_6443_(Player.class, new AABB(pos).m_82400_(30.0D), p -> p.m_6084_() && !p.m_5833_())) {
            int risk = player.getPersistentData().m_128451_("iModeCollectorRisk");
            player.getPersistentData().m_128405_("iModeCollectorRisk", risk + 10);
        }
    }

    /**
     * Checks for a trigger only on even ticks. The trigger box is the block grown by 0.25 sideways
     * and 0.12 vertically, so only a player on or right at the block sets it off. Because 20 is
     * even, the idle particles every 20 ticks are never skipped by the even-tick gate.
     */
    private static void tickCollectorTrap(ServerLevel level, BlockPos pos, ContractBlockEntity contract) {
        // Keep slow trigger checks, but do not spawn a particle column every tick.
        if (level.m_46467_() % 2L != 0L) {
            return;
        }

        AABB triggerBox = new AABB(pos).m_82377_(0.25D, 0.12D, 0.25D);
        List<Player> players = level.m_6443_(Player.class, triggerBox, player -> player.m_6084_() && !player.m_5833_());
        if (players.isEmpty()) {
            if (level.m_46467_() % 20L == 0L) {
                level.m_8767_(ParticleTypes.f_123765_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.08D, pos.m_123343_() + 0.5D, 2, 0.18D, 0.02D, 0.18D, 0.01D);
            }
            return;
        }
        explodeCollectorTrap(level, pos);
    }

    /**
     * The block is removed first, so later ticks no longer find this trap and it fires once.
     */
    private static void explodeCollectorTrap(ServerLevel level, BlockPos pos) {
        level.m_7471_(pos, false);
        double x = pos.m_123341_() + 0.5D;
        double y = pos.m_123342_() + 0.35D;
        double z = pos.m_123343_() + 0.5D;

        level.m_5594_(null, pos, ModSounds.CONTRACT_COLLECTOR_TRAP_DETONATE.get(), SoundSource.HOSTILE, 1.35F, 1.0F);
        level.m_8767_(ParticleTypes.f_123813_, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(ParticleTypes.f_123765_, x, y, z, 32, 0.75D, 0.20D, 0.75D, 0.08D);
        level.m_8767_(ParticleTypes.f_123797_, x, y + 0.2D, z, 24, 0.6D, 0.3D, 0.6D, 0.12D);

        // Every player in a box reaching 3.5 blocks sideways and 2 vertically is damaged and
        // pushed.
        AABB damageBox = new AABB(pos).m_82377_(3.5D, 2.0D, 3.5D);
        for (Player player : level.m_6443_(Player.class, damageBox, candidate -> candidate.m_6084_() && !candidate.m_5833_())) {
            // Damage falls by 2.25 per block of distance from 14, with a floor of 4. Distance
            // itself is floored at 0.35. Examples: a player at distance 2 takes 9.5, at 0.35 or
            // closer takes about 13.2, and at 4.5 the result of 3.875 is raised to 4.
            double distance = Math.max(0.35D, player.m_20182_().m_82554_(Vec3.m_82512_(pos)));
            float damage = (float) Math.max(4.0D, 14.0D - distance * 2.25D);
            player.m_6469_(level.m_269111_().m_269425_(), damage);
            Vec3 knockback = player.m_20182_().m_82546_(Vec3.m_82512_(pos));
            // A player almost exactly at the block centre is damaged but not pushed, since the
            // offset has no usable direction. Otherwise the horizontal push is the direction
            // scaled to 0.72, with a fixed upward 0.35.
            if (knockback.m_82556_() > 0.001D) {
                Vec3 push = knockback.m_82541_().m_82490_(0.72D);
                player.m_5997_(push.f_82479_, 0.35D, push.f_82481_);
                player.f_19864_ = true;
            }
        }
    }

    public ItemStack getContractStack() {
        return contractStack;
    }

    public boolean hasContract() {
        return !contractStack.m_41619_();
    }

    public void setContractStack(ItemStack stack) {
        // Stores a trimmed copy of count 1, so the block always holds a single item and the
        // caller's stack count is not touched here. It then refreshes the index and syncs the
        // block.
        contractStack = stack.m_41777_();
        contractStack.m_41764_(1);
        syncPlacedIndex();
        updateBlock();
    }

    /**
     * The copy to return is taken before the field is cleared, and on a server the index entry is
     * dropped as well.
     */
    public ItemStack removeContractStack() {
        ItemStack result = contractStack.m_41777_();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            PlacedContractIndex.get(serverLevel.m_7654_()).remove(serverLevel, f_58858_);
        }
        contractStack = ItemStack.f_41583_;
        updateBlock();
        return result;
    }

    private void syncPlacedIndex() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            PlacedContractIndex.get(serverLevel.m_7654_()).update(serverLevel, f_58858_, contractStack);
        }
    }

    private void updateBlock() {
        // Marks the entity dirty and, only on the server, sends a block update with flag 3 so
        // clients get the new stack.
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!contractStack.m_41619_()) {
            tag.m_128365_("Contract", contractStack.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        contractStack = tag.m_128441_("Contract") ? ItemStack.m_41712_(tag.m_128469_("Contract")) : ItemStack.f_41583_;
    }

    @Override
    public void onLoad() {
        // Re-adds this position to the index after a load, since the loaded stack is not written
        // to the index when it is read.
        super.onLoad();
        syncPlacedIndex();
    }

    @Override
    public void m_7651_() {
        // The index entry is dropped before the entity itself is removed.
        if (f_58857_ instanceof ServerLevel serverLevel) {
            PlacedContractIndex.get(serverLevel.m_7654_()).remove(serverLevel, f_58858_);
        }
        super.m_7651_();
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
