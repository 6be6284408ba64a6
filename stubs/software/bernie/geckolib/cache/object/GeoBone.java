// Stand-in for GeckoLib: not the real GeoBone; declares only what the mod uses.
package software.bernie.geckolib.cache.object;

public class GeoBone {
}
