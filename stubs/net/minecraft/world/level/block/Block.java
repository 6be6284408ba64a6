// Stand-in for Minecraft 1.20.1: not the real Block; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Holder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.tags.TagKey;
import java.util.Set;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultState = new BlockState(this, Map.of());
    private boolean air;
    private boolean replaceable;
    private boolean flammable;
    private float destroySpeed = 1.0F;
    private String fallbackName;

    public Block() {
    }

    public Block(BlockBehaviour.Properties properties) {
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** registerDefaultState */
    protected void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** asItem: the block's item (a plain block item is made on first use), AIR for air */
    @Override
    public Item m_5456_() {
        if (air) {
            return Items.f_41852_;
        }
        Item item = Item.BY_BLOCK.get(this);
        return item != null ? item : new BlockItem(this, new Item.Properties());
    }

    /** popResource: drops the stack as an item entity at the block's centre */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (!level.m_5776_() && !stack.m_41619_()) {
            level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
        }
    }

    /** Marks a stand-in block as air. */
    public Block air() {
        this.air = true;
        this.replaceable = true;
        this.destroySpeed = 0.0F;
        return this;
    }

    /** Marks a stand-in block as replaceable (grass, flowers, water). */
    public Block replaceable() {
        this.replaceable = true;
        return this;
    }

    /** Marks a stand-in block as burnable. */
    public Block burnable() {
        this.flammable = true;
        return this;
    }

    /** Sets the stand-in's destroy speed; -1 for unbreakable. */
    public Block destroySpeed(float speed) {
        this.destroySpeed = speed;
        return this;
    }

    /** Names a vanilla block for messages. */
    public Block named(String name) {
        this.fallbackName = name;
        return this;
    }

    public boolean isAirBlock() {
        return air;
    }

    public boolean isReplaceableBlock() {
        return replaceable;
    }

    public boolean isBurnable() {
        return flammable;
    }

    public float destroySpeed() {
        return destroySpeed;
    }

    @Override
    public String toString() {
        return fallbackName != null ? fallbackName : getClass().getSimpleName();
    }
    private final Set<TagKey<Block>> tags = new HashSet<>();

    /** Puts the block in a tag (the stand-in has no tag data files). */
    public Block withTag(TagKey<Block> tag) {
        tags.add(tag);
        return this;
    }

    /** Whether the block was put in the tag. */
    public boolean isInTag(TagKey<Block> tag) {
        return tags.contains(tag);
    }
    private FluidState fluidState = FluidState.EMPTY;

    /** Gives a stand-in block (water, lava) its fluid. */
    public Block withFluid(FluidState fluid) {
        this.fluidState = fluid;
        this.replaceable = true;
        return this;
    }

    /** The fluid every state of the block holds. */
    public FluidState fluidState() {
        return fluidState;
    }

    /** builtInRegistryHolder: keyed by the block's registry name, or minecraft:its stand-in name */
    public Holder.Reference<Block> m_204297_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        if (id == null) {
            id = new ResourceLocation("minecraft", toString());
        }
        return new Holder.Reference<>(this, ResourceKey.m_135785_(Registries.f_256747_, id));
    }
}
