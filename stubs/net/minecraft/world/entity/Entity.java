// Stand-in for Minecraft 1.20.1: not the real Entity; only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.util.RandomSource;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.Direction;

/** Anything that lives in a level: position, motion, tags and persistent data. */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private boolean removed;
    private Component customName;
    /** tickCount */
    public int f_19797_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** Moves the entity into a level; done by addFreshEntity and on a dimension change. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getX */
    public double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public double m_20189_() {
        return position.f_82481_;
    }

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        deltaMovement = motion;
    }

    /** distanceToSqr, to a point */
    public double m_20275_(double x, double y, double z) {
        return position.m_82557_(new Vec3(x, y, z));
    }

    /** distanceToSqr, to an entity */
    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    /** getTags */
    public Set<String> m_19880_() {
        return tags;
    }

    /** addTag */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    /** Forge's data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** getCustomName */
    public Component m_7770_() {
        return customName;
    }

    /** setCustomName */
    public void m_6593_(Component name) {
        customName = name;
    }

    /** getName */
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237113_(getClass().getSimpleName());
    }

    /** discard */
    public void m_146870_() {
        removed = true;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** tick */
    public void m_8119_() {
        f_19797_++;
        if (!deltaMovement.equals(Vec3.f_82478_)) {
            position = position.m_82549_(deltaMovement);
        }
    }
    /** yRot */
    protected float f_19857_;
    /** xRot */
    protected float f_19858_;
    private float bbHeight = 1.8F;
    private int remainingFireTicks;
    private final RandomSource random = RandomSource.m_216327_();

    /** getYRot */
    public float m_146908_() {
        return f_19857_;
    }

    /** setYRot */
    public void m_146922_(float yRot) {
        this.f_19857_ = yRot;
    }

    /** getXRot */
    public float m_146909_() {
        return f_19858_;
    }

    /** setXRot */
    public void m_146926_(float xRot) {
        this.f_19858_ = xRot;
    }

    /** getBbHeight */
    public float m_20206_() {
        return bbHeight;
    }

    /** Sets the stand-in's box height (1.8 unless set). */
    public void setBbHeight(float height) {
        this.bbHeight = height;
    }

    /** getY(scale): a height within the box, 0 the feet and 1 the top */
    public double m_20227_(double scale) {
        return m_20186_() + bbHeight * scale;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return random;
    }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    /** getRemainingFireTicks */
    public int m_20094_() {
        return remainingFireTicks;
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }
    private boolean silent;
    private boolean invulnerable;
    private boolean noGravity;

    /** hurt: a plain entity takes no damage */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** moveTo(x, y, z, yRot, xRot) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19857_ = yRot;
        this.f_19858_ = xRot;
    }

    /** setSilent */
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    /** isSilent */
    public boolean m_20067_() {
        return silent;
    }

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }
    private boolean customNameVisible;

    /** setCustomNameVisible */
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** isCustomNameVisible */
    public boolean m_20151_() {
        return customNameVisible;
    }
    /** fallDistance */
    public float f_19789_;

    /** hurtMarked: the motion changed and is to be sent to clients */
    public boolean f_19864_;

    private float yRot;

    private float xRot;

    /** Width and height of the entity's box; a plain 0.6 by 1.8 unless a subclass says otherwise. */
    protected float bbWidth = 0.6F;

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** getBbWidth */
    public float m_20205_() {
        return bbWidth;
    }

    /** getBoundingBox: the box around the feet position */
    public AABB m_20191_() {
        double half = bbWidth / 2.0;
        return new AABB(m_20185_() - half, m_20186_(), m_20189_() - half, m_20185_() + half, m_20186_() + bbHeight, m_20189_() + half);
    }

    /** getPickRadius */
    public float m_6143_() {
        return 0.0F;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /** push: adds to the motion */
    public void m_5997_(double x, double y, double z) {
        m_20256_(m_20184_().m_82520_(x, y, z));
    }

    /** getEyeHeight: 85% of the box height */
    public float m_20192_() {
        return bbHeight * 0.85F;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20186_() + m_20192_(), m_20189_());
    }

    /** getLookAngle: the unit vector of the rotation (yaw 0 looks south, +z) */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    private boolean shiftKeyDown;

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        shiftKeyDown = down;
    }

    /** isCrouching: sneaking, in this stand-in without poses */
    public boolean m_6047_() {
        return shiftKeyDown;
    }

    /** getDirection: the horizontal facing nearest the yaw */
    public Direction m_6350_() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[quarter];
    }

    /** resetFallDistance */
    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    /** Sets whether the entity sneaks. */
    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }
}
