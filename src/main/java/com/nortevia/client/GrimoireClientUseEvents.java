/*
 * Watches client use-key presses and, when a GrimoireItem is held and f_92090_.m_90857_() or
 * m_6144_() is also true, cancels the normal use and asks the server to open the grimoire menu for
 * that hand. Any other use press passes through untouched.
 */
package com.nortevia.client;

import com.nortevia.item.GrimoireItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.OpenGrimoireMenuC2SPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GrimoireClientUseEvents {
   private GrimoireClientUseEvents() {
   }

   @SubscribeEvent
   public static void onUseItem(InputEvent.InteractionKeyMappingTriggered event) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (event.isUseItem() && minecraft.f_91074_ != null) {
         InteractionHand hand = event.getHand();
         // If the event's hand is null or its item is not a GrimoireItem, the main hand is tried
         // first, then the off hand; with neither holding one the press is left alone.
         if (hand == null || !(minecraft.f_91074_.m_21120_(hand).m_41720_() instanceof GrimoireItem)) {
            if (minecraft.f_91074_.m_21205_().m_41720_() instanceof GrimoireItem) {
               hand = InteractionHand.MAIN_HAND;
            } else if (minecraft.f_91074_.m_21206_().m_41720_() instanceof GrimoireItem) {
               hand = InteractionHand.OFF_HAND;
            } else {
               return;
            }
         }

         if (minecraft.f_91066_.f_92090_.m_90857_() || minecraft.f_91074_.m_6144_()) {
            // Cancelling without a swing stops the normal item use on the client, so only the
            // packet naming the chosen hand reaches the server.
            event.setSwingHand(false);
            event.setCanceled(true);
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new OpenGrimoireMenuC2SPacket(hand));
         }
      }
   }
}
