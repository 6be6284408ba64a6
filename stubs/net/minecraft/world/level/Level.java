// Stand-in for Minecraft 1.20.1: not the real Level; only what the mod uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import java.util.function.Predicate;
import java.util.UUID;
import net.minecraft.world.phys.AABB;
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

    /** damageSources */
    public DamageSources m_269111_() {
        return DamageSources.of(this);
    }

    /** addParticle: the stand-in draws no particles */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** playSound at a block: the stand-in plays no sound */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** playSound at a point: the stand-in plays no sound */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** getEntitiesOfClass: the living entities of a class whose boxes meet the area and pass the test */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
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

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    /** getMinBuildHeight */
    public int m_141937_() {
        return -64;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return 320;
    }

    /** isLoaded: the stand-in's levels are loaded everywhere */
    public boolean m_46805_(BlockPos pos) {
        return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_();
    }

    /** isDay: the first 13000 ticks of each day */
    public boolean m_46461_() {
        return Math.floorMod(m_46468_(), 24000L) < 13000L;
    }
}
