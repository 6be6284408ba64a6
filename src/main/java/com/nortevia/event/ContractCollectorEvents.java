/*
 * Counts contract breaks for each player and summons contract collectors once enough breaks build
 * up. A broken contract block holding an active or signed contract counts one break for the
 * breaker. Other code can call the nearby-players entry to count a larger amount for everyone
 * around a position. Both paths go through recordBrokenContract, which writes three counters in
 * the player's persistent data and plays a sound. It also keeps a rolling counter that spawns one
 * collector per ten breaks and stores only the remainder. Each collector appears near the break
 * position and is handed the player through m_6710_.
 */
package com.nortevia.event;

import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.entity.ContractCollectorEntity;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModSounds;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ContractCollectorEvents {
    /**
     * Key of the rolling counter. After each call it holds only the remainder below
     * COLLECTOR_THRESHOLD, unlike the lifetime count kept under iModeBrokenContractCount.
     */
    private static final String BROKEN_CONTRACTS = "iModeBrokenContracts";
    /**
     * Serves both as the number of breaks per collector and as the risk added per break.
     */
    private static final int COLLECTOR_THRESHOLD = 10;
    /**
     * Distance added around the origin block's box when searching for players to charge.
     */
    private static final double NEARBY_PLAYER_RADIUS = 16.0D;

    private ContractCollectorEvents() {
    }

    @SubscribeEvent
    public static void onContractBreak(BlockEvent.BreakEvent event) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        // Only breaks in a server level made by a server player are counted, so client-side events
        // end here.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (!event.getState().m_60713_(ModBlocks.CONTRACT_BLOCK.get())) {
            return;
        }

        // Only active or signed contracts count as broken
        if (level.m_7702_(event.getPos()) instanceof ContractBlockEntity contractBlock && contractBlock.hasContract()) {
            ItemStack stack = contractBlock.getContractStack();
            if (!ContractData.isActive(stack) && !ReworkedContractData.isSigned(stack)) {
                return;
            }
            // A direct break always counts as exactly one, and the block position is used for both
            // the sound and the collector spawn.
            recordBrokenContract(player, 1, event.getPos());
        }
    }

    /**
     * Charges the same amount to every player found near origin and then to the fallback, each at
     * most once. The fallback charges the caller even when they fall outside the search box. A
     * null level or origin, or an amount of zero or less, does nothing.
     */
    public static void recordBrokenContractForNearbyPlayers(ServerLevel level, BlockPos origin, ServerPlayer fallback, int amount) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        if (level == null || origin == null || amount <= 0) {
            return;
        }

        // Players for whom m_5833_() returns true are filtered out, so they are neither charged
        // nor given a collector.
        List<ServerPlayer> nearby = level.m_6443_(
                ServerPlayer.class,
                new AABB(origin).m_82400_(NEARBY_PLAYER_RADIUS),
                serverPlayer -> serverPlayer != null && !serverPlayer.m_5833_()
        );

        // Deduplicates by UUID, so a player returned more than once is still charged only once.
        Set<java.util.UUID> counted = new HashSet<>();
        for (ServerPlayer player : nearby) {
            if (counted.add(player.m_20148_())) {
                recordBrokenContract(player, amount, origin);
            }
        }

        // The fallback is charged only when it was not already charged as a nearby player.
        if (fallback != null && counted.add(fallback.m_20148_())) {
            recordBrokenContract(fallback, amount, origin);
        }
    }

    /**
     * Adds amount to the lifetime count and ten times amount to the risk value, then advances the
     * rolling counter. A null player or an amount of zero or less does nothing. A null origin
     * falls back to the player's own position.
     */
    public static void recordBrokenContract(ServerPlayer player, int amount, BlockPos origin) {
        if (!IModeFeatures.contractsEnabled()) {
            return;
        }

        if (player == null || amount <= 0) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        data.m_128405_("iModeBrokenContractCount", data.m_128451_("iModeBrokenContractCount") + amount);
        data.m_128405_("iModeCollectorRisk", data.m_128451_("iModeCollectorRisk") + (amount * COLLECTOR_THRESHOLD));
        BlockPos soundOrigin = origin == null ? player.m_20183_() : origin;
        player.m_9236_().m_5594_(
                null,
                soundOrigin,
                ModSounds.CONTRACT_BREAK_COUNTED.get(),
                SoundSource.PLAYERS,
                1.0F,
                1.0F
        );
        // Every full threshold of broken contracts summons one collector
        int broken = data.m_128451_(BROKEN_CONTRACTS) + amount;
        boolean spawned = false;
        while (broken >= COLLECTOR_THRESHOLD) {
            broken -= COLLECTOR_THRESHOLD;
            spawnCollectorFor(player, origin == null ? player.m_20183_() : origin);
            spawned = true;
        }
        data.m_128405_(BROKEN_CONTRACTS, broken);

        // The progress message is sent only when no collector spawned, so a summoning call shows
        // only the collector's own chat line.
        if (!spawned) {
            player.m_5661_(
                    Component.m_237113_("Broken contracts: " + broken + "/" + COLLECTOR_THRESHOLD)
                            .m_130940_(ChatFormatting.RED),
                    true
            );
        }
    }

    /**
     * Creates one collector near origin and announces it. It does nothing when the player is not
     * in a server level, and it sends no message when the entity type yields null.
     */
    private static void spawnCollectorFor(ServerPlayer player, BlockPos origin) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Moves one block up from origin and adds a random x and z offset, each from a nine-value
        // draw minus four.
        BlockPos spawn = origin.m_7918_(
                level.f_46441_.m_188503_(9) - 4,
                1,
                level.f_46441_.m_188503_(9) - 4
        );

        ContractCollectorEntity collector = ModEntities.CONTRACT_COLLECTOR.get().m_20615_(level);
        if (collector != null) {
            // Centres the collector on the chosen block and gives it a random yaw between 0 and
            // 360.
            collector.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            collector.m_6710_(player);
            level.m_7967_(collector);
            player.m_5661_(
                    Component.m_237113_("The Contract Collector has come to collect.")
                            .m_130940_(ChatFormatting.DARK_RED),
                    false
            );
        }
    }
}
