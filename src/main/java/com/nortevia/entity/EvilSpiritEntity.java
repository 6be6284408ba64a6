/*
 * Defines a flying hostile monster that either drifts to a nearby mob and possesses it, which
 * removes the spirit, or halts to strike its current target with a one-point hit plus particles.
 * The possessionCooldown field is shared between the entity and SpiritPossessionGoal: m_8119_
 * counts it down and the goal resets it to 400 whenever it stops. Ally and targeting checks defer
 * to MobAlignment, and altitude, phasing and particle sending defer to SpiritInteractionHelper.
 * Animation loops FLY while the entity moves and IDLE otherwise.
 */
package com.nortevia.entity;

import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModSounds;
import com.nortevia.spirit.SpiritLevelData;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsTargetGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class EvilSpiritEntity extends Monster implements GeoEntity, IModeGeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.evil_spirit.idle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.evil_spirit.fly");
    /**
     * Public key names, so other classes can read the same persistent-data entries; of these, only
     * POSSESSED_ORIGINAL_NAME_TAG is written in this file.
     */
    public static final String POSSESSED_TAG = "iModePossessedBySpirit";
    public static final String LEGACY_POSSESSED_TAG = "iModeSpiritPossessed";
    public static final String POSSESSED_COUNT_TAG = "iModePossessedSpiritCount";
    public static final String POSSESSED_ORIGINAL_NAME_TAG = "iModePossessedOriginalName";
    public static final int MAX_POSSESSING_SPIRITS = 3;

    /**
     * Compared against squared distance, so possession lands only when the squared distance is at
     * most 27.5625.
     */
    private static final double POSSESSION_REACH = 5.25D;
    private static final double POSSESSION_APPROACH_SPEED = 1.45D;

    /**
     * Starts at 160, so a new spirit needs 160 decrements in m_8119_ before SpiritPossessionGoal
     * can begin; that goal sets it to 400 each time it stops.
     */
    private int possessionCooldown = 160;
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public EvilSpiritEntity(EntityType<? extends EvilSpiritEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21342_ = new FlyingMoveControl(this, 18, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 38D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22280_, 0.39D)
                .m_22268_(Attributes.f_22281_, 1D)
                .m_22268_(Attributes.f_22284_, 4D)
                .m_22268_(Attributes.f_22277_, 36D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Flying navigation pairs with the FlyingMoveControl installed in the constructor.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win, so possession (0) outranks casting (1) when both want the MOVE and
        // LOOK flags they share; hovering at 5 runs only when neither holds MOVE.
        this.f_21345_.m_25352_(0, new SpiritPossessionGoal(this));
        this.f_21345_.m_25352_(1, new SpiritCastGoal(this));
        this.f_21345_.m_25352_(2, new MoveTowardsTargetGoal(this, 1.10D, 19.0F));
        this.f_21345_.m_25352_(5, new SpiritHoverGoal(this, 0.95D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        // Retaliation against whoever hurt the spirit comes before picking the nearest player.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Re-applied on every call rather than only in the constructor, so the flag cannot stay
        // cleared.
        this.m_20242_(true);
        this.f_19789_ = 0F;
        // Counted down only when m_5776_ is false, and never below zero.
        if (!this.m_9236_().m_5776_() && possessionCooldown > 0) {
            possessionCooldown--;
        }
        SpiritInteractionHelper.correctFloatingSpiritAltitude(this);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Both checks must pass; MobAlignment is asked first, so the superclass is never consulted
        // for a target it forbids.
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Permanent allies short-circuit to true before the superclass rule is checked.
        if (entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living)) {
            return true;
        }
        return super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named "main" with a 5-tick transition between animations.
        controllers.add(new AnimationController<>(this, "main", 5, this::mainAnimation));
    }

    private PlayState mainAnimation(AnimationState<EvilSpiritEntity> event) {
        return event.setAndContinue(event.isMoving() ? FLY : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "evil_spirit";
    }

    @Override
    public float getModelYawOffset() {
        return 0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.EVIL_SPIRIT_AMBIENT.get();
    }

    @Override
    public int m_8100_() {
        return 260;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12502_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    /**
     * Picks the nearest visible possessable mob, flies at it for 28 ticks, then possesses it if
     * within reach and removes the spirit.
     */
    private static final class SpiritPossessionGoal extends Goal {
        private final EvilSpiritEntity spirit;
        private Mob target;
        private int ticks;

        private SpiritPossessionGoal(EvilSpiritEntity spirit) {
            this.spirit = spirit;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Once the cooldown is zero, the random draw must also be 0, giving a 1-in-18 chance
            // per check.
            if (spirit.possessionCooldown > 0 || spirit.m_217043_().m_188503_(18) != 0) {
                return false;
            }
            Mob best = null;
            double bestDistance = Double.MAX_VALUE;
            // Searches the spirit's bounding box grown by 10 blocks on every side, already
            // filtered through canPossess.
            for (Mob candidate : spirit.m_9236_().m_6443_(Mob.class, spirit.m_20191_().m_82400_(10.0D), SpiritPossessionGoal::canPossess)) {
                double distance = spirit.m_20280_(candidate);
                // Squared distance with strict less-than, so on a tie the first candidate found is
                // kept; recently blocked hosts and mobs the spirit cannot sense are skipped.
                if (distance < bestDistance && !SpiritLevelData.isRecentHostBlocked(spirit, candidate) && spirit.m_21574_().m_148306_(candidate)) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            // Stored even when null, so a failed search leaves no stale target.
            target = best;
            return target != null;
        }

        @Override
        public boolean m_8045_() {
            // The host must stay alive, unblocked and possessable for the whole approach; any
            // change ends the goal without possession.
            return ticks > 0
                    && target != null
                    && target.m_6084_()
                    && !SpiritLevelData.isRecentHostBlocked(spirit, target)
                    && canPossess(target);
        }

        @Override
        public void m_8056_() {
            // Clears the current path before the approach countdown starts.
            ticks = 28;
            spirit.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (target == null) {
                ticks = 0;
                return;
            }

            spirit.m_21563_().m_24960_(target, 30F, 30F);
            // Pathing and SpiritInteractionHelper.phaseToward both steer toward the host in the
            // same tick.
            spirit.m_21573_().m_5624_(target, POSSESSION_APPROACH_SPEED);
            SpiritInteractionHelper.phaseToward(spirit, target, POSSESSION_APPROACH_SPEED);
            ticks--;
            // Possession is tried only on the tick the countdown reaches zero: if the host is then
            // 6 blocks away (36 > 27.5625), ticks is 0, the goal stops and the spirit waits 400
            // decrements before trying again.
            if (ticks <= 0 && spirit.m_20280_(target) <= POSSESSION_REACH * POSSESSION_REACH) {
                possess(target);
            }
        }

        @Override
        public void m_8041_() {
            // Applied whether or not possession happened, so a missed approach still costs the
            // full cooldown.
            spirit.possessionCooldown = 400;
            target = null;
            ticks = 0;
        }

        private void possess(Mob host) {
            // Records the host's name only if it has one and none is stored yet, so an earlier
            // record is never overwritten.
            if (host.m_8077_() && !host.getPersistentData().m_128441_(POSSESSED_ORIGINAL_NAME_TAG)) {
                host.getPersistentData().m_128359_(POSSESSED_ORIGINAL_NAME_TAG, host.m_7770_().getString());
            }
            // Passes the spirit's own level from SpiritLevelData so the possession carries it.
            EvilSpiritPossessionHooks.addPossession(host, SpiritPossessionKind.EVIL_SPIRIT, SpiritLevelData.level(spirit));
            if (spirit.m_9236_() instanceof ServerLevel serverLevel) {
                SpiritInteractionHelper.sendPossessionParticles(serverLevel, SpiritPossessionParticlesS2CPacket.Kind.SCULK_SOUL, host.m_20185_(), host.m_20227_(0.65D), host.m_20189_(), 55, 0.45D, 0.75D, 0.45D, 0.05D);
            }
            // Removing the spirit means each spirit possesses at most one host.
            spirit.m_146870_();
        }

        private static boolean canPossess(Mob mob) {
            return SpiritInteractionHelper.canBePossessedByEvilSpirit(mob);
        }
    }

    /**
     * Stops in place, faces the target and, partway through a 30- or 36-tick cast, deals one hit
     * with particles, then rests for 48 to 85 checks.
     */
    private static final class SpiritCastGoal extends Goal {
        private final EvilSpiritEntity spirit;
        private int castTicks;
        private int cooldownTicks;
        private boolean damageApplied;
        private boolean burst;

        private SpiritCastGoal(EvilSpiritEntity spirit) {
            this.spirit = spirit;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Counted down only inside this check, so the rest lasts a number of evaluations of
            // this method, not of ticks.
            if (cooldownTicks > 0) {
                cooldownTicks--;
                return false;
            }
            LivingEntity target = spirit.m_5448_();
            // Requires a live, sensed target within 18 blocks, compared as squared distance 324.
            return target != null && target.m_6084_() && spirit.m_20280_(target) <= 18.0D * 18.0D && spirit.m_21574_().m_148306_(target);
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = spirit.m_5448_();
            return castTicks > 0 && target != null && target.m_6084_();
        }

        @Override
        public void m_8056_() {
            spirit.m_21573_().m_26573_();
            // About a 22% chance each cast is a burst.
            burst = spirit.m_217043_().m_188501_() < 0.22F;
            castTicks = burst ? 36 : 30;
            damageApplied = false;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = spirit.m_5448_();
            if (target == null) {
                castTicks = 0;
                return;
            }

            spirit.m_21563_().m_24960_(target, 30F, 30F);
            spirit.m_21573_().m_26573_();
            castTicks--;

            // Damage fires once, halfway through: a normal cast goes 30 to 15 after 15 decrements,
            // a burst goes 36 to 18 after 18.
            int tickStart = burst ? 18 : 15;
            if (!damageApplied && castTicks <= tickStart) {
                damageApplied = true;
                applyCast(target);
            }
        }

        @Override
        public void m_8041_() {
            castTicks = 0;
            // Random bound 38 gives 0 to 37 extra, so the rest spans 48 to 85.
            cooldownTicks = 48 + spirit.m_217043_().m_188503_(38);
        }

        private void applyCast(LivingEntity target) {
            if (!(spirit.m_9236_() instanceof ServerLevel serverLevel)) {
                return;
            }
            // Uses 19 blocks (squared 361) instead of the start range of 18, allowing slight drift
            // during the cast; if the check fails, damageApplied is already true, so that cast
            // never retries.
            if (spirit.m_20280_(target) > 19.0D * 19.0D || !spirit.m_21574_().m_148306_(target)) {
                return;
            }

            // Damage is a fixed 1.0 for both kinds; a burst changes only the particle type and
            // count.
            target.m_6469_(spirit.m_269291_().m_269333_(spirit), 1.0F);
            SpiritPossessionParticlesS2CPacket.Kind particleKind =
                    burst
                    ? SpiritPossessionParticlesS2CPacket.Kind.SCULK_SOUL
                    : SpiritPossessionParticlesS2CPacket.Kind.SOUL_FIRE_FLAME;
            SpiritInteractionHelper.sendPossessionParticles(serverLevel, particleKind, target.m_20185_(), target.m_20227_(0.55D), target.m_20189_(), burst ? 34 : 22, 0.5D, 0.65D, 0.5D, 0.035D);
        }
    }

    /**
     * Picks a random nearby open spot and flies there, only while the spirit has no target and is
     * not already moving.
     */
    private static final class SpiritHoverGoal extends Goal {
        private final EvilSpiritEntity spirit;
        private final double speed;
        private double wantedX;
        private double wantedY;
        private double wantedZ;

        private SpiritHoverGoal(EvilSpiritEntity spirit, double speed) {
            this.spirit = spirit;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Also requires an idle path, then a 1-in-28 random draw.
            if (spirit.m_5448_() != null || !spirit.m_21573_().m_26571_() || spirit.m_217043_().m_188503_(28) != 0) {
                return false;
            }
            // Up to 8 samples, offset within ±8 on x and z and from -3 to +4 on y; if none fits,
            // the goal does not start.
            for (int i = 0; i < 8; i++) {
                double x = spirit.m_20185_() + Mth.m_216263_(spirit.m_217043_(), -8D, 8D);
                double y = spirit.m_20186_() + Mth.m_216263_(spirit.m_217043_(), -3D, 4D);
                double z = spirit.m_20189_() + Mth.m_216263_(spirit.m_217043_(), -8D, 8D);
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                // Both the sampled block and its m_7494_ neighbour must pass m_46859_.
                if (spirit.m_9236_().m_46859_(pos) && spirit.m_9236_().m_46859_(pos.m_7494_())) {
                    wantedX = x;
                    wantedY = y;
                    wantedZ = z;
                    return true;
                }
            }
            return false;
        }

        @Override
        public void m_8056_() {
            // Only issues the move; no continuation check is defined here.
            spirit.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speed);
        }
    }
}
