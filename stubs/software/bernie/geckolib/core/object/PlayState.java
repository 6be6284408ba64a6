// Stand-in for GeckoLib: not the real PlayState; declares only what the mod uses.
package software.bernie.geckolib.core.object;

public enum PlayState {
    CONTINUE,
    STOP
}
