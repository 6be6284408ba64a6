/*
 * A flying mob that fights only targets accepted by m_6779_, as computed below, and otherwise
 * drifts around at random. While NecromancyServantData reports it as a servant combatant, target
 * and ally choice go to the necromancy classes instead of its own alignment rules. Otherwise the
 * attacker fields record one recent attacker with a deadline: m_6469_ and provokeForNatureDamage
 * set them, m_8119_ and blessNatureCaretaker clear them, and isRecentAttacker reads them for
 * target checks. The three inner goals move the fairy toward its target, fire a delayed light
 * strike, or hover, and they play the attack, hit and death animations through the "main"
 * controller.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GoodFairyEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {

    private static final RawAnimation FLYING = RawAnimation.begin().thenLoop("animation.good_fairy.flying");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.good_fairy.idle");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlay("animation.good_fairy.death");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.good_fairy.attack");
    private static final RawAnimation HIT = RawAnimation.begin().thenPlay("animation.good_fairy.getting_hit");

    /**
     * Retaliation window after ordinary damage, added to the level's m_46467_ value in m_6469_.
     */
    private static final long RETALIATION_TICKS = 600L;
    /**
     * A longer window, twice RETALIATION_TICKS, used only by provokeForNatureDamage.
     */
    private static final long NATURE_RETALIATION_TICKS = 1200L;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Only one attacker is tracked at a time, so a new hit or provocation replaces the previous
     * one along with its deadline.
     */
    private UUID recentAttackerId;
    /**
     * The deadline is inclusive: isRecentAttacker accepts time equal to it, and m_8119_ clears
     * only when time is past it.
     */
    private long recentAttackerUntil;

    public GoodFairyEntity(EntityType<? extends GoodFairyEntity> entityType, Level level) {
        super(entityType, level);
        this.f_21342_ = new FlyingMoveControl(this, 20, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.29)
                .m_22268_(Attributes.f_22280_, 0.46)
                .m_22268_(Attributes.f_22281_, 4.0)
                .m_22268_(Attributes.f_22277_, 32.0);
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
        // Lower numbers win. The attack and pursue goals both claim MOVE and LOOK, so a running
        // light attack keeps the pursue goal out until it ends.
        this.f_21345_.m_25352_(1, new FairyLightAttackGoal(this));
        this.f_21345_.m_25352_(2, new FairyPursueTargetGoal(this, 1.18D));
        this.f_21345_.m_25352_(5, new RandomHoverGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Only picks up targets that pass m_6779_: evil mobs or recent attackers (or servant targets).
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                target -> this.m_6779_(target)
        ));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The flag from the constructor is set again every tick, and paired with m_142535_
        // returning false.
        this.m_20242_(true);
        this.f_19789_ = 0.0F;

        // Server side only: a target that no longer passes m_6779_ is dropped and movement halted,
        // for example a non-evil attacker whose window has run out.
        if (!this.m_9236_().m_5776_() && this.m_5448_() != null && !this.m_6779_(this.m_5448_())) {
            this.m_6710_(null);
            this.m_21573_().m_26573_();
        }

        // Expiry trace: a hit at time 1000 gives a deadline of 1600. At 1600 the attacker still
        // counts, and at 1601 it is forgotten and un-targeted if it is the current target.
        if (!this.m_9236_().m_5776_() && this.recentAttackerId != null && this.m_9236_().m_46467_() > this.recentAttackerUntil) {
            if (this.m_5448_() != null && this.m_5448_().m_20148_().equals(this.recentAttackerId)) {
                this.m_6710_(null);
            }
            this.recentAttackerId = null;
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        // Attackers are not recorded while the fairy is a servant, nor self-damage or damage from
        // allies. Each accepted hit restarts the 600-tick window.
        if (!this.m_9236_().m_5776_()
                && !NecromancyServantData.isServantCombatant(this)
                && attacker instanceof LivingEntity living
                && living != this
                && !this.m_7307_(living)) {
            this.recentAttackerId = living.m_20148_();
            this.recentAttackerUntil = this.m_9236_().m_46467_() + RETALIATION_TICKS;
        }

        // The hit animation plays only when super reported damage and m_21224_ is false.
        boolean damaged = super.m_6469_(source, amount);
        if (damaged && !this.m_9236_().m_5776_() && !this.m_21224_()) {
            this.triggerAnim("main", "hit");
        }
        return damaged;
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().m_5776_()) {
            // The death animation is triggered on the server before super runs.
            this.triggerAnim("main", "death");
        }
        super.m_6667_(source);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // In servant mode the ritual manager decides, and the natural filter is skipped entirely.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return this.isValidNaturalTarget(target) && super.m_6779_(target);
    }

    /** A fairy naturally attacks only evil mobs or someone who recently damaged it. */
    private boolean isValidNaturalTarget(LivingEntity target) {
        // Null, self, non-living (m_6084_ false), spirit or ghost, and ally targets are all
        // rejected before alignment is checked.
        if (target == null || target == this || !target.m_6084_() || SpiritInteractionHelper.isSpiritOrGhost(target)
                || this.m_7307_(target)) {
            return false;
        }
        return MobAlignment.isEvil(target) || isRecentAttacker(target);
    }

    /**
     * Marks the player as a recent attacker for the longer nature retaliation window and targets them.
     * Creative, spectator and dead players are ignored.
     */
    public void provokeForNatureDamage(Player attacker) {
        if (attacker == null || attacker.m_7500_() || attacker.m_5833_() || !attacker.m_6084_()) {
            return;
        }
        // The 1200-tick window applies even if a shorter one was active. The target is set right
        // away instead of waiting for the target selector.
        this.recentAttackerId = attacker.m_20148_();
        this.recentAttackerUntil = this.m_9236_().m_46467_() + NATURE_RETALIATION_TICKS;
        this.m_6710_(attacker);
    }

    /**
     * Server-side reward for the player: forgives a prior attack, heals slightly and spawns particles.
     */
    public void blessNatureCaretaker(ServerPlayer player) {
        // Non-server levels and dead or null players do nothing.
        if (!(this.m_9236_() instanceof ServerLevel level) || player == null || !player.m_6084_()) {
            return;
        }

        // The record is forgiven only if this player is the one being tracked. A different tracked
        // attacker keeps its window, but the heal and particles still happen.
        if (this.recentAttackerId != null && player.m_20148_().equals(this.recentAttackerId)) {
            this.recentAttackerId = null;
            this.recentAttackerUntil = 0L;
            if (this.m_5448_() == player) {
                this.m_6710_(null);
            }
        }

        // Sixteen particles burst around the player and eight around the fairy.
        player.m_5634_(2.0F);
        level.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20227_(0.65D), player.m_20189_(),
                16, 0.45D, 0.65D, 0.45D, 0.03D);
        level.m_8767_(ParticleTypes.f_123810_, this.m_20185_(), this.m_20227_(0.55D), this.m_20189_(),
                8, 0.20D, 0.25D, 0.20D, 0.02D);
    }

    /**
     * Needs a live record, time not past the deadline, and a matching UUID.
     */
    private boolean isRecentAttacker(LivingEntity target) {
        return this.recentAttackerId != null
                && this.recentAttackerUntil >= this.m_9236_().m_46467_()
                && target.m_20148_().equals(this.recentAttackerId);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Servant allies come from NecromancyServantData. Otherwise permanent allies from
        // MobAlignment count, and either branch also falls back to super.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return (entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living))
                || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The trigger names here must match the strings passed to triggerAnim in m_6469_, m_6667_
        // and the attack goal.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("hit", HIT)
                .triggerableAnim("death", DEATH));
    }

    private PlayState mainAnimation(AnimationState<GoodFairyEntity> state) {
        // While no triggered animation plays, the looping flying or idle clip is chosen by whether
        // the fairy is moving.
        return state.setAndContinue(state.isMoving() ? FLYING : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "good_fairy";
    }

    @Override
    public float getModelScale() {
        return 0.200F;
    }

    @Override
    public float getModelYawOffset() {
        return 0F;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // The item drops in addition to whatever super drops.
        this.m_19998_(Items.f_42525_);
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.GOOD_FAIRY_AMBIENT.get();
    }

    @Override
    public int m_8100_() {
        return 360;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent m_5592_() {
        return null;
    }

    /**
     * Runs a fixed 18-tick attack: damage lands once, halfway through, and a random cooldown
     * follows.
     */
    private static final class FairyLightAttackGoal extends Goal {

        private final GoodFairyEntity fairy;
        private int attackTicks;
        private int cooldownTicks;
        private boolean damageApplied;

        private FairyLightAttackGoal(GoodFairyEntity fairy) {
            this.fairy = fairy;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The cooldown counts down only when the selector polls this method, not in every game
            // tick regardless.
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
                return false;
            }
            LivingEntity target = this.fairy.m_5448_();
            // The start range is 14 blocks, compared as squared distance (196) with m_20280_. The
            // target must also pass m_6779_ and the m_148306_ check.
            return target != null
                    && target.m_6084_()
                    && this.fairy.m_6779_(target)
                    && this.fairy.m_20280_(target) <= 14.0D * 14.0D
                    && this.fairy.m_21574_().m_148306_(target);
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = this.fairy.m_5448_();
            // Ends when attackTicks reaches zero or the target dies or stops passing m_6779_.
            return this.attackTicks > 0
                    && target != null
                    && target.m_6084_()
                    && this.fairy.m_6779_(target);
        }

        @Override
        public void m_8056_() {
            // Movement stops at the start and in each tick, so the fairy hovers in place while
            // casting.
            this.fairy.m_21573_().m_26573_();
            this.attackTicks = 18;
            this.damageApplied = false;
            if (!this.fairy.m_9236_().m_5776_()) {
                this.fairy.triggerAnim("main", "attack");
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.fairy.m_5448_();
            if (target == null) {
                this.attackTicks = 0;
                return;
            }
            this.fairy.m_21563_().m_24960_(target, 30.0F, 30.0F);
            this.fairy.m_21573_().m_26573_();
            this.attackTicks--;
            // Trace: attackTicks starts at 18 and counts down 17, 16 … 9, so the strike comes on
            // the ninth tick. damageApplied keeps it from repeating on ticks 8 through 1.
            if (!this.damageApplied && this.attackTicks <= 9) {
                this.damageApplied = true;
                this.applyLightStrike(target);
            }
        }

        @Override
        public void m_8041_() {
            this.attackTicks = 0;
            // The cooldown is 32 to 55 polls, since the random bound of 24 yields 0 to 23.
            this.cooldownTicks = 32 + this.fairy.m_217043_().m_188503_(24);
        }

        private void applyLightStrike(LivingEntity target) {
            // Everything is re-checked at strike time because the target may have moved. The range
            // is slightly looser than at start: 15 blocks, or 225 squared.
            if (!(this.fairy.m_9236_() instanceof ServerLevel level)
                    || !this.fairy.m_6779_(target)
                    || this.fairy.m_20280_(target) > 15.0D * 15.0D
                    || !this.fairy.m_21574_().m_148306_(target)) {
                return;
            }

            // Damage equals the fairy's f_22281_ attribute, which createAttributes sets to 4.0. If
            // the hit is refused, no sound or particles appear.
            boolean hit = target.m_6469_(this.fairy.m_269291_().m_269333_(this.fairy),
                    (float) this.fairy.m_21133_(Attributes.f_22281_));
            if (!hit) {
                return;
            }

            level.m_5594_(null, target.m_20183_(), ModSounds.GOOD_FAIRY_SKILL.get(),
                    this.fairy.m_5720_(), 0.58F, 1.03F + this.fairy.m_217043_().m_188501_() * 0.05F);

            // The beam ends at 55% of the target's height.
            Vec3 start = this.fairy.m_146892_();
            Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
            Vec3 delta = end.m_82546_(start);
            int beamParticles = 12;
            // The loop is inclusive, so it draws 13 points at fractions 0/12 through 12/12. Points
            // 0, 3, 6, 9 and 12 use the other particle type.
            for (int i = 0; i <= beamParticles; i++) {
                Vec3 point = start.m_82549_(delta.m_82490_(i / (double) beamParticles));
                level.m_8767_(i % 3 == 0 ? ParticleTypes.f_175828_ : ParticleTypes.f_123810_,
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.015D, 0.015D, 0.015D, 0.0D);
            }

            double impactY = target.m_20227_(0.42D);
            // The ring has 24 particles spaced 15 degrees apart. Even indices sit at radius 0.72
            // and impactY, odd ones at 1.02 and 0.25 higher, and every fourth uses the other type.
            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0D * i / 24.0D;
                double radius = i % 2 == 0 ? 0.72D : 1.02D;
                level.m_8767_(i % 4 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175828_,
                        target.m_20185_() + Math.cos(angle) * radius,
                        impactY + (i % 2) * 0.25D,
                        target.m_20189_() + Math.sin(angle) * radius,
                        1, 0.0D, 0.025D, 0.0D, 0.0D);
            }
            level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), target.m_20227_(0.50D),
                    target.m_20189_(), 12, 0.24D, 0.34D, 0.24D, 0.035D);
        }
    }

    /**
     * Steers straight at the target through the move control rather than pathfinding.
     */
    private static final class FairyPursueTargetGoal extends Goal {

        private final GoodFairyEntity fairy;
        private final double speed;

        private FairyPursueTargetGoal(GoodFairyEntity fairy, double speed) {
            this.fairy = fairy;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.fairy.m_5448_();
            // It checks isValidNaturalTarget, not m_6779_, so servant-mode targets are judged by
            // the natural filter here.
            return target != null && this.fairy.isValidNaturalTarget(target);
        }

        @Override
        public boolean m_8045_() {
            return this.m_8036_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.fairy.m_5448_();
            if (target == null) {
                return;
            }
            this.fairy.m_21563_().m_24960_(target, 35.0F, 35.0F);
            // The goal point is one block above 65% of the target's height, which keeps the fairy
            // hovering over it.
            double y = target.m_20227_(0.65D) + 1.0D;
            this.fairy.m_21566_().m_6849_(target.m_20185_(), y, target.m_20189_(), this.speed);
        }
    }

    /**
     * Idle wandering toward random nearby open points, used only while there is no target.
     */
    private static final class RandomHoverGoal extends Goal {

        private final GoodFairyEntity fairy;
        private final double speed;
        private double wantedX;
        private double wantedY;
        private double wantedZ;
        private int travelTicks;
        private int cooldownTicks;

        private RandomHoverGoal(GoodFairyEntity fairy, double speed) {
            this.fairy = fairy;
            this.speed = speed;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            if (this.fairy.m_5448_() != null) {
                return false;
            }
            // Like the attack goal's cooldown, this one decreases only on polls, and only while
            // there is no target.
            if (this.cooldownTicks > 0) {
                this.cooldownTicks--;
                return false;
            }
            // A one-in-12 chance per poll, and only then is a destination searched for.
            return this.fairy.m_217043_().m_188503_(12) == 0 && this.chooseDestination();
        }

        @Override
        public boolean m_8045_() {
            // Stops once a target appears, time runs out, or m_20275_ to the point is 1.0 or less.
            return this.fairy.m_5448_() == null
                    && this.travelTicks > 0
                    && this.fairy.m_20275_(this.wantedX, this.wantedY, this.wantedZ) > 1.0D;
        }

        @Override
        public void m_8056_() {
            // Travel lasts 50 to 99 ticks.
            this.travelTicks = 50 + this.fairy.m_217043_().m_188503_(50);
            this.moveDirectly();
        }

        @Override
        public void m_8037_() {
            this.travelTicks--;
            this.moveDirectly();
        }

        @Override
        public void m_8041_() {
            this.travelTicks = 0;
            // Rests 8 to 27 polls before the next attempt.
            this.cooldownTicks = 8 + this.fairy.m_217043_().m_188503_(20);
        }

        private void moveDirectly() {
            this.fairy.m_21566_().m_6849_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
        }

        private boolean chooseDestination() {
            // Up to 12 random tries within ±10 horizontally and -3 to +5 vertically. The block and
            // the one above it must both pass m_46859_. If every try fails, the goal does not
            // start.
            for (int attempt = 0; attempt < 12; attempt++) {
                double x = this.fairy.m_20185_() + Mth.m_216263_(this.fairy.m_217043_(), -10.0D, 10.0D);
                double y = this.fairy.m_20186_() + Mth.m_216263_(this.fairy.m_217043_(), -3.0D, 5.0D);
                double z = this.fairy.m_20189_() + Mth.m_216263_(this.fairy.m_217043_(), -10.0D, 10.0D);
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                if (this.fairy.m_9236_().m_46859_(pos) && this.fairy.m_9236_().m_46859_(pos.m_7494_())) {
                    this.wantedX = x;
                    this.wantedY = y;
                    this.wantedZ = z;
                    return true;
                }
            }
            return false;
        }
    }
}
