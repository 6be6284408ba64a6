/*
 * A gnome mob that, each server-side update, keeps near the nearest king gnome and heals the most
 * injured friendly creature near it, using two countdown fields as per-call timers. The update
 * picks one of three paths: possessed gnomes do nothing, familiars only heal, and the rest follow
 * a king unless they are necromancy combatants, then heal. Healing is a search with
 * findHealTarget, a walk into cast range, and then healAlly, which plays the "heal" animation
 * registered in registerControllers. Target-setting and attack overrides keep it from fighting,
 * and the GeckoLib controller picks death, walk or idle poses.
 */
package com.nortevia.entity;

import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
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

public class HealerGnomeEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.healer_gnome.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.healer_gnome.walk");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.healer_gnome.heal");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.healer_gnome.hit");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.healer_gnome.death");
    private static final double HEAL_RADIUS = 12.0D;
    private static final double HEAL_CAST_DISTANCE = 4.0D;
    private static final double KING_SEARCH_RADIUS = 40.0D;
    private static final double KING_SUPPORT_RADIUS = 8.0D;
    private static final double KING_TELEPORT_RADIUS = 24.0D;
    private static final int HEAL_COOLDOWN_TICKS = 100;
    /**
     * GeckoLib per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Counts down once per update; starting at 20 delays the first heal search by 20 updates.
     */
    private int healCooldown = 20;
    /**
     * Counts down between king-following checks; 0 means check on the next update.
     */
    private int kingSupportCooldown = 0;

    public HealerGnomeEntity(EntityType<? extends HealerGnomeEntity> type, Level level) {
        super(type, level);
        m_274367_(0.9F);
        m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 26.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22284_, 2.0D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    /**
     * Only movement and looking goals are registered. Following the king and healing happen in the
     * update override, not as goals. Lower numbers mean higher priority, so FloatGoal at 0 wins
     * over strolling at 5.
     */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.82D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8107_() {
        // Everything below runs only when m_5776_ is false, so the cooldowns advance on one side
        // only.
        super.m_8107_();

        if (this.m_9236_().m_5776_()) {
            return;
        }
        presentSpawnOnce();
        // While possessed, the king timer is reset and the heal timer is capped at 20. Healing
        // then resumes within 20 updates once possession ends, rather than after up to 100.
        if (EvilSpiritPossessionHooks.hasPossession(this)) {
            this.kingSupportCooldown = 0;
            this.healCooldown = Math.min(this.healCooldown, 20);
            return;
        }
        // Familiars heal but never follow a king.
        if (FamiliarData.isFamiliar(this)) {
            this.kingSupportCooldown = 0;
            tickHealing();
            return;
        }

        // Combatant servants skip king-following but still heal, with the king check disabled in
        // tickHealing.
        if (!NecromancyServantData.isServantCombatant(this)) {
            stayNearKing();
        }
        tickHealing();
    }

    private void presentSpawnOnce() {
        // The claim is made first, so shouldPlaySpawnSound is only evaluated when the claim
        // returns true.
        if (GnomeSoundSupport.claimSpawnPresentation(this) && GnomeSoundSupport.shouldPlaySpawnSound(this)) {
            this.m_5496_(ModSounds.HEALER_GNOME_SPAWN.get(), 0.54F, 1.0F);
        }
    }

    /**
     * Rechecks every 20 updates while idle or already close, and every 12 while chasing. Squared
     * distances are compared to avoid square roots. At 8 blocks or less (64) it stops. Beyond 14
     * blocks (196) it paths faster and may teleport.
     */
    private void stayNearKing() {
        if (this.kingSupportCooldown > 0) {
            this.kingSupportCooldown--;
            return;
        }

        KingGnomeEntity king = findNearestKing();
        if (king == null) {
            this.kingSupportCooldown = 20;
            return;
        }

        double distanceSqr = this.m_20280_(king);
        if (distanceSqr <= KING_SUPPORT_RADIUS * KING_SUPPORT_RADIUS) {
            this.kingSupportCooldown = 20;
            return;
        }

        // Speed is 1.18 beyond 14 blocks, else 1.02. The returned flag reports whether a path was
        // started.
        boolean moving = this.m_21573_().m_5624_(king, distanceSqr > 14.0D * 14.0D ? 1.18D : 1.02D);
        // A teleport needs the gnome to be more than 14 blocks away, plus either a failed path or
        // a distance over 24 blocks (576). At 20 blocks with a working path it walks. At 30 blocks
        // it teleports even while pathing. Within 14 blocks it never teleports.
        if ((!moving || distanceSqr > KING_TELEPORT_RADIUS * KING_TELEPORT_RADIUS)
                && distanceSqr > 14.0D * 14.0D) {
            teleportCloserToKing(king);
        }
        // Set after both walking and teleporting; a failed teleport is retried 12 updates later.
        this.kingSupportCooldown = 12;
    }

    private void tickHealing() {
        if (this.healCooldown > 0) {
            this.healCooldown--;
            return;
        }

        // Combatants and familiars search with no king, so the 8-block wait below and the
        // king-radius filter in findHealTarget do not apply to them.
        KingGnomeEntity king = NecromancyServantData.isServantCombatant(this) || FamiliarData.isFamiliar(this)
                ? null : findNearestKing();
        // For gnomes that follow a king, if a king is within the 40-block search but more than 8
        // blocks away, healing is skipped. Returning to the king comes first.
        if (king != null && this.m_20280_(king) > KING_SUPPORT_RADIUS * KING_SUPPORT_RADIUS) {
            this.healCooldown = 20;
            return;
        }

        LivingEntity ally = findHealTarget(king);
        if (ally == null) {
            this.healCooldown = 20;
            return;
        }
        // Casting needs 4 blocks or less (16 squared). Farther targets are walked to at 1.05 speed
        // and rechecked after 20 updates.
        if (this.m_20280_(ally) > HEAL_CAST_DISTANCE * HEAL_CAST_DISTANCE) {
            this.m_21573_().m_5624_(ally, 1.05D);
            this.healCooldown = 20;
            return;
        }

        healAlly(ally);
        // The full 100-update cooldown applies even if healAlly found nothing to restore.
        this.healCooldown = HEAL_COOLDOWN_TICKS;
    }

    private LivingEntity findHealTarget(KingGnomeEntity king) {
        // When a king is present, targets must also be within 12 blocks of the king. Combatants
        // and familiars ignore the king entirely, so tickHealing passes none for them.
        List<LivingEntity> allies = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(HEAL_RADIUS), target ->
                canHealAlly(target)
                        && (king == null || king.m_20280_(target) <= 12.0D * 12.0D));
        // Chooses the lowest current-to-max health ratio, so a 10/26 ally (about 0.38) is chosen
        // over a 4/8 ally (0.5). Math.max(1, max) keeps the divisor from being zero.
        return allies.stream()
                .min(Comparator.comparingDouble((LivingEntity entity) -> (double)entity.m_21223_()
                        / (double)Math.max(1.0F, entity.m_21233_())))
                .orElse(null);
    }

    private KingGnomeEntity findNearestKing() {
        // The search area is the gnome's box grown by 40 on each axis, so kings slightly beyond 40
        // blocks at its corners can be found. The nearest king passing m_6084_ wins.
        List<KingGnomeEntity> kings = this.m_9236_().m_6443_(KingGnomeEntity.class, this.m_20191_().m_82400_(KING_SEARCH_RADIUS), LivingEntity::m_6084_);
        return kings.stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    /**
     * Tries up to 12 random spots and gives up silently if none fits.
     */
    private void teleportCloserToKing(KingGnomeEntity king) {
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = this.f_19796_.m_188500_() * Math.PI * 2.0D;
            // Distance is 2 + random × 4, so landing spots lie 2 to 6 blocks from the king. That
            // is inside the 8-block support radius, so the next stayNearKing check sees the gnome
            // as close enough.
            double distance = KING_SUPPORT_RADIUS * 0.25D + this.f_19796_.m_188500_() * (KING_SUPPORT_RADIUS * 0.5D);
            double x = king.m_20185_() + Math.cos(angle) * distance;
            double z = king.m_20189_() + Math.sin(angle) * distance;
            // Candidates use the king's own height; no search up or down is done.
            BlockPos pos = BlockPos.m_274561_(x, king.m_20186_(), z);
            // Rejects positions failing m_46805_ or where the block or the one above it fails the
            // collision-shape test, leaving room for the body.
            if (!level.m_46805_(pos)
                    || !level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                    || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) {
                continue;
            }

            double y = pos.m_123342_();
            // Tests the gnome's own box shifted to the candidate, so a spot that fits the blocks
            // can still be rejected for other collisions.
            if (level.m_45756_(this, this.m_20191_().m_82386_(x - this.m_20185_(), y - this.m_20186_(), z - this.m_20189_()))) {
                this.m_6021_(x, y, z);
                // Stops the path started in stayNearKing so it does not keep walking from the old
                // spot.
                this.m_21573_().m_26573_();
                level.m_8767_(ParticleTypes.f_123748_, this.m_20185_(), this.m_20227_(0.65D), this.m_20189_(), 10, 0.25D, 0.35D, 0.25D, 0.02D);
                return;
            }
        }
    }

    private boolean canHealAlly(LivingEntity target) {
        // Full-health targets are excluded, so a search only finds creatures that can gain health.
        if (target == this || !target.m_6084_() || target.m_21223_() >= target.m_21233_()) {
            return false;
        }
        // Necromancy combatants heal only their owner and creatures with the same owner; the gnome
        // and good-aligned lists below do not apply to them.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.haveSameOwner(this, target) || NecromancyServantData.isOwner(this, target);
        }
        return target instanceof WitchGnomeEntity
                || target instanceof WarriorGnomeEntity
                || target instanceof KingGnomeEntity
                || target instanceof HealerGnomeEntity
                || MobAlignment.isGood(target);
    }

    private void healAlly(LivingEntity ally) {
        float healthBefore = ally.m_21223_();
        ally.m_5634_(5.0F);
        // If the health call raised nothing, no particles, animation or sound are produced.
        if (ally.m_21223_() <= healthBefore) {
            return;
        }

        if (this.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123750_, ally.m_20185_(), ally.m_20227_(0.78D), ally.m_20189_(), 6, 0.35D, 0.45D, 0.35D, 0.01D);
            serverLevel.m_8767_(ParticleTypes.f_123748_, this.m_20185_(), this.m_20227_(0.72D), this.m_20189_(), 10, 0.25D, 0.35D, 0.25D, 0.02D);
            // "heal" must match the triggerable name in registerControllers.
            this.triggerAnim("main", "heal");
            serverLevel.m_5594_(null, this.m_20183_(), ModSounds.HEALER_GNOME_HEAL.get(), this.m_5720_(), 0.62F, 0.98F + this.f_19796_.m_188501_() * 0.04F);
        }
    }

    /**
     * Any requested target is replaced with null and aggression is cleared, so the gnome never
     * keeps a target.
     */
    @Override
    public void m_6710_(LivingEntity target) {
        super.m_6710_(null);
        super.m_21561_(false);
    }

    @Override
    public void m_21561_(boolean aggressive) {
        // Aggression is always forced off, whatever the caller passes.
        super.m_21561_(false);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean accepted = super.m_6469_(source, amount);
        // The hurt animation plays only for accepted damage, when m_5776_ is false and m_21224_ is
        // false. This keeps it from overriding the held DEATH pose.
        if (accepted && !this.m_9236_().m_5776_() && !this.m_21224_()) {
            this.triggerAnim("main", "hurt");
        }
        return accepted;
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Combatant servants use necromancy alliance rules plus the superclass result; the fixed
        // gnome and holy-creature list is used only otherwise.
        if (NecromancyServantData.isServantCombatant(this)) {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        return entity instanceof WitchGnomeEntity
                || entity instanceof WarriorGnomeEntity
                || entity instanceof KingGnomeEntity
                || entity instanceof HealerGnomeEntity
                || entity instanceof SacredHolyKnightEntity
                || entity instanceof AngelEntity
                || entity instanceof CelestialKnightEntity
                || entity instanceof CelestialHealerEntity
                || entity instanceof WitchGolemEntity
                || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 3-tick transition blends between states. Triggered "heal" and "hurt" play over the
        // looping state chosen by mainAnimation.
        controllers.add(new AnimationController<HealerGnomeEntity>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("heal", CAST)
                .triggerableAnim("hurt", HURT));
    }

    private PlayState mainAnimation(AnimationState<HealerGnomeEntity> state) {
        if (this.m_21224_()) {
            // DEATH is played and held, so the body stays in its final pose instead of returning
            // to idle.
            return state.setAndContinue(DEATH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public String getGeoAssetName() {
        return "healer_gnome";
    }

    @Override
    public float getModelScale() {
        // Shrinks the model to 60% of the interface default of 1.0.
        return 0.60F;
    }

    @Override
    public float getModelYawOffset() {
        // Overrides the interface default yaw offset of 180 degrees.
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return ModSounds.HEALER_GNOME_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return ModSounds.HEALER_GNOME_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return ModSounds.HEALER_GNOME_DEATH.get();
    }

    @Override
    public int m_8100_() {
        return 240;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Pitch varies randomly between 0.98 and 1.01 so steps do not sound identical.
        this.m_5496_(ModSounds.HEALER_GNOME_STEP.get(), 0.24F, 0.98F + this.f_19796_.m_188501_() * 0.03F);
    }
}
