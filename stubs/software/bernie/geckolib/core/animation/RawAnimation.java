// Stand-in for GeckoLib 4: not the real RawAnimation; declares only what the mod uses.
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;

/** A named sequence of animations, each played once, looped or held on its last frame. */
public final class RawAnimation {
    /** How one stage of the sequence plays. */
    public enum LoopType {
        PLAY_ONCE,
        LOOP,
        HOLD_ON_LAST_FRAME
    }

    /** One stage: an animation's name and how it plays. */
    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    /** An empty sequence to build on. */
    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /** Appends an animation played once. */
    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, LoopType.PLAY_ONCE));
        return this;
    }

    /** Appends an animation played on a loop. */
    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, LoopType.LOOP));
        return this;
    }

    /** Appends an animation that holds its last frame. */
    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, LoopType.HOLD_ON_LAST_FRAME));
        return this;
    }

    /** The stages in order. */
    public List<Stage> getAnimationStages() {
        // Gives a copy that cannot be changed; GeckoLib hands back its own list.
        return List.copyOf(stages);
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
