/*
 * Shows a mana bar near the lower-left HUD corner after each ManaHudS2CPacket. update stores the
 * packet and restarts a 140-tick countdown, onClientTick lowers it at the end of each tick, and
 * onRenderGui draws through renderManaBar while it is above zero. While manaOverdose is set the
 * countdown stops, so the bar stays at full strength in warning colours until a packet clears the
 * flag.
 */
package com.nortevia.client;

import com.nortevia.network.packet.ManaHudS2CPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ManaHudOverlay {
   private static final ResourceLocation MANA_FRAME = new ResourceLocation("imode", "textures/gui/mana_bar_frame.png");
   private static final int VISIBLE_TICKS = 140;
   private static final int FRAME_WIDTH = 220;
   private static final int FRAME_HEIGHT = 48;
   /**
    * The BAR values place the cavity inside the 220x48 frame texture; the fill sits 2 pixels
    * inside it, leaving 159x8.
    */
   private static final int BAR_X = 29;
   private static final int BAR_Y = 22;
   private static final int BAR_WIDTH = 163;
   private static final int BAR_HEIGHT = 12;
   private static final int FILL_INSET_X = 2;
   private static final int FILL_INSET_Y = 2;
   private static final int TITLE_CENTER_X = 110;
   private static final int TITLE_Y = 3;
   private static int mana;
   private static int maxMana = 100;
   private static int delta;
   private static int ticksLeft;
   private static boolean manaOverdose;
   private static long pulseSeed;

   private ManaHudOverlay() {
   }

   public static void update(ManaHudS2CPacket packet) {
      // Mana is floored at 0 and maxMana at 1, so the fill ratio can't go negative or divide by
      // zero; delta keeps its sign for the text.
      mana = Math.max(0, packet.mana());
      maxMana = Math.max(1, packet.maxMana());
      delta = packet.delta();
      manaOverdose = packet.manaOverdose();
      ticksLeft = VISIBLE_TICKS;
      pulseSeed = System.currentTimeMillis();
   }

   @SubscribeEvent
   public static void onRenderGui(RenderGuiEvent.Post event) {
      if (ticksLeft > 0) {
         Minecraft minecraft = Minecraft.m_91087_();
         if (!minecraft.f_91066_.f_92062_) {
            if (minecraft.f_91074_ != null) {
               GuiGraphics graphics = event.getGuiGraphics();
               int screenHeight = minecraft.m_91268_().m_85446_();
               int x = 12;
               int y = screenHeight - 58;
               // partialTick is passed as 0, so the fade moves in whole-tick steps.
               renderManaBar(graphics, minecraft.f_91062_, x, y, 0.0F);
            }
         }
      }
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase == TickEvent.Phase.END && ticksLeft > 0) {
         Minecraft minecraft = Minecraft.m_91087_();
         // The countdown also pauses whenever f_92062_ is set or f_91074_ is null.
         if (!minecraft.f_91066_.f_92062_ && minecraft.f_91074_ != null) {
            if (!manaOverdose) {
               ticksLeft--;
            }
         }
      }
   }

   private static void renderManaBar(GuiGraphics graphics, Font font, int x, int y, float partialTick) {
      // Remaining ticks map linearly to 0..1, and the 0.72 power keeps the bar brighter for
      // longer: at 70 ticks fade is 0.5, eased about 0.61, alpha 155. Below alpha 4 nothing is
      // drawn.
      float fade = Mth.m_14036_(((float)ticksLeft + partialTick) / VISIBLE_TICKS, 0.0F, 1.0F);
      float easedFade = (float)Math.pow((double)fade, 0.72);
      int alpha = Mth.m_14045_(Math.round(easedFade * 255.0F), 0, 255);
      if (alpha > 3) {
         int cavityX = x + BAR_X;
         int cavityY = y + BAR_Y;
         int innerX = cavityX + FILL_INSET_X;
         int innerY = cavityY + FILL_INSET_Y;
         int innerWidth = BAR_WIDTH - 2 * FILL_INSET_X;
         int innerHeight = BAR_HEIGHT - 2 * FILL_INSET_Y;
         // With mana 50 of 100 the ratio is 0.5 and the fill covers round(159 × 0.5) = 80 pixels;
         // mana above maxMana clamps to a full bar.
         float ratio = Mth.m_14036_((float)mana / (float)Math.max(1, maxMana), 0.0F, 1.0F);
         int filled = Mth.m_14045_(Math.round((float)innerWidth * ratio), 0, innerWidth);
         long elapsedMillis = System.currentTimeMillis() - pulseSeed;
         // The pulse swings 0..1 with a period of about 723 ms (2π × 115), so warningAlpha runs
         // from 95 to 205 but never above the bar's own alpha.
         float overdosePulse = 0.5F + 0.5F * (float)Math.sin((double)elapsedMillis / 115.0);
         int warningAlpha = Math.min(alpha, 95 + Math.round(overdosePulse * 110.0F));
         graphics.m_280509_(cavityX, cavityY, cavityX + BAR_WIDTH, cavityY + BAR_HEIGHT, withAlpha(manaOverdose ? 2361364 : 657420, Math.min(alpha, 235)));
         graphics.m_280509_(cavityX + 1, cavityY + 1, cavityX + BAR_WIDTH - 1, cavityY + BAR_HEIGHT - 1, withAlpha(manaOverdose ? 5509188 : 1773856, Math.min(alpha, 210)));
         if (manaOverdose) {
            graphics.m_280509_(cavityX - 1, cavityY - 1, cavityX + BAR_WIDTH + 1, cavityY, withAlpha(16725343, warningAlpha));
            graphics.m_280509_(cavityX - 1, cavityY + BAR_HEIGHT, cavityX + BAR_WIDTH + 1, cavityY + BAR_HEIGHT + 1, withAlpha(16725343, warningAlpha));
            graphics.m_280509_(cavityX - 1, cavityY, cavityX, cavityY + BAR_HEIGHT, withAlpha(16725343, warningAlpha));
            graphics.m_280509_(cavityX + BAR_WIDTH, cavityY, cavityX + BAR_WIDTH + 1, cavityY + BAR_HEIGHT, withAlpha(16725343, warningAlpha));
         }

         if (filled > 0) {
            int fillEnd = innerX + filled;
            // The fill is layered: a base, an upper band of 4 rows, a thin highlight from the
            // second row, and a 2-row strip at the bottom.
            graphics.m_280509_(innerX, innerY, fillEnd, innerY + innerHeight, withAlpha(manaOverdose ? 9245791 : 3239792, alpha));
            graphics.m_280509_(innerX, innerY, fillEnd, innerY + Math.max(2, innerHeight / 2), withAlpha(manaOverdose ? 14888331 : 5095614, alpha));
            graphics.m_280509_(innerX + 1, innerY + 1, fillEnd, innerY + 3, withAlpha(manaOverdose ? 16749001 : 6674643, Math.min(alpha, 215)));
            graphics.m_280509_(innerX, innerY + innerHeight - 2, fillEnd, innerY + innerHeight, withAlpha(manaOverdose ? 4917054 : 2377802, Math.min(alpha, 225)));
            // A 4-pixel band steps one pixel per 24 ms through offsets -17..175, wrapping every
            // 193 steps (about 4.6 s); it is drawn only while its left edge lies strictly inside
            // the fill, cut off at the fill's end.
            int shimmer = (int)(elapsedMillis / 24L % (long)(innerWidth + 34)) - 17;
            int shimmerX = innerX + shimmer;
            if (shimmerX > innerX && shimmerX < fillEnd) {
               graphics.m_280509_(shimmerX, innerY, Math.min(shimmerX + 4, fillEnd), innerY + innerHeight, withAlpha(manaOverdose ? 16770546 : 14075350, Math.min(alpha, 145)));
            }
         }

         RenderSystem.enableBlend();
         RenderSystem.defaultBlendFunc();
         // The frame texture goes over the bar with easedFade as shader alpha; resetting the
         // colour right after keeps the text and later HUD draws from being faded by it.
         RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, easedFade);
         graphics.m_280163_(MANA_FRAME, x, y, 0.0F, 0.0F, FRAME_WIDTH, FRAME_HEIGHT, FRAME_WIDTH, FRAME_HEIGHT);
         RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
         int titleColor = withAlpha(manaOverdose ? 16735103 : 6674643, alpha);
         int valueColor = withAlpha(manaOverdose ? 16773366 : 14075350, alpha);
         String title = manaOverdose ? "MANA BURN" : "Mana";
         // Positive deltas get a plus sign, negative ones already carry a minus, zero adds
         // nothing: mana 40 of 100 with delta -5 shows "40/100  -5".
         String deltaText = delta == 0 ? "" : (delta > 0 ? "  +" + delta : "  " + delta);
         String value = mana + "/" + maxMana + deltaText;
         graphics.m_280056_(font, title, x + TITLE_CENTER_X - font.m_92895_(title) / 2, y + TITLE_Y, titleColor, false);
         graphics.m_280056_(font, value, x + (FRAME_WIDTH - font.m_92895_(value)) / 2, y + 24, valueColor, true);
      }
   }

   /**
    * Clamps alpha to 0..255, puts it in the top byte and keeps only the low 24 bits of rgb,
    * replacing any alpha already there: withAlpha(c, 300) gives full opacity.
    */
   private static int withAlpha(int rgb, int alpha) {
      return Mth.m_14045_(alpha, 0, 255) << 24 | rgb & 16777215;
   }
}
