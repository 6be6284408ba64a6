// Stand-in for Minecraft 1.20.1: not the real Level; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.BlockPos;
import java.util.Map;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** A dimension: its entities and its clock. */
public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    /** END */
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Every entity in the level, removed ones dropped. */
    public List<Entity> allEntities() {
        entities.removeIf(Entity::m_213877_);
        return List.copyOf(entities);
    }

    /** players */
    public List<? extends Player> m_6907_() {
        return allEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return dayTime;
    }

    /** setDayTime */
    public void m_46710_(long time) {
        dayTime = time;
    }

    /** One tick of the clock and of every entity. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** The blocks set in this level; every other position holds air. */
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    private static BlockPos key(BlockPos pos) {
        return new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** getBlockState */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blockStates.get(key(pos));
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /** getBlockEntity */
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(key(pos));
        return blockEntity == null || blockEntity.m_58901_() ? null : blockEntity;
    }

    /**
     * setBlock: stores the state; the old block's onRemove runs, a block entity is made for a new
     * entity block that has none, then the new block's onPlace runs.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos at = key(pos);
        BlockState old = m_8055_(at);
        if (old.equals(state)) {
            return false;
        }
        if (state.m_60795_()) {
            blockStates.remove(at);
        } else {
            blockStates.put(at, state);
        }
        old.m_60734_().m_6810_(old, this, at, state, false);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(at);
            if (existing == null || existing.m_58901_()) {
                BlockEntity created = entityBlock.m_142194_(at, state);
                if (created != null) {
                    m_151523_(created);
                }
            } else {
                existing.m_6596_();
            }
        }
        state.m_60734_().m_6807_(state, this, at, old, false);
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** removeBlock */
    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** destroyBlock: air in its place, its drops popped when asked. */
    @Override
    public boolean m_46953_(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel) {
            net.minecraft.world.level.storage.loot.LootParams.Builder loot = new net.minecraft.world.level.storage.loot.LootParams.Builder(
                    (net.minecraft.server.level.ServerLevel) this)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81462_, m_7702_(pos));
            for (ItemStack drop : state.m_60734_().m_49635_(state, loot)) {
                Block.m_49840_(this, pos, drop);
            }
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** setBlockEntity */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos at = key(blockEntity.m_58899_());
        blockEntity.setLevel(this);
        blockEntities.put(at, blockEntity);
        blockEntity.onLoad();
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(key(pos));
        if (removed != null) {
            removed.m_7651_();
        }
    }

    /** sendBlockUpdated: clients share this process, so nothing is sent. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Every block entity in the level, for ticking. */
    public List<BlockEntity> allBlockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Every position that holds a block other than air. */
    public Map<BlockPos, BlockState> allBlockStates() {
        return java.util.Collections.unmodifiableMap(blockStates);
    }

    /** random */
    public final net.minecraft.util.RandomSource f_46441_ = net.minecraft.util.RandomSource.m_216327_();

    /** Plain names some mod files call. */
    public final java.util.Random random = new java.util.Random();

    public boolean isClientSide() {
        return m_5776_();
    }

    public long getGameTime() {
        return m_46467_();
    }

    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }

    /** Random ticks each block section gets per tick (the randomTickSpeed game rule's default). */
    public static final int RANDOM_TICK_SPEED = 3;

    /**
     * One tick of the blocks: every block entity with a ticker runs it, and each randomly ticking
     * block gets a random tick with the chance it would have in a 16x16x16 section.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlocks() {
        runScheduledBlockTicks();
        for (BlockEntity blockEntity : allBlockEntities()) {
            if (blockEntity.m_58901_()) {
                continue;
            }
            BlockState state = m_8055_(blockEntity.m_58899_());
            if (state.m_60734_() instanceof EntityBlock entityBlock && blockEntity.getBlockEntityType() != null) {
                net.minecraft.world.level.block.entity.BlockEntityTicker ticker =
                        entityBlock.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) blockEntity.getBlockEntityType());
                if (ticker != null) {
                    ticker.tick(this, blockEntity.m_58899_(), state, blockEntity);
                }
            }
        }
        if (this instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            for (Map.Entry<BlockPos, BlockState> entry : new java.util.ArrayList<>(blockStates.entrySet())) {
                BlockState state = entry.getValue();
                if (state.m_60734_().isRandomlyTicking(state) && random.nextInt(4096) < RANDOM_TICK_SPEED
                        && m_8055_(entry.getKey()) == state) {
                    state.m_60734_().m_213898_(state, serverLevel, entry.getKey(), f_46441_);
                }
            }
        }
    }

    /** isDay: the first 13000 ticks of each 24000-tick day. */
    public boolean m_46461_() {
        return Math.floorMod(m_46468_(), 24000L) < 13000L;
    }

    /** isNight */
    public boolean m_46462_() {
        return !m_46461_();
    }

    /** getRandom */
    public net.minecraft.util.RandomSource m_213780_() {
        return f_46441_;
    }

    /** hasChunkAt: the stand-in level has no chunks to unload, so every position is loaded. */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** canSeeSky: nothing but air stored above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (BlockPos other : blockStates.keySet()) {
            if (other.m_123341_() == pos.m_123341_() && other.m_123343_() == pos.m_123343_() && other.m_123342_() > pos.m_123342_()) {
                return false;
            }
        }
        return true;
    }

    /** Ticks asked for by blocks: when each falls due, by position. */
    private final Map<BlockPos, Long> scheduledBlockTicks = new HashMap<>();

    /** scheduleTick: the block at the position gets a tick after the delay, if it is still there. */
    public void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        scheduledBlockTicks.merge(key(pos), m_46467_() + Math.max(1, delay), Math::min);
    }

    /** Runs the scheduled block ticks that have fallen due. */
    public void runScheduledBlockTicks() {
        if (!(this instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return;
        }
        List<BlockPos> due = new ArrayList<>();
        scheduledBlockTicks.forEach((pos, time) -> {
            if (time <= m_46467_()) {
                due.add(pos);
            }
        });
        for (BlockPos pos : due) {
            scheduledBlockTicks.remove(pos);
            BlockState state = m_8055_(pos);
            if (!state.m_60795_()) {
                state.m_60734_().m_213897_(state, serverLevel, pos, f_46441_);
            }
        }
    }

    /** updateNeighbourForOutputSignal: comparators are not modelled, so nothing listens. */
    public void m_46717_(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /** hasNeighborSignal: a redstone block or a powered block beside the position. */
    public boolean m_276867_(BlockPos pos) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockState state = m_8055_(pos.m_121945_(direction));
            if (state.m_60713_(Blocks.f_50330_)) {
                return true;
            }
            net.minecraft.world.level.block.state.properties.BooleanProperty powered =
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61448_;
            if (state.m_61138_(powered) && state.m_61143_(powered)) {
                return true;
            }
        }
        return false;
    }

    /** mayInteract: no spawn protection or claims in the stand-in. */
    public boolean m_7966_(Player player, BlockPos pos) {
        return true;
    }

    /** playSound: sound does nothing in the stand-in. */
    public void m_5594_(Player player, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** addParticle: particles do nothing in the stand-in. */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** The server's recipes, one set for the whole (single) server. */
    private static final net.minecraft.world.item.crafting.RecipeManager RECIPES = new net.minecraft.world.item.crafting.RecipeManager();

    /** getRecipeManager */
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() {
        return RECIPES;
    }
}
