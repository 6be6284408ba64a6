// Stand-in for Minecraft 1.20.1: not the real ResourceManager; declares only what the mod uses.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resources on the class path, under assets/NAMESPACE/PATH. */
public class ResourceManager {
    /** getResource */
    public Optional<Resource> m_213713_(ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        if (ResourceManager.class.getClassLoader().getResource(path) == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource(path));
    }
}
