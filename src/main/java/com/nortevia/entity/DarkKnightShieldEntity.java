/*
 * Defines a shielded melee monster that mixes standard goals with its own per-tick steering, a
 * random front guard that cuts damage, and GeckoLib animations triggered by name. Targeting rules
 * live in canDarkKnightTarget. The target goal, the per-tick target drop and m_6779_ all consult
 * it, so a change there affects all three. Attack, damage and death overrides fire named
 * animations on the "main" controller, and those names must match the keys in registerControllers.
 * The guardingDamage flag links m_6469_ and m_7975_ only while a guarded super call runs.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class DarkKnightShieldEntity extends Monster implements GeoEntity,
        IModeGeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop(
            "animation.dark_knight_shield_v11.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop(
            "animation.dark_knight_shield_v11.walk");
    private static final RawAnimation SLASH = RawAnimation.begin().thenPlay(
            "animation.dark_knight_shield_v11.slash");
    private static final RawAnimation GUARD = RawAnimation.begin().thenPlay(
            "animation.dark_knight_shield_v11.guard");
    private static final RawAnimation BASH = RawAnimation.begin().thenPlay(
            "animation.dark_knight_shield_v11.shield_bash");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay(
            "animation.dark_knight_shield_v11.hurt");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlay(
            "animation.dark_knight_shield_v11.death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * True only inside the guarded super damage call in m_6469_; m_7975_ reads it to give blocked
     * hits no hurt sound.
     */
    private boolean guardingDamage;

    public DarkKnightShieldEntity(EntityType<? extends DarkKnightShieldEntity> type, Level level) {
        super(type, level);
        this.m_274367_(1.0F);
    }

    /**
     * Starts from the Monster base builder and sets seven attribute values on top of it.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 48.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22284_, 10.0D)
                .m_22268_(Attributes.f_22285_, 4.0D)
            .m_22268_(Attributes.f_22278_, 0.45D)
            .m_22268_(Attributes.f_22277_, 36.0D);
    }

    /**
     * Movement goals go into f_21345_ and targeting goals into f_21346_. A lower priority number
     * wins, so retaliation (1) outranks players (2) and the filtered LivingEntity search (3).
     */
    @Override protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.05D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // 10 is the random check interval, and each candidate must also pass canDarkKnightTarget.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                this::canDarkKnightTarget));
    }

    /**
     * Servant combatants defer wholly to the ritual manager. Otherwise a Bat is valid only when it
     * equals m_21188_(), an EnderMan never is, and MobAlignment decides everything else.
     */
    private boolean canDarkKnightTarget(LivingEntity target) {
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target);
        }
        if (target instanceof Bat) return m_21188_() == target;
        return !(target instanceof EnderMan) && MobAlignment.canTarget(this, target);
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // All steering below runs only when m_5776_() is false.
        if (!this.m_9236_().m_5776_()) {
            if (this.m_21525_()) this.m_21557_(false);
            rescueSpawnCollision();
            // Drops a target that no longer passes the rules and stops the current path, so the
            // melee goal doesn't keep chasing it.
            if (this.m_5448_() != null && !canDarkKnightTarget(this.m_5448_())) {
                this.m_6710_(null);
                this.m_21573_().m_26573_();
            }
            // Every 10 ticks, if m_26571_() reports true, re-paths toward the target at 1.05, the
            // same speed the melee goal uses.
            if (this.m_5448_() != null && this.f_19797_ % 10 == 0 && this.m_21573_().m_26571_()) {
                this.m_21573_().m_5624_(this.m_5448_(), 1.05D);
            }
            if (this.m_5448_() == null && this.f_19797_ % 10 == 0 && this.m_21573_().m_26571_()) {
                // With no target, asks DefaultRandomPos for a point using the arguments 16 and 7.
                Vec3 wander = DefaultRandomPos.m_148403_(this, 16, 7);
                if (wander == null) {
                    // Fallback when no point comes back: x and z each shift by up to 4 blocks
                    // either way at the current y. For example, a roll of 0.75 gives (0.75 - 0.5)
                    // * 8 = +2.
                    double dx = this.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 8.0D;
                    double dz = this.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 8.0D;
                    this.m_21573_().m_26519_(dx, this.m_20186_(), dz, 0.95D);
                } else this.m_21573_().m_26519_(wander.f_82479_, wander.f_82480_, wander.f_82481_, 0.95D);
            }
        }
    }

    /**
     * Runs only during the first 60 ticks and only while m_45786_(this) is false, then searches
     * nearby spots for one where that check passes.
     */
    private void rescueSpawnCollision() {
        if (this.f_19797_ > 60 || this.m_9236_().m_5776_() || this.m_9236_().m_45786_(this)) return;
        double oldX = this.m_20185_();
        double oldY = this.m_20186_();
        double oldZ = this.m_20189_();
        BlockPos base = this.m_20183_();
        // Scans 5 layers upward from dy 0 over the 3x3 columns around the base, 45 candidates in
        // all, lowest layer first.
        for (int dy = 0; dy <= 4; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos test = base.m_7918_(dx, dy, dz);
            // Skips a candidate unless the block beneath it passes m_60783_ for its upper face.
            if (!this.m_9236_().m_8055_(test.m_7495_()).m_60783_(this.m_9236_(), test.m_7495_(), Direction.UP)) continue;
            // Moves to the centre of the candidate block and keeps the current yaw and pitch; the
            // next check then decides whether to stay.
            this.m_7678_(test.m_123341_() + 0.5D, test.m_123342_(), test.m_123343_() + 0.5D, this.m_146908_(), this.m_146909_());
            if (this.m_9236_().m_45786_(this)) {
                this.m_21573_().m_26573_();
                return;
            }
        }
        // No candidate passed, so the original position is restored.
        this.m_7678_(oldX, oldY, oldZ, this.m_146908_(), this.m_146909_());
    }

    @Override public boolean m_7327_(Entity target) {
        // Rolled before the hit, giving each attack a 28% bash chance. Animation, sound and
        // knockback follow only when the super call reports a hit.
        boolean bash = this.f_19796_.m_188501_() < 0.28F;
        boolean hit = super.m_7327_(target);
        if (hit && !this.m_9236_().m_5776_()) {
            this.triggerAnim("main", bash ? "bash" : "slash");
            this.m_5496_(bash ? ModSounds.DARK_KNIGHT_BASH.get() : ModSounds.DARK_KNIGHT_SLASH.get(),
                    bash ? 1.05F : 0.95F, 0.94F + this.f_19796_.m_188501_() * 0.1F);
            if (bash && target instanceof LivingEntity living) {
                // Knockback strength is 1.25, and its direction comes from the x/z offset between
                // this entity and the target.
                living.m_147240_(1.25D, this.m_20185_() - living.m_20185_(), this.m_20189_() - living.m_20189_());
            }
        }
        return hit;
    }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source.m_7640_();
        // A guard needs the m_5776_() check to be false, a non-null attacker, a source without the
        // f_276146_ tag, the attacker in front, and a 42% roll.
        if (!this.m_9236_().m_5776_() && attacker != null && !source.m_269533_(DamageTypeTags.f_276146_)
                && isAttackerInFront(attacker) && this.f_19796_.m_188501_() < 0.42F) {
            this.guardingDamage = true;
            boolean accepted;
            // The finally block clears the flag even if the super call throws, so later hits keep
            // their hurt sound.
            try {
                // Guarded hits pass on 35% of the damage, so 10 becomes 3.5.
                accepted = super.m_6469_(source, amount * 0.35F);
            } finally { this.guardingDamage = false; }
            if (accepted) {
                this.triggerAnim("main", "guard");
                this.m_5496_(ModSounds.DARK_KNIGHT_GUARD.get(), 0.95F, 0.94F + this.f_19796_.m_188501_() * 0.08F);
            }
            return accepted;
        }
        boolean hurt = super.m_6469_(source, amount);
        // The hurt animation is skipped when m_21224_() is true.
        if (hurt && !this.m_9236_().m_5776_() && !this.m_21224_()) this.triggerAnim("main", "hurt");
        return hurt;
    }

    private boolean isAttackerInFront(Entity attacker) {
        // Both vectors are flattened to the horizontal plane and normalised. A dot product above
        // 0.2 means the attacker lies within about 78 degrees either side of the facing direction.
        Vec3 look = this.m_20252_(1.0F).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 toward = attacker.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        return look.m_82526_(toward) > 0.2D;
    }

    @Override public void m_6667_(DamageSource source) {
        if (!this.m_9236_().m_5776_()) this.triggerAnim("main", "death");
        super.m_6667_(source);
    }

    /**
     * Adds this entity's own targeting rules on top of the inherited check; both must pass.
     */
    @Override public boolean m_6779_(LivingEntity target) {
        return canDarkKnightTarget(target) && super.m_6779_(target);
    }

    /**
     * Servant combatants also count necromancy allies; otherwise permanent allies from
     * MobAlignment count, and the inherited check is always tried as well.
     */
    @Override public boolean m_7307_(Entity entity) {
        if (NecromancyServantData.isServantCombatant(this))
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living) ||
                super.m_7307_(entity);
    }

    @Override public MobType m_6336_() { return MobType.f_21641_; }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Names passed to triggerAnim elsewhere must match these keys, and 3 is the controller's
        // transition length.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("slash", SLASH).triggerableAnim("guard", GUARD).triggerableAnim("bash", BASH)
                .triggerableAnim("hurt", HURT).triggerableAnim("death", DEATH));
    }

    private PlayState mainAnimation(AnimationState<DarkKnightShieldEntity> state) {
        // While no triggered animation plays, loops WALK when moving and IDLE otherwise.
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animationCache; }
    /**
     * Matches the prefix of the animation names declared above.
     */
    @Override public String getGeoAssetName() { return "dark_knight_shield_v11"; }
    @Override public float getModelYawOffset() { return 0.0F; }

    @Override protected void m_7355_(BlockPos pos, BlockState state) {
        // Step pitch falls in 0.92 to 1.02.
        this.m_5496_(ModSounds.DARK_KNIGHT_STEP.get(), 0.58F, 0.92F + this.f_19796_.m_188501_() * 0.1F);
    }
    @Override protected SoundEvent m_7515_() { return ModSounds.DARK_KNIGHT_AMBIENT.get(); }
    @Override protected SoundEvent m_7975_(DamageSource source) {
        // Returns no sound during a guarded hit, because guardingDamage is set only around that
        // super call.
        return this.guardingDamage ? null : ModSounds.DARK_KNIGHT_HURT.get();
    }
    @Override protected SoundEvent m_5592_() { return ModSounds.DARK_KNIGHT_DEATH.get(); }
}
