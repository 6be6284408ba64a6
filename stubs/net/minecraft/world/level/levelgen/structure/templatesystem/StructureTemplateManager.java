// Stand-in for Minecraft 1.20.1: not the real StructureTemplateManager; declares only what the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Structure templates by name, read once from data/<namespace>/structures/<path>.nbt on the class path. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();

    /** get: the template, or empty when no such file ships */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        // Only the class path is read; Minecraft also reads data packs and generated structures.
        try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            CompoundTag tag = NbtIo.m_128939_(in);
            StructureTemplate template = new StructureTemplate();
            template.m_74638_(tag);
            return Optional.of(template);
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
