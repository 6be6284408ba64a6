// Stand-in for Minecraft 1.20.1: not the real TagLoader; loads only entity type tags from the data folder.
package net.minecraft.tags;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** Reads data/NAMESPACE/tags/entity_types/PATH.json ("values": entity ids) into the entity types' tags. */
public final class TagLoader {
    private static final Pattern VALUES = Pattern.compile("\"values\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("\"([^\"#]+)\"");

    private TagLoader() {
    }

    /**
     * Unlike Minecraft's loader, this reads only entity type tags, and by regex rather than a JSON
     * parser. Entries starting with # (tag references) are not followed, and ids the registry
     * returns null for are skipped without error.
     */
    public static void loadEntityTypeTags(Path data) {
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")
                    && f.getParent().getFileName().toString().equals("entity_types")
                    && f.getParent().getParent().getFileName().toString().equals("tags")).toList()) {
                String namespace = data.relativize(file).getName(0).toString();
                String path = file.getFileName().toString().replace(".json", "");
                TagKey<EntityType<?>> tag = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(namespace, path));
                Matcher values = VALUES.matcher(Files.readString(file));
                if (!values.find()) {
                    continue;
                }
                Matcher id = ID.matcher(values.group(1));
                while (id.find()) {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id.group(1)));
                    if (type != null) {
                        type.addTag(tag);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
