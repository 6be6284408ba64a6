// Stand-in for Minecraft 1.20.1: not the real DamageSources; only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The damage sources of a level. */
public class DamageSources {
    /** magic */
    public DamageSource m_269425_() {
        return new DamageSource(DamageTypes.f_268515_);
    }

    /** explosion(direct, causing) */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.EXPLOSION, direct, causing);
    }

    /** genericKill */
    public DamageSource m_287172_() {
        return new DamageSource(DamageTypes.GENERIC_KILL);
    }

    /** generic */
    public DamageSource m_269264_() {
        return new DamageSource(DamageTypes.GENERIC);
    }

    private static final DamageSources INSTANCE = new DamageSources();

    /** The sources of a level (the stand-in's are the same for every level). */
    public static DamageSources of(Level level) {
        return INSTANCE;
    }

    /** onFire */
    public DamageSource m_269387_() {
        return new DamageSource(DamageTypes.f_268468_);
    }

    /** cactus */
    public DamageSource m_269047_() {
        return new DamageSource(DamageTypes.CACTUS);
    }

    /** fall */
    public DamageSource m_268989_() {
        return new DamageSource(DamageTypes.f_268671_);
    }

    /** wither */
    public DamageSource m_269251_() {
        return new DamageSource(DamageTypes.f_268482_);
    }

    /** mobAttack */
    public DamageSource m_269333_(LivingEntity mob) {
        // A player gets the player type here; Minecraft's mobAttack always uses the mob type.
        return new DamageSource(mob instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK, mob, mob);
    }

    /** playerAttack */
    public DamageSource m_269075_(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
    }

    /** thorns */
    public DamageSource m_269374_(Entity source) {
        return new DamageSource(DamageTypes.THORNS, source, source);
    }

    /** indirectMagic */
    public DamageSource m_269104_(Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.f_268530_, direct, causing);
    }

    /** fireball(fireball, owner) */
    public DamageSource fireball(Entity fireball, Entity owner) {
        // A null owner stays fireball, unlike Minecraft.
        return new DamageSource(DamageTypes.FIREBALL, fireball, owner);
    }
}
