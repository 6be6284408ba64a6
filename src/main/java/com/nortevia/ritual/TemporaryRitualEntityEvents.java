/*
 * On each living tick, while rituals are enabled and the level's m_5776_ check is false, reads a
 * stored expiry from the entity's persistent data. It calls m_146870_ on the entity once the
 * level's m_46467_ value reaches that expiry.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;

import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class TemporaryRitualEntityEvents {
    /**
     * Persistent-data key holding the expiry value. Entities whose value is 0 or less are left
     * alone.
     */
    public static final String EXPIRE_TAG = "iModeRitualExpireAt";

    private TemporaryRitualEntityEvents() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        long expiry = event.getEntity().getPersistentData().m_128454_(EXPIRE_TAG);
        // The check uses >=, so an entity is caught even if the exact expiry tick was missed.
        if (expiry > 0L && event.getEntity().m_9236_().m_46467_() >= expiry) {
            event.getEntity().m_146870_();
        }
    }
}
