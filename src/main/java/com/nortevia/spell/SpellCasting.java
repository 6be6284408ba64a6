/*
 * Turns a server player's cast request into the effect of one SpellDefinition. It returns false
 * when the spell is refused and true otherwise. cast first computes the eye position, the look
 * vector and a Target from a 64-block ray, then switches on the spell. Most cases hand off to
 * SpellWorldEffectManager, while projectile cases spawn entities tagged through
 * SpellDamageScaling.markSpellEntity so their damage can be scaled later. Cases that reach past
 * the caster check ActiveDomeRegistry through blockedByDome, which also messages the player and
 * shows particles when it refuses.
 */
package com.nortevia.spell;

import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.entity.EnergyBoltEntity;
import com.nortevia.entity.SpellEffectProjectileEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SpellCasting {
    /**
     * Reach of the targeting ray and of its entity search box, in blocks; target also squares it
     * as the limit used when the ray misses.
     */
    private static final double RANGE = 64.0;

    private SpellCasting() {
    }

    /**
     * Passive spells fall through with no effect and still return true, so false means a dome
     * blocked the cast or PUPPET_CURSE or DEBT_OF_FLESH found no suitable entity. FIREBALL,
     * ENERGY_BOLT and the effect projectiles get no dome check here.
     */
    public static boolean cast(ServerLevel level, ServerPlayer player, SpellDefinition spell) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        // Computed once before the switch, even for spells that ignore it, so every targeted case
        // shares the same ray result.
        Target target = target(level, player, eye, look);
        switch (spell) {
            case FIREBALL -> {
                LargeFireball fireball = new LargeFireball(level, player, look.f_82479_, look.f_82480_, look.f_82481_, 1);
                // The fireball starts one look-length ahead of the eye rather than at the eye
                // itself.
                fireball.m_6034_(eye.f_82479_ + look.f_82479_, eye.f_82480_ + look.f_82480_, eye.f_82481_ + look.f_82481_);
                // Tagged before it is added to the level, so onProjectileImpact and onLivingHurt
                // can find the caster and spell id.
                SpellDamageScaling.markSpellEntity(fireball, player, SpellDefinition.FIREBALL);
                level.m_7967_(fireball);
            }
            case LIGHTNING -> {
                // The dome test uses the target point; each strike is tested again below because
                // the scatter can move it across a boundary.
                if (blockedByDome(level, player, eye, target.position())) return false;
                BlockPos base = BlockPos.m_274446_(target.position());
                for (int i = 0; i < 5; i++) {
                    // Five strikes: the first (i == 0) lands on base, and the other four are
                    // offset by m_188503_(5) - 2 on each horizontal axis, so a draw of 0 gives -2
                    // and a draw of 4 gives +2.
                    int dx = i == 0 ? 0 : level.f_46441_.m_188503_(5) - 2;
                    int dz = i == 0 ? 0 : level.f_46441_.m_188503_(5) - 2;
                    Vec3 pos = Vec3.m_82539_(base.m_7918_(dx, 0, dz));
                    // A strike whose path from the eye crosses a dome is skipped silently; the
                    // others still fall and the cast still returns true.
                    if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, eye, pos)) continue;
                    LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                    if (bolt != null) {
                        bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
                        bolt.m_20879_(player);
                        // Marked so onLivingHurt scales this strike's damage by the caster's
                        // multipliers.
                        SpellDamageScaling.markSpellEntity(bolt, player, SpellDefinition.LIGHTNING);
                        level.m_7967_(bolt);
                    }
                }
            }
            case WIND -> {
                // The candidate box is the caster's bounds stretched 18 blocks along look and
                // grown by 5 on every side; the checks below narrow it further.
                AABB box = player.m_20191_().m_82369_(look.m_82490_(18.0)).m_82400_(5.0);
                for (LivingEntity other : level.m_6443_(LivingEntity.class, box, entity -> entity != player && entity.m_6084_())) {
                    Vec3 center = other.m_20182_().m_82520_(0, other.m_20206_() * 0.5, 0);
                    Vec3 offset = center.m_82546_(eye);
                    // An entity is skipped when the m_82556_ of its offset from the eye exceeds
                    // 400.0, or when the m_82526_ of the normalized offset with look is below
                    // 0.55, which keeps only entities roughly ahead of the caster.
                    if (offset.m_82556_() > 400.0 || offset.m_82541_().m_82526_(look) < 0.55) {
                        continue;
                    }
                    if (ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, eye, center)) {
                        continue;
                    }
                    // The vertical push has a floor of 0.25. For a look y of -0.5, -0.5 * 1.4 +
                    // 0.25 = -0.45, so 0.25 is used instead and targets are never pushed downward.
                    other.m_5997_(look.f_82479_ * 2.2, Math.max(0.25, look.f_82480_ * 1.4 + 0.25), look.f_82481_ * 2.2);
                    other.f_19864_ = true;
                }
                level.m_8767_(ParticleTypes.f_123796_, eye.f_82479_ + look.f_82479_ * 2.0, eye.f_82480_ + look.f_82480_ * 2.0, eye.f_82481_ + look.f_82481_ * 2.0, 45, 2.0, 1.0, 2.0, 0.3);
            }
            case PROPULSION -> {
                // The dome check uses a point 8 blocks ahead of the player's position, not where
                // the 2.8 push actually ends.
                Vec3 projected = player.m_20182_().m_82549_(look.m_82490_(8.0));
                if (blockedByDome(level, player, player.m_20182_(), projected)) return false;
                player.m_20256_(look.m_82490_(2.8));
                player.f_19864_ = true;
                player.m_183634_();
            }
            case SUNBURN -> {
                if (blockedByDome(level, player, eye, target.position())) return false;
                SpellWorldEffectManager.addSunburn(level, target.position(), player);
            }
            case ENERGY_BOLT -> {
                EnergyBoltEntity bolt = new EnergyBoltEntity(level, player);
                bolt.m_6034_(eye.f_82479_ + look.f_82479_, eye.f_82480_ + look.f_82480_, eye.f_82481_ + look.f_82481_);
                bolt.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 2.0F, 0.0F);
                SpellDamageScaling.markSpellEntity(bolt, player, SpellDefinition.ENERGY_BOLT);
                level.m_7967_(bolt);
            }
            case CLONE -> SpellWorldEffectManager.spawnClones(level, player);
            case REDSTONE_SIGNAL -> SpellWorldEffectManager.placeRedstonePulse(level, player, BlockPos.m_274446_(target.position()));
            case POCKET_CHEST -> {
                // The menu is built on the same m_36327_ container the caster holds, and
                // closePocketChestAfter receives 200 so the menu is shut later.
                player.m_36327_().m_5856_(player);
                player.m_5893_(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.m_39237_(id, inventory, player.m_36327_()), Component.m_237113_("Pocket Chest")));
                SpellWorldEffectManager.closePocketChestAfter(level, player, 200);
            }
            case BLOOD_COMPASS -> SpellWorldEffectManager.showBloodCompass(level, player);
            case MIRROR_SWAP -> SpellWorldEffectManager.mirrorSwap(level, player);
            case GRAVITY_FALLS -> SpellWorldEffectManager.addGravityFalls(level, target.position(), player);
            case GRAVITY_FALLS_II -> shootEffectProjectile(level, player, eye, look, "gravity_reverse");
            case TIMELESS -> shootEffectProjectile(level, player, eye, look, "timeless");
            case ULTRA_GRAVITY -> SpellWorldEffectManager.addUltraGravity(level, target.position(), player);
            case AIR_FRYER -> SpellWorldEffectManager.airFryer(level, player, eye, look);
            case AURA_RELEASE -> SpellWorldEffectManager.auraRelease(level, player);
            case GRAVITY_WELL -> SpellWorldEffectManager.addGravityWell(level, target.position(), player);
            case MAGNETISM -> SpellWorldEffectManager.addMagnetism(level, target.position(), player);
            case PUPPET_CURSE -> {
                // Fails with no dome message when the target is not a Mob; because of the
                // short-circuit, the dome check only runs for Mob targets.
                if (!(target.entity() instanceof Mob mob) || blockedByDome(level, player, eye, target.position())) return false;
                SpellWorldEffectManager.addPuppetCurse(level, player, mob);
            }
            case WET_HANDS -> shootEffectProjectile(level, player, eye, look, "wet_hands");
            case DROUGHT_TOUCH -> {
                if (blockedByDome(level, player, eye, target.position())) return false;
                SpellWorldEffectManager.droughtTouch(level, target.position(), player);
            }
            case DEBT_OF_FLESH -> {
                // Requires a living target other than the caster; target already filters out the
                // caster, so living == player is a second guard.
                if (!(target.entity() instanceof LivingEntity living) || living == player || blockedByDome(level, player, eye, target.position())) return false;
                SpellWorldEffectManager.addDebtOfFlesh(level, player, living);
            }
            case WITCH_SIGHT -> SpellWorldEffectManager.addWitchSight(level, player);
            case CROW_SWARM -> {
                if (blockedByDome(level, player, eye, target.position())) return false;
                // A missing or non-living entity is passed as null, so the swarm relies on the
                // position alone.
                SpellWorldEffectManager.addCrowSwarm(level, player, target.entity() instanceof LivingEntity living ? living : null, target.position());
            }
            case CURE -> shootEffectProjectile(level, player, eye, look, "cure");
            case DEAGRO -> SpellWorldEffectManager.deagro(level, player);
            case FEATHER_STEPS -> SpellWorldEffectManager.addFeatherSteps(level, player);
            case MANA_ABSORPTION, MANA_ABSORPTION_II, MANA_ABSORPTION_III, MANA_ABSORPTION_IV,
                    MANA_SHIELD, INVISIBILITY, SECOND_HEART, COLD_FEET -> {
                // Passive spells have no active cast effect but still count as cast.
            }
        }
        return true;
    }

    /**
     * Spawns the effect projectile 0.7 look-lengths ahead of the eye with speed 1.75 and no
     * spread, then shows 10 particles, using a different particle type for gravity_reverse. These
     * projectiles are not marked for damage scaling.
     */
    private static void shootEffectProjectile(ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 look, String effect) {
        SpellEffectProjectileEntity projectile = new SpellEffectProjectileEntity(level, player, effect);
        projectile.m_6034_(eye.f_82479_ + look.f_82479_ * 0.7D, eye.f_82480_ + look.f_82480_ * 0.7D, eye.f_82481_ + look.f_82481_ * 0.7D);
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.75F, 0.0F);
        level.m_7967_(projectile);
        level.m_8767_("gravity_reverse".equals(effect) ? ParticleTypes.f_123789_ : ParticleTypes.f_123810_,
                eye.f_82479_ + look.f_82479_, eye.f_82480_ + look.f_82480_, eye.f_82481_ + look.f_82481_, 10, 0.18, 0.18, 0.18, 0.02);
    }

    /**
     * Returns false with no side effects when the path is clear; otherwise it notifies the caster
     * through m_5661_ and spawns 18 particles at the destination, so callers only need to return
     * false.
     */
    private static boolean blockedByDome(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 destination) {
        if (!ActiveDomeRegistry.crossesAnyActiveDomeBoundary(level, origin, destination)) return false;
        player.m_5661_(Component.m_237113_("A Defense Dome interrupts the spell.").m_130940_(ChatFormatting.AQUA), true);
        level.m_8767_(ParticleTypes.f_175830_, destination.f_82479_, destination.f_82480_, destination.f_82481_, 18, 0.3, 0.3, 0.3, 0.08);
        return true;
    }

    /**
     * Casts a block ray RANGE blocks along look, ignoring fluids, then searches along the same
     * line for living, m_6087_ entities other than the caster, no farther than the block hit. An
     * entity hit yields its mid-height point; otherwise the result is the block hit point, or the
     * ray end on a miss.
     */
    private static Target target(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 look) {
        Vec3 end = start.m_82549_(look.m_82490_(RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a miss the limit is RANGE * RANGE = 4096, on the same squared scale as m_82557_, so
        // entities behind a wall the ray hit are not chosen.
        double max = hit.m_6662_() == HitResult.Type.MISS ? RANGE * RANGE : start.m_82557_(hit.m_82450_());
        AABB box = player.m_20191_().m_82369_(look.m_82490_(RANGE)).m_82400_(1.5);
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, start, end, box, entity -> entity instanceof LivingEntity && entity.m_6087_() && entity != player, max);
        if (entityHit != null) {
            Entity target = entityHit.m_82443_();
            return new Target(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), target);
        }
        return new Target(hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_(), null);
    }

    /**
     * entity is null unless the ray found an entity.
     */
    private record Target(Vec3 position, Entity entity) {
    }
}
