/*
 * Defines a hostile melee mob with GeckoLib animation that picks targets through alignment and
 * necromancy-servant rules, and releases a corrupted shockwave on each successful hit. Target
 * checks all lead to the m_6779_ override: isValidCorruptedTarget calls it, and both the
 * priority-3 targeting goal and the periodic rescan in m_8024_ use that predicate. Changing that
 * check therefore changes goal targeting and the manual fallback together. The attack override
 * triggers "corrupted_strike" on the "main" controller, so those strings must stay in step with
 * registerControllers.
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
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CorruptedHolyKnightEntity extends Monster implements GeoEntity, IModeGeoEntity{
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.corrupted_holy_knight_v2.idle");

    private static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.corrupted_holy_knight_v2.walk");

    /**
     * Built with thenPlay instead of thenLoop, so it runs once per trigger rather than repeating
     * like IDLE and WALK.
     */
    private static final RawAnimation CORRUPTED_STRIKE = RawAnimation.begin()
            .thenPlay("animation.corrupted_holy_knight_v2.corrupted_strike");

    /**
     * One cache per entity instance, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public CorruptedHolyKnightEntity(EntityType<? extends CorruptedHolyKnightEntity> entityType, Level level) {
        super(entityType, level);
        m_21557_(false);
    }

    /**
     * Starts from Monster.m_33035_() and overrides six values. The f_22277_ value of 36.0 is read
     * back in m_8024_ as the radius of the fallback target search.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 56.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22281_, 11.0)
                .m_22268_(Attributes.f_22282_, 0.45)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22277_, 36.0);
    }

    /**
     * Lower priority numbers win. HurtByTargetGoal at 1 outranks player targeting at 2, which
     * outranks the filtered search over any living entity at 3.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The 1.18 speed matches the speed used when m_8024_ paths to a target itself.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.18D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        // The 10 is the random interval, sight is required but reachability is not, and the
        // predicate is isValidCorruptedTarget, so this goal never picks bats or spirits.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false, this::isValidCorruptedTarget));
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The base logic runs on every call, but the extra steps below run only when f_19797_ is a
        // multiple of 10, e.g. 0, 10 or 20.
        if (f_19797_ % 10 != 0) {
            return;
        }

        // Replace a missing or invalid target with the nearest valid one in follow range
        LivingEntity target = m_5448_();
        // Because m_6779_ is this class's override, a target that has since become an ally is
        // dropped here too. If nothing qualifies, null goes to m_6710_, which clears the target.
        if (target == null || !target.m_6084_() || !m_6779_(target)) {
            double range = m_21133_(Attributes.f_22277_);
            // Searches the bounding box grown by range on every side, filters with
            // isValidCorruptedTarget, and keeps the candidate with the smallest m_20280_ value.
            target = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(range), this::isValidCorruptedTarget).stream()
                    .min(Comparator.comparingDouble(this::m_20280_))
                    .orElse(null);
            m_6710_(target);
        }

        // A path is started only when m_26571_() reports true, so an existing path is not
        // restarted every 10 ticks.
        if (target != null && m_21573_().m_26571_()) {
            m_21573_().m_5624_(target, 1.18D);
        } else if (target == null && m_21573_().m_26571_() && f_19797_ % 40 == 0) {
            // Wandering happens only with no target and on counts that are multiples of 40, e.g.
            // 40 or 80. A null point from DefaultRandomPos skips the move.
            Vec3 stroll = DefaultRandomPos.m_148403_(this, 8, 5);
            if (stroll != null) {
                m_21573_().m_26519_(stroll.f_82479_, stroll.f_82480_, stroll.f_82481_, 0.86D);
            }
        }

        if (f_19862_ && m_20096_()) {
            m_21569_().m_24901_();
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // Effects need both a successful base hit and a server level. The direction has y zeroed,
        // so a mob at x 0, z 0 hitting a target at x 3, z 4 sends the shockwave along (3, 0, 4).
        // Non-living targets are passed as null.
        if (hit && m_9236_() instanceof ServerLevel serverLevel) {
            triggerAnim("main", "corrupted_strike");
            // Pitch is 0.94 plus a random fraction scaled by 0.1, so repeated hits vary slightly.
            serverLevel.m_5594_(null, m_20183_(), ModSounds.CORRUPTED_HOLY_KNIGHT_ATTACK.get(), m_5720_(), 1.0F, 0.94F + f_19796_.m_188501_() * 0.1F);
            Vec3 direction = new Vec3(target.m_20185_() - m_20185_(), 0.0D, target.m_20189_() - m_20189_());
            Vec3 origin = new Vec3(m_20185_(), m_20227_(0.5D), m_20189_());
            ShockwaveDamageManager.spawn(
                    serverLevel,
                    this,
                    target instanceof LivingEntity livingTarget ? livingTarget : null,
                    origin,
                    direction,
                    ShockwaveDamageManager.Kind.CORRUPTED,
                    7.0F
            );
        }
        return hit;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    /**
     * Adds null, bat and spirit/ghost exclusions before deferring to m_6779_, which is why the bat
     * test is repeated there.
     */
    private boolean isValidCorruptedTarget(LivingEntity target) {
        return target != null
                && !(target instanceof Bat)
                && !SpiritInteractionHelper.isSpiritOrGhost(target)
                && m_6779_(target);
    }

    /**
     * Bats are refused first. A servant combatant then uses the ritual manager's rule, and any
     * other knight uses MobAlignment. The base check must pass in both branches.
     */
    @Override
    public boolean m_6779_(LivingEntity target) {
        if (target instanceof Bat) {
            return false;
        }

        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }

        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    /**
     * Uses the same servant split as m_6779_. In the non-servant branch a non-living entity can
     * only be allied through the base check.
     */
    @Override
    public boolean m_7307_(Entity entity) {
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }

        return (entity instanceof LivingEntity living && MobAlignment.arePermanentAllies(this, living))
                || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a transition length of 3. The triggerable name here must match the string passed to
        // triggerAnim in m_7327_.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("corrupted_strike", CORRUPTED_STRIKE));
    }

    private PlayState mainAnimation(AnimationState<CorruptedHolyKnightEntity> state) {
        // A mob still holding a path counts as moving even when its motion is briefly near zero,
        // which keeps WALK from flickering to IDLE.
        boolean moving = state.isMoving() || m_20184_().m_165925_() > 0.00001D || !m_21573_().m_26571_();
        return state.setAndContinue(moving ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "corrupted_holy_knight";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Volume 0.52 with pitch between 0.94 and 0.94 plus 0.08 of a random fraction.
        m_5496_(ModSounds.CORRUPTED_HOLY_KNIGHT_STEP.get(), 0.52F, 0.94F + f_19796_.m_188501_() * 0.08F);
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return ModSounds.CORRUPTED_HOLY_KNIGHT_AMBIENT.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
        return ModSounds.CORRUPTED_HOLY_KNIGHT_HURT.get();
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return ModSounds.CORRUPTED_HOLY_KNIGHT_DEATH.get();
    }
}
