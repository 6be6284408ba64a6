/*
 * When a player dies, works out who killed them. If the killer is a ContractCollectorEntity or
 * HollowAngelEntity, it counts the kill through recordPlayerKill. Other killers, and deaths of
 * non-players, are ignored.
 */
package com.nortevia.event;

import com.nortevia.entity.ContractCollectorEntity;
import com.nortevia.entity.EnergyBoltEntity;
import com.nortevia.entity.HollowAngelEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class BossPlayerKillEvents {

    private BossPlayerKillEvents() {
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player)) return;

        Entity killer = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();

        // Credit energy bolt kills to the bolt's owner
        if (killer instanceof EnergyBoltEntity bolt) {
            // An m_7639_ bolt takes precedence over an m_7640_ bolt, and whatever m_19749_ returns
            // replaces the killer, so a bolt whose owner is neither boss type records nothing.
            killer = bolt.m_19749_();
        } else if (direct instanceof EnergyBoltEntity boltDirect) {
            killer = boltDirect.m_19749_();
        }

        if (killer instanceof ContractCollectorEntity collector) {
            collector.recordPlayerKill();
        } else if (killer instanceof HollowAngelEntity hollow) {
            hollow.recordPlayerKill();
        }
    }
}
