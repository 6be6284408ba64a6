/*
 * For every entity type ModEntities registers, makes an instance in the client's level and asks
 * the client for its renderer, collecting the id of each type that gets none. All missing ids are
 * reported together in one failure message rather than stopping at the first.
 */
package com.nortevia.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

/** On the client every creature ModEntities names gets its renderer (GeckoLib ones through IModeGeoEntityRenderer). */
class CreatureRenderersTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void everyCreatureHasARenderer() {
        List<String> missing = new ArrayList<>();
        for (RegistryObject<EntityType<?>> entry : ModEntities.ENTITY_TYPES.getEntries()) {
            Entity entity = entry.get().m_20615_(Minecraft.m_91087_().f_91073_);
            // A null renderer marks the type as missing one.
            if (Minecraft.m_91087_().m_91290_().m_114382_(entity) == null) {
                missing.add(entry.getId().toString());
            }
        }
        assertTrue(missing.isEmpty(), missing.toString());
    }
}
