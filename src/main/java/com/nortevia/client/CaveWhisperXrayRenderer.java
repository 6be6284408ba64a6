package com.nortevia.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.nortevia.network.packet.CaveWhisperXrayS2CPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Outlines the blocks a cave whisper reveals, through walls: found positions in cyan, warning
 * positions in red. Each packet is its own reveal with its own lifetime; it stays at full alpha for
 * its fullAlphaTicks, then fades out over the rest of its duration.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CaveWhisperXrayRenderer {
   private static final List<Reveal> REVEALS = new ArrayList<>();

   private CaveWhisperXrayRenderer() {
   }

   public static void show(CaveWhisperXrayS2CPacket packet) {
      if (packet.positions().isEmpty() && packet.warningPositions().isEmpty()) return;
      REVEALS.add(new Reveal(packet.positions(), packet.warningPositions(), packet.durationTicks(), packet.fullAlphaTicks()));
   }

   /** The reveals still on show. */
   public static List<Reveal> activeReveals() {
      return List.copyOf(REVEALS);
   }

   @SubscribeEvent
   public static void onClientTick(TickEvent.ClientTickEvent event) {
      if (event.phase != TickEvent.Phase.END) return;
      Iterator<Reveal> it = REVEALS.iterator();
      while (it.hasNext()) {
         Reveal reveal = it.next();
         reveal.age++;
         if (reveal.age >= reveal.durationTicks) it.remove();
      }
   }

   @SubscribeEvent
   public static void onRenderLevel(RenderLevelStageEvent event) {
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
      if (REVEALS.isEmpty()) return;

      EnemyHitboxRevealRenderer.BoxOutline.draw(event, (buffer, matrix) -> {
         for (Reveal reveal : REVEALS) {
            float alpha = reveal.alpha();
            for (BlockPos pos : reveal.positions) {
               addBlock(buffer, matrix, pos, 0.3f, 0.9f, 1.0f, alpha);
            }
            for (BlockPos pos : reveal.warningPositions) {
               addBlock(buffer, matrix, pos, 1.0f, 0.2f, 0.2f, alpha);
            }
         }
      });
   }

   private static void addBlock(BufferBuilder buffer, Matrix4f matrix, BlockPos pos, float r, float g, float b, float a) {
      double x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
      // Inset by a hair so the outline does not fight with the block's own faces.
      EnemyHitboxRevealRenderer.BoxOutline.add(buffer, matrix, x + 0.002, y + 0.002, z + 0.002, x + 0.998, y + 0.998, z + 0.998, r, g, b, a);
   }

   public static final class Reveal {
      private final List<BlockPos> positions;
      private final List<BlockPos> warningPositions;
      private final int durationTicks;
      private final int fullAlphaTicks;
      private int age;

      Reveal(List<BlockPos> positions, List<BlockPos> warningPositions, int durationTicks, int fullAlphaTicks) {
         this.positions = positions;
         this.warningPositions = warningPositions;
         this.durationTicks = durationTicks;
         this.fullAlphaTicks = fullAlphaTicks;
      }

      /** 1 during the full-alpha window, then falling linearly to 0 at the end of the duration. */
      public float alpha() {
         if (age < fullAlphaTicks) return 1.0f;
         int fadeTicks = Math.max(1, durationTicks - fullAlphaTicks);
         return Math.max(0.0f, 1.0f - (age - fullAlphaTicks) / (float) fadeTicks);
      }

      public List<BlockPos> positions() { return positions; }
      public List<BlockPos> warningPositions() { return warningPositions; }
      public int age() { return age; }
   }
}
