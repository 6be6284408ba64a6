/*
 * Defines a melee gnome that fights alongside witch, king and healer gnomes, attacks alchemist
 * gnomes and targets that MobAlignment marks evil, and grows stronger near other warriors or after
 * allies fall. Each server AI step plays the one-time spawn presentation, frees the gnome from
 * blocks during its first 60 ticks, keeps navigation busy chasing or wandering, refreshes the pack
 * health bonus every 40 ticks and decays the rage timer. Rage is shared state between
 * boostForFallenAlly, which fills allyRageTicks, and tickAllyRage, which turns it into damage and
 * speed multipliers. The GeckoLib "main" controller loops walk, idle or death and plays the
 * attack, hurt and spawn clips that other methods trigger by name.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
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

public class WarriorGnomeEntity extends Monster implements GeoEntity, IModeGeoEntity
{
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.warrior_gnome.iddle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.warrior_gnome.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.warrior_gnome.attack");
    private static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.warrior_gnome.getting_hit");
    private static final RawAnimation SPAWN = RawAnimation.begin().thenPlay("animation.warrior_gnome.spawn");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.warrior_gnome.death");

    /**
     * Fixed modifier ids let each refresh remove the previous modifier before adding a new one, so
     * bonuses replace rather than stack.
     */
    private static final UUID PACK_HEALTH_UUID = UUID.fromString("7a46ac2f-bcf3-49a3-a2f4-a03d3df8c250");
    private static final UUID RAGE_DAMAGE_UUID = UUID.fromString("b8355029-cc31-45c6-a6f4-2d621926fdbf");
    private static final UUID RAGE_SPEED_UUID = UUID.fromString("59883086-1113-4ae4-96c1-3894f855d30b");
    private static final int ALLY_SCAN_INTERVAL = 40;
    private static final double PACK_RADIUS = 12.0D;

    /**
     * Remaining rage in ticks, kept between 0 and 1200 by boostForFallenAlly and counted down each
     * AI step.
     */
    private int allyRageTicks;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public WarriorGnomeEntity(EntityType<? extends WarriorGnomeEntity> entityType, Level level)
    {
        super(entityType, level);
        // Step height of 0.9 lets the gnome walk up almost a full block without jumping.
        this.m_274367_(0.9F);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 34.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 7.0D)
                .m_22268_(Attributes.f_22284_, 5.0D)
                .m_22268_(Attributes.f_22277_, 32.0D);
    }

    @Override
    protected void m_8099_()
    {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.18D, true));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.88D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));

        // Retaliates against whoever hurt it, but not against the listed gnome classes; this goal
        // has the highest target priority, ahead of alchemist gnomes and then evil targets.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, WitchGnomeEntity.class,
                KingGnomeEntity.class, HealerGnomeEntity.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, AlchemistGnomeEntity.class, true));
        // Evil targets are checked at random about once per 10 ticks and must be visible but need
        // not be reachable.
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, LivingEntity.class, 10, true, false,
                target -> MobAlignment.isEvil(target)));
    }

    @Override
    public void m_8107_()
    {
        super.m_8107_();
        // All following logic changes attributes, navigation or animation state, so it runs only
        // on the server.
        if (this.m_9236_().m_5776_())
        {
            return;
        }

        this.presentSpawnOnce();
        // Clears this flag on every AI step so it never stays set.
        if (this.m_21526_())
        {
            this.m_21559_(false);
        }
        this.rescueSpawnCollision();

        // Every 10 ticks, if the melee goal's path has finished while a target still exists, a
        // fresh path is started at chase speed so the gnome does not stall.
        if (this.m_5448_() != null && this.f_19797_ % 10 == 0 && this.m_21573_().m_26571_())
        {
            this.m_21573_().m_5624_(this.m_5448_(), 1.18D);
        }

        // When idle and not already moving, it picks a wander spot up to 16 blocks across and 7 up
        // or down; if none is found it falls back to a random point within 4 blocks on each axis
        // at its current height.
        if (this.m_5448_() == null && this.f_19797_ % 10 == 0 && this.m_21573_().m_26571_())
        {
            Vec3 wander = DefaultRandomPos.m_148403_(this, 16, 7);
            if (wander == null)
            {
                double x = this.m_20185_() + ((this.f_19796_.m_188500_() - 0.5D) * 8.0D);
                double z = this.m_20189_() + ((this.f_19796_.m_188500_() - 0.5D) * 8.0D);
                this.m_21573_().m_26519_(x, this.m_20186_(), z, 0.95D);
            }
            else
            {
                this.m_21573_().m_26519_(wander.f_82479_, wander.f_82480_, wander.f_82481_, 0.95D);
            }
        }

        if (this.f_19797_ % ALLY_SCAN_INTERVAL == 0)
        {
            this.updatePackHealthBonus();
        }
        this.tickAllyRage();
    }

    /**
     * GnomeSoundSupport decides whether this gnome still gets its presentation; only then is the
     * spawn clip triggered, and the sound has a separate check.
     */
    private void presentSpawnOnce()
    {
        if (!GnomeSoundSupport.claimSpawnPresentation(this))
        {
            return;
        }

        this.triggerAnim("main", "spawn");
        if (GnomeSoundSupport.shouldPlaySpawnSound(this))
        {
            this.m_5496_(getGnomeSpawnSound(), getGnomeSpawnVolume(), 1.0F);
        }
    }

    /**
     * Counts other living warriors within 12 blocks and adds 4 max health per ally up to 20; for
     * example 3 allies give +12 and 6 give +20, while 0 allies leave only the removal.
     */
    private void updatePackHealthBonus()
    {
        int nearbyWarriors = this.m_9236_().m_6443_(WarriorGnomeEntity.class,
                this.m_20191_().m_82400_(PACK_RADIUS),
                ally -> ally != this && ally.m_6084_()).size();
        double bonusHealth = Math.min(20.0D, nearbyWarriors * 4.0D);

        AttributeInstance maxHealth = this.m_21051_(Attributes.f_22276_);
        if (maxHealth == null)
        {
            return;
        }
        maxHealth.m_22120_(PACK_HEALTH_UUID);
        if (bonusHealth > 0.0D)
        {
            maxHealth.m_22118_(new AttributeModifier(PACK_HEALTH_UUID, "Warrior gnome pack health",
                    bonusHealth, AttributeModifier.Operation.ADDITION));
            // This method runs only on ticks divisible by 40, so the 1-health regeneration fires
            // on ticks divisible by 120, that is once every 120 ticks while hurt and in a pack.
            if (this.m_21223_() < this.m_21233_() && this.f_19797_ % 120 == 0)
            {
                this.m_5634_(1.0F);
            }
        }
    }

    /**
     * The timer drops by one each call, but the multipliers are recomputed only on 20-tick
     * boundaries, so rage fades in steps rather than smoothly.
     */
    private void tickAllyRage()
    {
        if (this.allyRageTicks > 0)
        {
            this.allyRageTicks--;
        }
        if (this.f_19797_ % 20 != 0)
        {
            return;
        }

        // Rage scales with the remaining time, for example 400 ticks give a ratio of about 0.33,
        // which means about +17% damage and +7% speed; 1200 ticks give the full +50% and +20%.
        float ratio = this.allyRageTicks <= 0 ? 0.0F : Math.min(1.0F, this.allyRageTicks / 1200.0F);
        this.setTemporaryMultiplier(Attributes.f_22281_, RAGE_DAMAGE_UUID, "Warrior gnome fallen ally damage", 0.5D * ratio);
        this.setTemporaryMultiplier(Attributes.f_22279_, RAGE_SPEED_UUID, "Warrior gnome fallen ally speed", 0.2D * ratio);
    }

    /**
     * Removes any modifier with this id first, then adds a total multiplier only if the amount is
     * above 0.001, so a ratio of zero leaves the attribute without the modifier.
     */
    private void setTemporaryMultiplier(Attribute attribute, UUID uuid,
            String name, double amount)
    {
        AttributeInstance instance = this.m_21051_(attribute);
        if (instance == null)
        {
            return;
        }
        instance.m_22120_(uuid);
        if (amount > 0.001D)
        {
            instance.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Each fallen ally adds 400 rage ticks, so three deaths reach the 1200 cap. The immediate
     * tickAllyRage call also uses up one tick and only changes the multipliers if the current tick
     * is a multiple of 20.
     */
    public void boostForFallenAlly()
    {
        this.allyRageTicks = Math.min(1200, this.allyRageTicks + 400);
        this.tickAllyRage();
    }

    /**
     * During the first 60 ticks, if the gnome overlaps blocks, it tries 45 spots in order from its
     * own level up to 4 blocks higher, in a 3 by 3 column. It takes the first spot that stands on
     * a sturdy top face and has no collisions.
     */
    private void rescueSpawnCollision()
    {
        if (this.f_19797_ > 60 || this.m_9236_().m_5776_() || this.m_9236_().m_45786_(this))
        {
            return;
        }

        double oldX = this.m_20185_(), oldY = this.m_20186_(), oldZ = this.m_20189_();
        BlockPos base = this.m_20183_();
        for (int dy = 0; dy <= 4; dy++)
        {
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dz = -1; dz <= 1; dz++)
                {
                    BlockPos test = base.m_7918_(dx, dy, dz);
                    if (this.m_9236_().m_8055_(test.m_7495_()).m_60783_(this.m_9236_(), test.m_7495_(), Direction.UP))
                    {
                        // Centers the gnome on the candidate block while keeping its rotation; if
                        // it still collides here, the loop tries the next cell.
                        this.m_7678_(test.m_123341_() + 0.5D, test.m_123342_(), test.m_123343_() + 0.5D,
                                this.m_146908_(), this.m_146909_());
                        if (this.m_9236_().m_45786_(this))
                        {
                            // Stops any path planned from the blocked position, which would now be
                            // stale.
                            this.m_21573_().m_26573_();
                            return;
                        }
                    }
                }
            }
        }

        // No free spot was found, so it goes back to where it was rather than staying at the last
        // failed candidate.
        this.m_7678_(oldX, oldY, oldZ, this.m_146908_(), this.m_146909_());
    }

    @Override
    public boolean m_7327_(Entity target)
    {
        boolean hit = super.m_7327_(target);
        if (hit && this.m_9236_() instanceof ServerLevel)
        {
            this.triggerAnim("main", "attack");
            // Pitch varies between 0.97 and 1.03 so repeated hits do not sound identical.
            this.m_5496_(getGnomeAttackSound(), getGnomeAttackVolume(),
                    0.97F + this.f_19796_.m_188501_() * 0.06F);
        }
        return hit;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        boolean accepted = super.m_6469_(source, amount);
        // The hurt clip is skipped once the gnome is dying, so it cannot override the held death
        // pose.
        if (accepted && !this.m_9236_().m_5776_() && !this.m_21224_())
        {
            this.triggerGnomeHurtAnimation();
        }
        return accepted;
    }

    protected void triggerGnomeHurtAnimation()
    {
        this.triggerAnim("main", "hurt");
    }

    @Override
    public boolean m_6779_(LivingEntity target)
    {
        // Gnomes raised as necromancy servants follow the ritual manager's targeting rules instead
        // of MobAlignment; both paths still require the base check.
        if (NecromancyServantData.isServantCombatant(this))
        {
            return NecromancyRitualManager.canServantAdoptTarget(this, target) && super.m_6779_(target);
        }
        return MobAlignment.canTarget(this, target) && super.m_6779_(target);
    }

    @Override
    public boolean m_7307_(Entity entity)
    {
        if (NecromancyServantData.isServantCombatant(this))
        {
            return NecromancyServantData.isNecromancyAlly(this, entity) || super.m_7307_(entity);
        }
        // Alchemist gnomes are not in this list, which matches the goal that targets them.
        return entity instanceof WitchGnomeEntity || entity instanceof WarriorGnomeEntity
                || entity instanceof KingGnomeEntity || entity instanceof HealerGnomeEntity
                || super.m_7307_(entity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers)
    {
        // The trigger names registered here must match the strings passed to triggerAnim, and the
        // 3 is the transition length in ticks between clips.
        controllers.add(new AnimationController<>(this, "main", 3, this::mainAnimation)
                .triggerableAnim("attack", ATTACK)
                .triggerableAnim("hurt", HURT)
                .triggerableAnim("spawn", SPAWN));
    }

    protected PlayState mainAnimation(AnimationState<? extends WarriorGnomeEntity> state)
    {
        if (this.m_21224_())
        {
            // The death clip plays once and holds its last frame, so the body does not snap back
            // to idle.
            return state.setAndContinue(DEATH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
    {
        return this.cache;
    }

    @Override
    public String getGeoAssetName()
    {
        return "warrior_gnome";
    }

    @Override
    public float getModelScale()
    {
        return 0.60F;
    }

    @Override
    public float getModelYawOffset()
    {
        return 0.0F;
    }

    protected SoundEvent getGnomeAttackSound()
    {
        return ModSounds.WARRIOR_GNOME_ATTACK.get();
    }

    protected float getGnomeAttackVolume()
    {
        return 0.78F;
    }

    protected SoundEvent getGnomeSpawnSound()
    {
        return ModSounds.WARRIOR_GNOME_SPAWN.get();
    }

    protected float getGnomeSpawnVolume()
    {
        return 0.62F;
    }

    protected SoundEvent getGnomeStepSound()
    {
        return ModSounds.WARRIOR_GNOME_STEP.get();
    }

    protected float getGnomeStepVolume()
    {
        return 0.40F;
    }

    @Override
    protected SoundEvent m_7515_()
    {
        return ModSounds.WARRIOR_GNOME_AMBIENT.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source)
    {
        return ModSounds.WARRIOR_GNOME_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_()
    {
        return ModSounds.WARRIOR_GNOME_DEATH.get();
    }

    @Override
    public int m_8100_()
    {
        // Ambient sounds play on average every 180 ticks.
        return 180;
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state)
    {
        this.m_5496_(this.getGnomeStepSound(), this.getGnomeStepVolume(),
                0.96F + this.f_19796_.m_188501_() * 0.05F);
    }
}
