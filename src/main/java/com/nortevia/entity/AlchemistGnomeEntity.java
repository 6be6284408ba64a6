/*
 * Defines a hostile gnome mob that fights in melee with a stab and, at range, throws a shrapnel
 * bomb through the inner ShrapnelBombGoal; the throw and a bombCooldown counted down in m_8024_
 * share state between the goal and the entity. isValidAlchemistGnomeTarget holds the targeting
 * rules and is used by the target selector, the bomb goal, the per-step target drop and the
 * m_6779_ override. Target and ally rules switch entirely when the gnome is a necromancy servant
 * combatant. GeckoLib's "main" controller loops idle, walk or death each frame and plays one-shot
 * stab, bomb_throw, hurt and spawn animations triggered by server-side events.
 */
package com.nortevia.entity;

import com.nortevia.effect.BombAttackManager;
import com.nortevia.event.WerewolfVillageEvents;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.EnumSet;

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
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AlchemistGnomeEntity extends Monster implements GeoEntity, IModeGeoEntity {

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.alchemist_gnome.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.alchemist_gnome.walk");
    private static final RawAnimation STAB = RawAnimation.begin().thenPlay("animation.alchemist_gnome.stab");
    private static final RawAnimation BOMB_THROW = RawAnimation.begin().thenPlay("animation.alchemist_gnome.bomb_throw");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.alchemist_gnome.hurt");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.alchemist_gnome.spawn");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.alchemist_gnome.death");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private int bombCooldown;

    public AlchemistGnomeEntity(EntityType<? extends AlchemistGnomeEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.2D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22284_, 4.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Lower numbers take precedence, so when the bomb goal can start it displaces melee, which
        // needs the same movement and look control.
        this.f_21345_.m_25352_(2, new ShrapnelBombGoal());
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        // Candidates are checked every 10 ticks on average, must be visible, and must also pass
        // the gnome's own target filter.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                this::isValidAlchemistGnomeTarget));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The spawn animation and its optional sound are both gated on GnomeSoundSupport, with the
        // sound needing a second check on top of the first.
        if (GnomeSoundSupport.claimSpawnPresentation(this)) {
            triggerAnim("main", "spawn");
            if (GnomeSoundSupport.shouldPlaySpawnSound(this)) {
                m_5496_(ModSounds.ALCHEMIST_GNOME_SPAWN.get(), 0.58F, 1.0F);
            }
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();

        // The cooldown drops by one per AI step and keeps running during a throw, so after the
        // 20-tick throw about 70 ticks of the 90 remain.
        if (bombCooldown > 0) {
            bombCooldown--;
        }

        LivingEntity target = m_5448_();
        // A current target that no longer passes the filter, for example after servant status
        // changes, is dropped at once instead of being chased until the target goals re-evaluate.
        if (target != null && !isValidAlchemistGnomeTarget(target)) {
            m_6710_(null);
            m_21573_().m_26573_();
        }
    }

    private boolean isValidAlchemistGnomeTarget(LivingEntity target) {
        // As a servant only the necromancy rule applies; the bat, werewolf, spirit and alignment
        // exclusions below are skipped.
        if (NecromancyServantData.isServantCombatant(this)) {
            return target != null && NecromancyRitualManager.canServantAdoptTarget(this, target);
        }
        return target != null
                && !(target instanceof Bat)
                && !WerewolfVillageEvents.isHiddenWerewolfDayForm(target)
                && !SpiritInteractionHelper.isSpiritOrGhost(target)
                && MobAlignment.canTarget(this, target);
    }

    private final class ShrapnelBombGoal extends Goal {
        private int throwTicks;

        private ShrapnelBombGoal() {
            // Claiming MOVE and LOOK keeps other goals that need either flag from running while a
            // throw is active.
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = m_5448_();
            // The bounds 9.0 and 400.0 apply to the squared distance, so a bomb is only thrown at
            // targets 3 to 20 blocks away that the gnome can see.
            return bombCooldown <= 0
                    && target != null
                    && target.m_6084_()
                    && isValidAlchemistGnomeTarget(target)
                    && m_20280_(target) >= 9.0D
                    && m_20280_(target) <= 400.0D
                    && m_21574_().m_148306_(target);
        }

        @Override
        public boolean m_8045_() {
            // throwTicks is set to 20 only when a bomb actually spawns; if start bailed out it
            // stays at 0, so the goal ends right away.
            return throwTicks > 0 && m_5448_() != null && m_5448_().m_6084_() && isValidAlchemistGnomeTarget(m_5448_());
        }

        @Override
        public void m_8056_() {
            LivingEntity target = m_5448_();
            if (target == null) {
                return;
            }
            if (!(m_9236_() instanceof ServerLevel serverLevel)) {
                return;
            }
            // When no shrapnel spawns, no cooldown or animation is applied, so the goal may be
            // tried again on a later check.
            if (!BombAttackManager.spawnShrapnel(serverLevel, AlchemistGnomeEntity.this, target)) {
                return;
            }
            m_21573_().m_26573_();
            throwTicks = 20;
            bombCooldown = 90;
            triggerAnim("main", "bomb_throw");
            // The pitch varies randomly between 0.97 and 1.01 so repeated throws do not sound
            // identical.
            serverLevel.m_5594_(null, m_20183_(), ModSounds.ALCHEMIST_GNOME_SHRAPNEL_THROW.get(), m_5720_(), 0.62F, 0.97F + f_19796_.m_188501_() * 0.04F);
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target != null) {
                // The gnome keeps facing the target during the throw; decrementing throwTicks here
                // bounds the goal to 20 ticks.
                AlchemistGnomeEntity.this.m_21563_().m_24960_(target, 30.0F, 30.0F);
            }
            throwTicks--;
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        // The hurt animation plays only for accepted damage, only server-side, and not once
        // m_21224_ is true, the same check that selects the death loop.
        if (accepted && !m_9236_().m_5776_() && !m_21224_()) {
            triggerAnim("main", "hurt");
        }
        return accepted;
    }

    @Override
    public boolean m_7327_(Entity target) {
        boolean hit = super.m_7327_(target);
        // The stab animation and sound follow only a hit that landed, and only on the server.
        if (hit && !m_9236_().m_5776_()) {
            triggerAnim("main", "stab");
            m_5496_(ModSounds.ALCHEMIST_GNOME_STAB.get(), 0.66F, 0.97F + f_19796_.m_188501_() * 0.04F);
        }
        return hit;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        // The gnome's own filter must pass first, so it never attacks something its targeting
        // rules exclude even if the base check would allow it.
        return isValidAlchemistGnomeTarget(target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // A servant treats its necromancy allies as allies; otherwise only permanent alliances
        // from MobAlignment are added to the base rule.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return (entity instanceof LivingEntity livingEntity && MobAlignment.arePermanentAllies(this, livingEntity))
                || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends over 3 ticks; the triggerable names here must match the strings
        // passed to triggerAnim elsewhere in the class.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("stab", STAB)
                .triggerableAnim("bomb_throw", BOMB_THROW)
                .triggerableAnim("hurt", HURT)
                .triggerableAnim("spawn", SPAWN));
    }

    private PlayState mainAnimation(AnimationState<AlchemistGnomeEntity> state) {
        if (m_21224_()) {
            // DEATH plays once and holds its last frame for as long as the body remains.
            return state.setAndContinue(DEATH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    protected void m_6153_() {
        f_20919_++;
        // Removal waits until the counter reaches 80 ticks (4 seconds) so the death animation can
        // finish; only the server removes the entity.
        if (f_20919_ >= 80 && !m_9236_().m_5776_()) {
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public String getGeoAssetName() {
        return "alchemist_gnome";
    }

    @Override
    public float getModelScale() {
        // Shrinks the model to 60% of its modelled size.
        return 0.6F;
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.ALCHEMIST_GNOME_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.ALCHEMIST_GNOME_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.ALCHEMIST_GNOME_DEATH.get();
    }

    @Override
    public int m_8100_() {
        return 180;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Quiet footsteps with a pitch between 0.96 and 1.00.
        m_5496_(ModSounds.ALCHEMIST_GNOME_STEP.get(), 0.32F, 0.96F + f_19796_.m_188501_() * 0.04F);
    }
}
