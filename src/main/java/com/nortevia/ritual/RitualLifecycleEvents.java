package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;
import com.nortevia.dome.ActiveDomeRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ritual, cooldown and dome state is kept in static per-dimension maps that must be emptied when
 * chunks, levels or the server go away. The two long rites that keep that state, the defence core
 * and the teleport, advance here each server tick.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RitualLifecycleEvents {
	private RitualLifecycleEvents() {
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && IModeFeatures.ritualsEnabled()) {
			DefenseCoreRitual.tick(event.getServer());
			TeleportRitual.tick(event.getServer());
		}
	}

	@SubscribeEvent
	public static void onChunkUnload(ChunkEvent.Unload event) {
		// Client levels also fire these events; only server state is tracked.
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		// Rituals depending on blocks in this chunk fail rather than keep running against unloaded
		// blocks.
		DefenseCoreRitual.failForChunkUnload(level, event.getChunk().m_7697_());
		TeleportRitual.failForChunkUnload(level, event.getChunk().m_7697_());
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		// Everything keyed by this dimension is dropped so a reloaded level starts with no stale
		// rituals or domes.
		DefenseCoreRitual.clearDimension(level.m_46472_());
		TeleportRitual.clearDimension(level.m_46472_());
		RitualCooldownManager.clearDimension(level.m_46472_());
		ActiveRitualRegistry.clearDimension(level.m_46472_());
		ActiveDomeRegistry.clearDimension(level.m_46472_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// Clears every dimension so state does not survive into the next server start in the same
		// process.
		DefenseCoreRitual.clearAll();
		TeleportRitual.clearAll();
		RitualCooldownManager.clearAll();
		ActiveRitualRegistry.clearAll();
		ActiveDomeRegistry.clearAll();
	}
}
