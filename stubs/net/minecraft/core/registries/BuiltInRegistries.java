// Stand-in for Minecraft 1.20.1: not the real BuiltInRegistries; only what the mod uses.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/** The same registries as ForgeRegistries, under the vanilla names. */
public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    /** BLOCK */
    public static final Registry<Block> f_256975_ = (MappedRegistry<Block>) ForgeRegistries.BLOCKS;
    /** ITEM */
    public static final Registry<Item> f_257033_ = (MappedRegistry<Item>) ForgeRegistries.ITEMS;
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = (MappedRegistry<EntityType<?>>) ForgeRegistries.ENTITY_TYPES;
    /** MOB_EFFECT */
    public static final Registry<MobEffect> f_256974_ = (MappedRegistry<MobEffect>) ForgeRegistries.MOB_EFFECTS;
    /** CREATIVE_MODE_TAB */
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TABS = new MappedRegistry<>(Registries.f_279569_);

    /** Every registry, in the order the register phase fills them. */
    public static List<MappedRegistry<?>> all() {
        return List.of((MappedRegistry<?>) ForgeRegistries.BLOCKS, (MappedRegistry<?>) ForgeRegistries.ITEMS,
                (MappedRegistry<?>) ForgeRegistries.MOB_EFFECTS, (MappedRegistry<?>) ForgeRegistries.SOUND_EVENTS,
                (MappedRegistry<?>) ForgeRegistries.ENTITY_TYPES, (MappedRegistry<?>) ForgeRegistries.BLOCK_ENTITY_TYPES,
                (MappedRegistry<?>) ForgeRegistries.MENU_TYPES, (MappedRegistry<?>) ForgeRegistries.RECIPE_SERIALIZERS,
                CREATIVE_MODE_TABS);
    }
}
