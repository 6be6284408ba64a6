// Stand-in for Forge: not the real ModConfig; only what the mod uses.
package net.minecraftforge.fml.config;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    private final Type type;
    private final IConfigSpec<?> spec;
    private final String modId;

    /**
     * Stores these only; Forge's constructor also registers the config with ConfigTracker.
     */
    public ModConfig(Type type, IConfigSpec<?> spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec<?> getSpec() {
        return spec;
    }

    public String getFileName() {
        return modId + "-" + type.extension() + ".toml";
    }
}
