/*
 * Plays a brief HUD animation started by trigger: ten small shapes appear left to right, each
 * hopping once, and fade as the countdown runs out. Each drawing RenderGuiEvent.Post lowers
 * ticksLeft by one, so the length is counted in rendered frames, and frames skipped by the early
 * checks pause it.
 */
package com.nortevia.client;

import com.nortevia.network.packet.HeartHudPulseS2CPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HeartHudPulseOverlay {
   private static int ticksLeft;
   private static int maxTicks = 28;

   private HeartHudPulseOverlay() {
   }

   public static void trigger(HeartHudPulseS2CPacket packet) {
      // A floor of 10 leaves room for the first icon's full 10-step hop.
      maxTicks = Math.max(10, packet.ticks());
      ticksLeft = maxTicks;
   }

   @SubscribeEvent
   public static void onRenderGui(RenderGuiEvent.Post event) {
      Minecraft minecraft = Minecraft.m_91087_();
      if (ticksLeft > 0 && !minecraft.f_91066_.f_92062_) {
         if (minecraft.f_91074_ != null) {
            GuiGraphics graphics = event.getGuiGraphics();
            int screenWidth = minecraft.m_91268_().m_85445_();
            int screenHeight = minecraft.m_91268_().m_85446_();
            int baseX = screenWidth / 2 - 91;
            int baseY = screenHeight - 39;
            float life = (float)ticksLeft / (float)Math.max(1, maxTicks);
            int alpha = Mth.m_14045_((int)(life * 220.0F), 0, 220);
            int color = alpha << 24 | 16730807;
            int count = 10;
            // One more icon joins every 2 frames, capped at 10: with maxTicks 28 and ticksLeft 20,
            // 8 frames have passed, so 8/2+1 = 5 icons show.
            int active = Math.max(1, Math.min(count, (maxTicks - ticksLeft) / 2 + 1));

            for (int i = 0; i < active; i++) {
               int phase = maxTicks - ticksLeft - i * 2;
               // Icon i starts 2i frames after the first and rises along half a sine wave for 10
               // frames, 5 pixels up at phase 5; at phase 8, sin(0.8π) × 5 truncates to 2.
               int jump = phase >= 0 && phase < 10 ? (int)(Math.sin((double)phase / 10.0 * Math.PI) * 5.0) : 0;
               int x = baseX + i * 8;
               int y = baseY - jump;
               graphics.m_280509_(x + 2, y, x + 5, y + 2, color);
               graphics.m_280509_(x + 1, y + 1, x + 7, y + 5, color);
               graphics.m_280509_(x + 2, y + 5, x + 6, y + 7, color);
               graphics.m_280509_(x + 3, y + 7, x + 5, y + 8, color);
            }

            ticksLeft--;
         }
      }
   }
}
