/*
 * Defines a floating spirit that drifts around, gives off soul-fire particles, and now and then
 * flies into a nearby mob to possess it, dying once it succeeds. The entity's possessionCooldown
 * gates WispPossessionGoal: it starts at 140 and counts down only on the server, and the goal sets
 * it to 300 whenever an attempt ends. The goal picks the nearest visible, possessible mob, steers
 * toward it for 30 ticks, and if it is within 4 blocks by then it hands the possession to
 * EvilSpiritPossessionHooks at the wisp's spirit level. Each wisp's color variant comes from its
 * UUID.
 */
package com.nortevia.entity;

import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.registry.ModSounds;
import com.nortevia.spirit.SpiritLevelData;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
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

public class WispEntity extends Monster implements GeoEntity, IModeGeoEntity
{
    private static final String[] VARIANT_ASSETS = { "will_o_wisp_blue", "will_o_wisp_green", "will_o_wisp_purple",
            "will_o_wisp_red", "will_o_wisp_yellow" };
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.witch_wisp.idle");
    private static final RawAnimation PULSE = RawAnimation.begin().thenPlay("animation.witch_wisp.pulse");
    private static final double POSSESSION_REACH = 4.0D;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private int possessionCooldown = 140;

    public WispEntity(EntityType<? extends WispEntity> entityType, Level level)
    {
        super(entityType, level);
        // Flying move control with a turn limit of 18 that hovers in place when it has no move
        // target, together with gravity turned off.
        this.f_21342_ = new FlyingMoveControl(this, 18, true);
        this.m_20242_(true);
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.20D)
                .m_22268_(Attributes.f_22280_, 0.42D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level)
    {
        // Flying navigation lets paths go through the air; two more navigation options are turned
        // on before it is returned.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_7008_(true);
        nav.m_26443_(true);
        return nav;
    }

    @Override
    protected void m_8099_()
    {
        this.f_21345_.m_25352_(0, new WispPossessionGoal(this));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomFlyingGoal(this, 0.84D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        // Gravity is switched off again and fall distance reset every tick, so the wisp never
        // builds up a fall.
        this.m_20242_(true);
        this.f_19789_ = 0.0F;

        if (!this.m_9236_().m_5776_() && this.possessionCooldown > 0)
        {
            this.possessionCooldown--;
        }
        // Altitude is corrected after the cooldown update and on both sides.
        SpiritInteractionHelper.correctFloatingSpiritAltitude(this);

        // Every 8 ticks the server sends 2 small flame particles at 60% of the wisp's height;
        // since 40 is a multiple of 8, the pulse clip fires inside this block every 40 ticks.
        if (this.m_9236_() instanceof ServerLevel level && this.f_19797_ % 8 == 0)
        {
            SpiritInteractionHelper.sendPossessionParticles(level,
                    SpiritPossessionParticlesS2CPacket.Kind.SOUL_FIRE_FLAME,
                    this.m_20185_(), this.m_20227_(0.6D), this.m_20189_(), 2, 0.16D, 0.22D, 0.16D, 0.01D);
            if (this.f_19797_ % 40 == 0)
            {
                this.triggerAnim("main", "pulse");
            }
        }
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source)
    {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer)
    {
        // The wisp is never despawned for being far from players.
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers)
    {
        controllers.add(new AnimationController<>(this, "main", 4, this::mainAnimation)
                .triggerableAnim("pulse", PULSE));
    }

    private PlayState mainAnimation(AnimationState<WispEntity> state)
    {
        return state.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
    {
        return this.animationCache;
    }

    @Override
    public String getGeoAssetName()
    {
        // floorMod keeps the index between 0 and 4 even for negative hash codes, for example -7
        // maps to 3, so a given UUID always shows the same color.
        return VARIANT_ASSETS[Math.floorMod(this.m_20148_().hashCode(), VARIANT_ASSETS.length)];
    }

    @Override
    public float getModelYawOffset()
    {
        return 0.0F;
    }

    @Override
    public boolean useTranslucentRender()
    {
        return true;
    }

    @Override
    protected SoundEvent m_7515_()
    {
        return ModSounds.WANDERING_SPIRIT_AMBIENT.get();
    }

    @Override
    public int m_8100_()
    {
        return 320;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source)
    {
        return ModSounds.WANDERING_SPIRIT_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_()
    {
        // No death sound is played.
        return null;
    }

    /**
     * Highest-priority goal; holding the move and look flags pauses the wandering and looking
     * goals while it runs.
     */
    private static final class WispPossessionGoal extends Goal
    {
        private final WispEntity wisp;
        private Mob target;
        private int ticks;

        private WispPossessionGoal(WispEntity wisp)
        {
            this.wisp = wisp;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_()
        {
            // Even with no cooldown left, an attempt starts only on about 1 in 22 checks, which
            // spreads possessions out.
            if (this.wisp.possessionCooldown > 0 || this.wisp.m_217043_().m_188503_(22) != 0)
            {
                return false;
            }

            Mob best = null;
            double bestDistance = Double.MAX_VALUE;
            // Searches for mobs within 9 blocks that SpiritInteractionHelper allows, and keeps the
            // closest one by squared distance that was not a recent host and is in line of sight.
            for (Mob candidate : this.wisp.m_9236_()
                    .m_6443_(Mob.class, this.wisp.m_20191_().m_82400_(9.0D), SpiritInteractionHelper::canBePossessedByWisp))
            {
                double distance = this.wisp.m_20280_(candidate);
                if (distance < bestDistance && !SpiritLevelData.isRecentHostBlocked(this.wisp, candidate)
                        && this.wisp.m_21574_().m_148306_(candidate))
                {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            this.target = best;
            return this.target != null;
        }

        @Override
        public boolean m_8045_()
        {
            // Ends the attempt once the 30-tick countdown runs out or the target dies, becomes
            // blocked or can no longer be possessed.
            return this.ticks > 0 && this.target != null && this.target.m_6084_()
                    && !SpiritLevelData.isRecentHostBlocked(this.wisp, this.target)
                    && SpiritInteractionHelper.canBePossessedByWisp(this.target);
        }

        @Override
        public void m_8056_()
        {
            this.ticks = 30;
            this.wisp.m_21573_().m_26573_();
            if (!this.wisp.m_9236_().m_5776_())
            {
                this.wisp.triggerAnim("main", "pulse");
            }
        }

        @Override
        public void m_8037_()
        {
            if (this.target == null)
            {
                this.ticks = 0;
                return;
            }

            this.wisp.m_21563_().m_24960_(this.target, 30.0F, 30.0F);
            // Pathing and phaseToward both push toward the target, so the wisp can close in even
            // where its path is blocked.
            this.wisp.m_21573_().m_5624_(this.target, 1.05D);
            SpiritInteractionHelper.phaseToward(this.wisp, this.target, 1.05D);
            this.ticks--;
            // 16 is the squared distance, so the target must be within 4 blocks when the countdown
            // reaches zero; if it is farther, the next continue check fails and the attempt ends
            // with no possession.
            if (this.ticks <= 0 && this.wisp.m_20280_(this.target) <= 16.0D)
            {
                EvilSpiritPossessionHooks.addPossession(this.target, SpiritPossessionKind.WISP,
                        SpiritLevelData.level(this.wisp));
                if (this.wisp.m_9236_() instanceof ServerLevel level)
                {
                    SpiritInteractionHelper.sendPossessionParticles(level,
                            SpiritPossessionParticlesS2CPacket.Kind.SOUL_FIRE_FLAME,
                            this.target.m_20185_(), this.target.m_20227_(0.65D), this.target.m_20189_(),
                            28, 0.35D, 0.45D, 0.35D, 0.03D);
                }
                // The wisp is removed because it has become the possession.
                this.wisp.m_146870_();
            }
        }

        @Override
        public void m_8041_()
        {
            // Runs after success or failure alike, so a failed wisp waits 300 ticks before trying
            // again.
            this.wisp.possessionCooldown = 300;
            this.target = null;
            this.ticks = 0;
        }
    }
}
