// Stand-in for Forge: not the real FMLPaths; only what the mod uses.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The game folder: the imode.gameDir system property, or run/ under the working folder. */
    private static final Supplier<Path> ROOT = () -> Paths.get(System.getProperty("imode.gameDir", "run")).toAbsolutePath().normalize();

    public Path get() {
        return relative.isEmpty() ? ROOT.get() : ROOT.get().resolve(relative);
    }
}
