// Stand-in for Minecraft 1.20.1: not the real DamageTypeTags; declares only what the mod uses.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public final class DamageTypeTags {
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    /** IS_PROJECTILE */
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    /** WITCH_RESISTANT_TO: magic kinds */
    public static final TagKey<DamageType> f_268731_ = create("witch_resistant_to");
    /** BYPASSES_SHIELD */
    public static final TagKey<DamageType> f_276146_ = create("bypasses_shield");

    /** The stand-in's tag data: which damage types each tag holds. */
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> MEMBERS = Map.of(
            f_268745_, Set.of(DamageTypes.f_268631_, DamageTypes.f_268468_, DamageTypes.f_268546_, DamageTypes.f_268434_),
            f_268415_, Set.of(DamageTypes.EXPLOSION),
            f_268738_, Set.of(DamageTypes.GENERIC_KILL),
            f_268731_, Set.of(DamageTypes.f_268515_, DamageTypes.f_268530_, DamageTypes.f_268482_, DamageTypes.f_268679_),
            f_276146_, Set.of(DamageTypes.f_268671_, DamageTypes.f_268515_, DamageTypes.f_268530_, DamageTypes.f_268482_,
                    DamageTypes.GENERIC_KILL, DamageTypes.f_268468_, DamageTypes.f_268546_, DamageTypes.f_268434_));

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return new TagKey<>(DamageType.REGISTRY, new ResourceLocation("minecraft", name));
    }

    /** Whether a damage type is in a tag (projectile-ness is the source's, not the type's). */
    public static boolean contains(TagKey<DamageType> tag, ResourceKey<DamageType> type) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(type);
    }
}
