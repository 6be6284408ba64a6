/*
 * Defines a mob that never attacks: it floats, strolls while avoiding water and looks at players
 * and around, with a GeckoLib model. createAttributes supplies its base attribute values and
 * m_8099_ sets up its goals. The GeoEntity methods give GeckoLib the asset name "princess", this
 * entity's animation cache and one controller. That controller switches between an idle loop and a
 * walk loop.
 */
package com.nortevia.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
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

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class PrincessEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    /**
     * Both loops are built once and shared by every instance; the controller in
     * registerControllers only chooses between them.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.princess.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.princess.walk");

    /**
     * One cache per entity, owned by this instance and returned from getAnimatableInstanceCache,
     * so each princess keeps its own animation state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public PrincessEntity(EntityType<? extends PrincessEntity> type, Level level) {
        super(type, level);
        // Keep the princess from despawning
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Chains four attribute/value pairs onto the builder from Mob.m_21552_() and returns the
        // builder without building it, so the caller finishes it.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22277_, 16.0D)
                .m_22268_(Attributes.f_22284_, 4.0D);
    }

    @Override
    protected void m_8099_() {
        // FloatGoal at priority 0 outranks the stroll and look goals; no melee or target goal is
        // added, consistent with the m_6779_ override below that refuses every target.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.75D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    // Never attacks anything
    @Override
    public boolean m_6779_(LivingEntity target) {
        return false;
    }

    @Override
    public boolean m_21532_() {
        return true;
    }

    @Override
    public String getGeoAssetName() {
        return "princess";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    public float getModelScale() {
        return 0.70F;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named "main" and uses a 4-tick transition. On each evaluation the
        // lambda picks WALK when GeckoLib reports movement and IDLE otherwise, so the loop
        // switches as soon as the mob stops.
        controllers.add(new AnimationController<>(this, "main", 4, state ->
                state.setAndContinue(state.isMoving() ? WALK : IDLE)
        ));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }
}
