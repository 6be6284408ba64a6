/*
 * Cancels attacks between mobs that MobAlignment treats as permanent allies. An attacking mob
 * whose current target was that ally drops the target. Attacks go through unchanged when the
 * attacker is not a living entity or is a BarbarianEntity. They also go through when either side
 * is a necromancy servant or has the iModeContractAlly persistent flag.
 */
package com.nortevia.event;

import com.nortevia.entity.BarbarianEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.necromancy.NecromancyServantData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EvilAllianceEvents {
    private EvilAllianceEvents() {
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        Entity source = event.getSource().m_7639_();
        // Damage with no living causing entity is never filtered.
        if (!(source instanceof LivingEntity attacker)) {
            return;
        }
        // Barbarians are exempt as attackers, so they can still hit mobs that would count as their
        // allies.
        if (attacker instanceof BarbarianEntity) {
            return;
        }

        LivingEntity victim = event.getEntity();
        // Necromancy servants and contract allies on either side also bypass the alliance rule.
        if (NecromancyServantData.isServant(attacker) || NecromancyServantData.isServant(victim)
                || attacker.getPersistentData().m_128471_("iModeContractAlly") || victim.getPersistentData().m_128471_("iModeContractAlly")) {
            return;
        }
        if (MobAlignment.arePermanentAllies(attacker, victim)) {
            event.setCanceled(true);
            // The target is cleared and navigation stopped only when the victim is the mob's
            // current m_5448_ target, so a mob aimed at someone else keeps that target.
            if (attacker instanceof Mob mob && mob.m_5448_() == victim) {
                mob.m_6710_(null);
                mob.m_21573_().m_26573_();
            }
        }
    }
}
