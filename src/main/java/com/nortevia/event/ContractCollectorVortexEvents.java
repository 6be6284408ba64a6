/*
 * Runs a debt binding between one player and one contract collector, stored as a compound in the
 * player's persistent data. startBinding writes the binding and tells clients near it to show a
 * vortex. While the binding is active, each living entity ticking in that level is checked against
 * a ring of radius 30 around where the player stood. Entities are pinned to the side of the ring
 * they started on, and those inside take periodic damage. The binding ends when the bound player
 * dies, which moves their inventory into a debt contract block and empties their drops, or when
 * the collector dies. Both endings send a stop packet and remove the compound.
 */
package com.nortevia.event;

import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.entity.ContractCollectorEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.VortexS2CPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModSounds;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ContractCollectorVortexEvents {
    /**
     * Key of the binding compound. A binding counts as running only when this compound exists and
     * its Active flag is true.
     */
    private static final String ROOT_TAG = "iModeContractCollectorVortex";
    private static final String ACTIVE_TAG = "Active";
    private static final String VORTEX_ID_TAG = "VortexId";
    private static final String COLLECTOR_ID_TAG = "CollectorId";
    /**
     * Packed position 14 blocks above BoundaryPos. Only the vortex packets use it, while the ring
     * is measured from BoundaryPos.
     */
    private static final String CENTER_POS_TAG = "CenterPos";
    private static final String BOUNDARY_POS_TAG = "BoundaryPos";
    /**
     * Prefix for the per-entity side flag. The vortex id is appended without hyphens, so each new
     * vortex records every entity's side afresh.
     */
    private static final String ENTITY_SIDE_TAG_PREFIX = "iModeContractVortexInside_";
    private static final double VORTEX_SYNC_RADIUS = 128.0;
    private static final double VORTEX_VISUAL_HEIGHT = 14.0;
    /**
     * Ring radius in blocks. Entities farther than 35 are ignored, and clamping places entities
     * 0.65 inside or outside this value.
     */
    private static final double VORTEX_BOUNDARY_RADIUS = 30.0;
    private static final double VORTEX_FIRE_DAMAGE = 2.0;
    /**
     * Player UUIDs whose next drops event must be emptied. Bound deaths add to it, and
     * onLivingDrops or a failed contract placement remove from it. It lives only in memory and is
     * shared by the handlers below.
     */
    private static final Set<UUID> CLEAR_DROPS_FOR = new HashSet<>();

    private ContractCollectorVortexEvents() {
    }

    /**
     * Binds player to collector unless features are off, either argument is null, the collector is
     * not in a server level, either entity fails m_6084_(), or the player already has an active
     * binding. A player therefore holds at most one binding, and each new binding gets a fresh
     * random vortex id.
     */
    public static void startBinding(ContractCollectorEntity collector, ServerPlayer player) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        if (collector == null || player == null || !(collector.m_9236_() instanceof ServerLevel level)
                || !collector.m_6084_() || !player.m_6084_()) {
            return;
        }

        CompoundTag existing = getBinding(player);
        if (existing != null && existing.m_128471_(ACTIVE_TAG)) {
            return;
        }

        UUID vortexId = UUID.randomUUID();
        BlockPos boundaryCenter = player.m_20183_();
        BlockPos center = boundaryCenter.m_6630_(14);
        CompoundTag binding = new CompoundTag();
        binding.m_128379_(ACTIVE_TAG, true);
        binding.m_128362_(VORTEX_ID_TAG, vortexId);
        binding.m_128362_(COLLECTOR_ID_TAG, collector.m_20148_());
        binding.m_128356_(CENTER_POS_TAG, center.m_121878_());
        binding.m_128356_(BOUNDARY_POS_TAG, boundaryCenter.m_121878_());
        player.getPersistentData().m_128365_(ROOT_TAG, binding);

        // Reads the binding back and compares its vortex id with the one just written. The packet,
        // the message and the sound happen only when the stored binding is this new one.
        CompoundTag created = getBinding(player);
        if (created == null || !created.m_128471_(ACTIVE_TAG) || !created.m_128403_(VORTEX_ID_TAG)
                || !vortexId.equals(created.m_128342_(VORTEX_ID_TAG))) {
            return;
        }
        sendVortex(level, vortexId, center, true);
        player.m_5661_(
                Component.m_237113_("The Contract Collector has caught you. The debt vortex will remain until one of you dies.")
                        .m_130940_(ChatFormatting.DARK_RED),
                false
        );
        level.m_5594_(
                null,
                player.m_20183_(),
                ModSounds.CONTRACT_COLLECTOR_DEBT_BINDING.get(),
                SoundSource.HOSTILE,
                1.5F,
                1.0F
        );
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        Entity entity = event.getEntity();
        // Player deaths and collector deaths take separate paths, and both end any matching
        // binding.
        if (entity instanceof ServerPlayer player) {
            handleBoundPlayerDeath(player);
        } else if (entity instanceof ContractCollectorEntity collector && collector.m_9236_() instanceof ServerLevel level) {
            handleCollectorDeath(level, collector);
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        Entity entity = event.getEntity();
        // remove both tests membership and drains the set, so each marked death has its drops
        // emptied only once.
        if (entity instanceof ServerPlayer player && CLEAR_DROPS_FOR.remove(player.m_20148_())) {
            event.getDrops().clear();
        }
    }

    /**
     * Runs for every living entity on every tick, and each run walks all online players looking
     * for active bindings in the entity's level.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !entity.m_6084_()) {
            return;
        }

        for (ServerPlayer boundPlayer : level.m_7654_().m_6846_().m_11314_()) {
            // Bindings whose player is in another level have no effect on this entity.
            if (boundPlayer.m_9236_() != level) {
                continue;
            }
            CompoundTag binding = getBinding(boundPlayer);
            if (binding == null || !binding.m_128471_(ACTIVE_TAG)) {
                continue;
            }
            // The bound collector itself is not affected by its own vortex
            if (binding.m_128403_(COLLECTOR_ID_TAG)
                    && entity instanceof ContractCollectorEntity collector
                    && collector.m_20148_().equals(binding.m_128342_(COLLECTOR_ID_TAG))) {
                continue;
            }
            // When the tags are missing, the player's UUID stands in as the vortex id and the
            // player's current block as the ring centre, so the ring then follows the player.
            UUID vortexId = binding.m_128403_(VORTEX_ID_TAG) ? binding.m_128342_(VORTEX_ID_TAG) : boundPlayer.m_20148_();
            BlockPos boundaryCenter = binding.m_128441_(BOUNDARY_POS_TAG)
                    ? BlockPos.m_122022_(binding.m_128454_(BOUNDARY_POS_TAG))
                    : boundPlayer.m_20183_();
            enforceVortexBoundary(level, entity, vortexId, boundaryCenter);
        }
    }

    /**
     * Measures horizontal distance only, so height never matters. Example: a boundary at block (0,
     * 64, 0) gives a centre of (0.5, 0.5). An entity at x 32.5, z 0.5 is 32 away, which is inside
     * the 35 cutoff but outside the ring.
     */
    private static void enforceVortexBoundary(ServerLevel level, LivingEntity entity, UUID vortexId, BlockPos center) {
        double centerX = center.m_123341_() + 0.5;
        double centerZ = center.m_123343_() + 0.5;
        double dx = entity.m_20185_() - centerX;
        double dz = entity.m_20189_() - centerZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double outerRadius = VORTEX_BOUNDARY_RADIUS + 5.0;
        if (distance > outerRadius) {
            return;
        }

        // Remember which side of the boundary the entity was on when first seen, and keep it there
        String sideTag = ENTITY_SIDE_TAG_PREFIX + vortexId.toString().replace("-", "");
        CompoundTag data = entity.getPersistentData();
        // The side is fixed the first time the entity comes within 35 blocks. An entity first seen
        // at 32 is recorded as outside and is kept outside from then on, even after it moves away
        // and returns.
        if (!data.m_128441_(sideTag)) {
            data.m_128379_(sideTag, distance <= VORTEX_BOUNDARY_RADIUS);
        }

        boolean startedInside = data.m_128471_(sideTag);
        // Example: an entity that started inside and drifts to 31 is moved back to 29.35 along the
        // same line. One that started outside and reaches 28 is pushed out to 30.65.
        if (startedInside && distance > VORTEX_BOUNDARY_RADIUS) {
            clampToRadius(level, entity, centerX, centerZ, dx, dz, VORTEX_BOUNDARY_RADIUS - 0.65);
        } else if (!startedInside && distance < VORTEX_BOUNDARY_RADIUS) {
            clampToRadius(level, entity, centerX, centerZ, dx, dz, VORTEX_BOUNDARY_RADIUS + 0.65);
        }

        // Every 20th tick of the entity's own counter while it is within 30, it is hit with
        // VORTEX_FIRE_DAMAGE through the level's damage source and a particle burst. An entity at
        // exactly 30 counts as inside.
        if (distance <= VORTEX_BOUNDARY_RADIUS && entity.f_19797_ % 20 == 0) {
            entity.m_20254_(3);
            entity.m_6469_(level.m_269111_().m_269387_(), (float) VORTEX_FIRE_DAMAGE);
            level.m_8767_(
                    ParticleTypes.f_123744_,
                    entity.m_20185_(),
                    entity.m_20186_() + entity.m_20206_() * 0.55,
                    entity.m_20189_(),
                    10,
                    0.28,
                    0.32,
                    0.28,
                    0.02
            );
        }
    }

    /**
     * dx and dz are the entity's offsets from the centre. The entity is placed at radius along
     * that same direction.
     */
    private static void clampToRadius(
            ServerLevel level,
            LivingEntity entity,
            double centerX,
            double centerZ,
            double dx,
            double dz,
            double radius
    ) {
        double distance = Math.sqrt(dx * dx + dz * dz);
        // An entity almost on the centre has no usable direction, so the +x direction is used
        // instead of dividing by nearly zero.
        if (distance < 0.001) {
            dx = 1.0;
            dz = 0.0;
            distance = 1.0;
        }
        double nx = dx / distance;
        double nz = dz / distance;
        // Only the horizontal position changes, and the current height is kept.
        entity.m_6021_(centerX + nx * radius, entity.m_20186_(), centerZ + nz * radius);
        Vec3 velocity = entity.m_20184_();
        // Vertical velocity is kept, while horizontal velocity drops to 15 percent so little
        // momentum is left along the ring.
        entity.m_20334_(velocity.f_82479_ * 0.15, velocity.f_82480_, velocity.f_82481_ * 0.15);
        entity.f_19864_ = true;
        level.m_8767_(
                ParticleTypes.f_123745_,
                entity.m_20185_(),
                entity.m_20186_() + entity.m_20206_() * 0.5,
                entity.m_20189_(),
                12,
                0.24,
                0.28,
                0.24,
                0.02
        );
    }

    /**
     * Ends the binding when the bound player dies. It removes a living collector found in the
     * player's level and moves the inventory into a debt contract. It then tells clients to close
     * the vortex and deletes the binding. A player without an active binding is left alone.
     */
    private static void handleBoundPlayerDeath(ServerPlayer player) {
        CompoundTag binding = getBinding(player);
        if (binding == null || !binding.m_128471_(ACTIVE_TAG)) {
            return;
        }

        UUID vortexId = binding.m_128403_(VORTEX_ID_TAG) ? binding.m_128342_(VORTEX_ID_TAG) : UUID.randomUUID();
        BlockPos center = binding.m_128441_(CENTER_POS_TAG) ? BlockPos.m_122022_(binding.m_128454_(CENTER_POS_TAG)) : player.m_20183_();
        ServerLevel level = player.m_284548_();
        if (binding.m_128403_(COLLECTOR_ID_TAG)) {
            Entity collector = level.m_8791_(binding.m_128342_(COLLECTOR_ID_TAG));
            if (collector instanceof ContractCollectorEntity && collector.m_6084_()) {
                collector.m_146870_();
            }
        }

        // The inventory moves into the debt contract instead of dropping
        ListTag storedItems = player.m_150109_().m_36026_(new ListTag());
        player.m_150109_().m_6211_();

        player.m_150109_().m_6596_();
        // The player is marked before the drops event, so the emptied inventory and any other
        // drops are cleared there. A failed placement removes the mark again.
        CLEAR_DROPS_FOR.add(player.m_20148_());
        spawnDebtContract(level, player, storedItems, player.m_20183_());
        sendVortex(level, vortexId, center, false);
        // The binding is cleared last, after its id and centre have been read for the stop packet.
        clearBinding(player);
    }

    /**
     * Scans every online player, not only those in this level, and ends each active binding whose
     * CollectorId matches the dead collector, telling that player the vortex collapsed.
     */
    private static void handleCollectorDeath(ServerLevel level, ContractCollectorEntity collector) {
        UUID collectorId = collector.m_20148_();
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            CompoundTag binding = getBinding(player);
            if (binding == null || !binding.m_128471_(ACTIVE_TAG) || !binding.m_128403_(COLLECTOR_ID_TAG)
                    || !collectorId.equals(binding.m_128342_(COLLECTOR_ID_TAG))) {
                continue;
            }

            UUID vortexId = binding.m_128403_(VORTEX_ID_TAG) ? binding.m_128342_(VORTEX_ID_TAG) : UUID.randomUUID();
            BlockPos center = binding.m_128441_(CENTER_POS_TAG) ? BlockPos.m_122022_(binding.m_128454_(CENTER_POS_TAG)) : player.m_20183_();
            sendVortex(level, vortexId, center, false);
            clearBinding(player);
            player.m_5661_(
                    Component.m_237113_("The Collector is dead. The debt vortex collapses.")
                            .m_130940_(ChatFormatting.GREEN),
                    false
            );
        }
    }

    /**
     * When a spot is found, places a contract block with flag 3 and gives its block entity a debt
     * contract built from the player's UUID, name and stored items, followed by a sound and two
     * particle bursts. When no spot exists, the items go back to the player and they are unmarked.
     */
    private static void spawnDebtContract(ServerLevel level, ServerPlayer player, ListTag storedItems, BlockPos deathPos) {
        findDebtContractPlacement(level, deathPos).ifPresentOrElse(pos -> {
            level.m_7731_(pos, ModBlocks.CONTRACT_BLOCK.get().m_49966_(), 3);
            var blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ContractBlockEntity contract) {
                ItemStack contractStack = ContractData.makeCollectorDeathDebt(
                        new ItemStack(ModItems.CONTRACT.get()),
                        player.m_20148_(),
                        player.m_36316_().getName(),
                        storedItems
                );
                contract.setContractStack(contractStack);
            }
            level.m_5594_(null, pos, SoundEvents.f_11713_, SoundSource.HOSTILE, 1.0F, 0.45F);
            level.m_8767_(
                    ParticleTypes.f_123746_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.16,
                    pos.m_123343_() + 0.5,
                    64,
                    0.55,
                    0.20,
                    0.55,
                    0.04
            );
            level.m_8767_(
                    ParticleTypes.f_123765_,
                    pos.m_123341_() + 0.5,
                    pos.m_123342_() + 0.12,
                    pos.m_123343_() + 0.5,
                    36,
                    0.35,
                    0.08,
                    0.35,
                    0.03
            );
        }, () -> {
            // No spot for the contract: give the items back so they follow normal death rules
            player.m_150109_().m_36035_(storedItems);
            // Without the mark, the drops handler leaves the returned items to the normal death
            // handling.
            CLEAR_DROPS_FOR.remove(player.m_20148_());
            player.m_5661_(
                    Component.m_237113_("The Collector failed to place the debt contract. Items were kept by death rules.")
                            .m_130940_(ChatFormatting.RED),
                    false
            );
        });
    }

    /**
     * Tries the column above and below the death spot first, from y+2 down to y-12, which is 15
     * positions. It then tries boxes of radius 1 to 5 over the same heights, and the first fit
     * wins. The larger boxes check inner positions again. The result is empty when nothing fits in
     * the 11 by 15 by 11 volume.
     */
    private static Optional<BlockPos> findDebtContractPlacement(ServerLevel level, BlockPos origin) {
        for (int dy = 2; dy >= -12; dy--) {
            BlockPos pos = origin.m_7918_(0, dy, 0);
            if (canPlaceDebtContract(level, pos)) {
                return Optional.of(pos);
            }
        }

        for (int radius = 1; radius <= 5; radius++) {
            for (BlockPos pos : BlockPos.m_121940_(origin.m_7918_(-radius, 2, -radius), origin.m_7918_(radius, -12, radius))) {
                if (canPlaceDebtContract(level, pos)) {
                    return Optional.of(pos.m_7949_());
                }
            }
        }

        return Optional.empty();
    }

    private static boolean canPlaceDebtContract(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        BlockState state = level.m_8055_(pos);
        BlockState belowState = level.m_8055_(below);
        // Needs an air or replaceable block inside the build height, resting on a block whose top
        // face is sturdy.
        return !level.m_151570_(pos) && (state.m_60795_() || state.m_247087_())
                && belowState.m_60783_(level, below, Direction.UP);
    }

    /**
     * start true opens the vortex on clients and false closes it. The packet goes to players
     * within 128 blocks of center.
     */
    private static void sendVortex(ServerLevel level, UUID vortexId, BlockPos center, boolean start) {
        IModeNetworking.sendToAllNear(level, center, VORTEX_SYNC_RADIUS, new VortexS2CPacket(vortexId, center, start));
    }

    /**
     * Returns null when the player has no binding, which is why every caller checks for null
     * before reading Active.
     */
    private static CompoundTag getBinding(ServerPlayer player) {
        if (!player.getPersistentData().m_128441_(ROOT_TAG)) {
            return null;
        }
        return player.getPersistentData().m_128469_(ROOT_TAG);
    }

    /**
     * Removes the whole compound, so getBinding returns null afterwards and startBinding can bind
     * the player again.
     */
    private static void clearBinding(ServerPlayer player) {
        player.getPersistentData().m_128473_(ROOT_TAG);
    }
}
