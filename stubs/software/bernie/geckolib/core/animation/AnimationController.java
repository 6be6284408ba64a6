// Stand-in for GeckoLib 4: not the real AnimationController; declares only what the mod uses.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * One animation channel of an animatable: its handler picks the animation each frame; a
 * triggered animation, registered by name, takes over until the handler is asked again.
 */
public class AnimationController<T extends GeoAnimatable> {
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    /**
     * Only reported here; GeckoLib blends between animations over this time.
     */
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    private RawAnimation currentAnimation;
    private RawAnimation triggeredAnimation;
    private String triggeredName;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public AnimationController(T animatable, AnimationStateHandler<T> handler) {
        this(animatable, "base_controller", 0, handler);
    }

    /** Registers an animation that can be triggered by name. */
    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    /** Starts a registered triggerable animation; false if the name is unknown. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredAnimation = animation;
        triggeredName = animName;
        currentAnimation = animation;
        return true;
    }

    /** Stops a triggered animation, so the handler picks again. */
    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
        triggeredName = null;
    }

    /** Sets the animation the controller plays. */
    public void setAnimation(RawAnimation animation) {
        currentAnimation = animation;
    }

    /** The controller's name. */
    public String getName() {
        return name;
    }

    /** The animatable it animates. */
    public T getAnimatable() {
        return animatable;
    }

    /** Ticks of blending between animations. */
    public int getTransitionLength() {
        return transitionLength;
    }

    /** The animation playing now. */
    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    /** The name of the triggered animation playing now, or null. */
    public String getTriggeredAnimationName() {
        return triggeredName;
    }

    /** The names of the triggerable animations. */
    public Map<String, RawAnimation> getTriggerableAnimations() {
        return Map.copyOf(triggerableAnimations);
    }

    /** One frame: a triggered animation plays on; else the handler chooses. */
    public PlayState process(AnimationState<T> state) {
        // Chooses the animation only; GeckoLib's also animates bones and blends transitions.
        state.withController(this);
        if (triggeredAnimation != null) {
            currentAnimation = triggeredAnimation;
            return PlayState.CONTINUE;
        }
        PlayState result = stateHandler.handle(state);
        if (result == PlayState.STOP) {
            currentAnimation = null;
        }
        return result;
    }
}
