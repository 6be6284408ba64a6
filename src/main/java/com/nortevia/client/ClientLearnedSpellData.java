/*
 * Holds the client's current list of UnifiedSpellDefinition values in one static field, replaced
 * whole by set and emptied by clear, which also runs on every client logout.
 */
package com.nortevia.client;

import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientLearnedSpellData {
   private static List<UnifiedSpellDefinition> definitions = List.of();

   private ClientLearnedSpellData() {
   }

   public static List<UnifiedSpellDefinition> definitions() {
      return definitions;
   }

   public static void set(List<UnifiedSpellDefinition> value) {
      // Null becomes an empty list; otherwise List.copyOf takes an unmodifiable snapshot, so later
      // edits to the caller's list don't show here, and a null element throws
      // NullPointerException.
      definitions = value == null ? List.of() : List.copyOf(value);
   }

   public static void clear() {
      definitions = List.of();
   }

   @SubscribeEvent
   public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      clear();
   }
}
