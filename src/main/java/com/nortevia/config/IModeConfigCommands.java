/*
 * Registers two read-only chat commands, /imode config status and /imode config dependencies, on
 * Forge's command registration event. Each handler sends a header and then one feedback line per
 * setting, reading the IModeFeatures getters at the moment the command runs, and returns 1.
 * Boolean settings go through send, which colours the text green or red. Numbers and text go
 * through sendValue in aqua.
 */
package com.nortevia.config;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IModeConfigCommands {
    /**
     * Only static handlers live here, so no instance is created.
     */
    private IModeConfigCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The literal nodes are nested, so only the two leaf paths have executes. Typing /imode or
        // /imode config alone runs nothing.
        event.getDispatcher().register(Commands.m_82127_("imode")
                .then(Commands.m_82127_("config")
                        .then(Commands.m_82127_("status")
                                .executes(context -> showStatus(context.getSource())))
                        .then(Commands.m_82127_("dependencies")
                                .executes(context -> showDependencies(context.getSource())))));
    }

    private static int showStatus(CommandSourceStack source) {
        // The header is built lazily inside a supplier, like every line below, and is sent with
        // false, as all the other lines are.
        source.m_288197_(() -> Component.m_237113_("=== iMode 6.0 Patch 1 Configuration ===")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        // These are effective values, not raw config entries. With Spirits off, Possession and
        // Exorcism print DISABLED even when their own entries are true, because of how
        // IModeFeatures combines the switches.
        send(source, "Rituals", IModeFeatures.ritualsEnabled());
        send(source, "Necromancy", IModeFeatures.necromancyEnabled());
        send(source, "Zone progression", IModeFeatures.zoneProgressionEnabled());
        send(source, "Level progression", IModeFeatures.levelProgressionEnabled());
        send(source, "Herbology", IModeFeatures.herbologyEnabled());
        send(source, "Potioncraft", IModeFeatures.potioncraftEnabled());
        send(source, "Contracts", IModeFeatures.contractsEnabled());
        send(source, "Familiars", IModeFeatures.familiarsEnabled());
        send(source, "Spirits", IModeFeatures.spiritsEnabled());
        send(source, "Possession", IModeFeatures.possessionEnabled());
        send(source, "Exorcism", IModeFeatures.exorcismEnabled());
        send(source, "Mana", IModeFeatures.manaEnabled());
        send(source, "Dungeons", IModeFeatures.dungeonsEnabled());
        send(source, "World generation", IModeFeatures.worldGenerationEnabled());
        send(source, "Custom mob spawning", IModeFeatures.customMobSpawningEnabled());
        send(source, "Ritual ruins", IModeFeatures.ritualRuinsEnabled());
        // The completion value is a double and prints through string concatenation, so 0.5 shows
        // as "Ritual ruin completion: 0.5".
        sendValue(source, "Ritual ruin completion", IModeFeatures.ritualRuinCompletion());
        send(source, "World candles", IModeFeatures.worldCandlesEnabled());
        send(source, "V1 spell system", IModeFeatures.v1SpellSystemEnabled());
        send(source, "V2 / Fluxogram spell system", IModeFeatures.v2SpellSystemEnabled());
        sendValue(source, "V1 merchant scroll price", IModeFeatures.v1MerchantScrollPrice());
        sendValue(source, "V1 chest scroll rate", IModeFeatures.v1ChestScrollRate());
        send(source, "High-zone hostile daytime spawns (vanilla + iMode)",
                IModeFeatures.highZoneHostileDaySpawnsEnabled());
        sendValue(source, "Mysterious Merchant maximum spawn rate", IModeFeatures.mysteriousMerchantSpawnRate());
        // Both durations pass through durationText, so 0 reads "unlimited" and any other number
        // reads as a count of uses.
        sendValue(source, "Chalk duration", durationText(IModeFeatures.chalkDuration()));
        sendValue(source, "Binding Needle duration", durationText(IModeFeatures.bindingNeedleDuration()));
        return 1;
    }

    /**
     * Each line here is a combined check. Raise Dead shows DISABLED when rituals are off even if
     * necromancy is on, because canRaiseDead requires both.
     */
    private static int showDependencies(CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("=== Effective dependent systems ===")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        send(source, "Raise Dead", IModeFeatures.canRaiseDead());
        send(source, "Familiar rituals", IModeFeatures.canUseFamiliarRituals());
        send(source, "Contract rituals", IModeFeatures.canUseContractRituals());
        send(source, "Exorcism", IModeFeatures.exorcismEnabled());
        // Prints the zone and level that apply when those systems are off. With a fallback of 2
        // and a fixed level of 5, the line reads "…fallback Zone 2; disabled levels use effective
        // level 5."
        source.m_288197_(() -> Component.m_237113_("Disabled zones use fallback Zone "
                + IModeFeatures.disabledZoneFallback()
                + "; disabled levels use effective level "
                + IModeFeatures.fixedLevel() + ".")
                .m_130940_(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * The enabled flag picks both the word and the colour: true gives green ENABLED, false gives
     * red DISABLED.
     */
    private static void send(CommandSourceStack source, String name, boolean enabled) {
        source.m_288197_(() -> Component.m_237113_(name + ": " + (enabled ? "ENABLED" : "DISABLED"))
                .m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.RED), false);
    }

    /**
     * The value is appended through string concatenation, so any Object works, and null prints as
     * "null".
     */
    private static void sendValue(CommandSourceStack source, String name, Object value) {
        source.m_288197_(() -> Component.m_237113_(name + ": " + value)
                .m_130940_(ChatFormatting.AQUA), false);
    }

    /** A duration of 0 means the item never wears out. */
    private static String durationText(int duration) {
        // For example, 3 gives "3 uses" and 0 gives "unlimited". A negative value such as -1 still
        // prints as "-1 uses".
        return duration == 0 ? "unlimited" : duration + " uses";
    }
}
