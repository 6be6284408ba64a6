// Stand-in for Forge: not the real MissingMappingsEvent; only what the mod uses.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Fired when a saved world names ids that no longer exist; a handler may remap them. */
public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registryKey, List<Mapping<?>> mappings) {
        this.registryKey = registryKey;
        this.mappings = mappings;
    }

    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        List<Mapping<T>> matching = new ArrayList<>();
        if (key.m_135782_().equals(registryKey.m_135782_())) {
            for (Mapping<?> mapping : mappings) {
                if (mapping.getKey().m_135827_().equals(namespace)) {
                    matching.add((Mapping<T>) mapping);
                }
            }
        }
        return matching;
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private T target;

        public Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /**
         * This stub stores the target with no checks, unlike Forge, whose remap rejects a null
         * target; here remap(null) leaves getTarget() null, the same as an entry that was never
         * remapped.
         */
        public void remap(T target) {
            this.target = target;
        }

        public T getTarget() {
            return target;
        }
    }
}
