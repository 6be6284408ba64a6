// Stand-in for Minecraft 1.20.1: not the real DimensionDataStorage; only what the mod uses.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. save() writes every dirty entry to its stored tag; data loaded
 * again after reload() comes back through the loader from that tag, as after a restart.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> stored = new HashMap<>();

    /** computeIfAbsent */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = stored.get(name);
            data = tag != null ? loader.apply(tag.m_128469_("data")) : factory.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData data = cache.get(name);
        if (data == null && stored.containsKey(name)) {
            data = loader.apply(stored.get(name).m_128469_("data"));
            cache.put(name, data);
        }
        return (T) data;
    }

    /** save */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                CompoundTag root = new CompoundTag();
                // Only the data tag is written here; Minecraft also adds a DataVersion and writes
                // a file.
                root.m_128365_("data", data.m_7176_(new CompoundTag()));
                stored.put(name, root);
                data.m_77760_(false);
            }
        });
    }

    /** Forgets the loaded objects, keeping what was saved: the next read loads from the saved tags. */
    public void reload() {
        cache.clear();
    }
}
