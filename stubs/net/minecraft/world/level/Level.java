// Stand-in for Minecraft 1.20.1: not the real Level; only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.util.RandomSource;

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

    /** What an explosion may break. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
    private boolean raining;
    private boolean thundering;
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
    private final GameRules gameRules = new GameRules();

    /** getEntitiesOfClass: the live entities of a class whose position lies in the box and that pass the test */
    public <T extends Entity> List<T> m_6443_(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && box.m_82390_(entity.m_20182_())) {
                T cast = type.cast(entity);
                if (test.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, net.minecraft.world.phys.AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** getEntities: every entity but one in the box that passes the test */
    public List<Entity> m_6249_(Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super Entity> test) {
        return m_6443_(Entity.class, box, e -> e != except && test.test(e));
    }

    /** getNearestPlayer within a distance of an entity (a negative distance: any) */
    public Player m_45930_(Entity from, double distance) {
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (Player player : m_6907_()) {
            double d = player.m_20280_(from);
            if ((distance < 0.0 || d < distance * distance) && d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** addFreshEntityWithPassengers */
    public void m_47205_(Entity entity) {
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

    /** isDay: the first 13000 ticks of each day */
    public boolean m_46461_() {
        return Math.floorMod(m_46468_(), 24000L) < 13000L;
    }

    /** isNight */
    public boolean m_46462_() {
        return !m_46461_();
    }

    /** getMoonPhase: 0 (full moon) to 7, one a day */
    public int m_46941_() {
        return (int) (Math.floorMod(m_46468_() / 24000L, 8L));
    }

    /** isRaining */
    public boolean m_46471_() {
        return raining;
    }

    /** isThundering */
    public boolean m_46470_() {
        return raining && thundering;
    }

    /** isRainingAt: raining, and the spot open to the sky (the stand-in has no roofs to check) */
    public boolean m_46758_(net.minecraft.core.BlockPos pos) {
        return m_46471_();
    }

    /** Sets the weather, as the server's weather command does. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    /** getSeaLevel */
    public int m_5736_() {
        return 63;
    }

    /** isOutsideBuildHeight */
    public boolean m_151570_(net.minecraft.core.BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }

    /** isLoaded: the stand-in keeps every chunk in reach, so any position inside the build height */
    public boolean m_46805_(net.minecraft.core.BlockPos pos) {
        return !m_151570_(pos);
    }

    /** hasChunkAt */
    public boolean m_46749_(net.minecraft.core.BlockPos pos) {
        return m_46805_(pos);
    }

    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return m_46749_(pos);
    }

    /** getWorldBorder */
    public net.minecraft.world.level.border.WorldBorder m_6857_() {
        return worldBorder;
    }

    /** explode: makes the explosion and posts ExplosionEvent.Start; the stand-in breaks no blocks itself */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(this, explosion));
        return explosion;
    }

    /** playSound: the stand-in plays no sound */
    public void m_5594_(Player player, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** playSound at a point: the stand-in plays no sound */
    public void m_6263_(Player player, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    public long getGameTime() {
        return m_46467_();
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

    /** The block states set in the level; every other position holds air. */
    private final java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blockStates = new java.util.HashMap<>();

    private static net.minecraft.world.level.block.state.BlockState air() {
        return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
    }

    /** getBlockState: air outside the build height and where nothing was set */
    @Override
    public net.minecraft.world.level.block.state.BlockState m_8055_(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState state = blockStates.get(pos.m_7949_());
        return state == null ? air() : state;
    }

    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) {
        return m_8055_(pos);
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
        return true;
    }

    public boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags) {
        return m_7731_(pos, state, flags);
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

    /** destroyBlock: air in its place; the stand-in drops no items. False when it was air already. */
    @Override
    public boolean m_46961_(net.minecraft.core.BlockPos pos, boolean dropBlock) {
        if (m_46859_(pos)) {
            return false;
        }
        return m_7731_(pos, air(), 3);
    }

    /** isEmptyBlock */
    public boolean m_46859_(net.minecraft.core.BlockPos pos) {
        return m_8055_(pos).m_60734_() == net.minecraft.world.level.block.Blocks.f_50016_;
    }

    public boolean isEmptyBlock(net.minecraft.core.BlockPos pos) {
        return m_46859_(pos);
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
        return net.minecraft.world.level.material.Fluids.f_76191_.m_76145_();
    }

    /**
     * getHeight: one above the highest block set in the column, or the bottom of the level when the
     * column is empty. The stand-in has no leaves or fluids rule per heightmap type.
     */
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        int top = m_141937_();
        for (net.minecraft.core.BlockPos pos : blockStates.keySet()) {
            if (pos.m_123341_() == x && pos.m_123343_() == z && pos.m_123342_() + 1 > top) {
                top = pos.m_123342_() + 1;
            }
        }
        return top;
    }

    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    /** getHeightmapPos */
    public net.minecraft.core.BlockPos m_5452_(net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.core.BlockPos pos) {
        return new net.minecraft.core.BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** OVERWORLD (Mojang name) */
    public static final ResourceKey<Level> OVERWORLD = f_46428_;

    /**
     * getMaxLocalRawBrightness: the stand-in has no light engine, so every spot has the open sky's
     * light: 15 by day, 4 by night.
     */
    public int m_46803_(net.minecraft.core.BlockPos pos) {
        return m_46461_() ? 15 : 4;
    }

    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269111_() {
        return net.minecraft.world.damagesource.DamageSources.of(this);
    }

    /** scheduleTick: the stand-in keeps the request; it runs no block ticks */
    public void m_186460_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, m_46467_() + delay));
    }

    /** A block tick asked for. */
    public record ScheduledTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, long dueTime) {
    }

    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    /** The block ticks asked for, in order. */
    public List<ScheduledTick> scheduledTicks() {
        return List.copyOf(scheduledTicks);
    }

    /** sendBlockUpdated: tells clients a block changed; the stand-in's client reads the same level */
    public void m_7260_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    /** Takes an entity out of this level without killing it, as a dimension change does. */
    public void removeForTransfer(Entity entity) {
        entities.remove(entity);
    }
}
