/*
 * Gives SacredHolyKnightEntity, AngelEntity, CelestialKnightEntity and CelestialHealerEntity a 35%
 * chance to drop one HOLY_BLOOD on death, unless the iModeNecromancyNoLoot flag is set. The event
 * handler chooses the item and the odds, and maybeDrop does the level check, rolls and appends the
 * item entity.
 */
package com.nortevia.loot;

import com.nortevia.entity.AngelEntity;
import com.nortevia.entity.CelestialHealerEntity;
import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.registry.ModItems;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EssenceMobDrops {
    private EssenceMobDrops() {}

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.getPersistentData().m_128471_("iModeNecromancyNoLoot")) return;

        if (entity instanceof SacredHolyKnightEntity ||
                entity instanceof AngelEntity ||
                entity instanceof CelestialKnightEntity ||
                entity instanceof CelestialHealerEntity) {
            maybeDrop(event, ModItems.HOLY_BLOOD.get(), 0.35F, 1);
        }
    }

    /**
     * Appends count of item (at least 1, so a zero or negative count still drops one) 0.35 above
     * the entity. This happens only when the level's m_5776_() is false and the m_188501_() roll
     * is below chance. With chance 0.35, a roll of 0.34 drops and a roll of 0.35 does not.
     */
    private static void maybeDrop(LivingDropsEvent event, Item item, float chance, int count) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || entity.m_217043_().m_188501_() >= chance) return;
        event.getDrops().add(new ItemEntity(entity.m_9236_(), entity.m_20185_(), entity.m_20186_() + 0.35D, entity.m_20189_(), new ItemStack(item, Math.max(1, count))));
    }
}
