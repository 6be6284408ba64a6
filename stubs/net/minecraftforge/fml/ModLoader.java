// Stand-in for Forge: not the real ModLoader; only what the mod uses.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Finds the mod through META-INF/mods.toml and its @Mod class, constructs it with its mod bus,
 * registers its @Mod.EventBusSubscriber classes and runs the register and setup phases.
 */
public final class ModLoader {
    private final String modId;
    private final Path root;
    private final IEventBus modBus = new EventBus();
    private final List<ResourceKey<Level>> dimensions = new ArrayList<>();

    private ModLoader(String modId, Path root) {
        this.modId = modId;
        this.root = root;
    }

    public String modId() {
        return modId;
    }

    public IEventBus modBus() {
        return modBus;
    }

    /** The dimensions the mod declares under data/<namespace>/dimension/. */
    public List<ResourceKey<Level>> dimensions() {
        return dimensions;
    }

    public static ModLoader load(Dist dist) {
        FMLEnvironment.dist = dist;
        URL modsToml = ModLoader.class.getResource("/META-INF/mods.toml");
        if (modsToml == null) {
            throw new IllegalStateException("No META-INF/mods.toml on the class path");
        }
        try (InputStream in = modsToml.openStream()) {
            Config toml = new TomlParser().parse(in);
            List<Config> mods = toml.get("mods");
            // Only the first [[mods]] entry is used here, unlike Forge, which loads every mod that
            // mods.toml lists.
            String modId = mods.get(0).get("modId");
            ModLoader loader = new ModLoader(modId, Paths.get(modsToml.toURI()).getParent().getParent());
            loader.construct(dist);
            return loader;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void construct(Dist dist) throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.');
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError skipped) {
                    // A class the loader cannot see is not one of the mod's entry points.
                }
            }
        }
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        ModLoadingContext.get().setActiveModId(modId);
        Class<?> modClass = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class found"));
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            constructor.newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct " + modClass.getName(), exception.getCause() != null ? exception.getCause() : exception);
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !Arrays.asList(subscriber.value()).contains(dist)
                    || !(subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) {
                continue;
            }
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
        for (MappedRegistry<?> registry : BuiltInRegistries.all()) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
        }
        Path data = root.resolve("data");
        if (Files.isDirectory(data)) {
            try (Stream<Path> files = Files.walk(data)) {
                // Only files directly inside a folder named dimension count, and only their names
                // become level keys; the JSON is never read. The game instead parses each
                // dimension file, subfolders included, when data packs load.
                files.filter(f -> f.getParent().getFileName().toString().equals("dimension") && f.toString().endsWith(".json")).forEach(f -> {
                    String namespace = data.relativize(f).getName(0).toString();
                    String path = f.getFileName().toString().replace(".json", "");
                    dimensions.add(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(namespace, path)));
                });
            }
            // Only entity-type tags are read here, straight from the mod's data folder during
            // loading, while the game loads every kind of tag when data packs load.
            net.minecraft.tags.TagLoader.loadEntityTypeTags(data);
        }
    }

    /**
     * Loads each server config from world/serverconfig in the game folder; a missing file is
     * first copied from defaultconfigs/, else written from the spec's defaults, as for a new world.
     * Missing or invalid values are corrected to their defaults and written back.
     */
    public void loadServerConfigs() {
        // load never calls this, unlike Forge, which loads SERVER configs by itself as a server
        // starts, from that world's serverconfig folder.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            // This stub never loads COMMON or CLIENT configs, while Forge reads them from the
            // config folder as mods load.
            if (config.getType() != ModConfig.Type.SERVER) {
                continue;
            }
            Path file = FMLPaths.GAMEDIR.get().resolve("world").resolve("serverconfig").resolve(config.getFileName());
            Path defaults = FMLPaths.GAMEDIR.get().resolve("defaultconfigs").resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
                if (!Files.exists(file) && Files.exists(defaults)) {
                    Files.copy(defaults, file);
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
            data.load();
            ForgeConfigSpec spec = (ForgeConfigSpec) config.getSpec();
            if (spec.correct(data)) {
                data.save();
            }
            spec.acceptConfig(data);
        }
    }
}
