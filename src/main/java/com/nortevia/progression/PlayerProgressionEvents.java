/*
 * Runs player level progression from server-side player events. Each server tick feeds movement
 * into PlayerActivityTracker, and every 20th tick an eligible, active player earns XP sized by the
 * difficulty zone they stand in. PlayerProgressionData holds the level, XP and cap-notice state. A
 * level-up reapplies attributes, plays a sound and clears the cap notice, while login, respawn and
 * dimension change reapply attributes.
 */
package com.nortevia.progression;

import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerProgressionEvents {
    private PlayerProgressionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!IModeFeatures.levelProgressionEnabled()) {
            return;
        }
        // Only the END phase on the server side passes, so each player is handled once per tick
        // and client copies never change progression data.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Tracked every tick, before the 20-tick gate, so movement between evaluations still
        // counts toward the next one.
        PlayerActivityTracker.trackMovement(player);
        // Progression XP is only evaluated once every 20 ticks
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        // These checks return before consumeActivityForXp is called, so activity is not consumed
        // while the player is in an excluded state.
        if (player.m_7500_() || player.m_5833_() || player.m_20159_() || player.m_5803_() || !player.m_6084_()) {
            return;
        }
        if (!PlayerActivityTracker.consumeActivityForXp(player)) {
            return;
        }

        // The zone sets both the XP rate here and the cap passed to addExperience.
        int zone = DifficultyZoneManager.getZone(level, player.m_20183_());
        int xpGain = PlayerProgressionBalance.xpPerInterval(zone);
        if (xpGain <= 0) {
            return;
        }

        PlayerProgressionData.GainResult result = PlayerProgressionData.addExperience(player, xpGain, zone);
        if (result.leveledUp()) {
            PlayerProgressionAttributes.apply(player);
            PlayerProgressionSounds.playLevelUp(player, result.oldLevel(), result.newLevel());
            PlayerProgressionData.clearCapNotice(player);
        }
        // The shouldShow and markShown pair shows the message once per zone until a level-up or
        // dimension change clears it.
        if (result.reachedZoneCap() && PlayerProgressionData.shouldShowCapNotice(player, zone)) {
            player.m_5661_(Component.m_237113_("Zone " + zone + " progression cap reached: Level "
                    + result.zoneCap() + ". Travel farther to keep leveling.").m_130940_(ChatFormatting.GOLD), true);
            PlayerProgressionData.markCapNoticeShown(player, zone);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Copying from the original entity carries level and XP over to the newly created player.
        CompoundTag copied = PlayerProgressionData.copyProgressionTag(event.getOriginal());
        PlayerProgressionData.restoreProgressionTag(event.getEntity(), copied);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerProgressionAttributes.apply(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerProgressionAttributes.apply(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerProgressionAttributes.apply(player);
            // A new dimension can mean a new zone, so the cap message may show again there.
            PlayerProgressionData.clearCapNotice(player);
        }
    }
}
