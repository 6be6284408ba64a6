// Stand-in for Minecraft 1.20.1: not the real MobSpawnType; declares only what the mod uses.
package net.minecraft.world.entity;

/**
 * Game ordinals differ.
 */
public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    REINFORCEMENT,
    CONVERSION,
    EVENT,
    SPAWN_EGG,
    COMMAND,
    MOB_SUMMONED
}
