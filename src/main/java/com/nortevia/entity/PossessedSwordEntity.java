/*
 * A flying hostile monster animated through GeckoLib: it ignores gravity, uses flying movement and
 * navigation, and fights in melee. On the server each attack triggers one of two swing animations
 * at random and death triggers a burst animation, all on the single "main" controller, which
 * otherwise loops the idle animation. Whom it may target and whom it counts as an ally depend on
 * whether it is a necromancy servant combatant; otherwise MobAlignment decides. When it has no
 * target it sometimes drifts, through RandomHoverGoal, to a random open spot close by.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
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

public class PossessedSwordEntity extends Monster implements GeoEntity, IModeGeoEntity {
    /**
     * Base stat values. createAttributes builds the attribute set from them and adds a 36-block
     * follow range.
     */
    public static final double BASE_MAX_HEALTH = 14.0D;
    public static final double BASE_MOVEMENT_SPEED = 0.42D;
    public static final double BASE_FLYING_SPEED = 0.56D;
    public static final double BASE_ATTACK_DAMAGE = 11.0D;
    public static final double BASE_ARMOR = 0.0D;

    /**
     * Animation ids in the model's animation file. Idle loops, and the other three play once each
     * time they are triggered.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.evil_sword.floating_idle");
    private static final RawAnimation SLASH = RawAnimation.begin().thenPlay("animation.evil_sword.slash_swing");
    private static final RawAnimation SPIN_ATTACK = RawAnimation.begin().thenPlay("animation.evil_sword.spin_attack");
    private static final RawAnimation CORRUPTION_BURST = RawAnimation.begin().thenPlay("animation.evil_sword.cursed_pulse");

    /**
     * One cache per entity, required by GeoEntity to hold this instance's animation state.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public PossessedSwordEntity(EntityType<? extends PossessedSwordEntity> entityType, Level level) {
        super(entityType, level);
        // Flying move control with a turn limit of 16 and hovering in place, plus gravity off, so
        // the sword floats instead of falling.
        this.f_21342_ = new FlyingMoveControl(this, 16, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, BASE_MAX_HEALTH)
            .m_22268_(Attributes.f_22279_, BASE_MOVEMENT_SPEED)
            .m_22268_(Attributes.f_22280_, BASE_FLYING_SPEED)
            .m_22268_(Attributes.f_22281_, BASE_ATTACK_DAMAGE)
            .m_22268_(Attributes.f_22284_, BASE_ARMOR)
            .m_22268_(Attributes.f_22277_, 36.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Path navigation through the air that cannot open doors but can float and pass through
        // open doorways.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_26440_(false);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    @Override
    protected void m_8099_() {
        // Melee chasing at double speed outranks hovering. The hover goal also checks for a target
        // itself, so it does not start during a fight.
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 2.0D, true));
        this.f_21345_.m_25352_(5, new RandomHoverGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Gravity is switched off again every tick, so nothing that re-enables it lasts beyond one
        // tick.
        this.m_20242_(true);
    }

    @Override
    public boolean m_7327_(Entity target) {
        if (!this.m_9236_().m_5776_()) {
            // The animation is picked 50/50 and triggered on the server only. These names must
            // match the triggerable animations registered on the "main" controller.
            this.triggerAnim("main", this.f_19796_.m_188499_() ? "slash" : "spin_attack");
        }
        return super.m_7327_(target);
    }

    @Override
    public void m_6667_(DamageSource source) {
        if (!this.m_9236_().m_5776_()) {
            // Triggered before the parent death handling runs, and on the server only.
            this.triggerAnim("main", "corruption_burst");
        }
        super.m_6667_(source);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Servant combatants use the necromancy rules instead of MobAlignment. In either case the
        // parent check must also pass.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        if (NecromancyServantData.isServantCombatant(this)) {
            // Alliance is an OR: being a necromancy ally, or a permanent ally under MobAlignment
            // for non-servants, is enough even when the parent check says no.
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living)
            || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // triggerAnim uses the controller name "main" and these three trigger names. The 2 is the
        // transition length in ticks between animations.
        controllers.add(new AnimationController<>(this, "main", 2, this::mainAnimation)
            .triggerableAnim("slash", SLASH)
            .triggerableAnim("spin_attack", SPIN_ATTACK)
            .triggerableAnim("corruption_burst", CORRUPTION_BURST));
    }

    private PlayState mainAnimation(AnimationState<PossessedSwordEntity> state) {
        // Always asks for the idle loop. Triggered animations play over it, and the loop resumes
        // once they finish.
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "corrupt_sword";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    public boolean useTranslucentRender() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12499_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_11668_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12018_;
    }

    // Occasionally drifts to a random free spot nearby while idle
    private static final class RandomHoverGoal extends Goal {
        private final PossessedSwordEntity sword;
        private final double speed;
        /**
         * Destination chosen in canUse and handed to navigation in start.
         */
        private double wantedX;
        private double wantedY;
        private double wantedZ;

        private RandomHoverGoal(PossessedSwordEntity sword, double speed) {
            this.sword = sword;
            this.speed = speed;
            // Claims only the MOVE flag, so the look goals can run at the same time.
            this.m_7021_(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Runs only when the sword has no target and its navigation is finished, and then only
            // on a 1-in-24 roll. A resting sword therefore starts a hover about once every 24
            // checks.
            if (this.sword.m_5448_() != null || !this.sword.m_21573_().m_26571_() || this.sword.m_217043_().m_188503_(24) != 0) {
                return false;
            }

            // Takes up to 8 samples within ±7 blocks on x and z and from 2 below to 3 above, so a
            // sword at y=64 may aim anywhere from y=62 to y=67. A sample is accepted only if its
            // block and the block above are both empty.
            for (int attempt = 0; attempt < 8; attempt++) {
                double x = this.sword.m_20185_() + Mth.m_216263_(this.sword.m_217043_(), -7.0D, 7.0D);
                double y = this.sword.m_20186_() + Mth.m_216263_(this.sword.m_217043_(), -2.0D, 3.0D);
                double z = this.sword.m_20189_() + Mth.m_216263_(this.sword.m_217043_(), -7.0D, 7.0D);
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                if (this.sword.m_9236_().m_46859_(pos) && this.sword.m_9236_().m_46859_(pos.m_7494_())) {
                    this.wantedX = x;
                    this.wantedY = y;
                    this.wantedZ = z;
                    return true;
                }
            }
            // If none of the 8 samples has room, the goal does not start on this check.
            return false;
        }

        @Override
        public void m_8056_() {
            // Issues one move order; navigation then carries the sword to the chosen point at the
            // goal's speed factor.
            this.sword.m_21573_().m_26519_(this.wantedX, this.wantedY, this.wantedZ, this.speed);
        }
    }
}
