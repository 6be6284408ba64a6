// Stand-in for GeckoLib: not the real GeckoLibUtil; declares only what the mod uses.
package software.bernie.geckolib.util;

public final class GeckoLibUtil {
}
