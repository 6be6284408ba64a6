/*
 * Implements a melee mob whose choice of targets combines MobAlignment rules, necromancy servant
 * rules and a timed grudge against entities passed to markAngelAttacker. m_8099_ registers
 * standard goals. m_8024_ re-checks the target every 10 ticks with the same m_6779_ filter, steers
 * navigation itself and strolls when it has no target. A successful hit in m_7327_ triggers the
 * holy_strike animation, plays a sound and spawns a HOLY shockwave. The trigger name must match
 * the one registered in registerControllers.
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
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SacredHolyKnightEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    /**
     * UUID of the entity last passed to markAngelAttacker; together with angelAttackerUntil it
     * lets m_6779_ accept that entity even when MobAlignment.canTarget would not.
     */
    private UUID angelAttackerId;
    /**
     * m_46467_() value up to which the mark holds; isAngelAttacker compares it inclusively.
     */
    private long angelAttackerUntil;
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.sacred_holy_knight_v10.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.sacred_holy_knight_v10.walk");
    private static final RawAnimation HOLY_STRIKE = RawAnimation.begin().thenPlay("animation.sacred_holy_knight_v10.holy_strike");
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    public SacredHolyKnightEntity(EntityType<? extends SacredHolyKnightEntity> entityType, Level level) {
        super(entityType, level);
        this.m_21557_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Six attribute/value pairs; the f_22277_ value of 32 is read back in m_8024_ as the
        // radius of the target search.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 50.0D)
                .m_22268_(Attributes.f_22279_, 0.28D)
                .m_22268_(Attributes.f_22281_, 9.0D)
                .m_22268_(Attributes.f_22282_, 0.35D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.15D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.85D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Candidates here only need to pass MobAlignment.canTarget; m_8024_ later re-checks the
        // chosen target against the stricter m_6779_ and replaces it if it fails.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                target -> MobAlignment.canTarget(this, target)));
    }

    // Every 10 ticks: pick the nearest valid target if needed, chase it or wander, and jump over obstacles
    @Override
    protected void m_8024_() {
        super.m_8024_();
        // The work below runs on ticks 0, 10, 20 and so on; together with the % 40 check below,
        // strolling is tried on only every fourth of these passes.
        if (this.f_19797_ % 10 != 0) return;
        LivingEntity target = this.m_5448_();
        // A fresh search runs when there is no target, when m_6084_ is false, or when the target
        // now fails m_6779_, for example because its angel mark has expired.
        if (target == null || !target.m_6084_() || !this.m_6779_(target)) {
            double range = this.m_21133_(Attributes.f_22277_);
            // Grows the bounding box by the f_22277_ attribute value (32 by default), keeps
            // entities that pass m_6779_ and takes the one with the smallest m_20280_ value. An
            // empty result gives null, and m_6710_ then stores that null.
            target = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(range), this::m_6779_)
                    .stream()
                    .min(Comparator.comparingDouble(this::m_20280_))
                    .orElse(null);
            this.m_6710_(target);
        }
        // Navigation is redirected only when m_26571_ reports true, so a path already in progress
        // is not restarted every 10 ticks.
        if (target != null && this.m_21573_().m_26571_()) this.m_21573_().m_5624_(target, 1.15D);
        else if (target == null && this.m_21573_().m_26571_() && this.f_19797_ % 40 == 0) {
            // DefaultRandomPos can return null; then nothing is queued and the next attempt comes
            // 40 ticks later.
            Vec3 stroll = DefaultRandomPos.m_148403_(this, 8, 5);
            if (stroll != null) this.m_21573_().m_26519_(stroll.f_82479_, stroll.f_82480_, stroll.f_82481_, 0.85D);
        }
        if (this.f_19862_ && this.m_20096_()) this.m_21569_().m_24901_();
    }

    public void markAngelAttacker(LivingEntity attacker) {
        // Self or a holy ally is never recorded; the current target is cleared instead.
        if (attacker == this || MobAlignment.areHolyAllies(this, attacker)) {
            this.m_6710_(null);
            return;
        }
        // The UUID and expiry are stored before retargeting, so when m_8024_ re-checks the new
        // target with m_6779_, isAngelAttacker already accepts it. The immediate retarget below
        // only uses super.m_6779_ and skips the alignment checks.
        this.angelAttackerId = attacker.m_20148_();
        this.angelAttackerUntil = this.m_9236_().m_46467_() + 900L;
        if (super.m_6779_(attacker)) this.m_6710_(attacker);
    }

    private boolean isAngelAttacker(LivingEntity target) {
        // Example: a mark made when m_46467_() returns 1000 holds until 1900. The check passes at
        // 1900 and fails from 1901 on. Before any mark, the null id makes it false without reading
        // the target.
        return this.angelAttackerId != null
                && this.angelAttackerUntil >= this.m_9236_().m_46467_()
                && target.m_20148_().equals(this.angelAttackerId);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // Servant combatants ignore alignment and angel marks; NecromancyRitualManager together
        // with the base check decides their targets.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        // Otherwise every condition must hold: the target is not itself, is not a holy ally, and
        // is either allowed by MobAlignment or under a live angel mark.
        return target != this
                && !MobAlignment.areHolyAllies(this, target)
                && (MobAlignment.canTarget(this, target) || isAngelAttacker(target))
                && super.m_6779_(target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The effects run only when the base hit succeeded and only on a ServerLevel, which the
        // sound and shockwave calls need.
        if (hit && this.m_9236_() instanceof ServerLevel serverLevel) {
            this.triggerAnim("main", "holy_strike");
            // Pitch is 0.96 plus a random amount below 0.08, so it falls between 0.96 and 1.04.
            serverLevel.m_5594_(null, this.m_20183_(), ModSounds.SACRED_HOLY_KNIGHT_ATTACK.get(), this.m_5720_(), 1.0F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
            // Y is zeroed so the direction runs horizontally from the knight toward the target; if
            // both stand at the same x and z, this is a zero vector.
            Vec3 direction = new Vec3(target.m_20185_() - this.m_20185_(), 0.0D, target.m_20189_() - this.m_20189_());
            Vec3 origin = new Vec3(this.m_20185_(), this.m_20227_(0.5D), this.m_20189_());
            // Targets that are not LivingEntity are passed as null; the shockwave uses Kind.HOLY
            // with 6.0F.
            ShockwaveDamageManager.spawn(serverLevel, this, target instanceof LivingEntity livingTarget ? livingTarget : null, origin, direction, ShockwaveDamageManager.Kind.HOLY, 6.0F);
        }
        return hit;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller name "main" and trigger name "holy_strike" must match the strings that
        // m_7327_ passes to triggerAnim.
        controllers.add(new AnimationController<>(this, "main", 4, this::mainAnimation)
                .triggerableAnim("holy_strike", HOLY_STRIKE));
    }

    private PlayState mainAnimation(AnimationState<SacredHolyKnightEntity> state) {
        // The knight counts as moving if GeckoLib says so, if the m_165925_ value of m_20184_()
        // exceeds 1.0E-5, or if navigation's m_26571_ is false. So a knight with an active path
        // keeps the walk loop even while briefly stalled.
        boolean moving = state.isMoving() || this.m_20184_().m_165925_() > 1.0E-5D || !this.m_21573_().m_26571_();
        return state.setAndContinue(moving ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "sacred_holy_knight";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Footsteps play at volume 0.48, with the same 0.96 to 1.04 pitch spread as the attack
        // sound.
        this.m_5496_(ModSounds.SACRED_HOLY_KNIGHT_STEP.get(), 0.48F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.SACRED_HOLY_KNIGHT_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.SACRED_HOLY_KNIGHT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.SACRED_HOLY_KNIGHT_DEATH.get();
    }
}
