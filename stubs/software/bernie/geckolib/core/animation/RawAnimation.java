// Stand-in for GeckoLib: not the real RawAnimation; declares only what the mod uses.
package software.bernie.geckolib.core.animation;

public final class RawAnimation {
}
