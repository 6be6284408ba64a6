/*
 * Keeps the client-side ritual visuals and ticks them once per client tick. Defense and teleport
 * controllers sit in lists, and invocation effects sit in an insertion-ordered map keyed by
 * invocation id. Server packets start invocations and later resolve them with a verdict. A verdict
 * that arrives before its start packet, or that names a different focus, is parked in a small
 * buffer and applied when the matching start arrives. Finished effects are dropped after their
 * tick, and all state is discarded when the client level changes.
 */
package com.nortevia.client.effect;

import com.nortevia.network.packet.RitualInvocationStartS2CPacket;
import com.nortevia.network.packet.RitualInvocationVerdictS2CPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ClientRitualEffectManager {
    /**
     * These are sustained visual controllers. Starting a new one at a focus position first removes
     * any controller of either kind already there.
     */
    private static final List<ClientDefenseRitualVisualController> DEFENSE_EFFECTS = new ArrayList<>();
    private static final List<ClientTeleportRitualVisualController> TELEPORT_EFFECTS = new ArrayList<>();
    /**
     * Insertion order is kept, so ticking and activeInvocations follow the order in which
     * invocations started.
     */
    private static final Map<Long, ClientRitualInvocationEffect> INVOCATIONS = new LinkedHashMap<>();
    /**
     * Holds verdicts that had no matching live invocation, keyed by id, in arrival order so the
     * oldest can be evicted once more than 16 are held.
     */
    private static final Map<Long, Boolean> EARLY_VERDICTS = new LinkedHashMap<>();
    /**
     * This is the level seen on the previous tick. It starts null, so the first tick with a loaded
     * level clears all state.
     */
    private static ClientLevel trackedLevel;

    private ClientRitualEffectManager() {
    }

    public static void startDefenseRitualEffect(ClientLevel level, BlockPos focusPos, int shapeSize) {
        // Replaces rather than stacks: a new ritual at the same block drops the earlier sustained
        // visual of either kind.
        cancelSustainedRitualEffects(focusPos);
        DEFENSE_EFFECTS.add(new ClientDefenseRitualVisualController(level, focusPos, shapeSize));
    }

    public static void startTeleportRitualEffect(ClientLevel level, BlockPos focusPos, int shapeSize) {
        cancelSustainedRitualEffects(focusPos);
        TELEPORT_EFFECTS.add(new ClientTeleportRitualVisualController(level, focusPos, shapeSize));
    }

    public static void startInvocation(ClientLevel level, RitualInvocationStartS2CPacket packet) {
        // Earlier invocations at this focus are cancelled first, so their spin sound stops before
        // the new effect takes the spot.
        removeInvocationsAt(packet.focusPos());
        ClientRitualInvocationEffect effect = new ClientRitualInvocationEffect(level, packet);
        // Removing the buffered verdict both applies it and stops the buffer from holding it any
        // longer.
        Boolean earlyVerdict = EARLY_VERDICTS.remove(packet.invocationId());
        if (earlyVerdict != null) {
            effect.resolve(earlyVerdict);
        }
        INVOCATIONS.put(packet.invocationId(), effect);
    }

    public static void resolveInvocation(RitualInvocationVerdictS2CPacket packet) {
        ClientRitualInvocationEffect effect = INVOCATIONS.get(packet.invocationId());
        // A verdict whose focus differs from the live effect with that id counts as unmatched, so
        // it is buffered instead of applied.
        if (effect == null || !effect.focusPos().equals(packet.focusPos())) {
            EARLY_VERDICTS.put(packet.invocationId(), packet.success());
            // Eviction follows insertion order: when a 17th id is put, the first-inserted id is
            // removed, leaving 16. Putting an id that is already buffered keeps its original
            // position.
            while (EARLY_VERDICTS.size() > 16) {
                Long first = EARLY_VERDICTS.keySet().iterator().next();
                EARLY_VERDICTS.remove(first);
            }
            return;
        }
        effect.resolve(packet.success());
    }

    public static List<ClientRitualInvocationEffect> activeInvocations() {
        // Returns a snapshot, so callers can iterate while tick() removes finished entries.
        return List.copyOf(INVOCATIONS.values());
    }

    public static void cancelAllRitualEffects(BlockPos focusPos) {
        cancelSustainedRitualEffects(focusPos);
        removeInvocationsAt(focusPos);
    }

    /**
     * Only the two controller lists are filtered; invocations are left alone.
     */
    private static void cancelSustainedRitualEffects(BlockPos focusPos) {
        DEFENSE_EFFECTS.removeIf(effect -> effect.getFocusPos().equals(focusPos));
        TELEPORT_EFFECTS.removeIf(effect -> effect.getFocusPos().equals(focusPos));
    }

    public static void clearAll() {
        DEFENSE_EFFECTS.clear();
        TELEPORT_EFFECTS.clear();
        // Each invocation is cancelled before the map is emptied, so its looping spin sound is
        // told to stop.
        for (ClientRitualInvocationEffect effect : INVOCATIONS.values()) {
            effect.cancel();
        }
        INVOCATIONS.clear();
        EARLY_VERDICTS.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so effects advance once per client tick.
        if (event.phase == TickEvent.Phase.END) tick();
    }

    public static void tick() {
        // Discard all ritual state whenever the client level changes.
        ClientLevel currentLevel = Minecraft.m_91087_().f_91073_;
        // Clearing happens before any effect is ticked, so nothing from the old level advances in
        // the new one.
        if (currentLevel != trackedLevel) {
            trackedLevel = currentLevel;
            clearAll();
        }

        // Explicit iterators let finished effects be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<ClientDefenseRitualVisualController> defIterator = DEFENSE_EFFECTS.iterator();
        while (defIterator.hasNext()) {
            ClientDefenseRitualVisualController effect = defIterator.next();
            effect.tick();
            if (effect.isFinished()) {
                defIterator.remove();
            }
        }

        Iterator<ClientTeleportRitualVisualController> telIterator = TELEPORT_EFFECTS.iterator();
        while (telIterator.hasNext()) {
            ClientTeleportRitualVisualController effect = telIterator.next();
            effect.tick();
            if (effect.isFinished()) {
                telIterator.remove();
            }
        }

        Iterator<Map.Entry<Long, ClientRitualInvocationEffect>> invocationIterator = INVOCATIONS.entrySet().iterator();
        while (invocationIterator.hasNext()) {
            ClientRitualInvocationEffect effect = invocationIterator.next().getValue();
            effect.tick();
            if (effect.isFinished()) {
                invocationIterator.remove();
            }
        }
    }

    /**
     * Matches on focus position, so every invocation at that block is cancelled and removed,
     * whatever its id.
     */
    private static void removeInvocationsAt(BlockPos focusPos) {
        Iterator<Map.Entry<Long, ClientRitualInvocationEffect>> iterator = INVOCATIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            ClientRitualInvocationEffect effect = iterator.next().getValue();
            if (effect.focusPos().equals(focusPos)) {
                effect.cancel();
                iterator.remove();
            }
        }
    }
}
