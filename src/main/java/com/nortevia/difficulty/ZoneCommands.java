/*
 * Registers the imodezone command and its mob subcommand, both of which reply only to the calling
 * player with coloured chat lines. The base command prints the caller's zone details from
 * DifficultyZoneManager.describe and ProgressionDifficulty. The mob subcommand finds the nearest
 * mob within a box grown by 16 around the player and prints its scaling from
 * ZoneDifficultyEvents.debugInfo, returning 0 when none is found.
 */
package com.nortevia.difficulty;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Small command helpers for testing zone scaling.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZoneCommands {

    private ZoneCommands() {
    }

    /**
     * The base command has no requires check; only the mob subcommand is gated by m_6761_(2) on
     * the command source.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("imodezone")
                .executes(context -> sendZoneSummary(context.getSource().m_81375_()))
                .then(Commands.m_82127_("mob")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> sendNearestMobDebug(context.getSource().m_81375_()))));
    }

    /**
     * Always returns 1. The distance and zone range lines appear only when distanceFromSpawn is
     * zero or more, so a negative value hides both of them.
     */
    private static int sendZoneSummary(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        DifficultyZoneManager.ZoneInfo info = DifficultyZoneManager.describe(level, player.m_20183_());

        player.m_213846_(Component.m_237113_("=== iMode Danger Zone " + info.zone() + " ===")
                .m_130940_(ChatFormatting.GOLD));
        if (info.distanceFromSpawn() >= 0.0D) {
            player.m_213846_(Component.m_237113_("Distance from world spawn: " + Math.round(info.distanceFromSpawn()) + " blocks")
                    .m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237113_("Zone range: " + DifficultyZoneManager.zoneStartDistance(info.zone()) + "-" + DifficultyZoneManager.zoneEndDistance(info.zone()) + " blocks")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        player.m_213846_(Component.m_237113_("Combat stat zone: " + info.combatZone() + " | Zone 50 cap active: " + (info.combatCapActive() ? "yes" : "no"))
                .m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Normal mob bonus: +" + format(info.healthBonus()) + " health | +" + format(info.damageBonus()) + " attack damage")
                .m_130940_(ChatFormatting.RED));
        player.m_213846_(Component.m_237113_("Boss bonus: +" + format(info.bossHealthBonus()) + " health | +" + format(info.bossDamageBonus()) + " attack damage")
                .m_130940_(ChatFormatting.DARK_RED));
        player.m_213846_(Component.m_237113_("Loot x" + format(info.lootMultiplier()) + " | XP x" + format(info.xpMultiplier()))
                .m_130940_(ChatFormatting.GREEN));
        // The elite chance is shown as a percentage with one decimal: 0.0375 times 1000 is 37.5,
        // Math.round gives 38, and dividing by 10 gives 3.8.
        player.m_213846_(Component.m_237113_("Elite chance: " + Math.round(ProgressionDifficulty.eliteChance(info.zone()) * 1000.0D) / 10.0D + "% | elite size x" + format(ProgressionDifficulty.eliteSizeScale(info.zone())))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        player.m_213846_(Component.m_237113_("Unlocked ores: " + info.unlockedOres())
                .m_130940_(ChatFormatting.AQUA));
        player.m_213846_(Component.m_237113_("Next ore: " + info.nextOreUnlock())
                .m_130940_(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Gathers mobs passing the m_6084_ filter inside the grown box and keeps the one with the
     * smallest m_20280_ value measured from the player.
     */
    private static int sendNearestMobDebug(ServerPlayer player) {
        Mob nearest = player.m_284548_()
                .m_6443_(Mob.class, player.m_20191_().m_82400_(16.0D), LivingEntity::m_6084_)
                .stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);

        if (nearest == null) {
            player.m_213846_(Component.m_237113_("No living mob found within 16 blocks.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }

        // Values that may be missing arrive as NaN and print as n/a through formatOptional, while
        // the flat bonuses are always printed as numbers.
        ZoneDifficultyEvents.ZoneScalingDebugInfo info = ZoneDifficultyEvents.debugInfo(nearest);
        player.m_213846_(Component.m_237113_("=== iMode Zone Scaling: " + info.entityType() + " ===")
                .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237113_("Stored spawn zone: " + info.storedZone() + " | classification: " + (info.boss() ? "boss" : "normal"))
                .m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Combat stat zone: " + info.combatZone() + " | Zone 50 cap active: " + (info.combatCapActive() ? "yes" : "no"))
                .m_130940_(ChatFormatting.GRAY));
        player.m_213846_(Component.m_237113_("Health: base " + formatOptional(info.naturalMaxHealth()) + " + " + format(info.flatHealthBonus()) + " = " + formatOptional(info.finalMaxHealth()))
                .m_130940_(ChatFormatting.RED));
        player.m_213846_(Component.m_237113_("Attack damage: base " + formatOptional(info.naturalAttackDamage()) + " + " + format(info.flatDamageBonus()) + " = " + formatOptional(info.finalAttackDamage()))
                .m_130940_(ChatFormatting.RED));
        return 1;
    }

    /**
     * Always shows two decimals, so 1.5 prints as 1.50; String.format uses the default locale, so
     * the decimal mark can vary between servers.
     */
    private static String format(double value) {
        return String.format("%.2f", value);
    }

    private static String formatOptional(double value) {
        return Double.isNaN(value) ? "n/a" : format(value);
    }
}
