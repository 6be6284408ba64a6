/*
 * Records, per entity id, that the server marked an entity as raised plus its body type string;
 * update fills the map and each client logout empties it along with RaisedMobTextureCache.
 * isRaised also accepts entities never reported, by a translatable custom name, while bodyType
 * knows only reported ones.
 */
package com.nortevia.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NecromancyClientVisuals {
   private static final Map<Integer, String> RAISED_ENTITY_BODY_TYPES = new HashMap<>();

   private NecromancyClientVisuals() {
   }

   public static void update(int entityId, boolean raised, String bodyType) {
      if (raised) {
         // A null body type is stored as an empty string, the same value bodyType returns for an
         // unknown id.
         RAISED_ENTITY_BODY_TYPES.put(entityId, bodyType == null ? "" : bodyType);
      } else {
         RAISED_ENTITY_BODY_TYPES.remove(entityId);
      }
   }

   public static boolean isRaised(LivingEntity entity) {
      if (entity == null) {
         return false;
      } else if (RAISED_ENTITY_BODY_TYPES.containsKey(entity.m_19879_())) {
         return true;
      } else {
         // Fallback: the entity counts as raised when m_7770_ gives a component whose m_214077_ is
         // TranslatableContents keyed to one of the two raised-entity keys; such entities report
         // an empty body type.
         Component customName = entity.m_7770_();
         if (customName != null && customName.m_214077_() instanceof TranslatableContents translated) {
            String key = translated.m_237508_();
            return "entity.imode.raised_servant".equals(key) || "entity.imode.raised_custom".equals(key);
         } else {
            return false;
         }
      }
   }

   public static String bodyType(LivingEntity entity) {
      return entity == null ? "" : RAISED_ENTITY_BODY_TYPES.getOrDefault(entity.m_19879_(), "");
   }

   public static void clear() {
      RAISED_ENTITY_BODY_TYPES.clear();
      RaisedMobTextureCache.clear();
   }

   @SubscribeEvent
   public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      clear();
   }
}
