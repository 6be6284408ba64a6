/*
 * Registers an "imodelevel" command tree when Forge fires command registration and routes each
 * branch into the progression storage, attribute and balance helpers. The bare command and "get"
 * send a status summary to the caller, while "set", "max" and "addxp" require permission level 2
 * and write the stored level or XP through PlayerProgressionData. "set" and "max" always refresh
 * attribute modifiers afterwards; "addxp" refreshes them only when a level was gained. Write
 * feedback goes back through the command source with its boolean flag set to true.
 */
package com.nortevia.progression;

import com.nortevia.difficulty.DifficultyZoneManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug and admin commands for player character progression.
 *
 * <p>
 * These commands let testing adjust or inspect a player's level easily.</p>
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerProgressionCommands {
    // Prevent accidental instantiation of this shared utility class.
    private PlayerProgressionCommands() {
    }

    /**
     * Registers the iMode level commands.
     *
     * @param event command registration event fired by forge
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("imodelevel")
                .executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    // The caller is both viewer and target, so the summary describes the caller.
                    showStatus(player, player);
                    return 1;
                })
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> {
                                    // "get" has no permission requirement, so any caller can
                                    // inspect another player; the summary is sent to the caller,
                                    // not to the target.
                                    ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                    showStatus(context.getSource().m_81375_(), target);
                                    return 1;
                                })))
                .then(Commands.m_82127_("set")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0))
                                        .executes(context -> {
                                            ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                            // IntegerArgumentType.integer(0) rejects negative
                                            // levels while parsing, and setLevel clamps at 0
                                            // again.
                                            int level = IntegerArgumentType.getInteger(context, "level");
                                            // setLevel also zeroes banked XP and clears cap-notice
                                            // tracking, and it does not check the zone cap, so a
                                            // level above the current cap can be stored.
                                            PlayerProgressionData.setLevel(target, level);
                                            // Attributes must be refreshed after the write because
                                            // apply reads the level back through
                                            // PlayerProgressionApi.getLevel.
                                            PlayerProgressionAttributes.apply(target);
                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_("Set " + target.m_36316_().getName() + " to iMode Level " + level)
                                                            .m_130940_(ChatFormatting.LIGHT_PURPLE),
                                                    true
                                            );
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("max")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            // With no argument the caller is the target; the "player" branch below
                            // shares setMaxLevel with an explicit target.
                            ServerPlayer target = context.getSource().m_81375_();
                            setMaxLevel(context.getSource(), target);
                            return 1;
                        })
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> {
                                    ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                    setMaxLevel(context.getSource(), target);
                                    return 1;
                                })))
                .then(Commands.m_82127_("addxp")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1_000_000))
                                        .executes(context -> {
                                            ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                            // The zone comes from the target's own level and
                                            // position, so the zone cap applies. Example: in zone
                                            // 2 the cap is 10, and a level 9 player with 0 XP
                                            // given 500 needs 100 + 9 * 20 = 280, reaches level 10
                                            // with 220 left, and that remainder is discarded
                                            // because 10 meets the cap. In zone 0 the cap is 0, so
                                            // nothing changes.
                                            ServerLevel level = target.m_284548_();
                                            int zone = DifficultyZoneManager.getZone(level, target.m_20183_());
                                            PlayerProgressionData.GainResult result = PlayerProgressionData.addExperience(target, amount, zone);
                                            // XP banked within a level leaves every bonus
                                            // unchanged, so modifiers are rebuilt only on a
                                            // level-up.
                                            if (result.leveledUp()) {
                                                PlayerProgressionAttributes.apply(target);
                                            }
                                            // The message reads the returned GainResult rather
                                            // than the stored data, so it shows the post-award
                                            // level, XP and cap.
                                            context.getSource().m_288197_(
                                                    () -> Component.m_237113_(
                                                            target.m_36316_().getName()
                                                                    + " is now Level "
                                                                    + result.newLevel()
                                                                    + " with "
                                                                    + result.currentExperience()
                                                                    + " XP. Zone cap: "
                                                                    + result.zoneCap()
                                                    ).m_130940_(ChatFormatting.AQUA),
                                                    true
                                            );
                                            return 1;
                                        })))));
    }

    /**
     * Sets the iMode level to 100 for easier debugging.
     *
     * @param source command source receiving success feedback
     * @param target player whose progression will be updated
     */
    private static void setMaxLevel(CommandSourceStack source, ServerPlayer target) {
        // Level 100 is written regardless of zone; afterwards addExperience in any zone whose cap
        // is 100 or less returns a no-change result.
        PlayerProgressionData.setLevel(target, 100);
        PlayerProgressionAttributes.apply(target);
        // Healing must come after apply, because apply has already raised max health and can clamp
        // current health down to the new maximum.
        target.m_21153_(target.m_21233_());
        source.m_288197_(
                () -> Component.m_237113_("Set " + target.m_36316_().getName() + " to debug iMode Level 100")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE),
                true
        );
    }

    /**
     * Sends a compact character-progression summary.
     *
     * @param viewer player receiving the status message
     * @param target player being summarized
     */
    private static void showStatus(ServerPlayer viewer, ServerPlayer target) {
        // Values are read directly from PlayerProgressionData, so the summary shows the stored
        // level and XP even when PlayerProgressionApi would report a fixed level.
        int level = PlayerProgressionData.getLevel(target);
        int experience = PlayerProgressionData.getExperience(target);
        // The requirement grows by 20 per level, so a level 3 player sees 160.
        int required = PlayerProgressionData.getExperienceNeeded(target);
        int zone = DifficultyZoneManager.getZone(target.m_284548_(), target.m_20183_());
        // This cap comes straight from the zone formula and does not consult
        // unlockAllLevelContent, unlike PlayerProgressionApi.getCurrentZoneLevelCap.
        int zoneCap = PlayerProgressionBalance.levelCapForZone(zone);

        viewer.m_5661_(Component.m_237113_("=== " + target.m_36316_().getName() + " \u2014 iMode Progression ===").m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        viewer.m_5661_(Component.m_237113_("Level: " + level).m_130940_(ChatFormatting.WHITE), false);
        String xpText = experience + "/" + required;
        viewer.m_5661_(Component.m_237113_("Progression XP: " + xpText).m_130940_(ChatFormatting.AQUA), false);
        // xpPerInterval is awarded per 20-tick interval, which is one second, so zone 7 shows 7
        // and zone 25 shows the ceiling of 20.
        viewer.m_5661_(Component.m_237113_("Current zone: " + zone + " | Zone level cap: " + zoneCap + " | XP/s: " + PlayerProgressionBalance.xpPerInterval(zone)).m_130940_(ChatFormatting.GOLD), false);
        // Bonuses are recomputed from the stored level. At level 40 this prints +10.0 max health,
        // +2.00 attack, +4.0 armor and +10.0% speed, because the 0.1 speed multiplier is scaled by
        // 100 for display.
        viewer.m_5661_(Component.m_237113_(String.format("Stats: +%.1f max health, +%.2f attack, +%.1f armor, +%.1f%% speed", 
                PlayerProgressionBalance.maxHealthBonus(level), 
                PlayerProgressionBalance.attackDamageBonus(level), 
                PlayerProgressionBalance.armorBonus(level), 
                PlayerProgressionBalance.movementSpeedMultiplier(level) * 100.0D)).m_130940_(ChatFormatting.GRAY), false);
    }
}
