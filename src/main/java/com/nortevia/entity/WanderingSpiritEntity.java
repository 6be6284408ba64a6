/*
 * Defines a flying hostile spirit that copies a living entity's type, size and stripped NBT, and
 * keeps them in synced entity data so clients can size and draw it. It also saves that body with
 * its identity, level and age. On the server each tick it stays weightless and counts down its
 * possession cooldown. While hypnotized it only drifts; otherwise it flees direct sunlight and
 * emits soul particles. One nested goal chases the nearest possessable mob for 16 ticks and, if
 * within reach, hands it a possession record and removes the spirit. The other keeps it circling a
 * candle or light, or hopping to random shaded air.
 */
package com.nortevia.entity;

import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModSounds;
import com.nortevia.spirit.SpiritIdentity;
import com.nortevia.spirit.SpiritIdentityRegistry;
import com.nortevia.spirit.SpiritLevelData;
import com.nortevia.spirit.SpiritPossessionData;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The synced body values are read back through the CopiedSpiritBody getters.
 */
public class WanderingSpiritEntity extends Monster implements CopiedSpiritBody {
    /**
     * Empty until a body is copied, snapshotted or loaded; the same id also feeds the source-type
     * fallback in getSourceEntityTypeId.
     */
    private static final EntityDataAccessor<String> BODY_TYPE = SynchedEntityData.m_135353_(
            WanderingSpiritEntity.class,
            EntityDataSerializers.f_135030_
    );
    /**
     * getDimensions reads width and height, so each write to them must be followed by a dimension
     * refresh; the setters and the sync callback both do this.
     */
    private static final EntityDataAccessor<Float> BODY_WIDTH = SynchedEntityData.m_135353_(
            WanderingSpiritEntity.class,
            EntityDataSerializers.f_135029_
    );
    private static final EntityDataAccessor<Float> BODY_HEIGHT = SynchedEntityData.m_135353_(
            WanderingSpiritEntity.class,
            EntityDataSerializers.f_135029_
    );
    /**
     * The copied NBT travels as its string form: setBodyData stores toString of a copy, and
     * getBodyData parses it back.
     */
    private static final EntityDataAccessor<String> BODY_DATA = SynchedEntityData.m_135353_(
            WanderingSpiritEntity.class,
            EntityDataSerializers.f_135030_
    );
    private static final String BODY_TYPE_TAG = "iModeWanderingSpiritBodyType";
    private static final String BODY_WIDTH_TAG = "iModeWanderingSpiritBodyWidth";
    private static final String BODY_HEIGHT_TAG = "iModeWanderingSpiritBodyHeight";
    private static final String BODY_DATA_TAG = "iModeWanderingSpiritBodyData";
    /**
     * Used only in the save tag; the live identity id sits in persistent data under the separate
     * key "iModeSpiritIdentity".
     */
    private static final String IDENTITY_TAG = "iModeWanderingSpiritIdentity";
    private static final String IDENTITY_DISPLAY_TAG = "iModeWanderingSpiritIdentityDisplay";
    private static final String SOURCE_ENTITY_TYPE_TAG = "iModeWanderingSpiritSourceEntityType";
    /**
     * Compared squared against distanceToSqr, so the real threshold is 3.5 * 3.5 = 12.25.
     */
    private static final double POSSESSION_REACH = 3.5D;

    /**
     * Server-side ticks before the possession goal may start: 120 at spawn, six seconds at 20
     * ticks a second, then reset to 40 each time the goal stops.
     */
    private int possessionCooldown = 120;

    public WanderingSpiritEntity(EntityType<? extends WanderingSpiritEntity> entityType, Level level) {
        super(entityType, level);
        // A flying move control with hovering; gravity is switched off here and again every tick,
        // and the spirit gives no experience.
        this.f_21342_ = new FlyingMoveControl(this, 16, true);
        this.m_20242_(true);
        this.f_21364_ = 0;
    }

    /**
     * Standard monster attributes with 12 max health, 0.22 movement speed, 0.34 flying speed and
     * 18 follow range.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.22D)
                .m_22268_(Attributes.f_22280_, 0.34D)
                .m_22268_(Attributes.f_22277_, 18.0D);
    }

    /**
     * Clamps the copied hitbox to 0.35–3.25 wide and 0.45–4.5 tall: a 0.25-wide source becomes
     * 0.35, a 5.0-tall one becomes 4.5. Identity and starting level are resolved from the same
     * source entity.
     */
    public void copyBodyFrom(LivingEntity sourceEntity) {
        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(sourceEntity.m_6095_());
        // An unregistered type yields an empty id, which later counts as "no source" in
        // readAdditionalSaveData's identity fallback.
        String sourceType = typeId == null ? "" : typeId.toString();
        this.f_19804_.m_135381_(BODY_TYPE, sourceType);
        // Also kept in persistent data, so the source survives a later snapshot with a blank type.
        this.getPersistentData().m_128359_(SOURCE_ENTITY_TYPE_TAG, sourceType);
        this.f_19804_.m_135381_(BODY_WIDTH, Mth.m_14036_(sourceEntity.m_20205_(), 0.35F, 3.25F));
        this.f_19804_.m_135381_(BODY_HEIGHT, Mth.m_14036_(sourceEntity.m_20206_(), 0.45F, 4.5F));
        this.setBodyData(sanitizedBodyData(sourceEntity));
        this.setSpiritIdentity(SpiritIdentityRegistry.resolve(sourceEntity));
        SpiritLevelData.setLevel(this, SpiritLevelData.initialLevelForSource(sourceEntity));
        this.m_6210_();
    }

    /**
     * A null type becomes "", and a blank type leaves any earlier source id in place. Non-positive
     * sizes fall back to 0.6 by 1.8 before clamping: width 0 becomes 0.6, and height 6 is capped
     * to 4.5.
     */
    public void setBodySnapshot(String bodyType, float width, float height, CompoundTag bodyData) {
        String sourceType = bodyType == null ? "" : bodyType;
        this.f_19804_.m_135381_(BODY_TYPE, sourceType);
        if (!sourceType.isBlank()) {
            this.getPersistentData().m_128359_(SOURCE_ENTITY_TYPE_TAG, sourceType);
        }
        this.f_19804_.m_135381_(BODY_WIDTH, Mth.m_14036_(width <= 0.0F ? 0.6F : width, 0.35F, 3.25F));
        this.f_19804_.m_135381_(BODY_HEIGHT, Mth.m_14036_(height <= 0.0F ? 1.8F : height, 0.45F, 4.5F));
        this.setBodyData(bodyData == null ? new CompoundTag() : bodyData);
        this.m_6210_();
    }

    /**
     * Null maps to GENERIC; both id and display name go into persistent data, where
     * getSpiritIdentity reads the id back.
     */
    public void setSpiritIdentity(SpiritIdentity identity) {
        SpiritIdentity stored = identity == null ? SpiritIdentity.GENERIC : identity;
        this.getPersistentData().m_128359_("iModeSpiritIdentity", stored.id());
        this.getPersistentData().m_128359_(IDENTITY_DISPLAY_TAG, stored.displayName());
    }

    public SpiritIdentity getSpiritIdentity() {
        return SpiritIdentity.byId(this.getPersistentData().m_128461_("iModeSpiritIdentity"));
    }

    public String getSpiritIdentityId() {
        return getSpiritIdentity().id();
    }

    public String getSpiritIdentityDisplayName() {
        return getSpiritIdentity().displayName();
    }

    /**
     * Falls back to the synced body type when no source id was stored or it is blank.
     */
    public String getSourceEntityTypeId() {
        String stored = this.getPersistentData().m_128461_(SOURCE_ENTITY_TYPE_TAG);
        return stored == null || stored.isBlank() ? getBodyTypeId() : stored;
    }

    /**
     * The record is built from this spirit's current state; the possession goal builds it just
     * before discarding the spirit.
     */
    public CompoundTag createPossessionRecord() {
        return SpiritPossessionData.recordFrom(this);
    }

    @Override
    public String getBodyTypeId() {
        return this.f_19804_.m_135370_(BODY_TYPE);
    }

    @Override
    public CompoundTag getBodyData() {
        // Parsed anew on each call, so editing the returned tag does not change the synced string.
        return parseBodyData(this.f_19804_.m_135370_(BODY_DATA));
    }

    @Override
    public float getBodyWidth() {
        return this.f_19804_.m_135370_(BODY_WIDTH);
    }

    @Override
    public float getBodyHeight() {
        return this.f_19804_.m_135370_(BODY_HEIGHT);
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return EntityDimensions.m_20395_(this.getBodyWidth(), this.getBodyHeight());
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (BODY_WIDTH.equals(key) || BODY_HEIGHT.equals(key)) {
            this.m_6210_();
        }
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(BODY_TYPE, "");
        this.f_19804_.m_135372_(BODY_WIDTH, 0.6F);
        this.f_19804_.m_135372_(BODY_HEIGHT, 1.8F);
        this.f_19804_.m_135372_(BODY_DATA, "{}");
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new WanderingSpiritPossessionGoal(this));
        this.f_21345_.m_25352_(2, new WanderAroundLightGoal(this));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Gravity is reasserted and fall distance zeroed every tick, so the spirit never builds up
        // a fall.
        this.m_20242_(true);
        this.f_19789_ = 0.0F;
        // The cooldown only counts down server-side, where the goals run.
        if (!m_9236_().m_5776_() && this.possessionCooldown > 0) {
            this.possessionCooldown--;
        }
        // While hypnotized the tick returns early, skipping altitude correction, shade seeking and
        // ambient particles.
        if (!m_9236_().m_5776_() && SpiritLevelData.isHypnotized(this)) {
            SpiritLevelData.driftTowardHypnoticCandle(this);
            return;
        }
        SpiritInteractionHelper.correctFloatingSpiritAltitude(this);
        // Once a second, flee direct sunlight toward the nearest shaded air block
        if (this.m_9236_() instanceof ServerLevel serverLevel
                && this.isInDirectSunlight()
                && this.f_19797_ % 20 == 0) {
            Vec3 shade = findNearbyShade();
            // With no shaded air in range the spirit keeps its current path.
            if (shade != null) {
                this.m_21573_().m_26519_(shade.f_82479_, shade.f_82480_, shade.f_82481_, 0.92D);
            }
        }
        // Every 20 ticks, two soul particles at 55% of body height.
        if (this.m_9236_() instanceof ServerLevel serverLevel && this.f_19797_ % 20 == 0) {
            SpiritInteractionHelper.sendPossessionParticles(
                    serverLevel,
                    SpiritPossessionParticlesS2CPacket.Kind.SOUL,
                    this.m_20185_(),
                    this.m_20227_(0.55D),
                    this.m_20189_(),
                    2,
                    0.18D,
                    0.25D,
                    0.18D,
                    0.01D
            );
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceSquared) {
        return false;
    }

    @Override
    public boolean m_6779_(LivingEntity entity) {
        return false;
    }

    @Override
    public boolean m_7327_(Entity entity) {
        return false;
    }

    @Override
    public boolean m_142066_() {
        return SpiritInteractionHelper.isDungeonDimension(m_9236_()) || SpiritInteractionHelper.isTemporarilyRevealed(this);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.WANDERING_SPIRIT_AMBIENT.get();
    }

    @Override
    public int m_8100_() {
        // Ambient sound at most every 320 ticks on average.
        return 320;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.WANDERING_SPIRIT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        // No death sound.
        return null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_(BODY_TYPE_TAG, this.getBodyTypeId());
        tag.m_128350_(BODY_WIDTH_TAG, this.getBodyWidth());
        tag.m_128350_(BODY_HEIGHT_TAG, this.getBodyHeight());
        tag.m_128365_(BODY_DATA_TAG, this.getBodyData());
        tag.m_128359_(IDENTITY_TAG, this.getSpiritIdentityId());
        tag.m_128359_(IDENTITY_DISPLAY_TAG, this.getSpiritIdentityDisplayName());
        tag.m_128359_(SOURCE_ENTITY_TYPE_TAG, this.getSourceEntityTypeId());
        tag.m_128405_("iModeSpiritLevel", SpiritLevelData.level(this));
        tag.m_128405_("iModeSpiritAgeTicks", this.getPersistentData().m_128451_("iModeSpiritAgeTicks"));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_(BODY_TYPE_TAG)) {
            this.f_19804_.m_135381_(BODY_TYPE, tag.m_128461_(BODY_TYPE_TAG));
        }
        if (tag.m_128441_(BODY_WIDTH_TAG)) {
            // Loaded sizes are clamped to the same ranges as copyBodyFrom, so an edited oversized
            // value is capped.
            this.f_19804_.m_135381_(BODY_WIDTH, Mth.m_14036_(tag.m_128457_(BODY_WIDTH_TAG), 0.35F, 3.25F));
        }
        if (tag.m_128441_(BODY_HEIGHT_TAG)) {
            this.f_19804_.m_135381_(BODY_HEIGHT, Mth.m_14036_(tag.m_128457_(BODY_HEIGHT_TAG), 0.45F, 4.5F));
        }
        if (tag.m_128441_(BODY_DATA_TAG)) {
            this.setBodyData(tag.m_128469_(BODY_DATA_TAG));
        }
        if (tag.m_128441_(IDENTITY_TAG)) {
            this.setSpiritIdentity(SpiritIdentity.byId(tag.m_128461_(IDENTITY_TAG)));
        }
        // This overwrites the display string setSpiritIdentity just wrote;
        // getSpiritIdentityDisplayName still derives from the identity, not from this string.
        if (tag.m_128441_(IDENTITY_DISPLAY_TAG)) {
            this.getPersistentData().m_128359_(IDENTITY_DISPLAY_TAG, tag.m_128461_(IDENTITY_DISPLAY_TAG));
        }
        if (tag.m_128441_(SOURCE_ENTITY_TYPE_TAG)) {
            this.getPersistentData().m_128359_(SOURCE_ENTITY_TYPE_TAG, tag.m_128461_(SOURCE_ENTITY_TYPE_TAG));
        } else if (tag.m_128441_(BODY_TYPE_TAG)) {
            this.getPersistentData().m_128359_(SOURCE_ENTITY_TYPE_TAG, tag.m_128461_(BODY_TYPE_TAG));
        }
        if (tag.m_128441_("iModeSpiritLevel")) {
            SpiritLevelData.setLevel(this, tag.m_128451_("iModeSpiritLevel"));
        }
        if (tag.m_128441_("iModeSpiritAgeTicks")) {
            this.getPersistentData().m_128405_("iModeSpiritAgeTicks", tag.m_128451_("iModeSpiritAgeTicks"));
        }
        // Re-resolves an identity left GENERIC from the source type, e.g. when the tag had no
        // identity key but a body type.
        if (getSpiritIdentity() == SpiritIdentity.GENERIC && !getSourceEntityTypeId().isBlank()) {
            setSpiritIdentity(SpiritIdentityRegistry.resolveSourceTypeId(getSourceEntityTypeId()));
        }
        // Refreshes after loading so the hitbox matches the loaded width and height.
        this.m_6210_();
    }

    private boolean isInDirectSunlight() {
        // Direct sun requires daytime and sky visibility from the spirit's block; at night this is
        // always false.
        return m_9236_().m_46461_() && m_9236_().m_45527_(this.m_20183_());
    }

    private boolean isDirectSunAt(BlockPos pos) {
        return m_9236_().m_46461_() && m_9236_().m_45527_(pos);
    }

    /**
     * Scans a 21×9×21 box (3969 positions) for a loaded, unsunlit air block with air above it, and
     * keeps the one nearest by squared distance; ties keep the first found.
     */
    private Vec3 findNearbyShade() {
        BlockPos origin = this.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos scan : BlockPos.m_121940_(origin.m_7918_(-10, -4, -10), origin.m_7918_(10, 4, 10))) {
            if (!m_9236_().m_46805_(scan) || isDirectSunAt(scan) || !m_9236_().m_46859_(scan) || !m_9236_().m_46859_(scan.m_7494_())) {
                continue;
            }
            double distance = scan.m_123331_(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                // Copied because the iterated position is one mutable object reused across the
                // loop.
                best = scan.m_7949_();
            }
        }
        // Aims 0.45 above the block centre; null when nothing qualified.
        return best == null ? null : Vec3.m_82539_(best).m_82520_(0.0D, 0.45D, 0.0D);
    }

    // Copies the source entity's NBT without its per-instance state (identity, position, motion, health, brain)
    private static CompoundTag sanitizedBodyData(LivingEntity sourceEntity) {
        CompoundTag data = new CompoundTag();
        sourceEntity.m_20240_(data);
        data.m_128473_("UUID");
        data.m_128473_("Pos");
        data.m_128473_("Motion");
        data.m_128473_("Rotation");
        data.m_128473_("Passengers");
        data.m_128473_("Leash");
        data.m_128473_("Health");
        data.m_128473_("HurtTime");
        data.m_128473_("DeathTime");
        data.m_128473_("FallDistance");
        data.m_128473_("Fire");
        data.m_128473_("Brain");
        return data;
    }

    private void setBodyData(CompoundTag data) {
        // A null tag is stored as "{}", so parseBodyData always has something to parse.
        this.f_19804_.m_135381_(BODY_DATA, data == null ? "{}" : data.m_6426_().toString());
    }

    private static CompoundTag parseBodyData(String serialized) {
        // A blank or unparsable string gives an empty tag, so getBodyData never returns null.
        if (serialized == null || serialized.isBlank()) {
            return new CompoundTag();
        }
        try {
            return TagParser.m_129359_(serialized);
        } catch (final CommandSyntaxException ignored) {
            return new CompoundTag();
        }
    }

    private static final class WanderingSpiritPossessionGoal extends Goal {
        private final WanderingSpiritEntity spirit;
        private Mob target;
        private int ticks;

        private WanderingSpiritPossessionGoal(WanderingSpiritEntity spirit) {
            this.spirit = spirit;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Nothing starts while the cooldown runs or the spirit is hypnotized.
            if (spirit.possessionCooldown > 0 || SpiritLevelData.isHypnotized(spirit)) {
                return false;
            }
            Mob nearest = null;
            double best = Double.MAX_VALUE;
            // Candidates come from the spirit's box grown 16 blocks each way, filtered by the
            // helper; recently blocked hosts are skipped when picking the nearest.
            for (Mob candidate : spirit.m_9236_().m_6443_(
                    Mob.class,
                    spirit.m_20191_().m_82400_(16.0D),
                    SpiritInteractionHelper::canBePossessedByWanderingSpirit
            )) {
                double distance = spirit.m_20280_(candidate);
                if (distance < best && !SpiritLevelData.isRecentHostBlocked(spirit, candidate)) {
                    nearest = candidate;
                    best = distance;
                }
            }
            this.target = nearest;
            return this.target != null;
        }

        @Override
        public boolean m_8045_() {
            // The run ends when the 16-tick window runs out or the target dies, becomes blocked or
            // unpossessable, or the spirit is hypnotized.
            return this.ticks > 0
                    && this.target != null
                    && this.target.m_6084_()
                    && !SpiritLevelData.isHypnotized(spirit)
                    && !SpiritLevelData.isRecentHostBlocked(spirit, this.target)
                    && SpiritInteractionHelper.canBePossessedByWanderingSpirit(this.target);
        }

        @Override
        public void m_8056_() {
            // Gives the spirit a 16-tick window to close in on the target.
            this.ticks = 16;
        }

        @Override
        public void m_8037_() {
            if (this.target == null) {
                this.ticks = 0;
                return;
            }
            spirit.m_21563_().m_24960_(this.target, 30.0F, 30.0F);
            spirit.m_21573_().m_5624_(this.target, 0.92D);
            SpiritInteractionHelper.phaseToward(spirit, this.target, 0.92D);
            if (--this.ticks <= 0 && spirit.m_20280_(this.target) <= POSSESSION_REACH * POSSESSION_REACH) {
                // The record is created while the spirit still exists, before discard.
                EvilSpiritPossessionHooks.addPossession(
                        this.target,
                        SpiritPossessionKind.WANDERING_SPIRIT,
                        spirit.createPossessionRecord()
                );
                if (spirit.m_9236_() instanceof ServerLevel serverLevel) {
                    // A 34-particle soul burst at 65% of the target's height marks the transfer.
                    SpiritInteractionHelper.sendPossessionParticles(
                            serverLevel,
                            SpiritPossessionParticlesS2CPacket.Kind.SOUL,
                            this.target.m_20185_(),
                            this.target.m_20227_(0.65D),
                            this.target.m_20189_(),
                            34,
                            0.40D,
                            0.55D,
                            0.40D,
                            0.03D
                    );
                }
                // The spirit is removed once its record has moved into the host.
                spirit.m_146870_();
            }
        }

        @Override
        public void m_8041_() {
            // Success or failure alike leaves a 40-tick cooldown before the next attempt.
            spirit.possessionCooldown = 40;
            this.target = null;
            this.ticks = 0;
        }
    }

    private static final class WanderAroundLightGoal extends Goal {
        private final WanderingSpiritEntity spirit;
        private int recalcTicks;

        private WanderAroundLightGoal(WanderingSpiritEntity spirit) {
            this.spirit = spirit;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Always usable and never ends by itself, so it runs whenever no higher-priority MOVE
            // goal does.
            return true;
        }

        @Override
        public boolean m_8045_() {
            return true;
        }

        @Override
        public void m_8037_() {
            if (SpiritLevelData.isHypnotized(spirit)) {
                // Hypnosis movement comes from the entity tick; here navigation is only halted.
                spirit.m_21573_().m_26573_();
                return;
            }
            // Keeps the current path until the countdown expires, or at once when the path is
            // finished; the post-decrement lowers the counter on each call.
            if (recalcTicks-- > 0 && !spirit.m_21573_().m_26571_()) {
                return;
            }
            // Next recalculation in 35–69 ticks.
            recalcTicks = 35 + spirit.m_217043_().m_188503_(35);

            // A stored candle anchor wins; otherwise the nearest candle or light, searched with
            // the spirit's level.
            BlockPos anchor = candleAnchor();
            if (anchor == null) {
                anchor = SpiritInteractionHelper.findNearestCandleOrLight(
                        spirit.m_9236_(),
                        spirit.m_20183_(),
                        SpiritLevelData.level(spirit)
                );
            }
            // Orbits the anchor at 3–7 blocks; without an anchor it picks random air.
            Vec3 target = anchor == null
                    ? randomAirTarget()
                    : SpiritInteractionHelper.orbitPointAround(
                            anchor,
                            spirit,
                            3.0D + spirit.m_217043_().m_188500_() * 4.0D
                    );
            // A sunlit target is swapped for random air; a null result means no new path this
            // round.
            if (target != null && spirit.isDirectSunAt(BlockPos.m_274446_(target))) {
                target = randomAirTarget();
            }
            if (target != null) {
                spirit.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.82D);
            }
        }

        // Candle position stored in persistent data, valid until the stored game time
        private BlockPos candleAnchor() {
            // A missing key reads as 0, which never exceeds the game time, so there is no anchor.
            long until = spirit.getPersistentData().m_128454_("iModeSpiritCandleWanderUntil");
            if (until <= spirit.m_9236_().m_46467_()) {
                return null;
            }
            return new BlockPos(
                    spirit.getPersistentData().m_128451_("iModeSpiritCandleWanderX"),
                    spirit.getPersistentData().m_128451_("iModeSpiritCandleWanderY"),
                    spirit.getPersistentData().m_128451_("iModeSpiritCandleWanderZ")
            );
        }

        /**
         * Up to 8 tries within ±8 blocks horizontally and −2 to +4 vertically, accepting an
         * unsunlit air block with air above it; null if all fail.
         */
        private Vec3 randomAirTarget() {
            for (int attempt = 0; attempt < 8; attempt++) {
                double x = spirit.m_20185_() + Mth.m_216263_(spirit.m_217043_(), -8.0D, 8.0D);
                double y = spirit.m_20186_() + Mth.m_216263_(spirit.m_217043_(), -2.0D, 4.0D);
                double z = spirit.m_20189_() + Mth.m_216263_(spirit.m_217043_(), -8.0D, 8.0D);
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                if (!spirit.isDirectSunAt(pos)
                        && spirit.m_9236_().m_46859_(pos)
                        && spirit.m_9236_().m_46859_(pos.m_7494_())) {
                    return new Vec3(x, y, z);
                }
            }
            return null;
        }
    }
}
