/*
 * Runs on every living-entity tick and makes mobs drop targets they should not hold. A mob aimed
 * at itself, at a permanent ally, or at anything MobAlignment.canTarget rejects has null passed to
 * m_6710_, and then m_26573_ is called on its m_21573_ result.
 */
package com.nortevia.event;

import com.nortevia.entity.MobAlignment;
import com.nortevia.necromancy.NecromancyServantData;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AllyTargetingEvents {
    private AllyTargetingEvents() {
    }

    @SubscribeEvent
    public static void clearInvalidAllyTargets(LivingEvent.LivingTickEvent event) {
        // Non-mob entities are ignored, as is any tick where the mob's m_9236_ result reports
        // m_5776_ true.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().m_5776_()) {
            return;
        }

        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }

        // Necromancy servants and contract allies keep whatever target they have. This applies
        // whether the servant or ally is the attacker or the one being targeted.
        if (NecromancyServantData.isServant(mob) || NecromancyServantData.isServant(target)
                || mob.getPersistentData().m_128471_("iModeContractAlly") || target.getPersistentData().m_128471_("iModeContractAlly")) {
            return;
        }

        // The servant and contract-ally exemption returns first, so such a mob keeps its target
        // even when it targets itself.
        if (target == mob
                || MobAlignment.arePermanentAllies(mob, target)
                || !MobAlignment.canTarget(mob, target)) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }
}
