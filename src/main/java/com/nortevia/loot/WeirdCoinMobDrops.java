/*
 * Gives any Mob a small chance to drop Weird Coins on death, scaled by looting level and by the
 * reward zone from ZoneDifficultyEvents. Untargetable utility entities and mobs carrying the
 * necromancy no-loot flag are skipped. The handler first computes a capped chance and rolls once
 * to decide whether anything drops, then rolls up to twice more for extra coins.
 */
package com.nortevia.loot;

import com.nortevia.difficulty.ProgressionDifficulty;
import com.nortevia.difficulty.ZoneDifficultyEvents;
import com.nortevia.entity.MobAlignment;
import com.nortevia.registry.ModItems;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeirdCoinMobDrops {
    /**
     * The per-kill chance before scaling; each looting level adds CHANCE_PER_LOOTING_LEVEL on top.
     */
    private static final float BASE_CHANCE = 0.0125F;
    private static final float CHANCE_PER_LOOTING_LEVEL = 0.0035F;

    private WeirdCoinMobDrops() {}

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (MobAlignment.isUntargetableUtilityEntity(mob) || mob.getPersistentData().m_128471_("iModeNecromancyNoLoot")) return;

        int rewardZone = ZoneDifficultyEvents.getRewardZone(mob);
        // Zone-scaled bosses use the zone power multiplier and other mobs use the loot multiplier.
        // A negative zone is clamped to 0 for these lookups but stays raw in the count rolls
        // below.
        double rewardMultiplier = ZoneDifficultyEvents.isZoneScaledBoss(mob)
                ? ProgressionDifficulty.zonePowerMultiplier(Math.max(0, rewardZone))
                : ProgressionDifficulty.lootMultiplier(Math.max(0, rewardZone));
        float zoneMultiplier = (float) Math.min(2.5D, rewardMultiplier);
        // Example: looting 3 gives 0.0125 + 3 × 0.0035 = 0.023, and a zone multiplier of 2.0 makes
        // that 0.046, under the 0.060 cap. The multiplier itself is capped at 2.5 first.
        float chance = Math.min(0.060F, (BASE_CHANCE + Math.max(0, event.getLootingLevel()) * CHANCE_PER_LOOTING_LEVEL) * zoneMultiplier);
        if (mob.m_217043_().m_188501_() >= chance) return;

        int count = 1;
        // The bonus-coin odds start at 0.12 and grow 0.025 per zone (zone 9 gives 0.345), hitting
        // the 0.35 cap from zone 10. Zone 7 and above adds a second 10% roll, so a drop holds at
        // most 3 coins.
        if (mob.m_217043_().m_188501_() < Math.min(0.35F, 0.12F + rewardZone * 0.025F)) count++;
        if (rewardZone >= 7 && mob.m_217043_().m_188501_() < 0.10F) count++;

        event.getDrops().add(new ItemEntity(mob.m_9236_(), mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), new ItemStack(ModItems.WEIRD_COIN.get(), count)));
    }
}
