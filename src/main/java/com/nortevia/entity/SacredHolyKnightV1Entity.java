/*
 * Drives the V1 holy knight's GeckoLib animations through two controllers. The movement controller
 * picks walk or idle every frame. The action controller plays nothing on its own and only runs
 * clips triggered by name. The class also gives its parent an asset name and a 1.9 model scale.
 */
package com.nortevia.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * 神圣骑士 V1。
 * 动画：idle / walk 循环常驻；getting_hit / death / guard / attack 为触发式播放。
 */
public class SacredHolyKnightV1Entity extends SacredHolyKnightEntity {

    private static final String MOVEMENT_CONTROLLER = "holy_knight_movement";
    private static final String ACTION_CONTROLLER = "holy_knight_action";

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.sacred_holy_knight_v10.idle");
    private static final RawAnimation WALK =
            RawAnimation.begin().thenLoop("animation.sacred_holy_knight_v10.walk");
    private static final RawAnimation GETTING_HIT =
            RawAnimation.begin().thenPlay("animation.sacred_holy_knight_v10.hurt");
    /**
     * Death plays once and then holds its final frame instead of looping or resetting.
     */
    private static final RawAnimation DEATH =
            RawAnimation.begin().thenPlayAndHold("animation.sacred_holy_knight_v10.death");
    private static final RawAnimation GUARD =
            RawAnimation.begin().thenPlay("animation.sacred_holy_knight_v10.guard");
    private static final RawAnimation ATTACK =
            RawAnimation.begin().thenPlay("animation.sacred_holy_knight_v10.holy_strike");

    public SacredHolyKnightV1Entity(EntityType<? extends SacredHolyKnightV1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 4 is the transition length in ticks, so idle and walk blend rather than snap.
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, 4, state -> {
            // Once m_21224_() returns true this controller stops, which leaves the action
            // controller's clips as the only animation source.
            if (m_21224_()) {
                return PlayState.STOP;
            }
            // Any one of three checks marks the knight as moving: GeckoLib's own flag, m_165925_()
            // of m_20184_() above 1.0E-5 (0.00002 gives WALK, 0.000005 does not), or m_26571_() on
            // m_21573_() being false.
            boolean moving = state.isMoving() || m_20184_().m_165925_() > 1.0E-5 || !m_21573_().m_26571_();
            return state.setAndContinue(moving ? WALK : IDLE);
        }));

        // A zero transition and a handler that always returns STOP keep this controller idle until
        // triggered, and callers must use this controller name plus one of the four keys below,
        // such as "attack".
        controllers.add(new AnimationController<SacredHolyKnightEntity>(this, ACTION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim("getting_hit", GETTING_HIT)
                .triggerableAnim("death", DEATH)
                .triggerableAnim("guard", GUARD)
                .triggerableAnim("attack", ATTACK));
    }

    @Override
    public String getGeoAssetName() {
        return "sacred_holy_knight_v1";
    }

    @Override
    public float getModelScale() {
        return 1.9F;
    }
}
