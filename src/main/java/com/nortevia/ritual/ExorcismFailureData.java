/*
 * Records a lasting penalty on a player after a failed exorcism, kept entirely in the entity's
 * persistent data under three keys: a haunted flag, a stored spirit compound and a list of effect
 * id and amplifier entries. apply rolls random effects scaled by the spirit's level, merges them
 * into the saved list, sets the flag and keeps the higher-level spirit. While the flag is set, the
 * tick handler reapplies the saved effects and emits particles. The clone handler carries all
 * three keys across a death, and clear removes the listed effects and then the keys.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;
import com.nortevia.spirit.SpiritJarData;
import com.nortevia.spirit.SpiritLevelData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExorcismFailureData {
    public static final String HAUNTED_TAG = "iModeExorcismFailureHaunted";
    public static final String STORED_SPIRIT_TAG = "iModeExorcismFailureSpirit";
    private static final String EFFECTS_TAG = "iModeExorcismFailureEffects";
    private static final String EFFECT_ID_TAG = "Effect";
    private static final String EFFECT_AMPLIFIER_TAG = "Amplifier";
    /**
     * Ten candidate effects for rolling; maxAmplifierFor caps six of them lower than the default
     * of 3.
     */
    private static final MobEffect[] EFFECT_POOL = {
            MobEffects.f_19597_,
            MobEffects.f_19599_,
            MobEffects.f_19610_,
            MobEffects.f_19612_,
            MobEffects.f_19613_,
            MobEffects.f_19614_,
            MobEffects.f_19615_,
            MobEffects.f_19590_,
            MobEffects.f_216964_,
            MobEffects.f_19619_
    };

    private ExorcismFailureData() {
    }

    /**
     * Does nothing while the exorcism feature is disabled, so a failure then leaves no haunting.
     */
    public static void apply(ServerPlayer player, CompoundTag spiritData) {
        if (!IModeFeatures.exorcismEnabled()) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        CompoundTag stored = SpiritJarData.normalizeStoredSpirit(spiritData);
        int newSpiritLevel = SpiritLevelData.clamp(stored.m_128451_("SpiritLevel"));
        ListTag existingEffects;
        // An entity that is haunted but has no effect list gets the fixed three-effect legacy
        // list, so merging and clear treat it like newer data.
        if (data.m_128425_(EFFECTS_TAG, 9)) {
            existingEffects = data.m_128437_(EFFECTS_TAG, 10).m_6426_();
        } else if (data.m_128471_(HAUNTED_TAG)) {
            existingEffects = legacyEffectList();
        } else {
            existingEffects = new ListTag();
        }
        // Effects already held are excluded from the fresh-pick pool, so a new failure prefers
        // effects the player does not yet have.
        Set<String> existingIds = storedEffectIds(existingEffects);
        ListTag addedEffects = rollEffects(player.m_217043_(), newSpiritLevel, existingIds);
        data.m_128365_(EFFECTS_TAG, mergeEffects(existingEffects, addedEffects));
        data.m_128379_(HAUNTED_TAG, true);
        int storedLevel = data.m_128425_(STORED_SPIRIT_TAG, 10)
                ? SpiritLevelData.clamp(data.m_128469_(STORED_SPIRIT_TAG).m_128451_("SpiritLevel"))
                : 0;
        // The stronger spirit is kept: a stored level of 6 with a new level of 4 keeps the old
        // spirit, while an equal level replaces it.
        if (newSpiritLevel >= storedLevel) {
            data.m_128365_(STORED_SPIRIT_TAG, stored);
        }
        refreshEffects(player);
    }

    public static boolean clear(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_(HAUNTED_TAG)) {
            return false;
        }
        if (data.m_128425_(EFFECTS_TAG, 9)) {
            removeStoredEffects(entity, data.m_128437_(EFFECTS_TAG, 10));
        } else {
            removeLegacyEffects(entity);
        }
        data.m_128473_(HAUNTED_TAG);
        data.m_128473_(STORED_SPIRIT_TAG);
        data.m_128473_(EFFECTS_TAG);
        return true;
    }

    public static boolean isHaunted(Player player) {
        return player.getPersistentData().m_128471_(HAUNTED_TAG);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!IModeFeatures.exorcismEnabled()) {
            return;
        }
        // Runs only at the end phase for a server player that is haunted.
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player)
                || !isHaunted(player)) {
            return;
        }
        // Effects last 160 ticks and are renewed every 40, so they never run out while the player
        // stays haunted.
        if (player.f_19797_ % 40 == 0) {
            refreshEffects(player);
        }
        if (player.f_19797_ % 30 == 0) {
            // Four particles spread around roughly two-thirds of the player's height, every 30
            // ticks.
            player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20227_(0.65D), player.m_20189_(), 4, 0.35D, 0.45D, 0.35D, 0.01D);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only a respawn after death copies state; other clones are left alone.
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.isWasDeath()) {
            return;
        }
        CompoundTag original = event.getOriginal().getPersistentData();
        if (!original.m_128471_(HAUNTED_TAG)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.m_128379_(HAUNTED_TAG, true);
        if (original.m_128425_(STORED_SPIRIT_TAG, 10)) {
            data.m_128365_(STORED_SPIRIT_TAG, original.m_128469_(STORED_SPIRIT_TAG).m_6426_());
        }
        if (original.m_128425_(EFFECTS_TAG, 9)) {
            data.m_128365_(EFFECTS_TAG, original.m_128437_(EFFECTS_TAG, 10).m_6426_());
        }
        // Reapplies the copied effects to the new player entity right away instead of waiting for
        // the next 40-tick refresh.
        refreshEffects(player);
    }

    private static void refreshEffects(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // A haunted player without a list, such as one cloned from legacy data, gets a roll at the
        // stored spirit's level, or level 1 without a spirit. The roll is saved, so later
        // refreshes reuse the same set.
        if (!data.m_128425_(EFFECTS_TAG, 9)) {
            int level = 1;
            if (data.m_128425_(STORED_SPIRIT_TAG, 10)) {
                level = SpiritLevelData.clamp(data.m_128469_(STORED_SPIRIT_TAG).m_128451_("SpiritLevel"));
            }
            data.m_128365_(EFFECTS_TAG, rollEffects(player.m_217043_(), level, Set.of()));
        }
        ListTag effects = data.m_128437_(EFFECTS_TAG, 10);
        for (int i = 0; i < effects.size(); i++) {
            CompoundTag entry = effects.m_128728_(i);
            MobEffect effect = effect(entry.m_128461_(EFFECT_ID_TAG));
            if (effect != null) {
                // A negative stored amplifier is raised to 0; entries whose id no longer resolves
                // are skipped.
                player.m_7292_(new MobEffectInstance(effect, 160, Math.max(0, entry.m_128451_(EFFECT_AMPLIFIER_TAG)), false, true, true));
            }
        }
    }

    /**
     * Level 6 gives count 1 + 5/2 = 3 and maxAmplifier 5/3 = 1, so three effects each at amplifier
     * 0 or 1. Level 10 gives 5 effects with amplifiers up to 3, before per-effect caps.
     */
    private static ListTag rollEffects(RandomSource random, int spiritLevel, Set<String> excludedIds) {
        int count = effectCount(SpiritLevelData.clamp(spiritLevel));
        int maxAmplifier = Math.min(3, Math.max(0, (SpiritLevelData.clamp(spiritLevel) - 1) / 3));
        ListTag effects = new ListTag();
        List<MobEffect> unused = new ArrayList<>(Arrays.asList(EFFECT_POOL));
        unused.removeIf(effect -> {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
            return id != null && excludedIds.contains(id.toString());
        });
        List<MobEffect> all = new ArrayList<>(Arrays.asList(EFFECT_POOL));
        // Picks come without repeats from the non-excluded effects first. Once those run out, they
        // come from the whole pool with repeats allowed, and mergeEffects turns repeats into
        // stacking. With 8 of the 10 excluded and a count of 3, the third pick comes from the
        // whole pool.
        for (int i = 0; i < count; i++) {
            MobEffect selected;
            if (!unused.isEmpty()) {
                selected = unused.remove(random.m_188503_(unused.size()));
            } else if (!all.isEmpty()) {
                selected = all.get(random.m_188503_(all.size()));
            } else {
                break;
            }
            int amplifier = maxAmplifier <= 0 ? 0 : random.m_188503_(maxAmplifier + 1);
            // The rolled amplifier is cut to the chosen effect's own cap, so a cap-0 effect always
            // gets amplifier 0.
            amplifier = Math.min(amplifier, maxAmplifierFor(selected));
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(selected);
            if (id != null) {
                CompoundTag entry = new CompoundTag();
                entry.m_128359_(EFFECT_ID_TAG, id.toString());
                entry.m_128405_(EFFECT_AMPLIFIER_TAG, amplifier);
                effects.add(entry);
            }
        }
        return effects;
    }

    /**
     * Existing entries are kept in order and clamped to their caps, and a duplicate id later in
     * the list replaces the earlier one. An added id not yet present is appended. An added id
     * already present raises the amplifier instead of creating a second entry.
     */
    private static ListTag mergeEffects(ListTag existing, ListTag added) {
        Map<String, CompoundTag> merged = new LinkedHashMap<>();
        for (int i = 0; i < existing.size(); i++) {
            CompoundTag entry = existing.m_128728_(i);
            String id = entry.m_128461_(EFFECT_ID_TAG);
            MobEffect effect = effect(id);
            if (effect == null || id.isBlank()) {
                continue;
            }
            CompoundTag copy = entry.m_6426_();
            copy.m_128405_(EFFECT_AMPLIFIER_TAG, Math.min(Math.max(0, copy.m_128451_(EFFECT_AMPLIFIER_TAG)), maxAmplifierFor(effect)));
            merged.put(id, copy);
        }
        for (int i = 0; i < added.size(); i++) {
            CompoundTag entry = added.m_128728_(i);
            String id = entry.m_128461_(EFFECT_ID_TAG);
            MobEffect effect = effect(id);
            if (effect == null || id.isBlank()) {
                continue;
            }
            CompoundTag current = merged.get(id);
            if (current == null) {
                merged.put(id, entry.m_6426_());
                continue;
            }
            // A repeated effect stacks onto the existing one, capped per effect
            int stackedAmplifier = current.m_128451_(EFFECT_AMPLIFIER_TAG) + Math.max(0, entry.m_128451_(EFFECT_AMPLIFIER_TAG)) + 1;
            current.m_128405_(EFFECT_AMPLIFIER_TAG, Math.min(maxAmplifierFor(effect), stackedAmplifier));
        }
        ListTag result = new ListTag();
        for (CompoundTag entry : merged.values()) {
            result.add(entry);
        }
        return result;
    }

    /**
     * Blank ids are skipped so they never count as held effects.
     */
    private static Set<String> storedEffectIds(ListTag effects) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < effects.size(); i++) {
            String id = effects.m_128728_(i).m_128461_(EFFECT_ID_TAG);
            if (!id.isBlank()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Each of the three entries is at amplifier 0, and these are the same three effects that
     * removeLegacyEffects strips.
     */
    private static ListTag legacyEffectList() {
        ListTag effects = new ListTag();
        for (MobEffect effect : List.of(MobEffects.f_19613_, MobEffects.f_19599_, MobEffects.f_19590_)) {
            ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
            if (id == null) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(EFFECT_ID_TAG, id.toString());
            entry.m_128405_(EFFECT_AMPLIFIER_TAG, 0);
            effects.add(entry);
        }
        return effects;
    }

    /**
     * One effect per two levels above the first, plus one, capped at 5: level 1 gives 1, level 3
     * gives 2, level 9 or above gives 5.
     */
    private static int effectCount(int level) {
        return Math.min(5, 1 + Math.max(0, level - 1) / 2);
    }

    /**
     * The first group can never go past amplifier 0 and the second past 1; every other effect
     * allows up to 3.
     */
    private static int maxAmplifierFor(MobEffect effect) {
        if (effect == MobEffects.f_19610_ || effect == MobEffects.f_216964_ || effect == MobEffects.f_19619_) {
            return 0;
        }
        if (effect == MobEffects.f_19614_ || effect == MobEffects.f_19615_ || effect == MobEffects.f_19612_) {
            return 1;
        }
        return 3;
    }

    /**
     * An id that does not parse, or names no registered effect, yields null; every caller skips
     * such entries.
     */
    private static MobEffect effect(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? null : BuiltInRegistries.f_256974_.m_6612_(location).orElse(null);
    }

    /**
     * Removes each listed effect type from the entity, whatever its source.
     */
    private static void removeStoredEffects(LivingEntity entity, ListTag effects) {
        for (int i = 0; i < effects.size(); i++) {
            MobEffect effect = effect(effects.m_128728_(i).m_128461_(EFFECT_ID_TAG));
            if (effect != null) {
                entity.m_21195_(effect);
            }
        }
    }

    private static void removeLegacyEffects(LivingEntity entity) {
        entity.m_21195_(MobEffects.f_19613_);
        entity.m_21195_(MobEffects.f_19599_);
        entity.m_21195_(MobEffects.f_19590_);
    }
}
