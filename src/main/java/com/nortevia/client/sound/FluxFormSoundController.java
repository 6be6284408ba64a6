/*
 * Keeps looping ray and wave spell sounds, and deduplicated one-shot sounds, in step with incoming
 * packet updates on the client. updateRay and updateWave create or replace an ActiveFormSound per
 * id in the RAYS and WAVES maps, move it to the point nearest the listener, and stamp it with
 * clientTick. The per-tick handler then finishes any sound whose packets stopped arriving for
 * longer than its grace period. All state is static and tied to currentLevel, so a level change, a
 * missing player or muting stops everything and resets the tick counter. Volume and pitch combine
 * shape values with per-spell settings and a distance fade computed here.
 */
package com.nortevia.client.sound;

import com.nortevia.client.SpellPresentationSettings;
import com.nortevia.registry.ModSounds;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluxFormSoundController {
    /**
     * Keyed by the packet's ray id, and only ids above zero are stored. Insertion order is kept,
     * and that order sets how tickSounds visits them.
     */
    private static final Map<Long, ActiveFormSound> RAYS = new LinkedHashMap<>();
    private static final Map<Long, ActiveFormSound> WAVES = new LinkedHashMap<>();
    /**
     * Last play of each event-and-spell key, used to drop repeats. Entries older than 4 ticks are
     * pruned each tick.
     */
    private static final Map<String, RecentOneShot> RECENT_ONE_SHOTS = new LinkedHashMap<>();
    /**
     * A ray ends once more than 2 ticks pass without an update: refreshed at tick 10, it is
     * finished at tick 13. Waves get 7 ticks.
     */
    private static final long RAY_PACKET_GRACE_TICKS = 2L;
    private static final long WAVE_PACKET_GRACE_TICKS = 7L;
    /**
     * Counts END-phase client ticks since the current level was entered. It is reset to 0 whenever
     * the level changes or disappears.
     */
    private static long clientTick;
    private static ClientLevel currentLevel;

    private FluxFormSoundController() {
    }

    /**
     * Requires a loaded level, a positive id and both endpoints. A disabled spell stops and drops
     * any existing ray sound without an end sound. If the stored sound belongs to a different
     * spell id, a fresh loop replaces it and starts playing at once. Either way, width-based
     * volume and pitch are reapplied and the position is refreshed.
     */
    public static void updateRay(long rayId, Vec3 start, Vec3 end, double width, String packetSpellId) {
        if (!prepareLevel() || rayId <= 0L || start == null || end == null) {
            return;
        }

        String spellId = resolvedSpellId(packetSpellId);
        if (!soundsEnabled(spellId)) {
            stop(RAYS.remove(rayId));
            return;
        }

        Vec3 dynamicPosition = nearestPointToListener(start, end);
        ActiveFormSound sound = RAYS.get(rayId);
        // matches also compares the preset, but every ray sound is created with LEGACY, so only a
        // change of spell id triggers the replacement.
        if (sound == null || !sound.matches(spellId, SpellPresentationSettings.SoundPreset.LEGACY)) {
            stop(sound);
            sound = createRaySound(spellId, dynamicPosition, width);
            RAYS.put(rayId, sound);
            sound.play();
        }
        sound.updateRay(width);
        // refreshClosest, unlike refresh, keeps the nearest of several positions sent within the
        // same tick.
        sound.refreshClosest(dynamicPosition, clientTick);
    }

    /**
     * Requires a loaded level, a positive id, an origin, and a direction whose m_82556_ value is
     * at least 1.0e-8. Each call re-derives volume from the amplitude and pitch from the wave
     * phase at the chosen point.
     */
    public static void updateWave(long waveId, Vec3 origin, Vec3 direction, double amplitude, double maxDistance,
            double startDistance, double currentDistance, int frequency, int periodTicks,
            String packetSpellId) {
        if (!prepareLevel() || waveId <= 0L || origin == null || direction == null
                || direction.m_82556_() < 1.0e-8) {
            return;
        }

        String spellId = resolvedSpellId(packetSpellId);
        if (!soundsEnabled(spellId)) {
            stop(WAVES.remove(waveId));
            return;
        }

        Vec3 normalizedDirection = direction.m_82541_();
        Vec3 dynamicPosition = nearestPointInWaveBody(origin, normalizedDirection, amplitude, startDistance,
                currentDistance);
        ActiveFormSound sound = WAVES.get(waveId);
        if (sound == null || !sound.matches(spellId, SpellPresentationSettings.SoundPreset.NEW)) {
            stop(sound);
            sound = createWaveSound(spellId, dynamicPosition, amplitude);
            WAVES.put(waveId, sound);
            sound.play();
        }
        // Distance of the chosen point along the normalized direction from the origin, floored at
        // 0. It feeds the pitch phase.
        double activeFrontDistance = Math.max(0.0, dynamicPosition.m_82546_(origin).m_82526_(normalizedDirection));
        sound.updateWave(amplitude, activeFrontDistance, maxDistance, frequency, periodTicks, clientTick);
        // Waves use plain refresh, so the last packet in a tick sets the position.
        sound.refresh(dynamicPosition, clientTick);

        // Once the wave has shrunk back to its start distance (within 0.001), it is removed and
        // finished, which also plays the end sound. A later packet with the same id would start a
        // new loop.
        if (currentDistance <= startDistance + 0.001) {
            WAVES.remove(waveId);
            sound.finish();
        }
    }

    /**
     * Plays a non-looping sound at a fixed position. impactLayer picks the impact volume instead
     * of the loop volume as the component gain. The instance is not tracked afterwards, so its
     * distance fade is fixed when it starts.
     */
    public static void playOneShot(SoundEvent event, Vec3 position, String packetSpellId,
            boolean impactLayer, float baseVolume, float basePitch) {
        if (event == null || position == null || !prepareLevel()) {
            return;
        }
        String spellId = resolvedSpellId(packetSpellId);
        if (!soundsEnabled(spellId)) {
            return;
        }
        // The key ignores position. A play within the window but away from the stored position
        // still sounds, and it replaces the stored record.
        String key = event.m_11660_() + "|" + spellId;
        RecentOneShot previous = RECENT_ONE_SHOTS.get(key);
        // Один и тот же звук в том же месте за соседние тики не повторяется.
        if (previous != null && clientTick - previous.tick <= 1L
                && previous.position.m_82557_(position) <= 2.25) {
            return;
        }
        RECENT_ONE_SHOTS.put(key, new RecentOneShot(clientTick, position));
        double componentVolume = impactLayer ? SpellPresentationSettings.impactVolume(spellId)
                : SpellPresentationSettings.loopVolume(spellId);
        ManagedFormSound managed = new ManagedFormSound(event, position,
                effectiveVolume(spellId, baseVolume, componentVolume, position),
                effectivePitch(spellId, basePitch, 1.0), false);
        Minecraft.m_91087_().m_91106_().m_120367_(managed);
    }

    /**
     * Trims the packet value. A null, empty or blank value falls back to the currently active
     * spell id.
     */
    private static String resolvedSpellId(String packetSpellId) {
        String spellId = packetSpellId == null ? "" : packetSpellId.trim();
        return spellId.isBlank() ? SpellPresentationSettings.activeSpellId() : spellId;
    }

    /**
     * Returns false when no level is loaded. On first use in a new level, it stops every sound and
     * restarts clientTick at 0, so stale grace timings do not carry over.
     */
    private static boolean prepareLevel() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return false;
        }
        if (currentLevel != level) {
            stopAll();
            currentLevel = level;
            clientTick = 0L;
        }
        return true;
    }

    /**
     * Acts once per client tick, in the END phase only.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            stopAll();
            currentLevel = null;
            clientTick = 0L;
            return;
        }
        if (currentLevel != minecraft.f_91073_) {
            stopAll();
            currentLevel = minecraft.f_91073_;
            clientTick = 0L;
        }

        clientTick++;
        // One-shot history older than 4 ticks is discarded, while the dedup window itself is only
        // 1 tick.
        RECENT_ONE_SHOTS.entrySet().removeIf(entry -> clientTick - entry.getValue().tick > 4L);
        if (SpellPresentationSettings.muted()) {
            stopAll();
            return;
        }

        tickSounds(RAYS, RAY_PACKET_GRACE_TICKS);
        tickSounds(WAVES, WAVE_PACKET_GRACE_TICKS);
    }

    /**
     * Finishes any entry whose spell is now disabled or whose last refresh is older than the grace
     * period; the end sound plays only if the spell is still enabled. The remaining entries are
     * re-applied, so their distance fade follows the listener each tick. The iterator's remove is
     * used because the map changes during the walk.
     */
    private static void tickSounds(Map<Long, ActiveFormSound> sounds, long packetGraceTicks) {
        Iterator<Map.Entry<Long, ActiveFormSound>> iterator = sounds.entrySet().iterator();
        while (iterator.hasNext()) {
            ActiveFormSound sound = iterator.next().getValue();
            if (!soundsEnabled(sound.spellId) || clientTick - sound.lastRefreshTick > packetGraceTicks) {
                iterator.remove();
                sound.finish();
            } else {
                sound.tick();
            }
        }
    }

    /**
     * Width-derived volume and pitch are set before play, so the loop starts with them.
     * updateRay's own presentation step does nothing yet because no loop exists.
     */
    private static ActiveFormSound createRaySound(String spellId, Vec3 initialPosition, double width) {
        ActiveFormSound sound = new ActiveFormSound(spellId, SpellPresentationSettings.SoundPreset.LEGACY,
                ModSounds.SPELL_FORM_RAY_LOOP_LEGACY.get(),
                ModSounds.SPELL_FORM_RAY_END_LEGACY.get(), initialPosition);
        sound.updateRay(width);
        return sound;
    }

    /**
     * Only volume is set up front. Pitch stays at 1 until updateWave runs after play.
     */
    private static ActiveFormSound createWaveSound(String spellId, Vec3 initialPosition, double amplitude) {
        ActiveFormSound sound = new ActiveFormSound(spellId, SpellPresentationSettings.SoundPreset.NEW,
                ModSounds.SPELL_FORM_WAVE_LOOP.get(), ModSounds.SPELL_FORM_WAVE_END.get(), initialPosition);
        sound.baseVolume = waveVolume(spellId, amplitude);
        return sound;
    }

    /**
     * Widths below 1 count as 1, which gives 0.90. With formStrength 1, a width of 5 adds 4 ×
     * 0.035 = 0.14, for 1.04. The result is clamped to 0.85..1.25.
     */
    private static float rayVolume(String spellId, double width) {
        // Толщина луча лишь слегка поднимает громкость.
        double formStrength = SpellPresentationSettings.dynamicResponse(spellId).formStrength();
        double safeWidth = Math.max(1.0, width);
        double widthGain = (safeWidth - 1.0) * 0.035 * formStrength;
        return (float) Math.max(0.85, Math.min(1.25, 0.90 + widthGain));
    }

    /**
     * With formStrength 1, a width of 5 lowers the pitch by 4 × 0.018 = 0.072, to 0.928. The 0.82
     * floor is reached at width 11.
     */
    private static float rayPitch(String spellId, double width) {
        // Толстый луч звучит чуть ниже.
        double formStrength = SpellPresentationSettings.dynamicResponse(spellId).formStrength();
        double safeWidth = Math.max(1.0, width);
        double pitchDrop = (safeWidth - 1.0) * 0.018 * formStrength;
        return (float) Math.max(0.82, Math.min(1.0, 1.0 - pitchDrop));
    }

    /**
     * With formStrength 1, amplitude 3 gives 0.95 + 2 × 0.045 = 1.04. Amplitudes up to 1 stay at
     * 0.95, and the result is clamped to 0.85..1.40.
     */
    private static float waveVolume(String spellId, double amplitude) {
        // Большая амплитуда слабо усиливает громкость в ограниченных пределах.
        double formStrength = SpellPresentationSettings.dynamicResponse(spellId).formStrength();
        return (float) Math.max(0.85, Math.min(1.40, 0.95 + Math.max(0.0, amplitude - 1.0) * 0.045 * formStrength));
    }

    /**
     * Returns 1 when the dynamic response is OFF or has no semitone range. Otherwise the phase is
     * the spatial turns (front distance over maxDistance, times frequency) minus the time turns
     * (tick over period). Example: normalized 0.5, frequency 2, tick 5 and period 20 give sin(2π −
     * π/2) = −1; with 2 semitones that is 2^(−2/12) ≈ 0.891.
     */
    private static double wavePitchMultiplier(String spellId, double activeFrontDistance, double maxDistance,
            int frequency, int periodTicks, long tick) {
        // Высота колеблется в такт видимой бегущей волне в точке, ближайшей к слушателю.
        SpellPresentationSettings.DynamicResponse response = SpellPresentationSettings.dynamicResponse(spellId);
        if (response == SpellPresentationSettings.DynamicResponse.OFF
                || response.waveSemitones() <= 0.0) {
            return 1.0;
        }
        // A maxDistance at or near zero pins the spatial term to 0 instead of dividing by it.
        double normalized = maxDistance <= 1.0e-6
                ? 0.0
                : Math.max(0.0, Math.min(1.0, activeFrontDistance / maxDistance));
        double spatialPhase = normalized * Math.PI * 2.0 * Math.max(1, frequency);
        double timePhase = (double) tick / Math.max(2, periodTicks) * Math.PI * 2.0;
        double semitoneOffset = Math.sin(spatialPhase - timePhase) * response.waveSemitones();
        return Math.pow(2.0, semitoneOffset / 12.0);
    }

    /**
     * Without a player, it falls back to the midpoint of the two ends. Otherwise the listener is
     * projected onto start→end, and clamping the fraction to 0..1 keeps the result between the
     * endpoints. A degenerate segment returns start.
     */
    private static Vec3 nearestPointToListener(Vec3 start, Vec3 end) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return start.m_82549_(end).m_82490_(0.5);
        }

        Vec3 listener = minecraft.f_91074_.m_146892_();
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        if (lengthSquared < 1.0e-8) {
            return start;
        }
        double projection = listener.m_82546_(start).m_82526_(segment) / lengthSquared;
        projection = Math.max(0.0, Math.min(1.0, projection));
        return start.m_82549_(segment.m_82490_(projection));
    }

    /**
     * Clamps the listener into a box along the wave. Forward lies between the start and end
     * distances, sideways within halfWidth, and vertically within the amplitude (at least 0.25).
     * startDistance is capped at endDistance so the range never inverts. Without a player, the
     * middle of the range is used.
     */
    private static Vec3 nearestPointInWaveBody(Vec3 origin, Vec3 direction, double amplitude, double startDistance,
            double endDistance) {
        Minecraft minecraft = Minecraft.m_91087_();
        double safeEndDistance = Math.max(0.0, endDistance);
        double safeStartDistance = Math.max(0.0, Math.min(startDistance, safeEndDistance));
        if (minecraft.f_91074_ == null) {
            return origin.m_82549_(direction.m_82490_((safeStartDistance + safeEndDistance) * 0.5));
        }

        Vec3 listener = minecraft.f_91074_.m_146892_();
        Vec3 relative = listener.m_82546_(origin);
        double forward = Math.max(safeStartDistance,
                Math.min(safeEndDistance, relative.m_82526_(direction)));
        Vec3 side = orthogonal(direction);
        Vec3 up = side.m_82537_(direction).m_82541_();
        // halfWidth is 0.45 + 0.35 × amplitude (amplitude floored at 0.25), clamped to 0.55..2.00.
        // Amplitude 1 gives 0.80 and amplitude 5 gives 2.00.
        double halfWidth = Math.max(0.55, Math.min(2.00, 0.45 + Math.max(0.25, amplitude) * 0.35));
        double sideOffset = Math.max(-halfWidth, Math.min(halfWidth, relative.m_82526_(side)));
        double upExtent = Math.max(0.25, amplitude);
        double upOffset = Math.max(-upExtent, Math.min(upExtent, relative.m_82526_(up)));
        return origin.m_82549_(direction.m_82490_(forward))
                .m_82549_(side.m_82490_(sideOffset))
                .m_82549_(up.m_82490_(upOffset));
    }

    /**
     * Builds a unit side axis from the direction and a reference vector. The reference switches
     * from (0,1,0) to (1,0,0) when the absolute f_82480_ component exceeds 0.92. If the result is
     * still near zero, (1,0,0) is returned.
     */
    private static Vec3 orthogonal(Vec3 direction) {
        Vec3 reference = Math.abs(direction.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = direction.m_82537_(reference);
        return side.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
    }

    /**
     * A spell counts as silent when sound is globally muted or when its volume is 0.001 or less.
     */
    private static boolean soundsEnabled(String spellId) {
        return !SpellPresentationSettings.muted() && SpellPresentationSettings.volume(spellId) > 0.001;
    }

    /**
     * Re-applies volume and pitch to live loops when settings change. Muting instead stops them
     * all.
     */
    public static void onPresentationSettingsChanged() {
        if (SpellPresentationSettings.muted()) {
            stopAll();
            return;
        }
        for (ActiveFormSound sound : RAYS.values()) {
            sound.applyPresentation();
        }
        for (ActiveFormSound sound : WAVES.values()) {
            sound.applyPresentation();
        }
    }

    /**
     * Stopping everything lets the next packets rebuild the loops with the new preset's sounds.
     */
    public static void onSoundPresetChanged() {
        stopAll();
    }

    /**
     * Stops every loop without end sounds and clears all three maps, including the one-shot
     * history.
     */
    private static void stopAll() {
        for (ActiveFormSound sound : RAYS.values()) {
            sound.stopSilently();
        }
        for (ActiveFormSound sound : WAVES.values()) {
            sound.stopSilently();
        }
        RAYS.clear();
        WAVES.clear();
        RECENT_ONE_SHOTS.clear();
    }

    private static void stop(ActiveFormSound sound) {
        if (sound != null) {
            sound.stopSilently();
        }
    }

    /**
     * Without a player the gain is 1. Gain stays at 1 up to 72% of the audible range, then falls
     * linearly to 0 at the full range. With 32 blocks, fading starts at 23.04, and a distance of
     * 27.52 gives 4.48 / 8.96 = 0.5.
     */
    private static float distanceGain(Vec3 position, SpellPresentationSettings.AudibleRange audibleRange) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || position == null) {
            return 1.0F;
        }
        double distance = minecraft.f_91074_.m_146892_().m_82554_(position);
        double maxDistance = audibleRange.blocks();
        double startFading = maxDistance * 0.72;
        if (distance <= startFading) {
            return 1.0F;
        }
        if (distance >= maxDistance) {
            return 0.0F;
        }
        return (float) ((maxDistance - distance) / Math.max(0.001, maxDistance - startFading));
    }

    /**
     * Product of the base volume, the per-spell master volume, the component volume and the
     * distance gain, clamped to 0..4.
     */
    private static float effectiveVolume(String spellId, float baseVolume, double componentVolume,
            Vec3 position) {
        double master = SpellPresentationSettings.volume(spellId);
        double distanceGain = distanceGain(position, SpellPresentationSettings.audibleRange(spellId));
        return (float) Math.max(0.0, Math.min(4.0,
                baseVolume * master * componentVolume * distanceGain));
    }

    /**
     * Product of the base pitch, the dynamic pitch, the per-spell pitch and the tone multiplier,
     * clamped to 0.50..2.00.
     */
    private static float effectivePitch(String spellId, float basePitch, double dynamicTone) {
        double tone = SpellPresentationSettings.tone(spellId).pitchMultiplier();
        return (float) Math.max(0.50, Math.min(2.00,
                basePitch * dynamicTone * SpellPresentationSettings.pitch(spellId) * tone));
    }

    private record RecentOneShot(long tick, Vec3 position) {
    }

    /**
     * One tracked loop per ray or wave id, and it owns its ManagedFormSound. Once finished, play
     * does nothing, and finish acts only once, so the end sound cannot repeat.
     */
    private static final class ActiveFormSound {
        private final String spellId;
        private final SpellPresentationSettings.SoundPreset preset;
        private final SoundEvent loopEvent;
        private final SoundEvent endEvent;
        private float baseVolume = 1.0F;
        private float basePitch = 1.0F;
        private double dynamicPitch = 1.0;
        private Vec3 position;
        /**
         * Stamped with clientTick at creation, so a new sound gets its full grace period.
         */
        private long lastRefreshTick = clientTick;
        // В пределах одного тика из нескольких пакетов выбирается точка, ближайшая к слушателю.
        private long positionSelectionTick = Long.MIN_VALUE;
        private double positionDistanceSqr = Double.POSITIVE_INFINITY;
        private ManagedFormSound loop;
        private boolean finished;

        private ActiveFormSound(String spellId, SpellPresentationSettings.SoundPreset preset, SoundEvent loopEvent,
                SoundEvent endEvent, Vec3 initialPosition) {
            this.spellId = spellId;
            this.preset = preset;
            this.loopEvent = loopEvent;
            this.endEvent = endEvent;
            this.position = initialPosition;
        }

        private boolean matches(String requestedSpellId, SpellPresentationSettings.SoundPreset requestedPreset) {
            return spellId.equals(requestedSpellId) && preset == requestedPreset;
        }

        /**
         * Starts the loop with whatever base volume and pitch were set before the call. Without a
         * loop event, or after finishing, nothing plays and loop stays null for later updates.
         */
        private void play() {
            if (loopEvent == null || finished) {
                return;
            }
            loop = new ManagedFormSound(loopEvent, position,
                    effectiveVolume(spellId, baseVolume, SpellPresentationSettings.loopVolume(spellId),
                            position),
                    effectivePitch(spellId, basePitch, dynamicPitch), true);
            Minecraft.m_91087_().m_91106_().m_120367_(loop);
        }

        /**
         * Rays have no moving pitch, so dynamicPitch is reset to 1.
         */
        private void updateRay(double width) {
            baseVolume = FluxFormSoundController.rayVolume(spellId, width);
            basePitch = FluxFormSoundController.rayPitch(spellId, width);
            dynamicPitch = 1.0;
            applyPresentation();
        }

        private void updateWave(double amplitude, double activeFrontDistance, double maxDistance,
                int frequency, int periodTicks, long tick) {
            baseVolume = FluxFormSoundController.waveVolume(spellId, amplitude);
            basePitch = 1.0F;
            dynamicPitch = FluxFormSoundController.wavePitchMultiplier(spellId, activeFrontDistance,
                    maxDistance, frequency, periodTicks, tick);
            applyPresentation();
        }

        /**
         * Does nothing until play has created the loop. Volume is recomputed against the current
         * position, so the distance fade tracks both the listener and the sound.
         */
        private void applyPresentation() {
            if (loop == null) {
                return;
            }
            loop.setPresentation(
                    effectiveVolume(spellId, baseVolume, SpellPresentationSettings.loopVolume(spellId),
                            position),
                    effectivePitch(spellId, basePitch, dynamicPitch));
        }

        private void refresh(Vec3 newPosition, long tick) {
            position = newPosition;
            lastRefreshTick = tick;
            positionSelectionTick = tick;
            positionDistanceSqr = distanceToListenerSqr(newPosition);
            if (loop != null) {
                loop.setPosition(newPosition);
            }
        }

        /**
         * The grace stamp is refreshed on every call. The position changes only for the first
         * candidate in a tick, or for one closer than the best so far.
         */
        private void refreshClosest(Vec3 candidate, long tick) {
            lastRefreshTick = tick;
            double candidateDistanceSqr = distanceToListenerSqr(candidate);
            if (positionSelectionTick != tick || candidateDistanceSqr < positionDistanceSqr) {
                position = candidate;
                positionSelectionTick = tick;
                positionDistanceSqr = candidateDistanceSqr;
                if (loop != null) {
                    loop.setPosition(candidate);
                }
            }
        }

        /**
         * With no player, every point counts as distance 0, so the first candidate of the tick
         * wins.
         */
        private static double distanceToListenerSqr(Vec3 position) {
            Minecraft minecraft = Minecraft.m_91087_();
            return minecraft.f_91074_ == null
                    ? 0.0
                    : minecraft.f_91074_.m_146892_().m_82557_(position);
        }

        private void tick() {
            if (finished) {
                return;
            }
            if (loop != null) {
                loop.setPosition(position);
            }
            applyPresentation();
        }

        /**
         * Ends the loop and, if the spell is still enabled, plays the end event once at the last
         * position with the impact volume.
         */
        private void finish() {
            if (finished) {
                return;
            }
            finished = true;
            if (loop != null) {
                loop.finish();
            }
            if (endEvent != null && soundsEnabled(spellId)) {
                ManagedFormSound end = new ManagedFormSound(endEvent, position,
                        effectiveVolume(spellId, baseVolume,
                                SpellPresentationSettings.impactVolume(spellId), position),
                        effectivePitch(spellId, basePitch, dynamicPitch), false);
                Minecraft.m_91087_().m_91106_().m_120367_(end);
            }
        }

        /**
         * Same as finish but without the end sound. It is used for level changes, muting and
         * replacement.
         */
        private void stopSilently() {
            finished = true;
            if (loop != null) {
                loop.finish();
            }
        }
    }

    /**
     * A sound instance whose fields are driven from outside. Attenuation NONE leaves all distance
     * fading to distanceGain.
     */
    private static final class ManagedFormSound extends AbstractTickableSoundInstance {
        private ManagedFormSound(SoundEvent sound, Vec3 position, float volume, float pitch, boolean looping) {
            super(sound, SoundSource.PLAYERS, RandomSource.m_216327_());
            this.f_119578_ = looping;
            this.f_119579_ = 0;
            this.f_119573_ = volume;
            this.f_119574_ = pitch;
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119582_ = false;
            setPosition(position);
        }

        private void setPresentation(float newVolume, float newPitch) {
            f_119573_ = newVolume;
            f_119574_ = newPitch;
        }

        private void setPosition(Vec3 position) {
            if (position == null) {
                return;
            }
            f_119575_ = position.f_82479_;
            f_119576_ = position.f_82480_;
            f_119577_ = position.f_82481_;
        }

        private void finish() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // Позицию, громкость и высоту задаёт контроллер.
        }
    }
}
