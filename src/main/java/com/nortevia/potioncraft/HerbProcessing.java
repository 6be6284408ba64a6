/*
 * Maps herb items through two processing stages: a fresh herb to its dried form, then a dried herb
 * to an extract, essence, oil or tincture. The two predicates only test whether a mapping exists,
 * so adding a branch to driedOutputFor or extractOutputFor is enough for isFreshHerb or
 * isDriedHerb to accept that item. isGlassVessel separately accepts two item types. Each mapping
 * returns a new single-item stack and never reads the input's count.
 */
package com.nortevia.potioncraft;

import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import java.util.Optional;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class HerbProcessing {

    private HerbProcessing() {}

    /**
     * Empty stacks are rejected first. Otherwise only Items.f_42590_ or the empty glass flask
     * pass.
     */
    public static boolean isGlassVessel(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        return item == Items.f_42590_ || item == ModItems.GLASS_FLASK_EMPTY.get();
    }

    /**
     * True exactly when driedOutputFor has a result, so the two cannot disagree.
     */
    public static boolean isFreshHerb(ItemStack stack) {
        return driedOutputFor(stack).isPresent();
    }

    public static boolean isDriedHerb(ItemStack stack) {
        return extractOutputFor(stack).isPresent();
    }

    /**
     * Each branch accepts the herb item and also the Item returned by m_5456_ on the matching
     * ModBlocks block. Empty stacks give empty.
     */
    public static Optional<ItemStack> driedOutputFor(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }

        Item item = stack.m_41720_();
        // Nightshade has three inputs (the herb, its berries and the block's item), and all three
        // dry to the same DRIED_NIGHTSHADE.
        if (item == ModItems.NIGHTSHADE_HERB.get() || item == ModItems.NIGHTSHADE_BERRIES.get() || item == ModBlocks.NIGHTSHADE.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_NIGHTSHADE.get()));
        }
        // Both the plain and the screaming mandrake root give the same dried root.
        if (item == ModItems.MANDRAKE_ROOT.get() || item == ModItems.SCREAMING_MANDRAKE_ROOT.get() || item == ModBlocks.MANDRAKE.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_MANDRAKE_ROOT.get()));
        }
        if (item == ModItems.MUGWORT_HERB.get() || item == ModBlocks.MUGWORT.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_MUGWORT.get()));
        }
        if (item == ModItems.SILVER_SAGE_HERB.get() || item == ModBlocks.SILVER_SAGE.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_SILVER_SAGE.get()));
        }
        if (item == ModItems.BLOOD_NETTLE_HERB.get() || item == ModBlocks.BLOOD_NETTLE.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_BLOOD_NETTLE.get()));
        }
        if (item == ModItems.MOONFLOWER_HERB.get() || item == ModBlocks.MOONFLOWER.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_MOONFLOWER.get()));
        }
        if (item == ModItems.VERVAIN_HERB.get() || item == ModBlocks.VERVAIN.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_VERVAIN.get()));
        }
        if (item == ModItems.YARROW_HERB.get() || item == ModBlocks.YARROW.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_YARROW.get()));
        }
        if (item == ModItems.WOLFSBANE_HERB.get() || item == ModBlocks.WOLFSBANE.get().m_5456_()) {
            return Optional.of(new ItemStack(ModItems.DRIED_WOLFSBANE.get()));
        }
        // Unlisted items fall through to empty, which makes isFreshHerb false for them.
        return Optional.empty();
    }

    /**
     * This is the second stage, with one branch for each of the nine dried forms that
     * driedOutputFor produces. For example, DRIED_SILVER_SAGE gives BLESSED_SAGE_OIL and
     * DRIED_YARROW gives YARROW_TINCTURE.
     */
    public static Optional<ItemStack> extractOutputFor(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }

        Item item = stack.m_41720_();
        if (item == ModItems.DRIED_NIGHTSHADE.get()) {
            return Optional.of(new ItemStack(ModItems.NIGHTSHADE_EXTRACT.get()));
        }
        if (item == ModItems.DRIED_MANDRAKE_ROOT.get()) {
            return Optional.of(new ItemStack(ModItems.MANDRAKE_EXTRACT.get()));
        }
        if (item == ModItems.DRIED_MUGWORT.get()) {
            return Optional.of(new ItemStack(ModItems.MUGWORT_EXTRACT.get()));
        }
        if (item == ModItems.DRIED_SILVER_SAGE.get()) {
            return Optional.of(new ItemStack(ModItems.BLESSED_SAGE_OIL.get()));
        }
        if (item == ModItems.DRIED_BLOOD_NETTLE.get()) {
            return Optional.of(new ItemStack(ModItems.BLOOD_NETTLE_EXTRACT.get()));
        }
        if (item == ModItems.DRIED_MOONFLOWER.get()) {
            return Optional.of(new ItemStack(ModItems.MOONFLOWER_ESSENCE.get()));
        }
        if (item == ModItems.DRIED_VERVAIN.get()) {
            return Optional.of(new ItemStack(ModItems.VERVAIN_ESSENCE.get()));
        }
        if (item == ModItems.DRIED_YARROW.get()) {
            return Optional.of(new ItemStack(ModItems.YARROW_TINCTURE.get()));
        }
        if (item == ModItems.DRIED_WOLFSBANE.get()) {
            return Optional.of(new ItemStack(ModItems.WOLFSBANE_EXTRACT.get()));
        }
        // Unlisted items give empty, which makes isDriedHerb false for them.
        return Optional.empty();
    }

}
