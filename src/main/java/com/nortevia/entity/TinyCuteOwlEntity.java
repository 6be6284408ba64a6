/*
 * A small wandering mob animated through GeckoLib. Its one controller plays a looping hop while
 * moving and a looping idle otherwise. Its random stroll is held back whenever
 * NecromancyServantData.isServantCombatant reports it as a combatant. Each hit that super accepts
 * on the non-client side triggers up to 32 random relocation attempts, with particles and a sound
 * on the first one that succeeds.
 */
package com.nortevia.entity;

import com.nortevia.necromancy.NecromancyServantData;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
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
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TinyCuteOwlEntity extends PathfinderMob implements GeoEntity, IModeGeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tiny_cute_owl.perch_idle");
    private static final RawAnimation HOP = RawAnimation.begin().thenLoop("animation.tiny_cute_owl.happy_hop");

    /**
     * One cache per owl, handed to GeckoLib through getAnimatableInstanceCache to hold animation
     * state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TinyCuteOwlEntity(EntityType<? extends TinyCuteOwlEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Layers four attribute values on Mob.m_21552_() and returns the builder unbuilt.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 8.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22280_, 0.32D)
                .m_22268_(Attributes.f_22277_, 16.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        // Both the start check m_8036_ and the continue check m_8045_ test combatant status first.
        // The stroll therefore never starts, and ends, while the owl is a combatant, and super is
        // consulted only when it is not.
        f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.75D) {
            @Override
            public boolean m_8036_() {
                return !NecromancyServantData.isServantCombatant(TinyCuteOwlEntity.this) && super.m_8036_();
            }

            @Override
            public boolean m_8045_() {
                return !NecromancyServantData.isServantCombatant(TinyCuteOwlEntity.this) && super.m_8045_();
            }
        });
        f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks when switching between IDLE and HOP.
        controllers.add(new AnimationController<>(this, "main", 4, this::mainAnimation));
    }

    private PlayState mainAnimation(AnimationState<TinyCuteOwlEntity> state) {
        // setAndContinue sets the chosen animation and keeps the controller playing.
        return state.setAndContinue(state.isMoving() ? HOP : IDLE);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The parent result is returned unchanged; relocation follows only a hit that super
        // accepted.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !m_9236_().m_5776_()) {
            teleportAwayLikeWanderer();
        }
        return hurt;
    }

    private void teleportAwayLikeWanderer() {
        // Binds serverLevel for the height bounds and particles; any other level type does
        // nothing.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        for (int attempt = 0; attempt < 32; attempt++) {
            // A random value of 0.75 shifts x by (0.75 - 0.5) * 32 = 8 blocks, and 0.0 shifts it
            // by -16.
            double x = m_20185_() + (m_217043_().m_188500_() - 0.5D) * 32.0D;
            // The vertical offset is m_188503_(13) minus 6.
            double y = m_20186_() + (m_217043_().m_188503_(13) - 6);
            double z = m_20189_() + (m_217043_().m_188500_() - 0.5D) * 32.0D;
            // Candidates within 2 of m_141937_() or m_151558_() are skipped without trying
            // m_20984_, yet they still use up an attempt.
            if (y < serverLevel.m_141937_() + 2 || y > serverLevel.m_151558_() - 2) {
                continue;
            }
            // Stops at the first position m_20984_ accepts; if all 32 attempts fail, no particles
            // or sound play.
            if (m_20984_(x, y, z, true)) {
                serverLevel.m_8767_(ParticleTypes.f_123760_, m_20185_(), m_20227_(0.5D), m_20189_(), 24, 0.35D, 0.45D, 0.35D, 0.08D);
                m_5496_(SoundEvents.f_11852_, 0.75F, 1.7F);
                break;
            }
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public String getGeoAssetName() {
        // The same base name appears in the IDLE and HOP animation keys.
        return "tiny_cute_owl";
    }

    @Override
    public float getModelYawOffset() {
        return 0.0F;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12188_;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // Gives the same hurt sound whatever the source.
        return SoundEvents.f_12192_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12189_;
    }
}
