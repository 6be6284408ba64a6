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
}
