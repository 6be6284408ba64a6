/*
 * A flying healer mob that never keeps a target, heals the eligible entity with the lowest health
 * fraction near it, orbits a nearby CelestialKnightEntity, and plays GeckoLib animations started
 * from server-side triggers. canHeal is the shared gate. HealAllyGoal uses it to pick and keep a
 * patient, and m_6469_ feeds it by recording attackers in refusedHealingUntil and reporting them
 * to the closest knight. m_8119_ counts down actionAnimationLockTicks and hitAnimationCooldown,
 * which playActionAnimation and m_6469_ read so hit reactions do not cut into longer animations.
 * The spawn flag is saved and reloaded so the spawn animation plays once per entity.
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
import net.minecraft.nbt.CompoundTag;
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
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CelestialHealerEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    private static final String MOVEMENT_CONTROLLER = "celestial_angel_movement";
    private static final String ACTION_CONTROLLER = "celestial_angel_action";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.celestial_angel.iddle");
    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.celestial_angel.fly");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.celestial_angel.cast");
    private static final RawAnimation GETTING_HIT = RawAnimation.begin().thenPlay("animation.celestial_angel.getting_hit");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.celestial_angel.death");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.celestial_angel.spawn");
    /**
     * This is 6000 in total. m_6469_ adds it to the current m_46467_() value to get the point at
     * which a refusal lapses.
     */
    private static final long REFUSAL_DURATION_TICKS = 20 * 60 * 5;
    /**
     * m_7380_ stores spawnAnimationPlayed under this key and m_7378_ reads it back.
     */
    private static final String SPAWN_ANIMATION_PLAYED_TAG = "CelestialHealerSpawnAnimationPlayed";

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Maps an attacker's m_20148_() UUID to the m_46467_() value from which canHeal accepts it
     * again. m_7380_ never writes this map, so each new instance starts with it empty.
     */
    private final Map<UUID, Long> refusedHealingUntil = new HashMap<>();
    /**
     * Hit reactions are held back while this is above zero. playActionAnimation raises it, and
     * each m_8119_ call lowers it by one.
     */
    private int actionAnimationLockTicks;
    /**
     * m_6469_ sets this to 8 so that repeated hits do not restart the hit animation on every hit.
     */
    private int hitAnimationCooldown;
    private boolean spawnAnimationPlayed;
    private boolean deathAnimationPlayed;

    public CelestialHealerEntity(EntityType<? extends CelestialHealerEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21342_ = new FlyingMoveControl(this, 18, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 108)
                .m_22268_(Attributes.f_22279_, 0.31)
                .m_22268_(Attributes.f_22280_, 0.52)
                .m_22268_(Attributes.f_22284_, 6)
                .m_22268_(Attributes.f_22277_, 40);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // HealAllyGoal and StayNearHolyKnightGoal both claim MOVE and LOOK, so these order numbers
        // decide between them. AngelHoverGoal claims only MOVE.
        this.f_21345_.m_25352_(1, new HealAllyGoal(this));
        this.f_21345_.m_25352_(3, new StayNearHolyKnightGoal(this, 1.08));
        this.f_21345_.m_25352_(5, new AngelHoverGoal(this, 1.14));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // This is reapplied on every call, along with resetting f_19789_ to zero, so neither value
        // drifts between calls.
        this.m_20242_(true);
        this.f_19789_ = 0;
        // On the server the target and aggressive flag are cleared through super on every call,
        // bypassing the overrides below.
        if (!m_9236_().m_5776_()) {
            super.m_6710_(null);
            super.m_21561_(false);
        }

        if (actionAnimationLockTicks > 0) {
            actionAnimationLockTicks--;
        }
        if (hitAnimationCooldown > 0) {
            hitAnimationCooldown--;
        }
        // This runs only on the first server call with the flag unset. m_7378_ may already have
        // set the flag, so most reloaded entities skip it. The 80 lock blocks hit reactions during
        // the spawn clip, and the pitch lands between 0.98 and 1.02.
        if (!m_9236_().m_5776_() && !spawnAnimationPlayed && !m_21224_()) {
            spawnAnimationPlayed = true;
            playActionAnimation("spawn", 80);
            if (m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_5594_(null, this.m_20183_(), ModSounds.CELESTIAL_HEALER_SPAWN.get(), this.m_5720_(), 1.12F, 0.98F + this.f_19796_.m_188501_() * 0.04F);
            }
        }
        // Periodically drop expired healing refusals
        if (!m_9236_().m_5776_() && this.f_19797_ % 100 == 0) {
            // Cleanup runs only when f_19797_ is a multiple of 100. An entry whose time equals now
            // counts as expired, matching the <= test in canHeal.
            long now = m_9236_().m_46467_();
            refusedHealingUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
    }

    @Override
    public void m_6710_(LivingEntity target) {
        // Whatever target is passed in, only null reaches super, so this entity never stores one.
        super.m_6710_(null);
        super.m_21561_(false);
    }

    @Override
    public void m_21561_(boolean aggressive) {
        super.m_21561_(false);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // This is false for every argument, as is m_7327_ below.
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Attackers are refused healing for a while and reported to the nearest knight
        if (!m_9236_().m_5776_() && !NecromancyServantData.isServantCombatant(this) && source.m_7639_() instanceof LivingEntity attacker) {
            // A source aligned with this healer is rejected outright. super is never called, so no
            // damage, hit animation or refusal follows.
            if (MobAlignment.areHolyAllies(this, attacker)) {
                return false;
            }
            // The refusal is recorded before super runs, so it stands even if super then rejects
            // the damage. A repeat attack restarts the 6000 window.
            refusedHealingUntil.put(attacker.m_20148_(), m_9236_().m_46467_() + REFUSAL_DURATION_TICKS);
            // Only knights inside m_20191_().m_82400_(24) that pass m_6084_ count, and only the
            // closest by m_20280_ is told.
            m_9236_().m_6443_(CelestialKnightEntity.class, m_20191_().m_82400_(24), LivingEntity::m_6084_).stream()
                    .min(Comparator.comparingDouble(this::m_20280_))
                    .ifPresent(knight -> knight.markAngelAttacker(attacker));
        }
        boolean accepted = super.m_6469_(source, amount);
        // A hit reaction needs accepted damage, m_21224_() false and both counters at zero. For
        // example, during the 56 lock set by a cast, no hit animation plays.
        if (accepted && !m_9236_().m_5776_() && !m_21224_() && hitAnimationCooldown <= 0 && actionAnimationLockTicks <= 0) {
            hitAnimationCooldown = 8;
            playActionAnimation("getting_hit", 16);
        }
        return accepted;
    }

    /**
     * A necromancy servant may heal only entities with the same owner, or the owner itself. Other
     * healers defer to MobAlignment.canHeal. A target whose m_21223_() is at or above m_21233_()
     * is never eligible, and a refusal entry blocks healing until m_46467_() reaches its value.
     */
    public boolean canHeal(LivingEntity target) {
        boolean allowed = NecromancyServantData.isServantCombatant(this)
                ? NecromancyServantData.haveSameOwner(this, target) || NecromancyServantData.isOwner(this, target)
                : MobAlignment.canHeal(this, target);
        if (!allowed || target.m_21223_() >= target.m_21233_()) {
            return false;
        }
        Long refusedUntil = refusedHealingUntil.get(target.m_20148_());
        return refusedUntil == null || refusedUntil <= m_9236_().m_46467_();
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 4 is the transition length. The loop picks FLY when GeckoLib reports movement, the
        // velocity's m_82556_() exceeds 1.0e-5, or navigation's m_26571_() is false. It stops once
        // m_21224_() is true, leaving the action controller's DEATH on its own.
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, 4, state -> {
            if (m_21224_()) {
                return PlayState.STOP;
            }
            boolean moving = state.isMoving() || m_20184_().m_82556_() > 1.0e-5 || !m_21573_().m_26571_();
            return state.setAndContinue(moving ? FLY : IDLE);
        }));
        // The base state always stops, so this controller shows nothing until triggerAnim names
        // one of these four keys. Names passed to playActionAnimation must match them exactly.
        controllers.add(new AnimationController<>(this, ACTION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim("cast", CAST)
                .triggerableAnim("getting_hit", GETTING_HIT)
                .triggerableAnim("death", DEATH)
                .triggerableAnim("spawn", SPAWN));
    }

    private void playActionAnimation(String triggerName, int lockTicks) {
        // Math.max keeps the longer lock. With 50 left, a request of 16 leaves it at 50, while a
        // 56 cast on a lock of 10 raises it to 56.
        actionAnimationLockTicks = Math.max(actionAnimationLockTicks, lockTicks);
        triggerAnim(ACTION_CONTROLLER, triggerName);
    }

    @Override
    protected void m_6153_() {
        // The death clip is triggered once on the server. f_20919_ then rises by one per call, and
        // the entity is removed with KILLED when it reaches 90.
        if (!deathAnimationPlayed && !m_9236_().m_5776_()) {
            deathAnimationPlayed = true;
            triggerAnim(ACTION_CONTROLLER, "death");
        }
        this.f_20919_++;
        if (this.f_20919_ >= 90 && !m_9236_().m_5776_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(SPAWN_ANIMATION_PLAYED_TAG, spawnAnimationPlayed);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Entities saved before the flag existed are treated as already spawned
        boolean legacySavedEntity = !tag.m_128441_(SPAWN_ANIMATION_PLAYED_TAG) && tag.m_128403_("UUID");
        super.m_7378_(tag);
        spawnAnimationPlayed = tag.m_128441_(SPAWN_ANIMATION_PLAYED_TAG)
                ? tag.m_128471_(SPAWN_ANIMATION_PLAYED_TAG)
                : legacySavedEntity;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "celestial_healer";
    }

    @Override
    public float getModelScale() {
        return 0.829F;
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CELESTIAL_HEALER_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.CELESTIAL_HEALER_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.CELESTIAL_HEALER_DEATH.get();
    }

    /**
     * Picks a patient, faces it, moves toward it while m_20280_ exceeds 49, and heals once midway
     * through a 36-count action. Every run is followed by a cooldown of 30.
     */
    private static final class HealAllyGoal extends Goal {
        private final CelestialHealerEntity angel;
        private LivingEntity patient;
        private int actionTicks;
        private int cooldownTicks;
        private boolean healed;

        private HealAllyGoal(CelestialHealerEntity angel) {
            this.angel = angel;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The cooldown shrinks by one only when this check is called, and no search happens
            // until it reaches zero.
            if (cooldownTicks > 0) {
                cooldownTicks--;
                return false;
            }
            List<LivingEntity> candidates = angel.m_9236_().m_6443_(
                    LivingEntity.class,
                    angel.m_20191_().m_82400_(22),
                    target -> angel.canHeal(target) && angel.m_21574_().m_148306_(target)
            );
            // The lowest m_21223_()/m_21233_() fraction wins, and distance breaks ties. Between
            // 6/20 and 12/40 (both 0.3) the nearer one is chosen, while 5/20 (0.25) beats both.
            patient = candidates.stream()
                    .min(Comparator.comparingDouble((LivingEntity entity) -> entity.m_21223_() / entity.m_21233_())
                            .thenComparingDouble(angel::m_20280_))
                    .orElse(null);
            return patient != null;
        }

        @Override
        public boolean m_8045_() {
            // The goal stops once the count runs out, the patient fails canHeal (for example at
            // full health), or it fails m_148306_.
            return actionTicks > 0 && patient != null && angel.canHeal(patient) && angel.m_21574_().m_148306_(patient);
        }

        @Override
        public void m_8056_() {
            actionTicks = 36;
            healed = false;
        }

        @Override
        public void m_8037_() {
            if (patient == null) {
                actionTicks = 0;
                return;
            }
            angel.m_21563_().m_24960_(patient, 30.0F, 30.0F);
            double distance = angel.m_20280_(patient);
            // Between 49 and 64 navigation is stopped but the heal can still fire. Above 64 the
            // angel keeps moving and the heal waits.
            if (distance > 49.0) {
                angel.m_21573_().m_5624_(patient, 1.22);
            } else {
                angel.m_21573_().m_26573_();
            }
            actionTicks--;
            // actionTicks drops before this test, so starting from 36 the heal can first fire on
            // the 18th call, when it reaches 18. healed limits each run to one heal.
            if (!healed && actionTicks <= 18 && distance <= 64.0 && angel.m_21574_().m_148306_(patient)) {
                healed = true;
                healPatient();
            }
        }

        @Override
        public void m_8041_() {
            angel.m_21573_().m_26573_();
            patient = null;
            actionTicks = 0;
            // Clears the patient so m_8045_ cannot reuse it, and sets the cooldown that m_8036_
            // counts down.
            cooldownTicks = 30;
        }

        private void healPatient() {
            // canHeal is checked again because the patient's state may have changed since the goal
            // began.
            if (!(angel.m_9236_() instanceof ServerLevel serverLevel) || patient == null || !angel.canHeal(patient)) {
                return;
            }
            float healthBefore = patient.m_21223_();
            patient.m_5634_(24.0F);
            // If m_5634_ raised no health, no cast animation, sound or particles are shown.
            if (patient.m_21223_() <= healthBefore) {
                return;
            }
            // The 56 lock covers the cast and blocks hit reactions until it counts down.
            angel.playActionAnimation("cast", 56);
            angel.m_5496_(ModSounds.CELESTIAL_HEALER_HEAL.get(), 1.0F, 0.98F + angel.m_217043_().m_188501_() * 0.04F);
            serverLevel.m_8767_(ParticleTypes.f_123750_, patient.m_20185_(), patient.m_20227_(0.65), patient.m_20189_(), 12, 0.4, 0.55, 0.4, 0.02);
            serverLevel.m_8767_(ParticleTypes.f_123810_, patient.m_20185_(), patient.m_20227_(0.50), patient.m_20189_(), 12, 0.35, 0.45, 0.35, 0.015);
        }
    }

    /**
     * Circles the closest knight. Familiars and necromancy servants never start it.
     */
    private static final class StayNearHolyKnightGoal extends Goal {
        private final CelestialHealerEntity angel;
        private final double speed;
        private CelestialKnightEntity knight;

        private StayNearHolyKnightGoal(CelestialHealerEntity angel, double speed) {
            this.angel = angel;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (FamiliarData.isFamiliar(angel) || NecromancyServantData.isServantCombatant(angel)) {
                return false;
            }
            // Only about one check in five goes on to search. The rest return false at once.
            if (angel.m_217043_().m_188503_(5) != 0) {
                return false;
            }
            // Picks the closest knight passing m_6084_ inside m_20191_().m_82400_(28). m_8045_
            // then keeps it for as long as it passes m_6084_, however far it moves.
            knight = angel.m_9236_().m_6443_(CelestialKnightEntity.class, angel.m_20191_().m_82400_(28), LivingEntity::m_6084_).stream()
                    .min(Comparator.comparingDouble(angel::m_20280_))
                    .orElse(null);
            return knight != null;
        }

        @Override
        public boolean m_8045_() {
            return knight != null && knight.m_6084_();
        }

        @Override
        public void m_8037_() {
            if (knight == null) {
                return;
            }
            angel.m_21563_().m_24960_(knight, 20.0F, 20.0F);
            // Circle the knight once every 120 ticks
            double angle = (angel.f_19797_ % 120) * Math.PI / 60.0;
            double x = knight.m_20185_() + Math.cos(angle) * 4.0;
            double y = knight.m_20186_() + 1.8;
            double z = knight.m_20189_() + Math.sin(angle) * 4.0;
            // A fresh point goes to navigation on every call, so the path follows the turning
            // angle.
            angel.m_21573_().m_26519_(x, y, z, speed);
        }

        @Override
        public void m_8041_() {
            knight = null;
        }
    }

    private static final class AngelHoverGoal extends Goal {
        private final CelestialHealerEntity angel;
        private final double speed;
        private double wantedX;
        private double wantedY;
        private double wantedZ;

        private AngelHoverGoal(CelestialHealerEntity angel, double speed) {
            this.angel = angel;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (NecromancyServantData.isServantCombatant(angel)) {
                return false;
            }
            // The goal starts only when navigation's m_26571_() is true and a 1-in-30 roll passes,
            // so it does not replace a path in progress.
            if (!angel.m_21573_().m_26571_() || angel.m_217043_().m_188503_(30) != 0) {
                return false;
            }
            // Up to 8 random offsets are tried, within 7 horizontally and from 2 below to 3 above.
            // A point is kept only when m_46859_ passes for its block and the one above it. If all
            // 8 fail, the method returns false.
            for (int attempt = 0; attempt < 8; attempt++) {
                double x = angel.m_20185_() + Mth.m_216263_(angel.m_217043_(), -7, 7);
                double y = angel.m_20186_() + Mth.m_216263_(angel.m_217043_(), -2, 3);
                double z = angel.m_20189_() + Mth.m_216263_(angel.m_217043_(), -7, 7);
                BlockPos position = BlockPos.m_274561_(x, y, z);
                if (angel.m_9236_().m_46859_(position) && angel.m_9236_().m_46859_(position.m_7494_())) {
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
            // Only this single m_26519_ call is made. The rest of the movement is left to
            // navigation.
            angel.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speed);
        }
    }
}
