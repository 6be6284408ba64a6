/*
 * Adds a fixed bonus drop to two entity types: when a CorruptedKnightEntity or SamuraiEntity dies,
 * one stack of 64 Items.f_42437_ is appended to the drop list. It is skipped when the level's
 * m_5776_() check is true or the entity carries the iModeNecromancyNoLoot persistent flag.
 */
package com.nortevia.loot;

import com.nortevia.entity.CorruptedKnightEntity;
import com.nortevia.entity.SamuraiEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DungeonBossDrops {
    private DungeonBossDrops() {}

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof CorruptedKnightEntity) && !(entity instanceof SamuraiEntity)) return;
        if (entity.m_9236_().m_5776_() || entity.getPersistentData().m_128471_("iModeNecromancyNoLoot")) return;

        // The stack spawns 0.35 above the entity's position. It is added on every qualifying
        // death, with no random roll.
        event.getDrops().add(new ItemEntity(entity.m_9236_(), entity.m_20185_(), entity.m_20186_() + 0.35D, entity.m_20189_(), new ItemStack(Items.f_42437_, 64)));
    }
}
