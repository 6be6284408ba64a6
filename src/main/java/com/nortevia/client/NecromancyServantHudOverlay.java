/*
 * Shows the servant count from NecromancyCountS2CPacket as a small badge near the bottom-right HUD
 * corner beside a fixed item icon. The count is the only state: update sets it, logout resets it
 * to zero, and the badge is drawn only while the count is above zero, so zero hides it.
 */
package com.nortevia.client;

import com.nortevia.network.packet.NecromancyCountS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NecromancyServantHudOverlay {
   private static final ItemStack ICON = new ItemStack(Items.f_42681_);
   private static int servantCount;

   private NecromancyServantHudOverlay() {
   }

   public static void update(NecromancyCountS2CPacket packet) {
      // Negative counts from the packet are treated as zero.
      servantCount = Math.max(0, packet.count());
   }

   public static void reset() {
      servantCount = 0;
   }

   @SubscribeEvent
   public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      reset();
   }

   @SubscribeEvent
   public static void onRenderGui(RenderGuiEvent.Post event) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (servantCount > 0 && !minecraft.f_91066_.f_92062_) {
         if (minecraft.f_91074_ != null) {
            GuiGraphics graphics = event.getGuiGraphics();
            int screenWidth = minecraft.m_91268_().m_85445_();
            int screenHeight = minecraft.m_91268_().m_85446_();
            // The badge sits 34 pixels from the right edge and 54 from the bottom; the two
            // rectangles are an outer layer and an inner one inset by a pixel, covering the
            // 16-pixel icon plus room for the number to its right.
            int x = screenWidth - 34;
            int y = screenHeight - 54;
            graphics.m_280509_(x - 3, y - 3, x + 16 + 15, y + 20, -871757812);
            graphics.m_280509_(x - 2, y - 2, x + 16 + 14, y + 19, -584836567);
            graphics.m_280480_(ICON, x, y);
            graphics.m_280056_(minecraft.f_91062_, Integer.toString(servantCount), x + 16 + 2, y + 6, 6674643, true);
         }
      }
   }
}
