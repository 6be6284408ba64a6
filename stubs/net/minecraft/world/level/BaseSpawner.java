// Stand-in for Minecraft 1.20.1: not the real BaseSpawner; declares only what the mod uses.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** A mob spawner's settings: what it spawns and its delays, counts and ranges, kept as saved. */
public class BaseSpawner {
    private short delay = 20;
    private short minSpawnDelay = 200;
    private short maxSpawnDelay = 800;
    private short spawnCount = 4;
    private short maxNearbyEntities = 6;
    private short requiredPlayerRange = 16;
    private short spawnRange = 4;
    private CompoundTag spawnData = new CompoundTag();

    /** setEntityId: the spawner makes mobs of this type from now on */
    public void m_253197_(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        CompoundTag entity = new CompoundTag();
        if (id != null) {
            entity.m_128359_("id", id.toString());
        }
        spawnData = new CompoundTag();
        spawnData.m_128365_("entity", entity);
    }

    /** Reads the settings a saved spawner holds; keys that are missing keep their values. */
    public void load(CompoundTag tag) {
        if (tag.m_128425_("Delay", 99)) delay = tag.m_128448_("Delay");
        if (tag.m_128425_("MinSpawnDelay", 99)) minSpawnDelay = tag.m_128448_("MinSpawnDelay");
        if (tag.m_128425_("MaxSpawnDelay", 99)) maxSpawnDelay = tag.m_128448_("MaxSpawnDelay");
        if (tag.m_128425_("SpawnCount", 99)) spawnCount = tag.m_128448_("SpawnCount");
        if (tag.m_128425_("MaxNearbyEntities", 99)) maxNearbyEntities = tag.m_128448_("MaxNearbyEntities");
        if (tag.m_128425_("RequiredPlayerRange", 99)) requiredPlayerRange = tag.m_128448_("RequiredPlayerRange");
        if (tag.m_128425_("SpawnRange", 99)) spawnRange = tag.m_128448_("SpawnRange");
        if (tag.m_128425_("SpawnData", 10)) spawnData = tag.m_128469_("SpawnData").m_6426_();
    }

    /** Writes the settings under the keys load reads. */
    public CompoundTag save(CompoundTag tag) {
        tag.m_128376_("Delay", delay);
        tag.m_128376_("MinSpawnDelay", minSpawnDelay);
        tag.m_128376_("MaxSpawnDelay", maxSpawnDelay);
        tag.m_128376_("SpawnCount", spawnCount);
        tag.m_128376_("MaxNearbyEntities", maxNearbyEntities);
        tag.m_128376_("RequiredPlayerRange", requiredPlayerRange);
        tag.m_128376_("SpawnRange", spawnRange);
        tag.m_128365_("SpawnData", spawnData.m_6426_());
        return tag;
    }
}
