// Stand-in for Minecraft 1.20.1: not the real Level; only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.sounds.SoundSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.util.RandomSource;
import net.minecraft.core.BlockPos;
import java.util.function.Predicate;
import java.util.Map;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.particles.ParticleOptions;
import java.util.UUID;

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

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean raining;
    private boolean thundering;

    /** getBlockState: air where nothing was set */
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    /** setBlock: stores the state; a block entity block gets a fresh block entity when its block changes */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        if (m_151570_(key)) {
            return false;
        }
        BlockState old = m_8055_(key);
        if (state == null || state.m_60795_()) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        BlockEntity existing = blockEntities.get(key);
        boolean sameBlock = state != null && old.m_60734_() == state.m_60734_();
        if (existing != null && !sameBlock) {
            existing.m_7651_();
            blockEntities.remove(key);
            existing = null;
        }
        if (existing != null) {
            existing.m_155250_(state);
        } else if (state != null && state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(key, state);
            if (created != null) {
                created.m_142339_(this);
                blockEntities.put(key, created);
            }
        }
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** destroyBlock: drops the block's item when asked */
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (dropBlock && !f_46443_) {
            ItemStack drop = new ItemStack(state.m_60734_());
            if (!drop.m_41619_()) {
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, drop));
            }
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.m_58901_() ? null : entity;
    }

    /** Sets a block entity at its position (as placing its block does). */
    public void m_151523_(BlockEntity blockEntity) {
        blockEntity.m_142339_(this);
        blockEntities.put(blockEntity.m_58899_(), blockEntity);
    }

    /** isLoaded: every position of a stand-in level is loaded */
    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos);
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** getHeight: one above the highest non-air block of the column, the minimum height for an empty column */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (BlockPos pos : blockStates.keySet()) {
            if (pos.m_123341_() == x && pos.m_123343_() == z && pos.m_123342_() + 1 > top) {
                top = pos.m_123342_() + 1;
            }
        }
        return top;
    }

    /** getHeightmapPos */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** canSeeSky: nothing but air above */
    public boolean m_45527_(BlockPos pos) {
        for (BlockPos other : blockStates.keySet()) {
            if (other.m_123341_() == pos.m_123341_() && other.m_123343_() == pos.m_123343_() && other.m_123342_() > pos.m_123342_()) {
                return false;
            }
        }
        return true;
    }

    /** isRaining */
    public boolean m_46471_() {
        return raining;
    }

    /** isThundering */
    public boolean m_46470_() {
        return raining && thundering;
    }

    /** Sets the weather, as the server's weather commands do. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && box.m_82393_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) {
                T typed = type.cast(entity);
                if (filter == null || filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    private final WorldBorder worldBorder = new WorldBorder();

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    /** playSound: the stand-in plays nothing */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** explode: blocks within the radius break unless the interaction is NONE; the stand-in hurts no one */
    public void m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        if (interaction == ExplosionInteraction.NONE || f_46443_) {
            return;
        }
        BlockPos center = BlockPos.m_274561_(x, y, z);
        int r = (int) Math.ceil(radius);
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-r, -r, -r), center.m_7918_(r, r, r))) {
            if (pos.m_123331_(center) <= radius * radius) {
                BlockState state = m_8055_(pos);
                if (!state.m_60795_() && state.m_60734_().destroySpeed() >= 0.0F) {
                    m_7731_(pos.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    /** getWorldBorder */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getMaxLocalRawBrightness: the stand-in has no lighting; open sky is full light, anything else dark */
    public int m_46803_(BlockPos pos) {
        return m_45527_(pos) ? 15 : 0;
    }
    private final DamageSources damageSources = new DamageSources();

    /** damageSources */
    public DamageSources m_269111_() {
        return damageSources;
    }
    /** Takes an entity out of this level's list without removing it, as a change of dimension does. */
    public void releaseEntity(Entity entity) {
        entities.remove(entity);
    }
    /** getChunkAt: the stand-in's chunks hold no state of their own, only their position */
    public LevelChunk m_46745_(BlockPos pos) {
        return new LevelChunk(new ChunkPos(pos));
    }

    private static BlockPos key(BlockPos pos) {
        return new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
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

    /** addParticle: particles do nothing in the stand-in. */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** The server's recipes, one set for the whole (single) server. */
    private static final net.minecraft.world.item.crafting.RecipeManager RECIPES = new net.minecraft.world.item.crafting.RecipeManager();

    /** getRecipeManager */
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() {
        return RECIPES;
    }

    /** playSound at a point: the stand-in plays no sound */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** getEntitiesOfClass, every one that is alive */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, Entity::m_6084_);
    }

    /** getEntities: those other than one entity whose boxes meet the area and pass the test */
    public List<Entity> m_6249_(Entity except, AABB area, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, area, entity -> entity != except && filter.test(entity));
    }

    /** getEntity, by its network id */
    public Entity m_6815_(int id) {
        for (Entity entity : allEntities()) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }
}
