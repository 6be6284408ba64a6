/*
 * Defines a GeckoLib-animated melee mob that hunts targets MobAlignment allows, strikes with a
 * holy shockwave and plays a guard or hit reaction when damaged. Goals from m_8099_ drive normal
 * combat, while m_8024_ re-checks the target every 10 ticks, picks the nearest valid entity within
 * follow range and steers navigation itself. markAngelAttacker stores one attacker's UUID and an
 * expiry time, which m_6779_ reads through isAngelAttacker so that attacker stays targetable for a
 * while. actionAnimationLockTicks and hitAnimationCooldown count down in m_8119_ and decide when
 * m_6469_ may trigger a reaction on the action controller.
 */
package com.nortevia.entity;

import com.nortevia.effect.shockwave.ShockwaveDamageManager;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CelestialKnightEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    private static final String MOVEMENT_CONTROLLER = "holy_knight_movement";
    private static final String ACTION_CONTROLLER = "holy_knight_action";

    /**
     * IDLE and WALK loop; the action clips play once, and DEATH holds its last frame so the body
     * stays posed until m_6153_ removes it.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.holy_knight.iddle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.holy_knight.walk");
    private static final RawAnimation GETTING_HIT = RawAnimation.begin().thenPlay("animation.holy_knight.getting_hit");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.holy_knight.death");
    private static final RawAnimation GUARD = RawAnimation.begin().thenPlay("animation.holy_knight.guard");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.holy_knight.attack");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The last recorded attacker's UUID and the game time up to which, inclusive, it stays
     * eligible; only markAngelAttacker sets them.
     */
    private UUID angelAttackerId;
    private long angelAttackerUntil;
    /**
     * Ticks during which hurt reactions are suppressed; playActionAnimation raises it to the
     * larger of its current value and the new lock.
     */
    private int actionAnimationLockTicks;
    /**
     * Enforces a gap of at least 8 ticks between hurt reactions, so rapid hits do not restart the
     * clip every tick.
     */
    private int hitAnimationCooldown;
    /**
     * Makes the death clip trigger only once, because m_6153_ runs on every tick while dying.
     */
    private boolean deathAnimationPlayed;

    public CelestialKnightEntity(EntityType<? extends CelestialKnightEntity> entityType, Level level) {
        super(entityType, level);
        this.m_21557_(false);
    }

    /**
     * 150 health, 0.28 speed, 27 attack damage, 0.35 knockback, 12 armor and 32 follow range; the
     * follow range also sizes the target scan in m_8024_.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, 150.0D)
            .m_22268_(Attributes.f_22279_, 0.28D)
            .m_22268_(Attributes.f_22281_, 27.0D)
            .m_22268_(Attributes.f_22282_, 0.35D)
            .m_22268_(Attributes.f_22284_, 12.0D)
            .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence, so melee at 2 outranks strolling and looking; the true
        // flag keeps it chasing a target that drops out of sight.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        // Retaliation comes first. The nearest-target goal checks at random intervals of about 10
        // ticks, needs line of sight and accepts only entities MobAlignment.canTarget allows.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
            target -> MobAlignment.canTarget(this, target)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Both counters fall by one per tick and stop at zero; m_6469_ reads them on the server.
        if (this.actionAnimationLockTicks > 0) {
            this.actionAnimationLockTicks--;
        }
        if (this.hitAnimationCooldown > 0) {
            this.hitAnimationCooldown--;
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // The extra AI runs only on ticks 0, 10, 20 and so on, which keeps the entity scan below
        // infrequent.
        if (this.f_19797_ % 10 != 0) {
            return;
        }

        // A missing, dead or no-longer-allowed target is replaced by the nearest entity that
        // passes m_6779_, searched in a box grown by 32 blocks on each side. If none qualifies,
        // the target is set to null.
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_() || !this.m_6779_(target)) {
            double range = this.m_21133_(Attributes.f_22277_);
            target = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range), this::m_6779_).stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
            this.m_6710_(target);
        }

        // A new path is issued only when navigation is idle, so an active path is not recomputed
        // every 10 ticks. Without a target, it tries a random spot up to 8 blocks away
        // horizontally and 5 vertically every 40 ticks.
        if (target != null && this.m_21573_().m_26571_()) {
            this.m_21573_().m_5624_(target, 1.15D);
        } else if (target == null && this.m_21573_().m_26571_() && this.f_19797_ % 40 == 0) {
            Vec3 stroll = DefaultRandomPos.m_148403_(this, 8, 5);
            if (stroll != null) {
                this.m_21573_().m_26519_(stroll.f_82479_, stroll.f_82480_, stroll.f_82481_, 0.85D);
            }
        }

        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    // Remembers a non-allied attacker for 900 ticks so it stays targetable even if alignment would not allow it.
    public void markAngelAttacker(LivingEntity attacker) {
        // Self-hits and holy allies are not recorded; the current target is cleared instead, so
        // friendly fire does not turn allies on each other.
        if (attacker == this || MobAlignment.areHolyAllies(this, attacker)) {
            this.m_6710_(null);
            return;
        }

        this.angelAttackerId = attacker.m_20148_();
        // Example: marked at game time 1000, the attacker stays eligible through 1900, because
        // isAngelAttacker compares with >=.
        this.angelAttackerUntil = this.m_9236_().m_46467_() + 900L;
        // super.m_6779_ bypasses this class's override, so the servant rules are not applied to
        // this immediate retarget.
        if (super.m_6779_(attacker)) {
            this.m_6710_(attacker);
        }
    }

    private boolean isAngelAttacker(LivingEntity target) {
        // Only the most recent attacker is remembered; each new mark overwrites the previous UUID
        // and expiry.
        return this.angelAttackerId != null
            && this.angelAttackerUntil >= this.m_9236_().m_46467_()
            && target.m_20148_().equals(this.angelAttackerId);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // A necromancy servant follows only the ritual manager's rules plus the base check, and
        // ignores alignment and the remembered attacker.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target)
                && super.m_6779_(target);
        }

        // Holy allies are rejected before the remembered-attacker exception, so a recorded ally is
        // never accepted. Otherwise MobAlignment or a live attacker record is enough, and the base
        // check still applies.
        return target != this
            && !MobAlignment.areHolyAllies(this, target)
            && (MobAlignment.canTarget(this, target) || this.isAngelAttacker(target))
            && super.m_6779_(target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The extra effects run only when the base attack landed, and only on the server.
        boolean hit = super.m_7327_(target);
        if (hit && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Locks hurt reactions for 30 ticks.
            this.playActionAnimation("attack", 30);
            // The pitch ranges from 0.94 up to 1.02: 0.94 plus a random float in [0,1) times 0.08.
            serverLevel.m_5594_(
                null,
                this.m_20183_(),
                ModSounds.CELESTIAL_KNIGHT_ATTACK.get(),
                this.m_5720_(),
                1.12F,
                0.94F + this.f_19796_.m_188501_() * 0.08F
            );
            // The direction is horizontal only (y is 0) and points from the knight to the target.
            // The wave starts at half the knight's height with kind HOLY and 18.0F, and a
            // non-living target is passed as null.
            Vec3 direction = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
            Vec3 origin = new Vec3(this.m_20185_(), this.m_20227_(0.5D), this.m_20189_());
            ShockwaveDamageManager.spawn(serverLevel, this, target instanceof LivingEntity livingTarget ? livingTarget : null,
                origin, direction, ShockwaveDamageManager.Kind.HOLY, 18.0F);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A reaction is chosen only for accepted damage, on the server, while alive. It is skipped
        // while the lock or the 8-tick cooldown is active, for example during the 30 ticks after
        // an attack.
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !this.m_9236_().m_5776_() && !this.m_21224_()) {
            if (this.hitAnimationCooldown <= 0 && this.actionAnimationLockTicks <= 0) {
                this.hitAnimationCooldown = 8;
                Entity attacker = source.m_7640_();
                // Guard plays only when a direct source entity exists, the damage lacks the
                // DamageTypeTags.f_276146_ tag and the source stands in front. Anything else,
                // including damage with no source entity, plays getting_hit.
                if (attacker != null && !source.m_269533_(DamageTypeTags.f_276146_) && isAttackerInFront(attacker)) {
                    this.playActionAnimation("guard", 20);
                } else {
                    this.playActionAnimation("getting_hit", 16);
                }
            }
        }
        return accepted;
    }

    /**
     * Flattens and normalizes the look and offset vectors, then takes their dot product. Above 0.2
     * means within about 78 degrees either side of facing: an attacker straight ahead (1.0) is
     * guarded, one at 90 degrees (0.0) is not.
     */
    private boolean isAttackerInFront(Entity attacker) {
        Vec3 look = this.m_20252_(1.0F).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toward = attacker.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        return look.m_82526_(toward) > 0.2D;
    }

    @Override
    protected void m_6153_() {
        // Replaces the inherited dying countdown. The clip is triggered once on the server, and
        // the body is removed when f_20919_ reaches 84, about 4.2 seconds at 20 ticks per second.
        if (!this.deathAnimationPlayed && !this.m_9236_().m_5776_()) {
            this.deathAnimationPlayed = true;
            this.triggerAnim(ACTION_CONTROLLER, "death");
        }
        this.f_20919_++;
        if (this.f_20919_ >= 84 && !this.m_9236_().m_5776_()) {
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    private void playActionAnimation(String triggerName, int lockTicks) {
        // Math.max keeps a longer running lock: 25 ticks left from an attack stay 25 when a
        // 20-tick guard is triggered.
        this.actionAnimationLockTicks = Math.max(this.actionAnimationLockTicks, lockTicks);
        this.triggerAnim(ACTION_CONTROLLER, triggerName);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks and stops while dying, so only the held death clip shows. It picks
        // WALK if GeckoLib reports movement, horizontal speed squared exceeds 0.00001, or
        // navigation still has a path.
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, 4, state -> {
            if (this.m_21224_()) {
                return PlayState.STOP;
            }

            boolean moving = state.isMoving()
                || this.m_20184_().m_165925_() > 0.00001D
                || !this.m_21573_().m_26571_();
            return state.setAndContinue(moving ? WALK : IDLE);
        }));

        // Idles at STOP and plays only triggered clips; these trigger names must match the strings
        // passed to triggerAnim and playActionAnimation.
        controllers.add(new AnimationController<>(this, ACTION_CONTROLLER, 0,
            state -> PlayState.STOP)
            .triggerableAnim("getting_hit", GETTING_HIT)
            .triggerableAnim("death", DEATH)
            .triggerableAnim("guard", GUARD)
            .triggerableAnim("attack", ATTACK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "celestial_knight";
    }

    @Override
    public float getModelScale() {
        return 1.0F;
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Step pitch ranges from 0.90 up to 0.98, at volume 0.78.
        this.m_5496_(ModSounds.CELESTIAL_KNIGHT_STEP.get(), 0.78F, 0.9F + this.f_19796_.m_188501_() * 0.08F);
    }

    /**
     * Each sound is resolved from its ModSounds entry through get() at call time.
     */
    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CELESTIAL_KNIGHT_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.CELESTIAL_KNIGHT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.CELESTIAL_KNIGHT_DEATH.get();
    }
}
