/*
 * Defines a flying healer mob that never attacks, animated through GeckoLib. Its goals rank
 * healing a wounded ally first, then circling a nearby holy knight, then random hovering and
 * looking around. When something that is not a holy ally hurts it, the attacker goes into a
 * time-stamped refusal map and the closest living SacredHolyKnightEntity within 24 blocks is told
 * about it. The hurt handler fills that map, canHeal reads it, and the per-tick update prunes
 * expired entries.
 */
package com.nortevia.entity;

import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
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

public class AngelEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.angel_fabulous.idle_hover");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.angel_fabulous.fly_forward");
    private static final RawAnimation TAKEOFF = RawAnimation.begin().thenPlay("animation.angel_fabulous.wing_flutter");
    private static final RawAnimation LAND = RawAnimation.begin().thenPlay("animation.angel_fabulous.heal_pulse");
    /**
     * 20 ticks per second times 60 times 5 gives 6000 ticks, so a refusal lasts five minutes of
     * game time.
     */
    private static final long REFUSAL_DURATION_TICKS = 20L * 60L * 5L;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Maps an attacker's UUID to the game time at which healing is allowed again; canHeal treats
     * an entry whose time has been reached as expired.
     */
    private final Map<UUID, Long> refusedHealingUntil = new HashMap<>();

    public AngelEntity(EntityType<? extends AngelEntity> entityType, Level level) {
        super(entityType, level);
        // Gravity is switched off and a flying move control is used, so movement comes from
        // navigation targets in three dimensions rather than from walking.
        this.f_21342_ = new FlyingMoveControl(this, 18, true);
        m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the base mob attribute set and sets five values, among them 36 maximum
        // health and a 40-block follow range.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 36.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22280_, 0.52D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22277_, 40.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // A flying navigation is needed because the mob has no gravity; a ground navigator could
        // not path to the mid-air points the goals choose.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win, so healing (1) pre-empts circling the knight (3), and both claim MOVE
        // and LOOK, so the hover goal (5) cannot run during them.
        this.f_21345_.m_25352_(1, new HealAllyGoal(this));
        this.f_21345_.m_25352_(3, new StayNearHolyKnightGoal(this, 1.08D));
        this.f_21345_.m_25352_(5, new AngelHoverGoal(this, 1.14D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // No-gravity and zero fall distance are restored every tick, so nothing else can leave the
        // angel falling or building up fall damage.
        m_20242_(true);
        this.f_19789_ = 0.0F;
        if (!this.m_9236_().m_5776_()) {
            // The super calls are used directly on the server each tick to wipe any target or
            // aggression state set by another path.
            super.m_6710_(null);
            super.m_21561_(false);
        }
        // Periodically drop expired healing refusals
        if (!this.m_9236_().m_5776_() && this.f_19797_ % 100 == 0) {
            long now = this.m_9236_().m_46467_();
            this.refusedHealingUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
    }

    @Override
    public void m_6710_(LivingEntity target) {
        // Every requested target is replaced with null, so this mob never holds an attack target.
        super.m_6710_(null);
        super.m_21561_(false);
    }

    @Override
    public void m_21561_(boolean aggressive) {
        super.m_21561_(false);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Refusing every target and every hit below keeps the mob purely supportive.
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Reacts only on the server, only when the angel is not a necromancy servant, and only
        // when a living entity caused the damage; projectiles or environment damage skip the
        // refusal logic.
        if (!this.m_9236_().m_5776_() && !NecromancyServantData.isServantCombatant(this)
                && source.m_7639_() instanceof LivingEntity attacker) {
            // Damage from a holy ally is cancelled entirely by returning false before the damage
            // step runs.
            if (MobAlignment.areHolyAllies(this, attacker)) {
                return false;
            }

            // The attacker is refused healing for a while and reported to the nearest holy knight
            this.refusedHealingUntil.put(attacker.m_20148_(), this.m_9236_().m_46467_() + REFUSAL_DURATION_TICKS);
            // Knights are searched within 24 blocks of the angel's box and the nearest by squared
            // distance is chosen; if none is alive nearby, nothing is reported.
            this.m_9236_().m_6443_(SacredHolyKnightEntity.class, this.m_20191_().m_82400_(24.0D), LivingEntity::m_6084_)
                    .stream()
                    .min(java.util.Comparator.comparingDouble(this::m_20280_))
                    .ifPresent(knight -> knight.markAngelAttacker(attacker));
        }
        return super.m_6469_(source, amount);
    }

    public boolean canHeal(LivingEntity target) {
        // Servants heal only entities with the same owner or their owner; other angels defer to
        // MobAlignment's rule.
        boolean sameSide = NecromancyServantData.isServantCombatant(this)
                ? NecromancyServantData.haveSameOwner(this, target) || NecromancyServantData.isOwner(this, target)
                : MobAlignment.canHeal(this, target);
        // A target at or above maximum health is never a candidate, which also ends an ongoing
        // heal once the patient is full.
        if (!sameSide || target.m_21223_() >= target.m_21233_()) {
            return false;
        }
        Long refusedUntil = this.refusedHealingUntil.get(target.m_20148_());
        // For example, a refusal stored at time 1000 plus 6000 equals 7000, so healing is allowed
        // again from game time 7000 on.
        return refusedUntil == null || refusedUntil <= this.m_9236_().m_46467_();
    }

    @Override
    public boolean m_142535_(float distance, float damageMultiplier, DamageSource source) {
        // Returning false cancels all fall damage, matching the zeroed fall distance in tick.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4-tick value blends between looping clips; the "takeoff" and "land" one-shots are
        // fired by the hover and heal goals.
        controllers.add(new AnimationController<>(this, "main", 4, this::mainAnimation)
                .triggerableAnim("takeoff", TAKEOFF)
                .triggerableAnim("land", LAND));
    }

    private PlayState mainAnimation(AnimationState<AngelEntity> state) {
        // Chooses the flying loop while the entity moves and the idle hover loop otherwise,
        // re-evaluated each animation frame.
        return state.setAndContinue(state.isMoving() ? FLY : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        // Names the asset set the shared GeckoLib renderer loads for this mob, and the zero yaw
        // offset below leaves the model facing the entity's heading.
        return "angel";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.ANGEL_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.ANGEL_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.ANGEL_DEATH.get();
    }

    /**
     * Heals one patient per cycle of 36 action ticks with a windup, then waits a cooldown before
     * choosing again.
     */
    private static final class HealAllyGoal extends Goal {
        private final AngelEntity angel;
        private LivingEntity patient;
        private int actionTicks;
        private int cooldownTicks;
        private boolean healed;

        private HealAllyGoal(AngelEntity angel) {
            this.angel = angel;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The cooldown only counts down inside this check, so its length is measured in start
            // checks, not in ticks.
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
                return false;
            }
            // Candidates must be within 22 blocks, pass canHeal and be in the angel's line of
            // sight.
            List<LivingEntity> candidates = this.angel.m_9236_().m_6443_(
                    LivingEntity.class,
                    this.angel.m_20191_().m_82400_(22.0D),
                    target -> this.angel.canHeal(target) && this.angel.m_21574_().m_148306_(target)
            );
            // Most wounded (relative health) first, then nearest
            this.patient = candidates.stream()
                    .min(java.util.Comparator
                            .comparingDouble((LivingEntity target) -> target.m_21223_() / target.m_21233_())
                            .thenComparingDouble(this.angel::m_20280_))
                    .orElse(null);
            // For example, a patient at 5/20 health (0.25) is picked over one at 10/20 (0.5)
            // whatever the distance; equal ratios fall back to the nearer one.
            return this.patient != null;
        }

        @Override
        public boolean m_8045_() {
            // Stops once the action window ends or the patient becomes unhealable or leaves sight.
            return this.actionTicks > 0 && this.patient != null && this.angel.canHeal(this.patient)
                    && this.angel.m_21574_().m_148306_(this.patient);
        }

        @Override
        public void m_8056_() {
            // The heal fires once actionTicks falls to 18, so the first 18 ticks of the 36 act as
            // a windup.
            this.actionTicks = 36;
            this.healed = false;
        }

        @Override
        public void m_8037_() {
            if (this.patient == null) {
                this.actionTicks = 0;
                return;
            }

            this.angel.m_21563_().m_24960_(this.patient, 30.0F, 30.0F);
            double distance = this.angel.m_20280_(this.patient);
            // Squared distances are compared: beyond 7 blocks (49) it flies toward the patient,
            // closer it stops to hover in place.
            if (distance > 7.0D * 7.0D) {
                this.angel.m_21573_().m_5624_(this.patient, 1.22D);
            } else {
                this.angel.m_21573_().m_26573_();
            }

            this.actionTicks--;
            // The heal needs 8 blocks or less (64 squared), a little more than the 7-block
            // approach range, so a patient drifting just past 7 still gets healed; the healed flag
            // keeps it to once per cycle.
            if (!this.healed && this.actionTicks <= 18 && distance <= 8.0D * 8.0D
                    && this.angel.m_21574_().m_148306_(this.patient)) {
                this.healed = true;
                healPatient();
            }
        }

        @Override
        public void m_8041_() {
            this.angel.m_21573_().m_26573_();
            this.patient = null;
            this.actionTicks = 0;
            // Clearing the patient and setting 30 cooldown checks prevents an immediate restart on
            // the same target.
            this.cooldownTicks = 30;
        }

        private void healPatient() {
            if (!(this.angel.m_9236_() instanceof ServerLevel serverLevel) || this.patient == null
                    || !this.angel.canHeal(this.patient)) {
                return;
            }

            float healthBefore = this.patient.m_21223_();
            this.patient.m_5634_(8.0F);
            // If healing did not raise health, for example because something blocked it, no
            // animation, sound or particles are played.
            if (this.patient.m_21223_() <= healthBefore) {
                return;
            }

            this.angel.triggerAnim("main", "land");
            // Pitch varies slightly between 0.98 and 1.03 using a random float.
            this.angel.m_5496_(ModSounds.ANGEL_HEAL.get(), 0.82F, 0.98F + this.angel.m_217043_().m_188501_() * 0.05F);
            serverLevel.m_8767_(ParticleTypes.f_123750_, this.patient.m_20185_(), this.patient.m_20227_(0.65D),
                    this.patient.m_20189_(), 12, 0.4D, 0.55D, 0.4D, 0.02D);
            serverLevel.m_8767_(ParticleTypes.f_123810_, this.patient.m_20185_(), this.patient.m_20227_(0.5D),
                    this.patient.m_20189_(), 12, 0.35D, 0.45D, 0.35D, 0.015D);
        }
    }

    /**
     * Keeps a free angel orbiting the nearest holy knight; familiars and servants never use it.
     */
    private static final class StayNearHolyKnightGoal extends Goal {
        private final AngelEntity angel;
        private final double speed;
        private SacredHolyKnightEntity knight;

        private StayNearHolyKnightGoal(AngelEntity angel, double speed) {
            this.angel = angel;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (FamiliarData.isFamiliar(this.angel) || NecromancyServantData.isServantCombatant(this.angel)) {
                return false;
            }
            // Only one start check in five goes on to search, which spreads out the entity
            // lookups.
            if (this.angel.m_217043_().m_188503_(5) != 0) {
                return false;
            }
            this.knight = this.angel.m_9236_().m_6443_(
                    SacredHolyKnightEntity.class,
                    this.angel.m_20191_().m_82400_(28.0D),
                    LivingEntity::m_6084_
            ).stream().min(java.util.Comparator.comparingDouble(this.angel::m_20280_)).orElse(null);
            return this.knight != null;
        }

        @Override
        public boolean m_8045_() {
            // Keeps following for as long as the knight lives, with no distance limit once
            // started.
            return this.knight != null && this.knight.m_6084_();
        }

        @Override
        public void m_8037_() {
            if (this.knight == null) {
                return;
            }

            this.angel.m_21563_().m_24960_(this.knight, 20.0F, 20.0F);
            // Circle above the knight, one full orbit every 120 ticks
            double angle = (this.angel.f_19797_ % 120) * Math.PI / 60.0D;
            double x = this.knight.m_20185_() + Math.cos(angle) * 4.0D;
            double y = this.knight.m_20186_() + 1.8D;
            double z = this.knight.m_20189_() + Math.sin(angle) * 4.0D;
            // A new point is sent every tick, so the navigation keeps chasing the moving orbit
            // position.
            this.angel.m_21573_().m_26519_(x, y, z, this.speed);
        }

        @Override
        public void m_8041_() {
            this.knight = null;
        }
    }

    /**
     * Wanders to random nearby open air, but only while navigation is idle.
     */
    private static final class AngelHoverGoal extends Goal {
        private final AngelEntity angel;
        private final double speed;
        private double wantedX;
        private double wantedY;
        private double wantedZ;

        private AngelHoverGoal(AngelEntity angel, double speed) {
            this.angel = angel;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (NecromancyServantData.isServantCombatant(this.angel)) {
                return false;
            }
            // Tries only when the current path is done, and then with a 1-in-30 chance.
            if (!this.angel.m_21573_().m_26571_() || this.angel.m_217043_().m_188503_(30) != 0) {
                return false;
            }
            for (int attempt = 0; attempt < 8; attempt++) {
                // Samples up to 8 points within ±7 blocks horizontally and from 2 below to 3
                // above, accepting the first whose block and the block above are both empty.
                double x = this.angel.m_20185_() + Mth.m_216263_(this.angel.m_217043_(), -7.0D, 7.0D);
                double y = this.angel.m_20186_() + Mth.m_216263_(this.angel.m_217043_(), -2.0D, 3.0D);
                double z = this.angel.m_20189_() + Mth.m_216263_(this.angel.m_217043_(), -7.0D, 7.0D);
                BlockPos position = BlockPos.m_274561_(x, y, z);
                if (this.angel.m_9236_().m_46859_(position) && this.angel.m_9236_().m_46859_(position.m_7494_())) {
                    this.wantedX = x;
                    this.wantedY = y;
                    this.wantedZ = z;
                    return true;
                }
            }
            // If all 8 samples hit solid blocks, the goal does not start this time.
            return false;
        }

        @Override
        public void m_8056_() {
            // The takeoff one-shot is triggered only on the server.
            if (!this.angel.m_9236_().m_5776_()) {
                this.angel.triggerAnim("main", "takeoff");
            }
            this.angel.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
        }
    }
}
