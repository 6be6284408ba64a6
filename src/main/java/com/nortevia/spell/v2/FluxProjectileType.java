/*
 * Lists the projectile appearances, each tied to an item through a supplier. The item, including
 * the mod's own registered item for LIGHT, is resolved only when item() is called, not when the
 * enum is initialised. byId falls back to AMETHYST_SHARD, not the first constant, for unknown or
 * null ids.
 */
package com.nortevia.spell.v2;

import com.nortevia.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum FluxProjectileType {
    WITHER_SKULL("wither_skull", "Wither Skull", () -> Items.f_42679_),
    FIREWORK_ROCKET("firework_rocket", "Firework Rocket", () -> Items.f_42688_),
    AMETHYST_SHARD("amethyst_shard", "Amethyst Shard", () -> Items.f_151049_),
    DARK_OAK_BUTTON("dark_oak_button", "Dark Oak Button", () -> Items.f_42089_),
    RAW_SALMON("raw_salmon", "Raw Salmon", () -> Items.f_42527_),
    BREAD("bread", "Bread", () -> Items.f_42406_),
    POTATO("potato", "Potato", () -> Items.f_42620_),
    FIRE_CHARGE("fire_charge", "Fire Charge", () -> Items.f_42613_),
    FIREWORK_STAR("firework_star", "Firework Star", () -> Items.f_42689_),
    LIGHT("light", "Light", () -> ModItems.FLUX_LIGHT_PROJECTILE.get());

    private final String id;
    private final String displayName;
    /**
     * Held as a supplier so that reading the constants does not touch the item registries.
     */
    private final Supplier<? extends Item> item;

    FluxProjectileType(String id, String displayName, Supplier<? extends Item> item) {
        this.id = id;
        this.displayName = displayName;
        this.item = item;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    /**
     * Runs the supplier on every call, so the result reflects the registry at call time.
     */
    public Item item() { return item.get(); }
    public boolean isLight() { return this == LIGHT; }

    public static List<FluxProjectileType> selectable() { return List.of(values()); }

    public static FluxProjectileType byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(AMETHYST_SHARD);
    }
}
