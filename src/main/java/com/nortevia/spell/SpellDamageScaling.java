/*
 * Tags spell-made entities with the casting player and spell id in persistent data, then uses
 * those tags to scale damage by the caster's progression and possession multipliers.
 * markSpellEntity writes the tags at spawn. onLivingHurt later finds a marked direct or causing
 * entity in a DamageSource and rescales the amount. onProjectileImpact adds a flat direct hit for
 * spell fireballs, once per projectile, and hurt lets other spell code deal scaled damage from
 * just a caster id.
 */
package com.nortevia.spell;

import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.progression.PlayerProgressionApi;
import com.nortevia.progression.PlayerProgressionBalance;
import com.nortevia.spirit.SpiritPossessionEffects;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellDamageScaling {
    /**
     * Persistent-data keys: SPELL_ENTITY_TAG is the marker every lookup checks, while the caster
     * and id keys record who cast what.
     */
    private static final String SPELL_ENTITY_TAG = "iModePlayerSpellDamage";
    private static final String SPELL_CASTER_TAG = "iModePlayerSpellCaster";
    private static final String SPELL_ID_TAG = "iModePlayerSpellId";
    private static final String DIRECT_IMPACT_APPLIED_TAG = "iModeSpellDirectImpactApplied";

    /** Flat damage a spell Fireball deals to the entity it hits directly. */
    private static final float FIREBALL_DIRECT_IMPACT_DAMAGE = 8.0F;

    private SpellDamageScaling() {
    }

    /**
     * Does nothing when any argument is null, which leaves the entity unmarked so its damage is
     * never scaled.
     */
    public static void markSpellEntity(Entity entity, ServerPlayer caster, SpellDefinition spell) {
        if (entity == null || caster == null || spell == null) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        data.m_128379_(SPELL_ENTITY_TAG, true);
        data.m_128362_(SPELL_CASTER_TAG, caster.m_20148_());
        data.m_128359_(SPELL_ID_TAG, spell.id());
    }

    public static ServerPlayer playerSpellCaster(DamageSource source) {
        return playerSpellCaster(spellCarrier(source));
    }

    /**
     * Looks up the stored caster id through the server's player list on every call. A carrier
     * outside a ServerLevel, or one without a caster tag, gives null.
     */
    private static ServerPlayer playerSpellCaster(Entity carrier) {
        if (!(carrier != null && carrier.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        CompoundTag data = carrier.getPersistentData();
        if (!data.m_128403_(SPELL_CASTER_TAG)) {
            return null;
        }
        return level.m_7654_().m_6846_().m_11259_(data.m_128342_(SPELL_CASTER_TAG));
    }

    public static boolean isPlayerSpellDamage(DamageSource source) {
        return spellCarrier(source) != null;
    }

    /**
     * Multiplies the base by three separate multipliers: a base of 8 with 1.5, 1.0 and 1.2 gives
     * 14.4. A null caster returns the base unchanged, and a non-positive base returns 0, so -3
     * becomes 0.
     */
    public static float scaleBaseDamage(ServerPlayer caster, float baseDamage) {
        if (caster == null || baseDamage <= 0.0F) {
            return Math.max(0.0F, baseDamage);
        }
        double progression = PlayerProgressionBalance.spellDamageMultiplier(PlayerProgressionApi.getLevel(caster));
        double typedPossession = EvilSpiritPossessionHooks.spellDamageMultiplier(caster);
        double wanderingPossession = SpiritPossessionEffects.spellDamageMultiplier(caster);
        return (float) Math.max(0.0D, baseDamage * progression * typedPossession * wanderingPossession);
    }

    /**
     * The caster lookup picks the source. With no caster id or no matching player, damage is
     * unscaled and uses the m_269425_ source. A caster in this level gives scaled damage
     * attributed to the caster. A caster in another level gives scaled damage with the m_269425_
     * source.
     */
    public static boolean hurt(ServerLevel level, UUID casterId, LivingEntity target, float baseDamage) {
        if (target == null || !target.m_6084_() || baseDamage <= 0.0F) {
            return false;
        }
        ServerPlayer caster = casterId == null ? null : level.m_7654_().m_6846_().m_11259_(casterId);
        if (caster == null) {
            return target.m_6469_(level.m_269111_().m_269425_(), baseDamage);
        }
        float scaled = scaleBaseDamage(caster, baseDamage);
        if (caster.m_9236_() == level) {
            return target.m_6469_(level.m_269111_().m_269104_(caster, caster), scaled);
        }
        return target.m_6469_(level.m_269111_().m_269425_(), scaled);
    }

    public static boolean hurt(ServerLevel level, ServerPlayer caster, LivingEntity target, float baseDamage) {
        return hurt(level, caster == null ? null : caster.m_20148_(), target, baseDamage);
    }

    /**
     * Runs at LOWEST priority so it sees the impact result other handlers settled on, and adds
     * damage only when that result still allows hitting the entity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.getImpactResult() == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY
                || event.getImpactResult() == ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE) {
            return;
        }
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof LivingEntity target)
                || !(event.getProjectile().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity projectile = event.getProjectile();
        CompoundTag data = projectile.getPersistentData();
        // Only marked fireballs get the direct hit, and DIRECT_IMPACT_APPLIED_TAG limits it to one
        // per projectile even if several impact events fire.
        if (!data.m_128471_(SPELL_ENTITY_TAG)
                || !SpellDefinition.FIREBALL.id().equals(data.m_128461_(SPELL_ID_TAG))
                || data.m_128471_(DIRECT_IMPACT_APPLIED_TAG)) {
            return;
        }
        ServerPlayer caster = playerSpellCaster(projectile);
        // A caster is never hurt by the direct hit of their own fireball.
        if (caster == null || target == caster) {
            return;
        }
        // The flag is set before damage is dealt, so any later impact event for this projectile
        // returns early.
        data.m_128379_(DIRECT_IMPACT_APPLIED_TAG, true);
        hurt(level, caster, target, FIREBALL_DIRECT_IMPACT_DAMAGE);
    }

    /**
     * Scales damage from sources whose direct or causing entity carries the spell marker,
     * such as Energy Bolt and Lightning.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Events that are already cancelled or carry no damage are left untouched.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        ServerPlayer caster = playerSpellCaster(event.getSource());
        if (caster == null) {
            return;
        }
        event.setAmount(scaleBaseDamage(caster, event.getAmount()));
    }

    /**
     * The direct entity is checked first, so a marked projectile is used ahead of its owner; the
     * causing entity is the fallback.
     */
    private static Entity spellCarrier(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity direct = source.m_7640_();
        if (isMarkedSpellEntity(direct)) {
            return direct;
        }
        Entity causing = source.m_7639_();
        return isMarkedSpellEntity(causing) ? causing : null;
    }

    private static boolean isMarkedSpellEntity(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(SPELL_ENTITY_TAG);
    }
}
