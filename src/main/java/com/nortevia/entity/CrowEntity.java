/*
 * Defines a small flying mob with GeckoLib animation that wanders by picking random air points a
 * few blocks above the terrain. The constructor installs a FlyingMoveControl and m_6037_ supplies
 * a FlyingPathNavigation, so the wander goal's m_26519_ requests are planned as flight.
 * CrowFlyAroundGoal stands down while the crow is a necromancy servant combatant, which leaves
 * movement to any other goals. Each tick re-applies m_20242_(true) and zeroes f_19789_, and
 * m_142535_ returns false for every fall.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModSounds;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CrowEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    private static final RawAnimation FLY = RawAnimation.begin()
            .thenLoop("animation.crow.fly");

    private static final RawAnimation GLIDE = RawAnimation.begin()
            .thenLoop("animation.crow.glide");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CrowEntity(EntityType<? extends CrowEntity> type, Level level) {
        super(type, level);
        this.f_21342_ = new FlyingMoveControl(this, 16, true);
        this.m_20242_(true);
    }

    /**
     * Five values on top of Mob.m_21552_(). Unlike the knight, this builder also sets f_22280_.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22280_, 0.36D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22277_, 18.0D);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.m_7008_(true);
        navigation.m_26443_(true);
        return navigation;
    }

    /**
     * No targeting goals are added here. The wander goal at 3 outranks the look goals at 4 and 5.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(3, new CrowFlyAroundGoal(this));
        this.f_21345_.m_25352_(4, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    /**
     * Runs after every base tick, so any change to either value during the tick is overwritten
     * before the next tick.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20242_(true);
        this.f_19789_ = 0.0F;
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 4, this::anim));
    }

    /**
     * The squared horizontal speed is compared with 0.0025, which is 0.05 squared. Motion (0.03,
     * 0, 0.04) gives 0.0009 + 0.0016 = 0.0025, which is not above the limit, so the crow GLIDEs.
     * Any vertical speed beyond 0.025 in either direction forces FLY.
     */
    private PlayState anim(AnimationState<CrowEntity> state) {
        Vec3 movement = this.m_20184_();
        double horizontalSpeedSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        boolean activelyFlying = horizontalSpeedSqr > 0.0025D || Math.abs(movement.f_82480_) > 0.025D;
        return state.setAndContinue(activelyFlying ? FLY : GLIDE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public String getGeoAssetName() {
        return "crow";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    public float getModelScale() {
        return 0.35F;
    }
    
    @Override
    protected net.minecraft.sounds.SoundEvent m_7515_() {
        return ModSounds.CROW_SCREAM.get();
    }

    /**
     * No hurt or death sound is supplied; only the ambient scream is defined.
     */
    @Override
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) {
        return null;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent m_5592_() {
        return null;
    }

    /**
     * Claims the MOVE flag, so it competes with other movement goals. recalcTicks counts down
     * between point picks.
     */
    private static final class CrowFlyAroundGoal extends Goal {
        private final CrowEntity crow;
        private int recalcTicks;

        private CrowFlyAroundGoal(CrowEntity crow) {
            this.crow = crow;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        /**
         * Start and continue use the same servant test, so the goal runs until the crow becomes a
         * servant combatant.
         */
        @Override
        public boolean m_8036_() {
            return !NecromancyServantData.isServantCombatant(crow);
        }

        @Override
        public boolean m_8045_() {
            return !NecromancyServantData.isServantCombatant(crow);
        }

        @Override
        public void m_8037_() {
            // The decrement happens on every call because the left operand is always evaluated. A
            // new point is picked when the countdown runs out or when navigation reports
            // m_26571_() true, whichever comes first.
            if (recalcTicks-- > 0 && !crow.m_21573_().m_26571_()) {
                return;
            }

            // Sets the next forced re-pick to 50 plus a random offset from m_188503_(55).
            recalcTicks = 50 + crow.m_217043_().m_188503_(55);

            // Pick a random point around the crow, a few blocks above the surface
            double angle = crow.m_217043_().m_188500_() * Math.PI * 2.0D;
            // The angle is a full random turn, and the radius is 8 plus a random offset from
            // m_188503_(17).
            int distance = 8 + crow.m_217043_().m_188503_(17);
            int tx = Mth.m_14107_(crow.m_20185_() + Math.cos(angle) * distance);
            int tz = Mth.m_14107_(crow.m_20189_() + Math.sin(angle) * distance);
            int surfaceY = crow.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
            // The surface comes from MOTION_BLOCKING_NO_LEAVES, so leaves do not raise the target
            // height. The point is then placed 3 plus a random offset above it.
            int preferredY = surfaceY + 3 + crow.m_217043_().m_188503_(7);
            // Clamped between m_141937_() plus 2 and m_151558_() minus 2. With bounds 0 and 100, a
            // preferred 120 becomes 98.
            int ty = Mth.m_14045_(preferredY, crow.m_9236_().m_141937_() + 2, crow.m_9236_().m_151558_() - 2);

            BlockPos target = new BlockPos(tx, ty, tz);
            // If the block fails m_60795_(), no move is sent but the new countdown stands. When
            // navigation is already finished, the next call picks again at once.
            if (crow.m_9236_().m_8055_(target).m_60795_()) {
                crow.m_21573_().m_26519_(tx + 0.5D, ty + 0.5D, tz + 0.5D, 1.0D);
            }
        }
    }
}
