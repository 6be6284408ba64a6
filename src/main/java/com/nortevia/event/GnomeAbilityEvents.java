/*
 * Gnome-related combat rules on the server event bus. A death caused by an entity whose registry
 * key is in the imode namespace and whose path contains "gnome" gets a persistent no-loot flag.
 * Lowest-priority drop and experience handlers later read that flag to clear drops and zero
 * experience. A dying witch, warrior or king gnome calls boostForFallenAlly on each other living
 * warrior gnome nearby. Every 40 ticks, an evil mob with no target may pick the nearest healer
 * gnome it can target.
 */
package com.nortevia.event;

import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.KingGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.WarriorGnomeEntity;
import com.nortevia.entity.WitchGnomeEntity;

import java.util.Comparator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GnomeAbilityEvents {
    /**
     * Persistent-data key shared by the marking handler and both suppression handlers.
     */
    private static final String GNOME_ALLY_KILL_NO_LOOT_TAG = "iModeGnomeAllyKillNoLoot";

    private GnomeAbilityEvents() {
    }

    /**
     * HIGHEST makes the flag go onto the victim's persistent data before other death handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void markGnomeAllyKill(LivingDeathEvent event) {
        // Either the causing or the direct entity may be the gnome, so a kill where a gnome fills
        // only one of those roles is still marked.
        if (!isGnomeKillSource(event.getSource().m_7639_()) && !isGnomeKillSource(event.getSource().m_7640_())) {
            return;
        }
        event.getEntity().getPersistentData().m_128379_(GNOME_ALLY_KILL_NO_LOOT_TAG, true);
    }

    @SubscribeEvent
    public static void onGnomeAllyDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Healer gnome deaths do not trigger the boost; only the three listed types do.
        if (!(dead instanceof WitchGnomeEntity) && !(dead instanceof WarriorGnomeEntity) && !(dead instanceof KingGnomeEntity)) {
            return;
        }

        AABB area = dead.m_20191_().m_82400_(24.0);
        // The predicate excludes the dead entity, so a dying warrior gnome does not boost itself.
        for (WarriorGnomeEntity warrior : level.m_6443_(WarriorGnomeEntity.class, area, warrior -> warrior.m_6084_() && warrior != dead)) {
            warrior.boostForFallenAlly();
        }
    }

    @SubscribeEvent
    public static void keepHealerGnomesThreateningToEvilMobs(LivingEvent.LivingTickEvent event) {
        // The cheap checks come first: f_19797_ % 40 limits the search to one tick in 40 per mob,
        // and mobs that already have a m_5448_ target are skipped.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_() || mob.f_19797_ % 40 != 0 || mob.m_5448_() != null || !MobAlignment.isEvil(mob)) {
            return;
        }

        AABB area = mob.m_20191_().m_82377_(24.0, 8.0, 24.0);
        HealerGnomeEntity healer = mob.m_9236_().m_6443_(
                HealerGnomeEntity.class,
                area,
                healerGnome -> healerGnome.m_6084_() && MobAlignment.canTarget(mob, healerGnome))
            .stream()
            .min(Comparator.comparingDouble(mob::m_20280_))
            .orElse(null);
        // Only the nearest healer is tried; if it fails the m_148306_ check on m_21574_, the mob
        // stays untargeted this round and no farther healer is used.
        if (healer == null || !mob.m_21574_().m_148306_(healer)) {
            return;
        }
        mob.m_6710_(healer);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressGnomeAllyKillDrops(LivingDropsEvent event) {
        // LOWEST runs after other drop handlers, so drops they add are cleared as well.
        if (event.getEntity().getPersistentData().m_128471_(GNOME_ALLY_KILL_NO_LOOT_TAG)) {
            event.getDrops().clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressGnomeAllyKillExperience(LivingExperienceDropEvent event) {
        // LOWEST runs last, so any experience value set by earlier handlers is overridden with 0.
        if (event.getEntity().getPersistentData().m_128471_(GNOME_ALLY_KILL_NO_LOOT_TAG)) {
            event.setDroppedExperience(0);
        }
    }

    private static boolean isGnomeKillSource(Entity attacker) {
        if (attacker == null) {
            return false;
        }
        // Matching uses the registry key, so any imode entity type whose path contains "gnome"
        // counts; a null key returns false.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
        return key != null && "imode".equals(key.m_135827_()) && key.m_135815_().contains("gnome");
    }
}
