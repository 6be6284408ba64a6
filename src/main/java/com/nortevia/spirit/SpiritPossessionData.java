/*
 * Keeps wandering-spirit snapshots as compound-tag records, used both to rebuild a spirit and to
 * hold a list of such records in a host entity's persistent data under one key. recordFrom
 * captures a spirit and applyRecord restores one, while the host methods add, read, copy, trim,
 * remove and age entries in that list. Nearly every path passes records through normalizeRecord,
 * which fills missing source type, identity, level, age and body fields, and swaps a generic
 * identity for a specific one when the registry knows the source type. The identity and name
 * readers first cut the stored list to the expected spirit count.
 */
package com.nortevia.spirit;

import com.nortevia.entity.WanderingSpiritEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;

public final class SpiritPossessionData {
    /**
     * Key names: HOST_RECORDS_TAG is used on the host's persistent data, and the record keys are
     * used inside each compound record.
     */
    public static final String SPIRIT_IDENTITY_TAG = "iModeSpiritIdentity";
    public static final String HOST_RECORDS_TAG = "iModeWanderingSpiritIdentityRecords";
    public static final String RECORD_IDENTITY_TAG = "identity";
    public static final String RECORD_BODY_TYPE_TAG = "bodyType";
    public static final String RECORD_BODY_WIDTH_TAG = "bodyWidth";
    public static final String RECORD_BODY_HEIGHT_TAG = "bodyHeight";
    public static final String RECORD_BODY_DATA_TAG = "bodyData";
    public static final String RECORD_DISPLAY_NAME_TAG = "displayName";
    public static final String RECORD_SOURCE_ENTITY_TYPE_TAG = "sourceEntityType";
    public static final String RECORD_LEVEL_TAG = "level";

    private SpiritPossessionData() {
    }

    /**
     * Resolves a generic identity against the spirit's source type, so the stored record names a
     * specific identity when one is registered. The level is written under both the record key and
     * the spirit-level key that normalizeRecord also keeps in step, and the age ticks come from
     * the spirit's persistent data.
     */
    public static CompoundTag recordFrom(WanderingSpiritEntity spirit) {
        CompoundTag record = new CompoundTag();
        String sourceType = spirit.getSourceEntityTypeId();
        SpiritIdentity identity = resolveSpecificIdentity(spirit.getSpiritIdentity(), sourceType);
        record.m_128359_(RECORD_IDENTITY_TAG, identity.id());
        record.m_128359_(RECORD_DISPLAY_NAME_TAG, identity.displayName());
        record.m_128359_(RECORD_SOURCE_ENTITY_TYPE_TAG, sourceType);
        record.m_128405_(RECORD_LEVEL_TAG, SpiritLevelData.level(spirit));
        record.m_128405_("iModeSpiritLevel", SpiritLevelData.level(spirit));
        record.m_128405_("iModeSpiritAgeTicks", spirit.getPersistentData().m_128451_("iModeSpiritAgeTicks"));
        record.m_128359_(RECORD_BODY_TYPE_TAG, spirit.getBodyTypeId());
        record.m_128350_(RECORD_BODY_WIDTH_TAG, spirit.getBodyWidth());
        record.m_128350_(RECORD_BODY_HEIGHT_TAG, spirit.getBodyHeight());
        record.m_128365_(RECORD_BODY_DATA_TAG, spirit.getBodyData());
        return record;
    }

    /**
     * A null spirit or record is ignored. The record is normalized first, so a partial record
     * still gives an identity, a clamped level, and a body type that falls back to the source
     * type.
     */
    public static void applyRecord(WanderingSpiritEntity spirit, CompoundTag record) {
        if (spirit == null || record == null) {
            return;
        }
        CompoundTag normalized = normalizeRecord(record);
        spirit.setSpiritIdentity(resolveRecordIdentity(normalized));
        SpiritLevelData.setLevel(spirit, recordLevel(normalized));
        if (normalized.m_128441_("iModeSpiritAgeTicks")) {
            spirit.getPersistentData().m_128405_("iModeSpiritAgeTicks", normalized.m_128451_("iModeSpiritAgeTicks"));
        }
        spirit.setBodySnapshot(
                normalized.m_128461_(RECORD_BODY_TYPE_TAG),
                normalized.m_128457_(RECORD_BODY_WIDTH_TAG),
                normalized.m_128457_(RECORD_BODY_HEIGHT_TAG),
                normalized.m_128469_(RECORD_BODY_DATA_TAG)
        );
    }

    /**
     * Null or empty records are dropped. The existing list is rebuilt with each entry normalized,
     * the new record is appended at the end, and the whole list is written back, so the oldest
     * entry stays first.
     */
    public static void addHostRecord(LivingEntity host, CompoundTag record) {
        if (host == null || record == null || record.m_128456_()) {
            return;
        }
        ListTag records = copyRecordList(host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10));
        records.add(normalizeRecord(record));
        host.getPersistentData().m_128365_(HOST_RECORDS_TAG, records);
    }

    /**
     * Returns normalized forms of the stored records in stored order and writes nothing back. A
     * null host or an absent list gives an empty list.
     */
    public static List<CompoundTag> hostRecords(LivingEntity host) {
        List<CompoundTag> result = new ArrayList<>();
        if (host == null) {
            return result;
        }
        ListTag records = host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        for (int i = 0; i < records.size(); i++) {
            result.add(normalizeRecord(records.m_128728_(i)));
        }
        return result;
    }

    /**
     * Cuts the stored list to expectedWanderingCount, then pads with GENERIC up to that count.
     * Example: two stored records and a count of four give the two resolved identities plus two
     * GENERIC, while five stored and a count of three keep only the first three. A count of zero
     * or less leaves the list untouched and returns every stored identity.
     */
    public static List<SpiritIdentity> hostIdentities(LivingEntity host, int expectedWanderingCount) {
        normalizeHostRecords(host, expectedWanderingCount);
        List<SpiritIdentity> identities = new ArrayList<>();
        for (CompoundTag record : hostRecords(host)) {
            identities.add(resolveRecordIdentity(record));
        }
        while (identities.size() < expectedWanderingCount) {
            identities.add(SpiritIdentity.GENERIC);
        }
        return identities;
    }

    /**
     * Names are de-duplicated in first-seen order. If nothing is stored but spirits are expected,
     * the generic name appears once rather than once per expected spirit.
     */
    public static List<String> hostDisplayNames(LivingEntity host, int expectedWanderingCount) {
        normalizeHostRecords(host, expectedWanderingCount);
        Set<String> names = new LinkedHashSet<>();
        for (CompoundTag record : hostRecords(host)) {
            SpiritIdentity identity = resolveRecordIdentity(record);
            names.add(identity.displayName());
        }
        if (names.isEmpty() && expectedWanderingCount > 0) {
            names.add(SpiritIdentity.GENERIC.displayName());
        }
        return new ArrayList<>(names);
    }

    /**
     * Equal name-and-level strings are counted instead of repeated. Two records resolving to one
     * name at level 3 plus one at level 5 give "<name> Lv. 3 x2" and "<name> Lv. 5".
     */
    public static List<String> hostDisplayNamesWithLevels(LivingEntity host, int expectedWanderingCount) {
        normalizeHostRecords(host, expectedWanderingCount);
        Map<String, Integer> names = new LinkedHashMap<>();
        for (CompoundTag record : hostRecords(host)) {
            SpiritIdentity identity = resolveRecordIdentity(record);
            addCompactName(names, identity.displayName() + " Lv. " + recordLevel(record));
        }
        if (names.isEmpty() && expectedWanderingCount > 0) {
            addCompactName(names, SpiritIdentity.GENERIC.displayName() + " Lv. 1");
        }
        return compactNames(names);
    }

    /**
     * Replaces the target's list with a normalized rebuild of the source list. An empty or absent
     * source list removes the key from the target rather than storing an empty list.
     */
    public static void copyHostRecords(LivingEntity from, LivingEntity to) {
        if (from == null || to == null) {
            return;
        }
        ListTag records = from.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        if (records.isEmpty()) {
            to.getPersistentData().m_128473_(HOST_RECORDS_TAG);
            return;
        }
        to.getPersistentData().m_128365_(HOST_RECORDS_TAG, copyRecordList(records));
    }

    /**
     * Keeps the first count records, oldest first. A count of zero or less removes the key, and a
     * list already within count is left exactly as stored, without being normalized.
     */
    public static void trimHostRecords(LivingEntity host, int count) {
        if (host == null) {
            return;
        }
        if (count <= 0) {
            host.getPersistentData().m_128473_(HOST_RECORDS_TAG);
            return;
        }
        ListTag oldRecords = host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        if (oldRecords.size() <= count) {
            return;
        }
        ListTag trimmed = new ListTag();
        for (int i = 0; i < count; i++) {
            trimmed.add(normalizeRecord(oldRecords.m_128728_(i)));
        }
        host.getPersistentData().m_128365_(HOST_RECORDS_TAG, trimmed);
    }

    /**
     * Takes the first, oldest record. A null host gives an empty tag, but a host with no records
     * gives fallbackRecord, so callers still receive a generic spirit. The key is removed once
     * nothing remains.
     */
    public static CompoundTag removeOneHostRecord(LivingEntity host) {
        if (host == null) {
            return new CompoundTag();
        }
        ListTag oldRecords = host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        if (oldRecords.isEmpty()) {
            return fallbackRecord();
        }
        CompoundTag removed = normalizeRecord(oldRecords.m_128728_(0));
        ListTag remaining = new ListTag();
        for (int i = 1; i < oldRecords.size(); i++) {
            remaining.add(normalizeRecord(oldRecords.m_128728_(i)));
        }
        if (remaining.isEmpty()) {
            host.getPersistentData().m_128473_(HOST_RECORDS_TAG);
        } else {
            host.getPersistentData().m_128365_(HOST_RECORDS_TAG, remaining);
        }
        return removed;
    }

    /**
     * The predicate sees normalized records, and a null predicate matches the first one. An empty
     * list returns fallbackRecord, as removeOneHostRecord does, while no match returns an empty
     * tag and leaves the stored list unchanged.
     */
    public static CompoundTag removeOneHostRecordMatching(LivingEntity host, Predicate<CompoundTag> predicate) {
        if (host == null) {
            return new CompoundTag();
        }
        ListTag oldRecords = host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        if (oldRecords.isEmpty()) {
            return fallbackRecord();
        }

        int removeIndex = -1;
        for (int i = 0; i < oldRecords.size(); i++) {
            CompoundTag normalized = normalizeRecord(oldRecords.m_128728_(i));
            if (predicate == null || predicate.test(normalized)) {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex < 0) {
            return new CompoundTag();
        }

        CompoundTag removed = normalizeRecord(oldRecords.m_128728_(removeIndex));
        ListTag remaining = new ListTag();
        for (int i = 0; i < oldRecords.size(); i++) {
            if (i != removeIndex) {
                remaining.add(normalizeRecord(oldRecords.m_128728_(i)));
            }
        }
        if (remaining.isEmpty()) {
            host.getPersistentData().m_128473_(HOST_RECORDS_TAG);
        } else {
            host.getPersistentData().m_128365_(HOST_RECORDS_TAG, remaining);
        }
        return removed;
    }

    /**
     * Reads every record before removing the key, then pads with fallback records up to
     * expectedCount. A null host therefore still yields expectedCount fallbacks.
     */
    public static List<CompoundTag> removeAllHostRecords(LivingEntity host, int expectedCount) {
        List<CompoundTag> records = hostRecords(host);
        if (host != null) {
            host.getPersistentData().m_128473_(HOST_RECORDS_TAG);
        }
        while (records.size() < expectedCount) {
            records.add(fallbackRecord());
        }
        return records;
    }

    public static void clearHostRecords(LivingEntity host) {
        if (host != null) {
            host.getPersistentData().m_128473_(HOST_RECORDS_TAG);
        }
    }

    /**
     * Each record is normalized, aged by SpiritLevelData.tickAging, and has its level key
     * refreshed. A non-empty list is always rewritten, but true is returned only if some record's
     * level changed.
     */
    public static boolean tickHostRecordAging(LivingEntity host) {
        if (host == null) {
            return false;
        }
        ListTag oldRecords = host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        if (oldRecords.isEmpty()) {
            return false;
        }
        boolean changed = false;
        ListTag aged = new ListTag();
        for (int i = 0; i < oldRecords.size(); i++) {
            CompoundTag record = normalizeRecord(oldRecords.m_128728_(i));
            int before = recordLevel(record);
            SpiritLevelData.tickAging(record);
            // recordLevel prefers the stored level key, so without this rewrite the aged record
            // would keep reporting its old level.
            record.m_128405_(RECORD_LEVEL_TAG, SpiritLevelData.level(record));
            changed |= recordLevel(record) != before;
            aged.add(normalizeRecord(record));
        }
        host.getPersistentData().m_128365_(HOST_RECORDS_TAG, aged);
        return changed;
    }

    /**
     * Generic level-1 record with empty source and body types and a 0.6 by 1.8 body. Age ticks are
     * not set here and are filled by normalizeRecord from the level's age floor.
     */
    public static CompoundTag fallbackRecord() {
        CompoundTag record = new CompoundTag();
        record.m_128359_(RECORD_IDENTITY_TAG, SpiritIdentity.GENERIC.id());
        record.m_128359_(RECORD_DISPLAY_NAME_TAG, SpiritIdentity.GENERIC.displayName());
        record.m_128359_(RECORD_SOURCE_ENTITY_TYPE_TAG, "");
        record.m_128405_(RECORD_LEVEL_TAG, 1);
        record.m_128359_(RECORD_BODY_TYPE_TAG, "");
        record.m_128350_(RECORD_BODY_WIDTH_TAG, 0.6F);
        record.m_128350_(RECORD_BODY_HEIGHT_TAG, 1.8F);
        record.m_128365_(RECORD_BODY_DATA_TAG, new CompoundTag());
        return record;
    }

    /**
     * Rebuilds the list one entry at a time through normalizeRecord, so every entry written back
     * is normalized.
     */
    private static ListTag copyRecordList(ListTag records) {
        ListTag copy = new ListTag();
        for (int i = 0; i < records.size(); i++) {
            copy.add(normalizeRecord(records.m_128728_(i)));
        }
        return copy;
    }

    /**
     * Rewrites the host list as its first expectedWanderingCount entries, each normalized, and
     * keeps a shorter list whole. Nothing happens for a null host, a count of zero or less, or an
     * empty list.
     */
    private static void normalizeHostRecords(LivingEntity host, int expectedWanderingCount) {
        if (host == null || expectedWanderingCount <= 0) {
            return;
        }
        ListTag oldRecords = host.getPersistentData().m_128437_(HOST_RECORDS_TAG, 10);
        if (oldRecords.isEmpty()) {
            return;
        }
        ListTag normalized = new ListTag();
        int limit = Math.min(expectedWanderingCount, oldRecords.size());
        for (int i = 0; i < limit; i++) {
            normalized.add(normalizeRecord(oldRecords.m_128728_(i)));
        }
        host.getPersistentData().m_128365_(HOST_RECORDS_TAG, normalized);
    }

    /**
     * A null record starts from an empty tag. The steps run in order: a blank source type falls
     * back to the body type; the identity comes from the stored id, or from the source type if
     * that id is generic; a missing level is derived by SpiritLevelData, then clamped through
     * recordLevel and mirrored into the spirit-level key; a missing age is set to the floor for
     * that level; a blank body type falls back to the source type; and body data that fails the
     * check is replaced by an empty compound.
     */
    public static CompoundTag normalizeRecord(CompoundTag record) {
        CompoundTag normalized = record == null ? new CompoundTag() : record.m_6426_();
        // Example: a record holding only bodyType gets it as its source type, and the registry
        // then picks the identity from that type.
        String sourceType = normalized.m_128461_(RECORD_SOURCE_ENTITY_TYPE_TAG);
        if (sourceType.isBlank()) {
            sourceType = normalized.m_128461_(RECORD_BODY_TYPE_TAG);
            normalized.m_128359_(RECORD_SOURCE_ENTITY_TYPE_TAG, sourceType);
        }
        SpiritIdentity identity = resolveSpecificIdentity(SpiritIdentity.byId(normalized.m_128461_(RECORD_IDENTITY_TAG)), sourceType);
        normalized.m_128359_(RECORD_IDENTITY_TAG, identity.id());
        normalized.m_128359_(RECORD_DISPLAY_NAME_TAG, identity.displayName());
        if (!normalized.m_128441_(RECORD_LEVEL_TAG)) {
            normalized.m_128405_(RECORD_LEVEL_TAG, SpiritLevelData.level(normalized));
        }
        int level = recordLevel(normalized);
        normalized.m_128405_(RECORD_LEVEL_TAG, level);
        normalized.m_128405_("iModeSpiritLevel", level);
        if (!normalized.m_128441_("iModeSpiritAgeTicks")) {
            normalized.m_128405_("iModeSpiritAgeTicks", SpiritLevelData.ageFloorForLevel(level));
        }
        if (normalized.m_128461_(RECORD_BODY_TYPE_TAG).isBlank()) {
            normalized.m_128359_(RECORD_BODY_TYPE_TAG, sourceType);
        }
        if (!normalized.m_128425_(RECORD_BODY_DATA_TAG, 10)) {
            normalized.m_128365_(RECORD_BODY_DATA_TAG, new CompoundTag());
        }
        return normalized;
    }

    /**
     * Normalizing first means a record stored with a generic id still resolves through its source
     * type.
     */
    public static SpiritIdentity resolveRecordIdentity(CompoundTag record) {
        CompoundTag normalized = normalizeRecord(record);
        return SpiritIdentity.byId(normalized.m_128461_(RECORD_IDENTITY_TAG));
    }

    /**
     * A stored level key wins and is clamped. Otherwise the level is derived from the record's
     * other data by SpiritLevelData, and a null record counts as level 1.
     */
    public static int recordLevel(CompoundTag record) {
        if (record == null) {
            return 1;
        }
        if (record.m_128441_(RECORD_LEVEL_TAG)) {
            return SpiritLevelData.clamp(record.m_128451_(RECORD_LEVEL_TAG));
        }
        return SpiritLevelData.level(record);
    }

    /**
     * Counts duplicates by exact string match.
     */
    private static void addCompactName(Map<String, Integer> names, String name) {
        names.merge(name, 1, Integer::sum);
    }

    /**
     * Appends " xN" only when a string occurred more than once, keeping insertion order.
     */
    private static List<String> compactNames(Map<String, Integer> names) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : names.entrySet()) {
            result.add(entry.getValue() <= 1 ? entry.getKey() : entry.getKey() + " x" + entry.getValue());
        }
        return result;
    }

    /**
     * A non-generic identity is kept as is. Null or GENERIC is looked up from the source type,
     * falling back to GENERIC when the registry has no match.
     */
    private static SpiritIdentity resolveSpecificIdentity(SpiritIdentity identity, String sourceType) {
        if (identity != null && identity != SpiritIdentity.GENERIC) {
            return identity;
        }
        SpiritIdentity fromSource = SpiritIdentityRegistry.resolveSourceTypeId(sourceType);
        return fromSource == null ? SpiritIdentity.GENERIC : fromSource;
    }
}
