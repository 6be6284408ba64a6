/*
 * Defines a hostile GeckoLib-animated monster that hunts players and other targets MobAlignment
 * allows, hits with a corrupted shockwave and plays a guard or hit reaction when damaged. Goals
 * from m_8099_ handle normal combat, while m_8024_ re-checks the target every 10 ticks and
 * replaces it with the nearest entity passing isValidCorruptedTarget. m_6779_ and m_7307_ switch
 * to necromancy rules while the mob is a servant combatant and use MobAlignment otherwise.
 * actionAnimationLockTicks and hitAnimationCooldown count down in m_8119_ and decide when m_6469_
 * may trigger a reaction on the action controller.
 */
package com.nortevia.entity;

import com.nortevia.effect.shockwave.ShockwaveDamageManager;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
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
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Monster;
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

public class CorruptedCelestialKnightEntity extends Monster implements GeoEntity, IModeGeoEntity {
    private static final String MOVEMENT_CONTROLLER = "corrupted_holy_knight_movement";
    private static final String ACTION_CONTROLLER = "corrupted_holy_knight_action";

    /**
     * IDLE and WALK loop; the action clips play once, and DEATH holds its last frame until m_6153_
     * removes the body.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.corrupted_holy_knight.iddle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.corrupted_holy_knight.walk");
    private static final RawAnimation GETTING_HIT = RawAnimation.begin().thenPlay("animation.corrupted_holy_knight.getting_hit");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.corrupted_holy_knight.death");
    private static final RawAnimation GUARD = RawAnimation.begin().thenPlay("animation.corrupted_holy_knight.guard");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.corrupted_holy_knight.attack");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The hurt-reaction lock, raised by playActionAnimation to the larger of its current value and
     * the new lock.
     */
    private int actionAnimationLockTicks;
    /**
     * Keeps hurt reactions at least 8 ticks apart.
     */
    private int hitAnimationCooldown;
    /**
     * Makes the death clip trigger only once, because m_6153_ runs on every tick while dying.
     */
    private boolean deathAnimationPlayed;

    public CorruptedCelestialKnightEntity(EntityType<? extends CorruptedCelestialKnightEntity> entityType, Level level) {
        super(entityType, level);
        this.m_21557_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // 168 health, 0.27 speed, 33 attack damage, 0.45 knockback, 10 armor and 36 follow range,
        // on Monster's base set; the follow range also sizes the m_8024_ scan.
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 168.0D)
            .m_22268_(Attributes.f_22279_, 0.27D)
            .m_22268_(Attributes.f_22281_, 33.0D)
            .m_22268_(Attributes.f_22282_, 0.45D)
            .m_22268_(Attributes.f_22284_, 10.0D)
            .m_22268_(Attributes.f_22277_, 36.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Lower numbers take precedence; the true flag keeps the melee goal chasing a target that
        // drops out of sight.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.18D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Players are sought before other living entities. The priority-3 goal filters through
        // isValidCorruptedTarget, so it never picks bats, spirits or ghosts.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, this::isValidCorruptedTarget));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Both counters fall by one per tick and stop at zero.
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

        // The extra AI runs only on ticks 0, 10, 20 and so on.
        if (this.f_19797_ % 10 != 0) {
            return;
        }

        LivingEntity target = this.m_5448_();
        // The current target is kept while it is alive and m_6779_ accepts it. Rescans use
        // isValidCorruptedTarget, which also drops spirits and ghosts, and pick the nearest entity
        // by squared distance within a box grown 36 blocks on each side; if none qualifies, the
        // target is cleared.
        if (target == null || !target.m_6084_() || !this.m_6779_(target)) {
            double range = this.m_21133_(Attributes.f_22277_);
            target = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range), this::isValidCorruptedTarget).stream()
                .min(Comparator.comparingDouble(this::m_20280_))
                .orElse(null);
            this.m_6710_(target);
        }

        // A new path is issued only when navigation is idle: it chases at 1.18, or without a
        // target tries a random spot up to 8 blocks out and 5 vertically every 40 ticks, at 0.86.
        if (target != null && this.m_21573_().m_26571_()) {
            this.m_21573_().m_5624_(target, 1.18D);
        } else if (target == null && this.m_21573_().m_26571_() && this.f_19797_ % 40 == 0) {
            Vec3 stroll = DefaultRandomPos.m_148403_(this, 8, 5);
            if (stroll != null) {
                this.m_21573_().m_26519_(stroll.f_82479_, stroll.f_82480_, stroll.f_82481_, 0.86D);
            }
        }

        if (this.f_19862_ && this.m_20096_()) {
            this.m_21569_().m_24901_();
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The extra effects run only when the base attack landed, and only on the server.
        if (hit && this.m_9236_() instanceof ServerLevel serverLevel) {
            // Locks hurt reactions for 30 ticks.
            this.playActionAnimation("attack", 30);
            // The pitch ranges from 0.91 up to 0.99.
            serverLevel.m_5594_(
                null,
                this.m_20183_(),
                ModSounds.CORRUPTED_CELESTIAL_KNIGHT_ATTACK.get(),
                this.m_5720_(),
                1.12F,
                0.91F + this.f_19796_.m_188501_() * 0.08F
            );
            // A horizontal direction toward the target, starting at half height, with kind
            // CORRUPTED and 21.0F; a non-living target is passed as null.
            Vec3 direction = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
            Vec3 origin = new Vec3(this.m_20185_(), this.m_20227_(0.5D), this.m_20189_());
            ShockwaveDamageManager.spawn(serverLevel, this, target instanceof LivingEntity livingTarget ? livingTarget : null,
                origin, direction, ShockwaveDamageManager.Kind.CORRUPTED, 21.0F);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        // A reaction is chosen only for accepted damage on the server while alive, and is skipped
        // during the lock or the 8-tick cooldown.
        if (accepted && !this.m_9236_().m_5776_() && !this.m_21224_()) {
            if (this.hitAnimationCooldown <= 0 && this.actionAnimationLockTicks <= 0) {
                this.hitAnimationCooldown = 8;
                Entity attacker = source.m_7640_();
                // Guard needs a direct source entity, damage without the DamageTypeTags.f_276146_
                // tag and an attacker in front; every other case plays getting_hit.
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
     * A flattened, normalized dot product above 0.2 means within about 78 degrees of facing: an
     * attacker straight ahead gives 1.0, one directly beside gives 0.0.
     */
    private boolean isAttackerInFront(Entity attacker) {
        Vec3 look = this.m_20252_(1.0F).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toward = attacker.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        return look.m_82526_(toward) > 0.2D;
    }

    @Override
    protected void m_6153_() {
        // Replaces the inherited dying countdown: the clip is triggered once on the server, and
        // the body is removed when f_20919_ reaches 84.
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
        // Math.max keeps a longer running lock; a shorter new one does not cut it.
        this.actionAnimationLockTicks = Math.max(this.actionAnimationLockTicks, lockTicks);
        this.triggerAnim(ACTION_CONTROLLER, triggerName);
    }

    /**
     * Overrides the inherited mob type with MobType.f_21641_.
     */
    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    /**
     * Filter for the m_8024_ scan and the priority-3 goal; it adds null, bat and spirit-or-ghost
     * exclusions on top of m_6779_.
     */
    private boolean isValidCorruptedTarget(LivingEntity target) {
        return target != null
            && !(target instanceof Bat)
            && !SpiritInteractionHelper.isSpiritOrGhost(target)
            && m_6779_(target);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Bats are refused before any other rule, including the servant path.
        if (target instanceof Bat) {
            return false;
        }

        // A servant follows only the ritual manager's rules plus the base check.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target)
                && super.m_6779_(target);
        }

        // Outside servant mode, MobAlignment alone decides, followed by the base check.
        return MobAlignment.canTarget(this, target)
            && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Servants count necromancy allies as allied. Otherwise only permanent MobAlignment allies
        // that are living entities count. The inherited check is the fallback in both cases, since
        // && binds tighter than ||.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity)
                || super.m_7307_(entity);
        }

        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living)
            || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks and stops while dying. It picks WALK on reported movement,
        // horizontal speed squared above 0.00001, or an unfinished path.
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, 4, state -> {
            if (this.m_21224_()) {
                return PlayState.STOP;
            }

            boolean moving = state.isMoving()
                || this.m_20184_().m_165925_() > 0.00001D
                || !this.m_21573_().m_26571_();
            return state.setAndContinue(moving ? WALK : IDLE);
        }));

        // Idles at STOP and plays only triggered clips, whose names must match the strings passed
        // to triggerAnim and playActionAnimation.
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
        return "corrupted_celestial_knight";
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
        // Step pitch ranges from 0.88 up to 0.96, at volume 0.82.
        this.m_5496_(ModSounds.CORRUPTED_CELESTIAL_KNIGHT_STEP.get(), 0.82F, 0.88F + this.f_19796_.m_188501_() * 0.08F);
    }

    /**
     * Each sound is resolved from its ModSounds entry through get() at call time.
     */
    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.CORRUPTED_CELESTIAL_KNIGHT_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.CORRUPTED_CELESTIAL_KNIGHT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.CORRUPTED_CELESTIAL_KNIGHT_DEATH.get();
    }
}
