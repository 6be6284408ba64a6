/*
 * Copies the bundled imode-server.toml resource into the game directory's defaultconfigs folder
 * when no regular file is there yet, creating the folder if needed. An existing file is never
 * replaced. A missing resource or an I/O failure is only logged, so the caller never receives an
 * exception.
 */
package com.nortevia.config;

import com.nortevia.IMode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Installs bundled iMode server defaults into the standard Forge defaultconfigs directory.
 */
public final class IModeServerConfigBootstrap {
    private static final String FILE_NAME = "imode-server.toml";
    private static final String RESOURCE_PATH = "/defaultconfigs/" + FILE_NAME;

    private IModeServerConfigBootstrap() { }

    public static void installBundledDefaults() {
        Path target = FMLPaths.GAMEDIR.get().resolve("defaultconfigs").resolve(FILE_NAME);
        if (Files.isRegularFile(target)) {
            return;
        }
        try (InputStream bundled = IModeServerConfigBootstrap.class.getResourceAsStream(RESOURCE_PATH)) {
            if (bundled == null) {
                IMode.LOGGER.warn("Bundled iMode server defaults are missing: {}", RESOURCE_PATH);
                return;
            }
            Files.createDirectories(target.getParent());
            // Without copy options this refuses an existing target and throws
            // FileAlreadyExistsException, which the first catch block ignores.
            Files.copy(bundled, target);
            IMode.LOGGER.info("Installed iMode server defaults at {}", target.toAbsolutePath());
        } catch (FileAlreadyExistsException alreadyExists) {
            // The file appeared after the check above; keep the existing one.
        } catch (IOException exception) {
            IMode.LOGGER.warn("Could not install bundled iMode server defaults at {}", target, exception);
        }
    }
}
