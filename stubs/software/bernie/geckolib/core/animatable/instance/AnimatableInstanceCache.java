// Stand-in for GeckoLib: not the real AnimatableInstanceCache; declares only what the mod uses.
package software.bernie.geckolib.core.animatable.instance;

public abstract class AnimatableInstanceCache {
}
