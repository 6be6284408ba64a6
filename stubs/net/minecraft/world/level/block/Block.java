// Stand-in for Minecraft 1.20.1: not the real Block; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.LevelReader;
import net.minecraft.tags.TagKey;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.util.RandomSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    /** stateDefinition */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.m_7926_(builder);
        this.f_49792_ = builder.create(BlockState::new);
        this.defaultState = this.f_49792_.m_61090_();
    }

    /** createBlockStateDefinition: subclasses add their properties. */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** registerDefaultState */
    protected final void m_49959_(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }


    /** asItem: the block item made for this block, or air's item when there is none. */
    @Override
    public Item m_5456_() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        return "Block{" + net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this) + "}";
    }

    /** The ids getId hands out, one a distinct state, in order of first asking. */
    private static final java.util.Map<BlockState, Integer> STATE_IDS = new java.util.HashMap<>();
    private static final java.util.List<BlockState> STATES_BY_ID = new java.util.ArrayList<>();

    /** box: a shape from pixel coordinates (0..16). */
    public static VoxelShape m_49796_(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.m_83048_(minX / 16.0D, minY / 16.0D, minZ / 16.0D, maxX / 16.0D, maxY / 16.0D, maxZ / 16.0D);
    }

    /** byItem: the block a block item places, else air. */
    public static Block m_49814_(Item item) {
        return item instanceof BlockItem blockItem ? blockItem.m_40614_() : Blocks.f_50016_;
    }

    /** getId */
    public static synchronized int m_49956_(BlockState state) {
        // Ids follow the order of first asking, so the first state asked gets 0, which vanilla
        // keeps for air and null.
        if (state == null) {
            return 0;
        }
        return STATE_IDS.computeIfAbsent(state, key -> {
            STATES_BY_ID.add(key);
            return STATES_BY_ID.size() - 1;
        });
    }


    /** popResource: drops a stack as an item entity at the block's centre. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.m_5776_() || stack.m_41619_()) {
            return;
        }
        // Lands at the exact centre with doTileDrops unchecked; vanilla jitters the spot and drops
        // nothing when that rule is off.
        ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, stack);
        level.m_7967_(entity);
    }

    /** getStateForPlacement */
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_();
    }

    /** setPlacedBy */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** stepOn */
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    /** animateTick: client effects only. */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    /** playerWillDestroy */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    /** canSupportCenter: the block there has a sturdy face toward the asking block. */
    public static boolean m_49863_(LevelReader level, BlockPos pos, Direction face) {
        return level.m_8055_(pos).m_60783_(level, pos, face);
    }

    /** Block tag contents: what the stand-in's data packs would put in each tag. */
    private static final java.util.Map<TagKey<Block>, java.util.Set<Block>> TAGS = new java.util.HashMap<>();

    /** Puts a block in a tag. */
    public static void addToTag(TagKey<Block> tag, Block block) {
        TAGS.computeIfAbsent(tag, key -> java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>())).add(block);
    }

    /** Whether a tag holds the block. */
    public static boolean isInTag(TagKey<Block> tag, Block block) {
        java.util.Set<Block> blocks = TAGS.get(tag);
        return blocks != null && blocks.contains(block);
    }

    /** UPDATE_ALL: neighbours and clients are told. */
    public static final int UPDATE_ALL = 3;

    /** builtInRegistryHolder: the block with its key in the block registry (unregistered: null key). */
    public net.minecraft.core.Holder.Reference<Block> m_204297_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
        return new net.minecraft.core.Holder.Reference<>(
                id == null ? null : net.minecraft.resources.ResourceKey.m_135785_(net.minecraftforge.registries.ForgeRegistries.Keys.BLOCKS, id), this);
    }

    /** Forge: whether a sleeper may use this block as a bed. */
    public boolean isBed(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, LivingEntity sleeper) {
        // Always false here; Forge answers true for any BedBlock.
        return false;
    }

    /** Forge: the way a bed block points. */
    public Direction getBedDirection(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // Always NORTH here; Forge reads the state's FACING.
        return Direction.NORTH;
    }

    /** Vanilla id parts of the blocks fire catches on: the woods, and what is made of plant or wool. */
    private static final java.util.List<String> FLAMMABLE_WOODS = java.util.List.of("oak", "spruce", "birch", "jungle", "acacia", "mangrove", "cherry", "bamboo");
    private static final java.util.List<String> FLAMMABLE_ENDINGS = java.util.List.of("_leaves", "_wool", "_carpet");
    private static final java.util.Set<String> FLAMMABLE_IDS = java.util.Set.of("grass", "fern", "tall_grass", "large_fern", "dead_bush", "vine",
            "hay_block", "bookshelf", "tnt", "dandelion", "poppy", "azalea", "flowering_azalea", "dried_kelp_block", "coal_block", "scaffolding", "target");

    /** Forge: whether fire catches on the block. Vanilla woods, leaves, wool and plants burn; other blocks do not. */
    public boolean isFlammable(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, Direction face) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
        // Non-minecraft blocks never burn here; Forge reads the fire block's flammability table
        // instead.
        if (id == null || !"minecraft".equals(id.m_135827_())) {
            return false;
        }
        String path = id.m_135815_();
        if (FLAMMABLE_IDS.contains(path)) {
            return true;
        }
        for (String ending : FLAMMABLE_ENDINGS) {
            if (path.endsWith(ending)) {
                return true;
            }
        }
        for (String wood : FLAMMABLE_WOODS) {
            if (path.contains(wood) && !path.endsWith("_sapling") && !path.startsWith("potted_")) {
                return true;
            }
        }
        return false;
    }

    /** defaultBlockState, by its plain name */
    public final BlockState defaultBlockState() {
        return m_49966_();
    }

    /** getStateForPlacement, by its plain name */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return m_5573_(context);
    }
}
