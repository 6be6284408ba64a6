/*
 * Holds one mount-event handler on the Forge bus under the imode mod id; its body takes no action.
 */
package com.nortevia.event;

import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class WitchChairSeatEvents {
    private WitchChairSeatEvents() {}

    @SubscribeEvent
    public static void onDismount(EntityMountEvent event) {
    }
}
