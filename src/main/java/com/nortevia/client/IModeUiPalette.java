/*
 * Names fixed ARGB colours for the mod's screens and draws two framed shapes from them with
 * stacked m_280509_ calls, each later call inset within the previous one.
 */
package com.nortevia.client;

import net.minecraft.client.gui.GuiGraphics;

public final class IModeUiPalette {
   public static final int VOID = -16119796;
   public static final int BACKGROUND = -15199207;
   public static final int PANEL_DARK = -15003360;
   public static final int PANEL = -14411223;
   public static final int BORDER_DARK = -12898244;
   public static final int BORDER_MID = -10794916;
   public static final int BORDER = -9083277;
   public static final int TEXT = -2701866;
   public static final int TEXT_MUTED = -3556151;
   public static final int ACCENT_DARK = -13537424;
   public static final int ACCENT = -11681602;
   public static final int ACCENT_BRIGHT = -10102573;
   public static final int PURPLE = -7970361;

   private IModeUiPalette() {
   }

   /**
    * The three literals equal BORDER_DARK, BORDER and BACKGROUND, inset by 0, 1 and 3 pixels,
    * leaving a 2-pixel BORDER band inside a 1-pixel BORDER_DARK edge.
    */
   public static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
      graphics.m_280509_(x, y, x + width, y + height, -12898244);
      graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, -9083277);
      graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, -15199207);
   }

   public static void slot(GuiGraphics graphics, int x, int y) {
      // An 18-by-18 cell: BORDER_MID edge, VOID inside, and a 1-pixel PANEL strip along the inner
      // top and left edges.
      graphics.m_280509_(x, y, x + 18, y + 18, -10794916);
      graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, -16119796);
      graphics.m_280509_(x + 2, y + 2, x + 16, y + 3, -14411223);
      graphics.m_280509_(x + 2, y + 3, x + 3, y + 16, -14411223);
   }
}
