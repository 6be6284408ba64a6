// Stand-in for Minecraft 1.20.1: not the real DamageTypes; declares only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;

/**
 * Keys for some vanilla damage types; MOB_ATTACK and PLAYER_ATTACK use the paths mob and player
 * here, whereas Minecraft names them mob_attack and player_attack.
 */
public interface DamageTypes {
    /** IN_FIRE */
    ResourceKey<DamageType> f_268631_ = DamageType.key("in_fire");
    /** ON_FIRE */
    ResourceKey<DamageType> f_268468_ = DamageType.key("on_fire");
    /** LAVA */
    ResourceKey<DamageType> f_268546_ = DamageType.key("lava");
    /** HOT_FLOOR */
    ResourceKey<DamageType> f_268434_ = DamageType.key("hot_floor");
    /** FALL */
    ResourceKey<DamageType> f_268671_ = DamageType.key("fall");
    /** MAGIC */
    ResourceKey<DamageType> f_268515_ = DamageType.key("magic");
    /** INDIRECT_MAGIC */
    ResourceKey<DamageType> f_268530_ = DamageType.key("indirect_magic");
    /** WITHER */
    ResourceKey<DamageType> f_268482_ = DamageType.key("wither");
    /** DRAGON_BREATH */
    ResourceKey<DamageType> f_268679_ = DamageType.key("dragon_breath");
    /** GENERIC */
    ResourceKey<DamageType> GENERIC = DamageType.key("generic");
    /** GENERIC_KILL */
    ResourceKey<DamageType> GENERIC_KILL = DamageType.key("generic_kill");
    /** MOB_ATTACK */
    ResourceKey<DamageType> MOB_ATTACK = DamageType.key("mob");
    /** PLAYER_ATTACK */
    ResourceKey<DamageType> PLAYER_ATTACK = DamageType.key("player");
    /** THORNS */
    ResourceKey<DamageType> THORNS = DamageType.key("thorns");
    /** CACTUS */
    ResourceKey<DamageType> CACTUS = DamageType.key("cactus");
    /** EXPLOSION */
    ResourceKey<DamageType> EXPLOSION = DamageType.key("explosion");
    /** FIREBALL */
    ResourceKey<DamageType> FIREBALL = DamageType.key("fireball");
}
