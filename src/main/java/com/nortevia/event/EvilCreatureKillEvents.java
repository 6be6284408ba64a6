/*
 * Withholds loot and experience from non-player victims killed by evil-aligned mobs, good fairies,
 * witch golems, sacred holy knights, celestial knights or hidden werewolf day forms. The death
 * handler puts the victim's UUID in a shared static set. The drops handler clears drops while the
 * UUID is present. The experience handler, at lowest priority, zeroes experience and removes the
 * entry. The order death, drops, experience matters, because only the experience step clears the
 * set.
 */
package com.nortevia.event;

import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.GoodFairyEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.entity.WitchGolemEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EvilCreatureKillEvents {
    // Victims whose drops and experience are withheld; entries are cleared on the experience drop
    private static final Set<UUID> SUPPRESS_REWARDS_FOR = new HashSet<>();

    private EvilCreatureKillEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Players keep their drops whatever killed them.
        if (victim instanceof Player) {
            return;
        }

        Entity source = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        // The causing entity is preferred; the direct entity is used only when the causing one is
        // not living.
        LivingEntity killer = source instanceof LivingEntity livingSource ? livingSource
            : direct instanceof LivingEntity livingDirect ? livingDirect
                : null;

        // Kills with no living killer, and self-kills, leave rewards alone.
        if (killer == null || killer == victim) {
            return;
        }

        if (suppressesVictimRewards(killer)) {
            // Adding a UUID that is already in the set changes nothing, so repeated death events
            // for one victim are harmless.
            SUPPRESS_REWARDS_FOR.add(victim.m_20148_());
        }
    }

    private static boolean suppressesVictimRewards(LivingEntity killer) {
        return MobAlignment.isEvil(killer)
            || killer instanceof GoodFairyEntity
            || killer instanceof WitchGolemEntity
            || killer instanceof SacredHolyKnightEntity
            || killer instanceof CelestialKnightEntity
            || WerewolfVillageEvents.isHiddenWerewolfDayForm(killer);
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Uses contains and not remove, because the entry must survive until the experience event
        // reads it.
        if (SUPPRESS_REWARDS_FOR.contains(event.getEntity().m_20148_())) {
            event.getDrops().clear();
        }
    }

    // Lowest, as the other experience suppressors: zone scaling sets the experience from the original.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        // remove returns true only when the UUID was present, so one call both tests and clears
        // the entry.
        if (SUPPRESS_REWARDS_FOR.remove(event.getEntity().m_20148_())) {
            event.setDroppedExperience(0);
        }
    }
}
