// Stand-in for Minecraft 1.20.1: not the real Resource; declares only what the mod uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** A resource file on the class path. */
public class Resource {
    private final String path;

    public Resource(String path) {
        this.path = path;
    }

    /** open */
    public InputStream m_215507_() throws IOException {
        InputStream input = Resource.class.getClassLoader().getResourceAsStream(path);
        if (input == null) {
            throw new IOException("missing resource " + path);
        }
        return input;
    }
}
