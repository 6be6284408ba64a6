/*
 * Declares the previous and next spell key mappings, bound by default to comma and period under
 * the imode category. It registers both on the mod event bus, where RegisterKeyMappingsEvent is
 * fired.
 */
package com.nortevia.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellKeyMappings {
    public static final KeyMapping PREVIOUS = new KeyMapping("key.imode.previous_spell", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_COMMA, "key.categories.imode");
    public static final KeyMapping NEXT = new KeyMapping("key.imode.next_spell", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_PERIOD, "key.categories.imode");

    private SpellKeyMappings() {}

    /**
     * SpellKeyHandler polls these same static instances.
     */
    @SubscribeEvent public static void register(RegisterKeyMappingsEvent event) {
        event.register(PREVIOUS);
        event.register(NEXT);
    }
}
