// Stand-in for GeckoLib: not the real BakedGeoModel; declares only what the mod uses.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
