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

    /** Each folder of that name at the top of the class path, in a directory or a jar, as a path to walk. */
    public static java.util.List<java.nio.file.Path> classPathFolders(String name) throws java.io.IOException, java.net.URISyntaxException {
        java.util.List<java.nio.file.Path> folders = new java.util.ArrayList<>();
        java.util.Enumeration<java.net.URL> roots = ResourceManager.class.getClassLoader().getResources(name);
        while (roots.hasMoreElements()) {
            java.net.URI uri = roots.nextElement().toURI();
            if ("jar".equals(uri.getScheme())) {
                java.nio.file.FileSystem jar;
                try {
                    jar = java.nio.file.FileSystems.newFileSystem(uri, java.util.Map.of());
                } catch (java.nio.file.FileSystemAlreadyExistsException exists) {
                    jar = java.nio.file.FileSystems.getFileSystem(uri);
                }
                folders.add(jar.getPath(name));
            } else {
                folders.add(java.nio.file.Path.of(uri));
            }
        }
        return folders;
    }
}
