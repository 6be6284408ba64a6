// Stand-in for Forge: not the real ModLoadingContext; only what the mod uses.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    /**
     * One instance for all threads, unlike Forge, which keeps a context per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeModId = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void setActiveModId(String modId) {
        activeModId = modId;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        configs.add(new ModConfig(type, spec, activeModId));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }
}
