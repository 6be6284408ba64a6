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
import java.util.List;
import java.util.ArrayList;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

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
        // Without a custom name this gives the class's simple name; Minecraft gives the entity
        // type's description.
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
        // Unlike Minecraft, whose Entity.tick only runs baseTick and leaves motion to move() with
        // collisions, this stub adds the motion straight to the position, with no collision or
        // drag, and never calls baseTick.
        f_19797_++;
        if (!deltaMovement.equals(Vec3.f_82478_)) {
            position = position.m_82549_(deltaMovement);
        }
        checkInsideBlocks();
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
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float value) {
        yRot = value;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot */
    public void m_146926_(float value) {
        xRot = value;
    }

    /** getBbHeight */
    public float m_20206_() {
        EntityDimensions dims = refreshedSize != null ? refreshedSize : m_6972_(pose);
        return dims == null ? 1.8F : dims.f_20378_;
    }

    /** Sets the stand-in's box height (1.8 unless set). */
    public void setBbHeight(float height) {
        this.bbHeight = height;
    }

    /** getY at a fraction of the height */
    public double m_20227_(double fraction) {
        return m_20186_() + m_20206_() * fraction;
    }

    /** getRandom */
    public RandomSource m_217043_() {
        return random;
    }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) {
        if (!m_5825_()) {
            remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
        }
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

    /** moveTo with rotation */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        yRot = yaw;
        xRot = pitch;
    }

    /** setSilent */
    public void m_20225_(boolean value) {
        silent = value;
    }

    /** isSilent */
    public boolean m_20067_() {
        return silent;
    }

    /** setInvulnerable */
    public void m_20331_(boolean value) {
        invulnerable = value;
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** setNoGravity */
    public void m_20242_(boolean value) {
        noGravity = value;
    }
    private boolean customNameVisible;

    /** setCustomNameVisible */
    public void m_20340_(boolean value) {
        customNameVisible = value;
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
        EntityDimensions dims = refreshedSize != null ? refreshedSize : m_6972_(pose);
        return dims == null ? 0.6F : dims.f_20377_;
    }

    /** getBoundingBox: centred on the feet */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(m_20185_() - half, m_20186_(), m_20189_() - half, m_20185_() + half, m_20186_() + m_20206_(), m_20189_() + half);
    }

    /** getPickRadius */
    public float m_6143_() {
        return 0.0F;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /** push */
    public void m_5997_(double x, double y, double z) {
        m_20256_(m_20184_().m_82520_(x, y, z));
        f_19812_ = true;
    }

    /** getEyeHeight */
    public float m_20192_() {
        return refreshedSize != null ? refreshedEyeHeight : m_20206_() * 0.85F;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    /** getLookAngle: from the yaw and pitch */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    private boolean shiftKeyDown;

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean value) {
        shiftKeyDown = value;
    }

    /** isCrouching: sneaking, in this stand-in without poses */
    public boolean m_6047_() {
        return shiftKeyDown;
    }

    /** getDirection: the horizontal direction the entity faces */
    public Direction m_6350_() {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /** resetFallDistance */
    public void m_183634_() {
        f_19789_ = 0.0F;
    }

    /** Sets whether the entity sneaks. */
    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /** random */
    public final RandomSource f_19796_ = RandomSource.m_216327_();

    /** noPhysics */
    public boolean f_19794_;

    /** hasImpulse */
    public boolean f_19812_;

    /** xo */
    public double f_19854_;

    /** yo */
    public double f_19855_;

    /** zo */
    public double f_19856_;

    /** yRotO */
    public float f_19859_;

    /** xRotO */
    public float f_19860_;

    /** horizontalCollision */
    public boolean f_19862_;

    /** verticalCollision */
    public boolean f_19863_;

    /** isInPowderSnow */
    public boolean f_146808_;

    /** entityData: made lazily, so defineSynchedData runs once the subclass's statics exist */
    protected SynchedEntityData f_19804_ = new SynchedEntityData(this);

    private boolean synchedDefined;

    private boolean onGround = true;

    private int ticksFrozen;

    private int airSupply = 300;

    private boolean invisible;

    private boolean glowing;

    private boolean sprinting;

    private Pose pose = Pose.STANDING;

    private Entity vehicle;

    private final List<Entity> passengers = new ArrayList<>();

    private RemovalReason removalReason;

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION;

        /** shouldDestroy */
        public boolean m_146965_() {
            return this == KILLED || this == DISCARDED;
        }
    }

    /** getEntityData: defines the entity's synched values on first use. */
    public SynchedEntityData m_20088_() {
        ensureSynchedData();
        return f_19804_;
    }

    /** Runs defineSynchedData once; the constructor of a subclass reaches here before its own fields. */
    protected void ensureSynchedData() {
        if (!synchedDefined) {
            synchedDefined = true;
            m_8097_();
        }
    }

    /** defineSynchedData */
    protected void m_8097_() {
    }

    /** onSyncedDataUpdated: called by the synched data when one of its values changes */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    /** readAdditionalSaveData */
    protected void m_7378_(CompoundTag tag) {
    }

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {
    }

    /** saveWithoutId: position, motion, rotation, tags, name and the entity's own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(m_20185_()));
        pos.add(DoubleTag.m_128500_(m_20186_()));
        pos.add(DoubleTag.m_128500_(m_20189_()));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.m_128500_(m_20184_().f_82479_));
        motion.add(DoubleTag.m_128500_(m_20184_().f_82480_));
        motion.add(DoubleTag.m_128500_(m_20184_().f_82481_));
        tag.m_128365_("Motion", motion);
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Silent", silent);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (m_7770_() != null) {
            tag.m_128359_("CustomName", m_7770_().getString());
        }
        if (!m_19880_().isEmpty()) {
            ListTag tagList = new ListTag();
            for (String t : m_19880_()) {
                tagList.add(StringTag.m_129297_(t));
            }
            tag.m_128365_("Tags", tagList);
        }
        tag.m_128365_("ForgeData", getPersistentData().m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** load: the reverse of saveWithoutId. */
    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("Pos")) {
            ListTag pos = tag.m_128437_("Pos", 6);
            m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        }
        if (tag.m_128441_("Motion")) {
            ListTag motion = tag.m_128437_("Motion", 6);
            m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        yRot = tag.m_128457_("YRot");
        xRot = tag.m_128457_("XRot");
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        noGravity = tag.m_128471_("NoGravity");
        silent = tag.m_128471_("Silent");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128441_("CustomName")) {
            m_6593_(Component.m_237113_(tag.m_128461_("CustomName")));
        }
        if (tag.m_128441_("Tags")) {
            ListTag tagList = tag.m_128437_("Tags", 8);
            for (int i = 0; i < tagList.size(); i++) {
                m_20049_(tagList.m_128778_(i));
            }
        }
        if (tag.m_128441_("ForgeData")) {
            getPersistentData().m_128391_(tag.m_128469_("ForgeData"));
        }
        m_7378_(tag);
    }

    /** getEyeY */
    public double m_20188_() {
        return m_20186_() + m_20192_();
    }

    /** getViewVector */
    public Vec3 m_20252_(float partialTick) {
        // partialTick is ignored; Minecraft blends from the previous tick's rotation when it is
        // below 1.
        return m_20154_();
    }

    /** getDimensions: the type's size unless a subclass says otherwise */
    public EntityDimensions m_6972_(Pose pose) {
        return m_6095_() == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : m_6095_().m_20680_();
    }

    /** The size and eye height the last refreshDimensions settled on; until the first, the size is read from getDimensions. */
    private EntityDimensions refreshedSize;
    private float refreshedEyeHeight;

    /** refreshDimensions: the size for the pose, and its eye height, as EntityEvent.Size leaves them; kept until the next refresh */
    public void m_6210_() {
        EntityDimensions size = m_6972_(pose);
        net.minecraftforge.event.entity.EntityEvent.Size event = new net.minecraftforge.event.entity.EntityEvent.Size(this, size, size.f_20378_ * 0.85F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        refreshedSize = event.getNewSize();
        refreshedEyeHeight = event.getNewEyeHeight();
    }

    /** getPose */
    public Pose m_20089_() {
        return pose;
    }

    /** setPose */
    public void m_20124_(Pose value) {
        pose = value;
    }

    /** setBoundingBox: the stand-in keeps position only, so this moves the feet to the box's bottom centre */
    public void m_20011_(AABB box) {
        m_6034_((box.f_82288_ + box.f_82291_) / 2.0, box.f_82289_, (box.f_82290_ + box.f_82293_) / 2.0);
    }

    /** distanceToSqr, to a point */
    public double m_20238_(Vec3 point) {
        return m_20182_().m_82557_(point);
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** dismountTo */
    public void m_6027_(double x, double y, double z) {
        m_8127_();
        m_6034_(x, y, z);
    }

    /** moveTo */
    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean value) {
        onGround = value;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return invisible;
    }

    /** setInvisible */
    public void m_6842_(boolean value) {
        invisible = value;
    }

    /** setGlowingTag */
    public void m_146915_(boolean value) {
        glowing = value;
    }

    /** isCurrentlyGlowing */
    public boolean m_142038_() {
        return glowing;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return m_7770_() != null;
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }

    /** setSprinting */
    public void m_6858_(boolean value) {
        sprinting = value;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isInWater: the fluid at the entity's position is water */
    public boolean m_20069_() {
        // Looks only at the block at the feet; Minecraft uses the water touching state it updates
        // each tick from the whole box.
        return m_9236_() != null && m_9236_().m_6425_(m_20183_()).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** isInWaterOrBubble */
    public boolean m_20072_() {
        return m_20069_();
    }

    /** isInLava */
    public boolean m_20077_() {
        // Always false here; Minecraft reports whether the box touches lava.
        return false;
    }

    /** isUnderWater: the fluid at its eyes is water */
    public boolean m_5842_() {
        return m_9236_() != null && m_9236_().m_6425_(BlockPos.m_274446_(m_146892_())).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** fireImmune */
    public boolean m_5825_() {
        return false;
    }

    /** setRemainingFireTicks */
    public void m_7311_(int ticks) {
        remainingFireTicks = ticks;
    }

    /** clearFire */
    public void m_20095_() {
        remainingFireTicks = 0;
    }

    /** isOnFire */
    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    /** getTicksFrozen */
    public int m_146888_() {
        return ticksFrozen;
    }

    /** setTicksFrozen */
    public void m_146917_(int ticks) {
        ticksFrozen = ticks;
    }

    /** getAirSupply */
    public int m_20146_() {
        return airSupply;
    }

    /** setAirSupply */
    public void m_20301_(int air) {
        airSupply = air;
    }

    /** getMaxAirSupply */
    public int m_6062_() {
        return 300;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return m_9236_() instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
    }

    /** damageSources */
    public DamageSources m_269291_() {
        return DamageSources.of(m_9236_());
    }

    /** isInvulnerableTo */
    public boolean m_6673_(DamageSource source) {
        // Reads only the flag; Minecraft also counts a removed entity and fire on a fire-immune
        // one, and lets sources that bypass invulnerability and creative players through.
        return invulnerable;
    }

    /** kill */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /** remove */
    public void m_142687_(RemovalReason reason) {
        removalReason = reason;
        m_146870_();
    }

    /** getRemovalReason */
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** isAlliedTo, an entity */
    public boolean m_7307_(Entity other) {
        return false;
    }

    /** getSoundSource */
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    /** playSound: the stand-in has no sound */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    /** spawnAtLocation: drops a stack as an item entity */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || m_9236_() == null || m_9236_().m_5776_()) {
            return null;
        }
        // No pickup delay is set here; Minecraft gives the dropped item its default pickup delay.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** isVehicle */
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** getPassengers */
    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    /** startRiding */
    public boolean m_20329_(Entity mount) {
        // Only riding itself or the same mount is refused; Minecraft also refuses a mount that
        // already rides this entity, directly or up the chain, and a mount that cannot accept a
        // passenger.
        if (mount == this || vehicle == mount) {
            return false;
        }
        m_8127_();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }

    /** stopRiding */
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : m_20197_()) {
            passenger.m_8127_();
        }
    }

    /** setId */
    public void m_20234_(int value) {
        // The stand-in keeps its own ids; the client copy of an entity is the same object.
    }

    /** Saved position of the last tick, kept by baseTick. */
    protected void rememberOldPosition() {
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    /** playStepSound */
    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    /** causeFallDamage */
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** startSeenByPlayer */
    public void m_6457_(ServerPlayer player) {
    }

    /** stopSeenByPlayer */
    public void m_6452_(ServerPlayer player) {
    }

    /** isPickable */
    public boolean m_6087_() {
        return false;
    }

    /** canBeCollidedWith */
    public boolean m_5829_() {
        return false;
    }

    /** isAttackable */
    public boolean m_6097_() {
        return true;
    }

    /** isPushable */
    public boolean m_6094_() {
        return false;
    }

    /** isPushedByFluid */
    public boolean m_6063_() {
        return true;
    }

    /** push, away from another entity */
    public void m_7334_(Entity other) {
        double dx = m_20185_() - other.m_20185_();
        double dz = m_20189_() - other.m_20189_();
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance >= 0.01) {
            distance = Math.sqrt(distance);
            // Only this entity is pushed, even when it is not pushable, and 1/distance is not
            // capped at 1; Minecraft caps it and pushes both entities when each is pushable and
            // carries no passengers.
            m_5997_(dx / distance * 0.05 / distance, 0.0, dz / distance * 0.05 / distance);
        }
    }

    /** skipAttackInteraction */
    public boolean m_7313_(Entity attacker) {
        return false;
    }

    /** is: the same entity */
    public boolean m_7306_(Entity other) {
        return this == other;
    }

    /** getPassengersRidingOffset */
    public double m_6048_() {
        return m_20206_() * 0.75;
    }

    /** getMyRidingOffset */
    public double m_6049_() {
        return 0.0;
    }

    /** getAddEntityPacket: the stand-in shares entity objects with its client, so no packet */
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    /** interact */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** setMaxUpStep */
    public void m_274367_(float height) {
        maxUpStep = height;
    }

    /** maxUpStep */
    public float m_274421_() {
        return maxUpStep;
    }

    private float maxUpStep = 0.6F;

    /** baseTick */
    public void m_6075_() {
        rememberOldPosition();
    }

    /** isControlledByLocalInstance */
    public boolean m_6109_() {
        return false;
    }

    /** shouldBeSaved */
    public boolean m_142391_() {
        // Any reason that does not destroy counts as saved here; in Minecraft only
        // UNLOADED_TO_CHUNK is saved, and passengers and mounts carrying exactly one player are
        // not.
        return !m_213877_() || (removalReason != null && !removalReason.m_146965_());
    }

    /** invulnerableTime */
    public int f_19802_;

    private Vec3 stuckSpeedMultiplier = Vec3.f_82478_;

    /** makeStuckInBlock: how much the block slows the entity */
    public void m_7601_(BlockState state, Vec3 multiplier) {
        f_19789_ = 0.0F;
        stuckSpeedMultiplier = multiplier;
    }

    /** The slowing of the block the entity is stuck in, zero when free. */
    public Vec3 stuckSpeedMultiplier() {
        return stuckSpeedMultiplier;
    }

    /** blockPosition, by its plain name (one mod file calls it so) */
    public BlockPos blockPosition() {
        return m_20183_();
    }

    /** level, by its plain name */
    public Level level() {
        return m_9236_();
    }

    /** getId, by its plain name */
    public int getId() {
        return m_19879_();
    }

    /** getYRot, by its plain name */
    public float getYRot() {
        return m_146908_();
    }

    /** getXRot, by its plain name */
    public float getXRot() {
        return m_146909_();
    }

    /** getBoundingBox, by its plain name */
    public AABB getBoundingBox() {
        return m_20191_();
    }

    /** spawnAtLocation: drops one of an item as an item entity */
    public ItemEntity m_19998_(net.minecraft.world.level.ItemLike item) {
        return m_19983_(new ItemStack(item));
    }

    /** chunkPosition: the chunk holding the entity's block position */
    public net.minecraft.world.level.ChunkPos m_146902_() {
        return new net.minecraft.world.level.ChunkPos(m_20183_());
    }

    /** isSteppingCarefully: sneaking */
    public boolean m_20161_() {
        return m_6144_();
    }

    /** startRiding, forced or not (the stand-in has no riding rules to force past) */
    public boolean m_7998_(Entity mount, boolean force) {
        return m_20329_(mount);
    }

    /** While a living entity dies, the drops it spawns are gathered here for LivingDropsEvent. */
    protected java.util.List<ItemEntity> capturedDrops;

    /** checkInsideBlocks: after its step, each block the entity's box is in acts on it (entityInside). */
    protected void checkInsideBlocks() {
        Level level = m_9236_();
        if (level == null || m_213877_()) {
            return;
        }
        AABB box = m_20191_();
        for (int x = (int) Math.floor(box.f_82288_ + 1.0E-7); x <= (int) Math.floor(box.f_82291_ - 1.0E-7); x++) {
            for (int y = (int) Math.floor(box.f_82289_ + 1.0E-7); y <= (int) Math.floor(box.f_82292_ - 1.0E-7); y++) {
                for (int z = (int) Math.floor(box.f_82290_ + 1.0E-7); z <= (int) Math.floor(box.f_82293_ - 1.0E-7); z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_() && !m_213877_()) {
                        state.m_60734_().m_7892_(state, level, pos, this);
                    }
                }
            }
        }
    }
}
