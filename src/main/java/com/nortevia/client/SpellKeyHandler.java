/*
 * Each client tick, when a player exists, f_91080_ is null and either checked held stack is a
 * GrimoireItem, turns queued presses of the previous and next spell keys into spell-selection
 * packets for the server: -1 for previous and 1 for next.
 */
package com.nortevia.client;

import com.nortevia.item.GrimoireItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SelectGrimoireSpellC2SPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellKeyHandler {
    private SpellKeyHandler() {}

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so each tick handles presses once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        boolean holdingCaster = mc.f_91074_.m_21205_().m_41720_() instanceof GrimoireItem || mc.f_91074_.m_21206_().m_41720_() instanceof GrimoireItem;
        if (!holdingCaster) return;
        while (SpellKeyMappings.PREVIOUS.m_90859_()) IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new SelectGrimoireSpellC2SPacket(-1));
        while (SpellKeyMappings.NEXT.m_90859_()) IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new SelectGrimoireSpellC2SPacket(1));
    }
}
