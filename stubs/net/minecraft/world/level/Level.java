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
        if (!f_46443_ && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) {
            return false;
        }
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

    /** The block states set in the level; every other position holds air. */
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blockStates = new java.util.HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean raining;
    private boolean thundering;

    /** getBlockState: air outside the build height and where nothing was set */
    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        net.minecraft.world.level.block.state.BlockState state = blockStates.get(pos.m_7949_());
        return state == null ? air() : state;
    }

    /** setBlock: false outside the build height or when the state is already there */
    @Override
    public boolean m_7731_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        if (m_151570_(pos)) {
            return false;
        }
        net.minecraft.core.BlockPos key = pos.m_7949_();
        net.minecraft.world.level.block.state.BlockState old = m_8055_(key);
        if (old.equals(state)) {
            return false;
        }
        if (state.m_60734_() == net.minecraft.world.level.block.Blocks.f_50016_) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        updateColumnTop(key);
        // As a chunk does: the old state is told it is gone, a block with an entity gets its entity, the new state is told it is placed.
        old.m_60734_().m_6810_(old, this, key, state, false);
        if (m_7702_(key) != null) {
            m_7702_(key).m_155250_(state);
        } else if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(key, state);
            if (created != null) {
                m_151523_(created);
            }
        }
        state.m_60734_().m_6807_(state, this, key, old, false);
        // Here shape updates need flag 2, have no depth limit, and flag 1's neighbour notices are
        // never sent. Minecraft sends those notices on flag 1 and updates shapes unless flag 16 is
        // set, to a depth of 512.
        if ((flags & 2) != 0 && (flags & 16) == 0) {
            updateNeighbourShapes(key, state);
        }
        return true;
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** removeBlock: air in its place */
    @Override
    public boolean m_7471_(net.minecraft.core.BlockPos pos, boolean isMoving) {
        return m_7731_(pos, air(), 3);
    }

    /** destroyBlock: air in its place, its drops popped when asked, as with no breaker. False when it was air already. */
    @Override
    public boolean m_46961_(net.minecraft.core.BlockPos pos, boolean dropBlock) {
        return m_46953_(pos, dropBlock, null);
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

    /** isLoaded: the stand-in keeps every chunk in reach, so any position inside the build height */
    public boolean m_46805_(net.minecraft.core.BlockPos pos) {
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
    public boolean m_151570_(net.minecraft.core.BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /**
     * getHeight: one above the highest block set in the column, or the bottom of the level when the
     * column is empty. The stand-in has no leaves or fluids rule per heightmap type.
     */
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        Integer top = columnTops.get(ChunkPos.m_45589_(x, z));
        return top == null ? m_141937_() : top;
    }

    /** getHeightmapPos */
    public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.core.BlockPos pos) {
        return new net.minecraft.core.BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** canSeeSky: nothing but air above */
    public boolean m_45527_(BlockPos pos) {
        Integer top = columnTops.get(ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()));
        return top == null || top <= pos.m_123342_() + 1;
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

    /** getEntitiesOfClass: the live entities of a class whose bounding box meets the box and that pass the test */
    public <T extends Entity> List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && box.m_82381_(entity.m_20191_())) {
                T cast = type.cast(entity);
                if (test.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    /** How an explosion treats blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }

    /** playSound: the stand-in plays no sound */
    public void m_5594_(Player player, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /**
     * explode: makes the explosion and posts ExplosionEvent.Start; unless that is cancelled, lists
     * the solid blocks within the radius (none for NONE), posts ExplosionEvent.Detonate with them
     * and the entities within it, then removes the blocks still listed. It hurts no entity.
     */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(this, explosion))) {
            return explosion;
        }
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(x, y, z);
        int reach = interaction == ExplosionInteraction.NONE ? -1 : (int) Math.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = BlockPos.m_274446_(center).m_7918_(dx, dy, dz);
                    if (net.minecraft.world.phys.Vec3.m_82512_(pos).m_82557_(center) <= radius * radius && !m_8055_(pos).m_60795_() && m_6425_(pos).m_76178_()) {
                        explosion.m_46081_().add(pos);
                    }
                }
            }
        }
        List<Entity> entities = m_6249_(source, new net.minecraft.world.phys.AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius),
                entity -> entity.m_20238_(center) <= radius * radius);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(this, explosion, entities));
        for (BlockPos pos : explosion.m_46081_()) {
            m_7471_(pos, false);
        }
        return explosion;
    }

    /** getWorldBorder */
    public net.minecraft.world.level.border.WorldBorder m_6857_() {
        return worldBorder;
    }

    /** getFluidState: water and lava blocks hold their fluid, every other block none */
    @Override
    public net.minecraft.world.level.material.FluidState m_6425_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.Block block = m_8055_(pos).m_60734_();
        if (block == net.minecraft.world.level.block.Blocks.f_49990_) {
            return net.minecraft.world.level.material.Fluids.f_76193_.m_76145_();
        }
        if (block == net.minecraft.world.level.block.Blocks.f_49991_) {
            return net.minecraft.world.level.material.Fluids.f_76195_.m_76145_();
        }
        return net.minecraft.world.level.material.FluidState.EMPTY;
    }

    /**
     * getMaxLocalRawBrightness: the stand-in has no light engine, so every spot has the open sky's
     * light: 15 by day, 4 by night.
     */
    public int m_46803_(net.minecraft.core.BlockPos pos) {
        return m_46461_() ? 15 : 4;
    }
    private final DamageSources damageSources = new DamageSources();

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269111_() {
        return net.minecraft.world.damagesource.DamageSources.of(this);
    }
    /** Takes an entity out of this level's list without removing it, as a change of dimension does. */
    public void releaseEntity(Entity entity) {
        entities.remove(entity);
    }
    /** getChunkAt: the stand-in's chunks hold no blocks of their own; they read the level's */
    public LevelChunk m_46745_(BlockPos pos) {
        return new LevelChunk(this, new ChunkPos(pos));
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
            // Only the block entity goes into the loot parameters. Minecraft also gives the
            // origin, the tool and the breaker.
            net.minecraft.world.level.storage.loot.LootParams.Builder loot = new net.minecraft.world.level.storage.loot.LootParams.Builder(
                    (net.minecraft.server.level.ServerLevel) this)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81462_, m_7702_(pos));
            for (ItemStack drop : state.m_60734_().m_49635_(state, loot)) {
                Block.m_49840_(this, pos, drop);
            }
        }
        // This always leaves air. Minecraft leaves the block's fluid in its place, such as water
        // where a waterlogged block stood.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** removeBlockEntity */
    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(key(pos));
        if (removed != null) {
            removed.m_7651_();
        }
    }

    /** sendBlockUpdated: tells clients a block changed; the stand-in's client reads the same level */
    public void m_7260_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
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

    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return m_8055_(pos);
    }

    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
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

    /** scheduleTick: kept in order, and run when due unless one is already waiting there */
    public void m_186460_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, m_46467_() + delay));
        scheduledBlockTicks.putIfAbsent(pos.m_7949_(), m_46467_() + delay);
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
            // Any block other than air gets the due tick here. Minecraft runs it only when the
            // block is still the one that asked for it.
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
    public void m_6263_(Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, net.minecraft.world.phys.AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** getEntities: every entity but one in the box that passes the test */
    public List<Entity> m_6249_(Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super Entity> test) {
        return m_6443_(Entity.class, box, e -> e != except && test.test(e));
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

    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;

    private final GameRules gameRules = new GameRules();

    /** getNearestPlayer within a distance of an entity (a negative distance: any) */
    public Player m_45930_(Entity from, double distance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : m_6907_()) {
            double d = player.m_20280_(from);
            // Spectators count as the nearest player here, unlike Minecraft, which skips them.
            if ((distance < 0.0 || d < distance * distance) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** addFreshEntityWithPassengers */
    public void m_47205_(Entity entity) {
        // Only the entity itself is added. Minecraft adds its passengers too.
        m_7967_(entity);
    }

    /** noCollision: the stand-in has no physics, so nothing ever blocks an entity */
    public boolean m_45786_(Entity entity) {
        return true;
    }

    /** getDifficulty */
    public net.minecraft.world.Difficulty m_46791_() {
        return difficulty;
    }

    /** Sets the level's difficulty (the stand-in's server option). */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** getGameRules */
    public GameRules m_46469_() {
        return gameRules;
    }

    /** getMoonPhase: 0 (full moon) to 7, one a day */
    public int m_46941_() {
        return (int) (Math.floorMod(m_46468_() / 24000L, 8L));
    }

    /** isRainingAt: raining, and the spot open to the sky (the stand-in has no roofs to check) */
    public boolean m_46758_(net.minecraft.core.BlockPos pos) {
        return m_46471_();
    }

    /** getSeaLevel */
    public int m_5736_() {
        return 63;
    }

    /** hasChunkAt */
    public boolean m_46749_(net.minecraft.core.BlockPos pos) {
        return m_46805_(pos);
    }

    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return m_46749_(pos);
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    public int getSeaLevel() {
        return m_5736_();
    }

    public int getMaxBuildHeight() {
        return m_151558_();
    }

    private static net.minecraft.world.level.block.state.BlockState air() {
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    /** isEmptyBlock */
    public boolean m_46859_(net.minecraft.core.BlockPos pos) {
        return m_8055_(pos).m_60734_() == net.minecraft.world.level.block.Blocks.f_50016_;
    }

    public boolean isEmptyBlock(net.minecraft.core.BlockPos pos) {
        return m_46859_(pos);
    }

    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    /** OVERWORLD (Mojang name) */
    public static final ResourceKey<Level> OVERWORLD = f_46428_;

    /** A block tick asked for. */
    public record ScheduledTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, long dueTime) {
    }

    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    /** The block ticks asked for, in order. */
    public List<ScheduledTick> scheduledTicks() {
        return List.copyOf(scheduledTicks);
    }

    /** Takes an entity out of this level without killing it, as a dimension change does. */
    public void removeForTransfer(Entity entity) {
        entities.remove(entity);
    }

    /** noCollision: no block's collision shape in the box (the stand-in has no entity collision) */
    public boolean m_45756_(Entity entity, AABB box) {
        int minX = (int) Math.floor(box.f_82288_), maxX = (int) Math.floor(box.f_82291_);
        int minY = (int) Math.floor(box.f_82289_), maxY = (int) Math.floor(box.f_82292_);
        int minZ = (int) Math.floor(box.f_82290_), maxZ = (int) Math.floor(box.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    for (AABB part : state.m_60812_(this, pos).m_83299_()) {
                        AABB placed = new AABB(part.f_82288_ + x, part.f_82289_ + y, part.f_82290_ + z,
                                part.f_82291_ + x, part.f_82292_ + y, part.f_82293_ + z);
                        if (placed.m_82381_(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** noCollision: the box holds no block's collision shape */
    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    /** levelEvent: a sound or particle event for nearby players; the stand-in plays none. */
    public void m_46796_(int eventId, net.minecraft.core.BlockPos pos, int data) {
    }

    /** getSectionIndex: the 16-high section of the level's height that holds a y */
    public int m_151564_(int y) {
        return Math.floorDiv(y, 16) - Math.floorDiv(m_141937_(), 16);
    }

    /** clip: walks the ray in small steps and stops at the first block whose collision shape it enters */
    public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        net.minecraft.world.phys.Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        // Points 0.05 apart are tested, and the first one inside a shape is returned. Minecraft
        // returns the exact point where the ray enters the shape.
        int steps = Math.max(1, (int) Math.ceil(length / 0.05D));
        for (int i = 0; i <= steps; i++) {
            net.minecraft.world.phys.Vec3 point = from.m_82549_(delta.m_82490_((double) i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
            BlockState state = m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }
            for (AABB part : state.m_60812_(this, pos).m_83299_()) {
                AABB placed = new AABB(part.f_82288_ + pos.m_123341_(), part.f_82289_ + pos.m_123342_(), part.f_82290_ + pos.m_123343_(),
                        part.f_82291_ + pos.m_123341_(), part.f_82292_ + pos.m_123342_(), part.f_82293_ + pos.m_123343_());
                if (placed.m_82390_(point)) {
                    return new net.minecraft.world.phys.BlockHitResult(point, clipFace(delta), pos, i == 0);
                }
            }
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, clipFace(delta),
                new BlockPos((int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82480_), (int) Math.floor(to.f_82481_)));
    }

    /** The face a ray going along delta enters a block by: against its strongest axis. */
    private static net.minecraft.core.Direction clipFace(net.minecraft.world.phys.Vec3 delta) {
        double ax = Math.abs(delta.f_82479_), ay = Math.abs(delta.f_82480_), az = Math.abs(delta.f_82481_);
        if (ay >= ax && ay >= az) {
            return delta.f_82480_ > 0 ? net.minecraft.core.Direction.DOWN : net.minecraft.core.Direction.UP;
        }
        if (ax >= az) {
            return delta.f_82479_ > 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST;
        }
        return delta.f_82481_ > 0 ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.SOUTH;
    }

    /** registryAccess: the registries recipes and data read. */
    public net.minecraft.core.RegistryAccess m_9598_() {
        return net.minecraft.core.RegistryAccess.BUILTIN;
    }

    /** getBlockEntity, by its plain name */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return m_7702_(pos);
    }

    /**
     * getRawBrightness: the stand-in has no light engine, so a spot has the open sky's light (15 by
     * day, 4 by night), less the darkening asked for.
     */
    public int m_45524_(net.minecraft.core.BlockPos pos, int amount) {
        return Math.max(0, m_46803_(pos) - amount);
    }

    /** getBiome: plains unless the level keeps biomes of its own */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        return net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.f_48202_);
    }

    /** playLocalSound: the stand-in plays no sound */
    public void m_7785_(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** playSound, by its plain name: the stand-in plays no sound */
    public void playSound(Player player, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_5594_(player, pos, sound, source, volume, pitch);
    }

    /** gameEvent: the stand-in has no vibration listeners to tell */
    public void m_142346_(Entity entity, net.minecraft.world.level.gameevent.GameEvent event, net.minecraft.core.BlockPos pos) {
    }

    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess() {
    };

    private final net.minecraft.world.flag.FeatureFlagSet enabledFeatures = new net.minecraft.world.flag.FeatureFlagSet(java.util.Set.of("vanilla"));

    /** enabledFeatures: the stand-in's levels run the vanilla features */
    public net.minecraft.world.flag.FeatureFlagSet m_246046_() {
        return enabledFeatures;
    }

    /**
     * updateNeighbourShapes: each block beside a changed one re-reads its shape against it
     * (updateShape); one that answers another state takes it, as a block losing its support does.
     */
    private void updateNeighbourShapes(BlockPos pos, BlockState changed) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            BlockPos neighbour = pos.m_121945_(direction);
            BlockState neighbourState = m_8055_(neighbour);
            if (neighbourState.m_60795_()) {
                continue;
            }
            BlockState updated = neighbourState.m_60734_().m_7417_(neighbourState, direction.m_122424_(), changed, this, neighbour, pos);
            if (!updated.equals(neighbourState)) {
                m_7731_(neighbour, updated, 3);
            }
        }
    }
    /** The heightmap: one above the highest block set in each column (packed x and z), kept as blocks are set. */
    private final Map<Long, Integer> columnTops = new HashMap<>();

    /** Keeps the column's top after a block there was set or removed; a removed top block looks down for the next one. */
    private void updateColumnTop(BlockPos pos) {
        long column = ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_());
        int y = pos.m_123342_();
        int top = columnTops.getOrDefault(column, m_141937_());
        if (blockStates.containsKey(pos)) {
            if (y + 1 > top) {
                columnTops.put(column, y + 1);
            }
            return;
        }
        if (y + 1 != top) {
            return;
        }
        for (int below = y - 1; below >= m_141937_(); below--) {
            if (blockStates.containsKey(new BlockPos(pos.m_123341_(), below, pos.m_123343_()))) {
                columnTops.put(column, below + 1);
                return;
            }
        }
        columnTops.remove(column);
    }
}
