package com.nortevia.client;

import com.nortevia.network.packet.WitchSightHoverS2CPacket;
import com.nortevia.network.packet.WitchSightHudS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The witch sight HUD: while the server keeps it refreshed it marks the screen and shows the hover
 * text the server sends for what the player looks at. Spirit rendering and spirit particles read
 * isActive().
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WitchSightHudOverlay {
   /**
    * Client ticks the sight has left; it counts as on only while this is above 0.
    */
   private static int ticksLeft;
   private static String hoverText = "";
   /**
    * Runs down on its own clock; the hover line shows only while both counters are above 0.
    */
   private static int hoverTicksLeft;

   private WitchSightHudOverlay() {
   }

   /**
    * Each packet sets the time left; a duration of 0 turns the sight off at once, and the hover
    * text goes with it.
    */
   public static void activate(WitchSightHudS2CPacket packet) {
      // A negative duration is clamped to 0, so it also turns the sight off.
      ticksLeft = Math.max(0, packet.durationTicks());
      if (ticksLeft == 0) {
         hoverText = "";
         hoverTicksLeft = 0;
      }
   }

   /**
    * Blank text or a zero duration clears the hover line.
    */
   public static void showHover(WitchSightHoverS2CPacket packet) {
      hoverText = packet.text();
      hoverTicksLeft = hoverText.isBlank() ? 0 : packet.durationTicks();
   }

   public static boolean isActive() {
      return ticksLeft > 0;
   }

   /** The hover text on show, or an empty string. */
   public static String hoverText() {
      // Once the sight ends the hover line hides, even if hover ticks remain.
      return isActive() && hoverTicksLeft > 0 ? hoverText : "";
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      // The tick event fires at both phases; counting only at END takes one tick off per game
      // tick.
      if (event.phase != TickEvent.Phase.END) return;
      if (ticksLeft > 0) ticksLeft--;
      if (hoverTicksLeft > 0) hoverTicksLeft--;
   }

   @SubscribeEvent
   public static void onRenderGui(RenderGuiEvent.Post event) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (!isActive() || minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null) return;
      GuiGraphics graphics = event.getGuiGraphics();
      int screenWidth = minecraft.m_91268_().m_85445_();
      int screenHeight = minecraft.m_91268_().m_85446_();
      // A thin violet frame around the screen while the sight lasts.
      int frame = 0x558661C7;
      graphics.m_280509_(0, 0, screenWidth, 2, frame);
      graphics.m_280509_(0, screenHeight - 2, screenWidth, screenHeight, frame);
      // The side strips run from 2 to height - 2, so the translucent corners are not painted twice
      // and darker.
      graphics.m_280509_(0, 2, 2, screenHeight - 2, frame);
      graphics.m_280509_(screenWidth - 2, 2, screenWidth, screenHeight - 2, frame);
      graphics.m_280056_(minecraft.f_91062_, "Witch Sight", 8, 8, 0xD6C5D6, true);
      String hover = hoverText();
      if (!hover.isEmpty()) {
         // The hover line sits just below the crosshair.
         int x = screenWidth / 2 - minecraft.f_91062_.m_92895_(hover) / 2;
         // 12 pixels below the screen centre, with the text centred on its width.
         graphics.m_280056_(minecraft.f_91062_, hover, x, screenHeight / 2 + 12, 0xD6C5D6, true);
      }
   }
}
