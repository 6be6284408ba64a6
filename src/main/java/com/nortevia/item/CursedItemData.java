/*
 * Stores a random curse in an item stack's tag and reads it back. applyRandomCurse writes a cursed
 * flag, a curse id drawn from a fixed table, a clamped level, a failure boost, an offering tier
 * and a placeholder enchantment entry. The readers all go through isCursed first, so uncursed
 * stacks report level 0, boost 0 and an empty id. appendTooltip also calls ensureFoil, so showing
 * the tooltip restores the glint entry if it was removed.
 */
package com.nortevia.item;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

public final class CursedItemData {
    public static final String CURSED_TAG = "iModeCursedItem";
    public static final String CURSE_ID_TAG = "iModeCurseId";
    public static final String CURSE_LEVEL_TAG = "iModeCurseLevel";
    public static final String CURSE_FAILURE_TAG = "iModeCurseFailureBoost";

    /**
     * The order matters only for random selection. effect() matches on the id string, so ids must
     * stay unique and must match what is already stored in existing stacks.
     */
    private static final List<CurseDef> CURSES = List.of(
            new CurseDef("slowness", MobEffects.f_19597_),
            new CurseDef("weakness", MobEffects.f_19613_),
            new CurseDef("mining_fatigue", MobEffects.f_19599_),
            new CurseDef("hunger", MobEffects.f_19612_),
            new CurseDef("poison", MobEffects.f_19614_),
            new CurseDef("wither", MobEffects.f_19615_),
            new CurseDef("blindness", MobEffects.f_19610_),
            new CurseDef("unluck", MobEffects.f_19590_),
            new CurseDef("levitation", MobEffects.f_19620_),
            new CurseDef("glowing", MobEffects.f_19619_)
    );

    private CursedItemData() {
    }

    public static ItemStack curseCopy(ItemStack source, Random random, int intensity) {
        ItemStack result = source.m_41777_();
        result.m_41764_(1);
        return applyRandomCurse(result, random, intensity);
    }

    /**
     * Changes the given stack's tag in place and returns that same stack.
     */
    public static ItemStack applyRandomCurse(ItemStack result, Random random, int intensity) {
        CompoundTag tag = result.m_41784_();
        // nextInt() can be negative, so floorMod keeps the index within 0..9. For example, -3
        // becomes 7.
        CurseDef curse = CURSES.get(Math.floorMod(random.nextInt(), CURSES.size()));
        tag.m_128379_(CURSED_TAG, true);
        tag.m_128359_(CURSE_ID_TAG, curse.id());
        // The level is clamped to 0..3 and the boost is that value plus 1, giving 1..4. Intensity
        // 5 gives level 3 and boost 4, and intensity -2 gives level 0 and boost 1.
        tag.m_128405_(CURSE_LEVEL_TAG, Math.max(0, Math.min(3, intensity)));
        tag.m_128405_(CURSE_FAILURE_TAG, 1 + Math.max(0, Math.min(3, intensity)));
        tag.m_128359_("iModeOfferingTier", "legendary");
        ensureFoil(result);
        return result;
    }

    public static boolean isCursed(ItemStack stack) {
        // Returns false for a null stack and for a stack that fails the m_41619_ or m_41782_
        // checks. Otherwise the boolean CURSED_TAG must be set.
        return stack != null && !stack.m_41619_() && stack.m_41782_() && stack.m_41784_().m_128471_(CURSED_TAG);
    }

    public static int level(ItemStack stack) {
        if (!isCursed(stack)) {
            return 0;
        }
        // The stored value is clamped again, so a tag written by anything other than
        // applyRandomCurse still yields 0..3.
        return Math.max(0, Math.min(3, stack.m_41784_().m_128451_(CURSE_LEVEL_TAG)));
    }

    public static int failureBoost(ItemStack stack) {
        if (!isCursed(stack)) {
            return 0;
        }
        // Cursed stacks report at least 1, even if the stored value is 0 or missing. There is no
        // upper clamp here.
        return Math.max(1, stack.m_41784_().m_128451_(CURSE_FAILURE_TAG));
    }

    public static String curseId(ItemStack stack) {
        return isCursed(stack) ? stack.m_41784_().m_128461_(CURSE_ID_TAG) : "";
    }

    public static MobEffect effect(ItemStack stack) {
        String id = curseId(stack);
        for (CurseDef curse : CURSES) {
            if (curse.id().equals(id)) {
                return curse.effect();
            }
        }
        // An unknown or empty id falls back to the same effect that the table lists under
        // "weakness".
        return MobEffects.f_19613_;
    }

    public static void ensureFoil(ItemStack stack) {
        if (!isCursed(stack)) {
            return;
        }
        CompoundTag tag = stack.m_41784_();
        // The type argument 10 asks for a list of compound entries. The placeholder is added only
        // when that list is empty, so existing entries are left alone and repeated calls add
        // nothing.
        ListTag enchantments = tag.m_128437_("Enchantments", 10);
        if (enchantments.isEmpty()) {
            CompoundTag glint = new CompoundTag();
            glint.m_128359_("id", "imode:cursed_glow");
            glint.m_128376_("lvl", (short) 1);
            enchantments.add(glint);
            tag.m_128365_("Enchantments", enchantments);
            // The OR sets the lowest bit of HideFlags and keeps any bits already set.
            tag.m_128405_("HideFlags", tag.m_128451_("HideFlags") | 1);
        }
    }

    public static String displayName(ItemStack stack) {
        String id = curseId(stack);
        if (id == null || id.isBlank()) {
            return "Unknown Curse";
        }
        // Each underscore-separated word is capitalised, so "mining_fatigue" becomes "Mining
        // Fatigue". Empty pieces from doubled or edge underscores are skipped, so they don't add
        // extra spaces.
        String[] parts = id.split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return builder.toString();
    }

    public static void appendTooltip(ItemStack stack, List<Component> tooltip) {
        if (!isCursed(stack)) {
            return;
        }
        ensureFoil(stack);
        tooltip.add(Component.m_237113_("Cursed Item: " + displayName(stack)).m_130940_(ChatFormatting.DARK_RED));
        // The stored level 0..3 is shown as 1..4.
        tooltip.add(Component.m_237113_("While held: applies curse level " + (level(stack) + 1)).m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237113_("Legendary offering. Can feed glyphs, pedestals, trays, and altar upgrades once.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237113_("Ritual failure penalty +" + failureBoost(stack)).m_130940_(ChatFormatting.DARK_GRAY));
    }

    private record CurseDef(String id, MobEffect effect) {
    }
}
