// Stand-in for Forge: not the real IForgeRegistry; only what the mod uses.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getKey(V value);

    V getValue(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
}
