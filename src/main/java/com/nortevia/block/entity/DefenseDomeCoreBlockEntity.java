/*
 * Runs a timed protective dome centred on this block. activate turns ritual power into a radius
 * and a duration, or extends a running dome, then registers it with ActiveDomeRegistry and
 * broadcasts a DomeSyncS2CPacket to the whole dimension. serverTick uses separate counters to
 * resend that packet every 20 ticks, draw boundary particles every 5 ticks, count down one
 * remaining second every 20 ticks and apply protection every 20 ticks. deactivate and block
 * removal unregister the dome and tell clients it is off. The energy getters report the remaining
 * seconds as stored energy, spent at one per second.
 */
package com.nortevia.block.entity;

import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.dome.DefenseDomeManager;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.DomeSyncS2CPacket;
import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DefenseDomeCoreBlockEntity extends IModeGeoBlockEntity {
    /**
     * Power at or below 70 gives the smallest dome: radius 48 for 300 seconds.
     */
    private static final int BASE_REQUIRED_POWER = 70;
    private static final int MIN_RADIUS = 48;
    private static final int MAX_RADIUS = 96;

    /**
     * The dome's lifetime is stored as seconds below.
     */
    private static final int BASE_DURATION_SECONDS = 20 * 15; // 5 minutes
    private static final int MAX_DURATION_SECONDS = 20 * 60; // 20 minutes


    /**
     * A true active flag alone does not mean the dome is running; isActive also needs
     * remainingSeconds above 0.
     */
    private boolean active;
    private int domeRadius;
    private int ritualPower;
    private int remainingSeconds;

    /**
     * The tick counters are not saved, so after a reload each cadence starts over from 0.
     */
    private int protectionTickCounter;
    private int visualTickCounter;
    private int syncTickCounter;
    private int durationTickCounter;

    public DefenseDomeCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEFENSE_DOME_CORE_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Loading already clears active when no time is left, so only domes that are still running
        // are registered here.
        if (this.active && this.remainingSeconds > 0) {
            ActiveDomeRegistry.registerOrUpdate(this);
        }
    }

    @Override
    public void m_7651_() {
        if (this.f_58857_ != null) {
            ActiveDomeRegistry.unregister(this.f_58857_, this.f_58858_);
        }

        // A removed dome tells clients it is off only if it was active.
        if (this.f_58857_ instanceof ServerLevel serverLevel && this.active) {
            IModeNetworking.sendToDimension(
                    serverLevel,
                    new DomeSyncS2CPacket(
                            this.f_58858_,
                            0,
                            false
                    )
            );
        }

        super.m_7651_();
    }

    public boolean isActive() {
        return this.active && this.remainingSeconds > 0;
    }

    public int getDomeRadius() {
        return this.domeRadius;
    }

    public int getRitualPower() {
        return this.ritualPower;
    }

    public int getRemainingSeconds() {
        return Math.max(0, this.remainingSeconds);
    }

    /**
     * Energy-style aliases that report the dome duration in seconds.
     */
    public int getStoredEnergy() {
        return getRemainingSeconds();
    }

    public int getMaxStoredEnergy() {
        return MAX_DURATION_SECONDS;
    }

    public int getEnergyConsumptionPerSecond() {
        return 1;
    }

    /**
     * An inactive core accepts any ritual. An active one accepts only if the offer would enlarge
     * the radius or the time is still below 1200 seconds, so a dome at radius 96 with 1200 seconds
     * left refuses everything.
     */
    public boolean canAcceptRitual(int power) {
        if (!isActive()) {
            return true;
        }

        return previewRadiusFromPower(power) > this.domeRadius
                || this.remainingSeconds < MAX_DURATION_SECONDS;
    }

    public void activate(int power) {
        // Negative power counts as 0. A new dome takes the offered values. A running dome keeps
        // the larger radius and power, and its time grows by the offered duration up to 1200
        // seconds. Example: with 500 seconds left, power 100 offers radius 63 and 420 seconds,
        // giving 920 seconds.
        int safePower = Math.max(0, power);
        int offeredRadius = calculateRadius(safePower);
        int offeredDuration = calculateDurationSeconds(safePower);

        if (!isActive()) {
            this.active = true;
            this.domeRadius = offeredRadius;
            this.ritualPower = safePower;
            this.remainingSeconds = offeredDuration;
        } else {
            this.active = true;
            this.domeRadius = Math.max(this.domeRadius, offeredRadius);
            this.ritualPower = Math.max(this.ritualPower, safePower);
            this.remainingSeconds = Math.min(MAX_DURATION_SECONDS, this.remainingSeconds + offeredDuration);
        }

        this.triggerAnim("main", "dome_activate");
        updateBlock();
        ActiveDomeRegistry.registerOrUpdate(this);
        syncDomeVisualToDimension(true);
    }

    public int previewRadiusFromPower(int power) {
        return calculateRadius(Math.max(0, power));
    }

    public int previewDurationSecondsFromPower(int power) {
        return calculateDurationSeconds(Math.max(0, power));
    }

    public void deactivate() {
        int previousRadius = this.domeRadius;

        if (this.f_58857_ != null) {
            ActiveDomeRegistry.unregister(this.f_58857_, this.f_58858_);
        }

        // Every counter is reset so a later activate starts its timing from zero.
        this.active = false;
        this.ritualPower = 0;
        this.domeRadius = 0;
        this.remainingSeconds = 0;
        this.protectionTickCounter = 0;
        this.visualTickCounter = 0;
        this.syncTickCounter = 0;
        this.durationTickCounter = 0;

        syncDomeVisualToDimension(false, previousRadius);
        updateBlock();
    }

    public static void serverTick(DefenseDomeCoreBlockEntity domeCore) {
        // Returns on clients, when there is no level, and when the dome is not running.
        if (domeCore.f_58857_ == null || domeCore.f_58857_.m_5776_() || !domeCore.isActive()) {
            return;
        }

        domeCore.protectionTickCounter++;
        domeCore.visualTickCounter++;
        domeCore.syncTickCounter++;
        domeCore.durationTickCounter++;

        // The sync step runs before the countdown, so on the tick the last second runs out,
        // deactivate returns early and protection is not applied for that tick.
        if (domeCore.syncTickCounter >= 20) {
            domeCore.syncTickCounter = 0;
            domeCore.syncDomeVisualToDimension(true);
        }

        if (domeCore.visualTickCounter >= 5) {
            domeCore.visualTickCounter = 0;
            DefenseDomeManager.spawnBoundaryParticlesNearPlayers(
                    domeCore.f_58857_,
                    domeCore.f_58858_,
                    domeCore.domeRadius
            );
        }

        if (domeCore.durationTickCounter >= 20) {
            domeCore.durationTickCounter = 0;
            domeCore.remainingSeconds--;

            if (domeCore.remainingSeconds <= 0) {
                domeCore.deactivate();
                return;
            }

            // No syncDomeVisualToDimension() here: the active dome packet already refreshes every 20 ticks.
            domeCore.updateBlock();
        }

        if (domeCore.protectionTickCounter >= 20) {
            domeCore.protectionTickCounter = 0;
            DefenseDomeManager.applyProtection(
                    domeCore.f_58857_,
                    domeCore.f_58858_,
                    domeCore.domeRadius
            );
        }
    }

    /**
     * Each 2 points of power above 70 add one block of radius, capped at 96: power 120 gives 48 +
     * 25 = 73, and power 166 or more gives 96.
     */
    private static int calculateRadius(int power) {
        int surplus = Math.max(0, power - BASE_REQUIRED_POWER);
        return Math.min(MAX_RADIUS, MIN_RADIUS + (surplus / 2));
    }

    /**
     * Each point of power above 70 adds 4 seconds, capped at 1200: power 100 gives 300 + 120 =
     * 420, and power 295 reaches 1200.
     */
    private static int calculateDurationSeconds(int power) {
        int surplus = Math.max(0, power - BASE_REQUIRED_POWER);
        return Math.min(MAX_DURATION_SECONDS, BASE_DURATION_SECONDS + (surplus * 4));
    }

    private void updateBlock() {
        m_6596_();

        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.f_58857_.m_7260_(
                    this.f_58858_,
                    this.m_58900_(),
                    this.m_58900_(),
                    3
            );
        }
    }

    private void syncDomeVisualToDimension(boolean shouldBeActive) {
        syncDomeVisualToDimension(shouldBeActive, this.domeRadius);
    }

    /**
     * The packet carries a radius only when the dome should be active and the radius is above 0;
     * otherwise it sends radius 0 and inactive.
     */
    private void syncDomeVisualToDimension(boolean shouldBeActive, int radiusForPacket) {
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            IModeNetworking.sendToDimension(
                    serverLevel,
                    new DomeSyncS2CPacket(
                            this.f_58858_,
                            shouldBeActive ? radiusForPacket : 0,
                            shouldBeActive && radiusForPacket > 0
                    )
            );
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only these four fields are saved; the tick counters are not.
        tag.m_128379_("Active", this.active);
        tag.m_128405_("DomeRadius", this.domeRadius);
        tag.m_128405_("RitualPower", this.ritualPower);
        tag.m_128405_("RemainingSeconds", this.remainingSeconds);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.active = tag.m_128471_("Active");
        this.domeRadius = tag.m_128451_("DomeRadius");
        this.ritualPower = tag.m_128451_("RitualPower");

        if (tag.m_128441_("RemainingSeconds")) {
            this.remainingSeconds = tag.m_128451_("RemainingSeconds");
        } else {
            // Fallback: convert StoredEnergy / EnergyConsumptionPerSecond to seconds.
            int oldEnergy = tag.m_128451_("StoredEnergy");
            // The drain is raised to at least 1 so a missing or zero value cannot divide by zero;
            // 600 energy at a drain of 2 becomes 300 seconds.
            int oldDrain = Math.max(1, tag.m_128451_("EnergyConsumptionPerSecond"));
            this.remainingSeconds = oldEnergy / oldDrain;
        }

        // A dome with no time left is cleared on load, so onLoad will not register it.
        if (this.remainingSeconds <= 0) {
            this.active = false;
            this.domeRadius = 0;
        }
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
