/*
 * Defines two armor materials that supply the game's armor system with per-slot durability and
 * protection, enchantability, equip sound, toughness, knockback resistance and a repair
 * ingredient. Per-slot values are looked up by the slot index of the armor type. Durability
 * multiplies a base table shared by all materials by each material's own multiplier.
 */
package com.nortevia.item;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.LazyLoadedValue;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum IModeArmorMaterials implements ArmorMaterial {
    HOLY("holy", 29, new int[]{3, 6, 8, 3}, 18, SoundEvents.f_11673_, 2.0F, 0.05F, () -> Ingredient.f_43901_),
    CORRUPTED("corrupted", 33, new int[]{4, 7, 9, 4}, 10, SoundEvents.f_11679_, 3.0F, 0.10F, () -> Ingredient.f_43901_);

    /**
     * Base durability per slot index, shared by every material and read by the same index as each
     * protection array.
     */
    private static final int[] DURABILITY = new int[]{13, 15, 16, 11};
    private final String name;
    private final int durabilityMultiplier;
    /**
     * Kept as passed in and read by slot index, so each array needs one entry for every index the
     * armor types produce.
     */
    private final int[] protection;
    private final int enchantment;
    private final SoundEvent equipSound;
    private final float toughness;
    private final float knockback;
    private final LazyLoadedValue<Ingredient> repair;

    IModeArmorMaterials(String name, int durabilityMultiplier, int[] protection, int enchantment, SoundEvent equipSound, float toughness, float knockback, Supplier<Ingredient> repair) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.protection = protection;
        this.enchantment = enchantment;
        this.equipSound = equipSound;
        this.toughness = toughness;
        this.knockback = knockback;
        // Wrapping the supplier defers building the ingredient until the first repair check, then
        // reuses that result on later calls.
        this.repair = new LazyLoadedValue<>(repair);
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // For slot index 2, HOLY gives 16 * 29 = 464 and CORRUPTED gives 16 * 33 = 528.
        return DURABILITY[type.m_266308_().m_20749_()] * this.durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return this.protection[type.m_266308_().m_20749_()];
    }

    @Override
    public int m_6646_() {
        return this.enchantment;
    }

    @Override
    public SoundEvent m_7344_() {
        return this.equipSound;
    }

    @Override
    public Ingredient m_6230_() {
        return this.repair.m_13971_();
    }

    @Override
    public String m_6082_() {
        // Adds the mod namespace to the lowercase name, so HOLY reports "imode:holy".
        return "imode:" + this.name;
    }

    @Override
    public float m_6651_() {
        return this.toughness;
    }

    @Override
    public float m_6649_() {
        return this.knockback;
    }
}
