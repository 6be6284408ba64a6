/*
 * Keeps a spell-authoring draft and one output slot for the resulting scroll. The draft holds a
 * name, an icon, a tradeoff, canvas pan and zoom, and a flux program stored on an internal
 * grimoire item. Each setter cleans or clamps its input, returns early when nothing changes,
 * clears the cached custom spell id when the spell itself changes, then marks the entity changed
 * and sends a block update from the server. createScroll turns the draft into a definition,
 * registers it with the world's custom spell saved data, and only then fills the output slot.
 * draftSnapshot writes the draft both for saving and for client snapshots, and loadDraft reads it
 * back with the same clamps. Every setter does nothing while the v2 spell system is disabled.
 */
package com.nortevia.block.entity;

import com.nortevia.config.IModeFeatures;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.menu.MagicLecternMenu;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.unified.CustomSpellSavedData;
import com.nortevia.spell.unified.FluxSpellBalance;
import com.nortevia.spell.unified.SpellIconRegistry;
import com.nortevia.spell.unified.SpellSlotType;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.v2.FluxSpellRuntime;
import com.nortevia.spell.v2.LesserGrimoireFluxData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MagicLecternBlockEntity extends IModeGeoBlockEntity implements Container, MenuProvider {
    /**
     * Written into each snapshot; loadDraft does not read it.
     */
    private static final int DRAFT_VERSION = 2;
    public static final int OUTPUT_SLOT = 0;
    /**
     * Output and scroll slot are the same single slot; the container has no input slots.
     */
    public static final int SCROLL_SLOT = OUTPUT_SLOT;
    public static final int SIZE = 1;

    private static final String DRAFT = "UnifiedSpellDraft";
    private static final String OUTPUT = "Output";

    /**
     * Holds at most one item, because the container setter caps the count at one.
     */
    private ItemStack output = ItemStack.f_41583_;
    /**
     * The grimoire that carries the flux program. It is created on first use by fluxDraft(), and
     * loadDraft and setClientFluxDraft replace it whenever it would be empty.
     */
    private ItemStack fluxDraft = ItemStack.f_41583_;
    private String spellName = "";
    private String iconId = SpellIconRegistry.defaultIconId();
    /**
     * Kept in 0..1000, with 500 as the default used by both construction and loadDraft.
     */
    private int tradeoff = 500;
    private int panX;
    private int panY;
    /**
     * Kept in 500..2000, defaulting to 1000.
     */
    private int zoomMilli = 1_000;
    /**
     * Null until createScroll assigns one. It is cleared whenever the name, icon, tradeoff or
     * program changes, so repeated creation from an unchanged draft reuses the same id.
     */
    private UUID customSpellId;

    public MagicLecternBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.MAGIC_LECTERN_BLOCK_ENTITY.get(), position, state);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_("Magic Lectern");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // Returns no menu while the v2 spell system is disabled.
        return IModeFeatures.v2SpellSystemEnabled() ? new MagicLecternMenu(containerId, inventory, this) : null;
    }

    /**
     * Creating the grimoire here changes state inside a getter without marking the entity changed.
     */
    public ItemStack fluxDraft() {
        if (fluxDraft.m_41619_()) {
            fluxDraft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
            LesserGrimoireFluxData.ensureInitialized(fluxDraft);
        }
        return fluxDraft;
    }

    public String spellName() { return spellName; }
    public String iconId() { return iconId; }
    public int tradeoff() { return tradeoff; }
    public int panX() { return panX; }
    public int panY() { return panY; }
    public int zoomMilli() { return zoomMilli; }

    public FluxSpellBalance.Values balanceValues() {
        // Mana cost and cooldown come from the current program and tradeoff and are recomputed on
        // every call.
        return FluxSpellBalance.calculate(fluxDraft(), tradeoff);
    }

    public boolean hasValidName() {
        return !spellName.isBlank();
    }

    public boolean hasValidIcon() {
        return SpellIconRegistry.find(iconId).isPresent();
    }

    public boolean hasValidFluxogram() {
        return FluxSpellRuntime.isComplete(fluxDraft());
    }

    /**
     * Also requires an empty output, so a created scroll must be taken out before the next one can
     * be made.
     */
    public boolean canCreate() {
        return IModeFeatures.v2SpellSystemEnabled()
            && output.m_41619_()
            && hasValidName()
            && hasValidIcon()
            && hasValidFluxogram();
    }

    public void setSpellName(String value) {
        if (!IModeFeatures.v2SpellSystemEnabled()) return;
        String clean = UnifiedSpellDefinition.sanitizeName(value);
        // Comparing after cleaning means input that cleans to the current name sends no sync and
        // keeps the spell id.
        if (clean.equals(spellName)) return;
        spellName = clean;
        invalidateDefinition();
        sync();
    }

    public void setIconId(String value) {
        if (!IModeFeatures.v2SpellSystemEnabled()) return;
        String repaired = SpellIconRegistry.repairIconId(value);
        if (repaired.equals(iconId)) return;
        iconId = repaired;
        invalidateDefinition();
        sync();
    }

    public void setTradeoff(int value) {
        if (!IModeFeatures.v2SpellSystemEnabled()) return;
        // Example: 1500 is stored as 1000 and -3 as 0.
        int clamped = Mth.m_14045_(value, 0, 1_000);
        if (clamped == tradeoff) return;
        tradeoff = clamped;
        invalidateDefinition();
        sync();
    }

    /**
     * Pan and zoom are stored and synced, but they do not clear the spell id because they are not
     * part of the definition.
     */
    public void setCanvasPan(int x, int y) {
        if (!IModeFeatures.v2SpellSystemEnabled()) return;
        int safeX = Mth.m_14045_(x, 0, 1_000_000);
        int safeY = Mth.m_14045_(y, 0, 1_000_000);
        if (safeX == panX && safeY == panY) return;
        panX = safeX;
        panY = safeY;
        sync();
    }

    public void setCanvasZoom(int value) {
        if (!IModeFeatures.v2SpellSystemEnabled()) return;
        int safe = Mth.m_14045_(value, 500, 2_000);
        if (safe == zoomMilli) return;
        zoomMilli = safe;
        sync();
    }

    /**
     * Passing true clears the spell id; either way the draft is marked changed and synced.
     */
    public void markFluxogramChanged(boolean programChanged) {
        if (!IModeFeatures.v2SpellSystemEnabled()) return;
        if (programChanged) invalidateDefinition();
        sync();
    }

    public boolean createScroll(ServerPlayer player) {
        // Refuses when the feature is off, when there is no level or the level check fails, or
        // when canCreate is false.
        if (!IModeFeatures.v2SpellSystemEnabled() || f_58857_ == null || f_58857_.m_5776_() || !canCreate()) {
            return false;
        }
        // The first creation picks a random id. Later creations reuse it until one of the
        // spell-defining setters clears it.
        if (customSpellId == null) customSpellId = UUID.randomUUID();
        FluxSpellBalance.Values values = balanceValues();
        // The program enters the definition as the compound stored under the
        // "iModeLesserGrimoireFluxV1" key of the grimoire's tag.
        UnifiedSpellDefinition definition = UnifiedSpellDefinition.custom(
            UnifiedSpellDefinition.customId(customSpellId),
            spellName,
            iconId,
            values.manaCost(),
            values.cooldownMillis(),
            inferSlotType(),
            fluxDraft().m_41784_().m_128469_("iModeLesserGrimoireFluxV1")
        );
        // Program completeness is checked again here, alongside the definition's own structural
        // check.
        if (!definition.isStructurallyValid() || !FluxSpellRuntime.isComplete(fluxDraft())) {
            return false;
        }
        // If the saved data refuses the definition, no scroll is produced and the id is kept for
        // the next attempt.
        if (!CustomSpellSavedData.get(player.f_8924_).putAuthoritative(definition)) {
            return false;
        }
        // The output is filled only after registration succeeds, so every scroll made here refers
        // to a stored definition.
        output = SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), definition);
        sync();
        return true;
    }

    private SpellSlotType inferSlotType() {
        // Every created spell gets SpellSlotType.ANY; nothing in the draft affects the slot type.
        return SpellSlotType.ANY;
    }

    private void invalidateDefinition() {
        customSpellId = null;
    }

    /**
     * Mana, Cooldown, CooldownMillis and FluxogramValid are derived values written for readers of
     * the snapshot. loadDraft ignores them and recomputes from the program and tradeoff.
     */
    public CompoundTag draftSnapshot() {
        CompoundTag draft = new CompoundTag();
        draft.m_128405_("Version", DRAFT_VERSION);
        draft.m_128359_("SpellName", spellName);
        draft.m_128359_("Icon", iconId);
        draft.m_128405_("Tradeoff", tradeoff);
        FluxSpellBalance.Values values = balanceValues();
        draft.m_128405_("Mana", values.manaCost());
        draft.m_128405_("Cooldown", values.cooldownTicks());
        draft.m_128356_("CooldownMillis", values.cooldownMillis());
        draft.m_128379_("FluxogramValid", hasValidFluxogram());
        draft.m_128405_("PanX", panX);
        draft.m_128405_("PanY", panY);
        draft.m_128405_("ZoomMilli", zoomMilli);
        // Omitted while null, which loadDraft reads back as null.
        if (customSpellId != null) draft.m_128362_("CustomSpellId", customSpellId);
        if (!fluxDraft().m_41619_()) {
            draft.m_128365_("FluxCarrier", fluxDraft().m_41739_(new CompoundTag()));
        }
        return draft;
    }

    /**
     * The client applies a server snapshot through the same path used for loading saved data, so
     * the same clamps apply.
     */
    public void applyClientSnapshot(CompoundTag draft) {
        loadDraft(draft);
    }

    public void setClientFluxDraft(ItemStack draft) {
        // Takes effect only when the level-side check reports a client level; otherwise the call
        // is ignored.
        if (f_58857_ == null || !f_58857_.m_5776_()) return;
        fluxDraft = draft.m_41777_();
        // An empty draft is replaced with a new grimoire, so fluxDraft is never left empty.
        if (fluxDraft.m_41619_()) {
            fluxDraft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        }
        LesserGrimoireFluxData.ensureInitialized(fluxDraft);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (!output.m_41619_()) {
            tag.m_128365_(OUTPUT, output.m_41739_(new CompoundTag()));
        }
        tag.m_128365_(DRAFT, draftSnapshot());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 = compound tag type
        if (tag.m_128425_(OUTPUT, 10)) {
            output = ItemStack.m_41712_(tag.m_128469_(OUTPUT));
        } else {
            NonNullList<ItemStack> legacy = NonNullList.m_122780_(SIZE, ItemStack.f_41583_);
            ContainerHelper.m_18980_(tag, legacy);
            output = legacy.get(OUTPUT_SLOT);
        }
        // A missing draft compound loads as empty, giving defaults: tradeoff 500, zoom 1000, pan
        // 0, no spell id, and a new grimoire.
        loadDraft(tag.m_128425_(DRAFT, 10) ? tag.m_128469_(DRAFT) : new CompoundTag());
    }

    private void loadDraft(CompoundTag draft) {
        spellName = UnifiedSpellDefinition.sanitizeName(draft.m_128461_("SpellName"));
        iconId = SpellIconRegistry.repairIconId(draft.m_128461_("Icon"));
        // 3 = int tag type
        tradeoff = Mth.m_14045_(draft.m_128425_("Tradeoff", 3) ? draft.m_128451_("Tradeoff") : 500, 0, 1_000);
        // Pan is only held at 0 or above here. The 1,000,000 upper limit is applied only in
        // setCanvasPan.
        panX = Math.max(0, draft.m_128451_("PanX"));
        panY = Math.max(0, draft.m_128451_("PanY"));
        zoomMilli = Mth.m_14045_(draft.m_128425_("ZoomMilli", 3) ? draft.m_128451_("ZoomMilli") : 1_000, 500, 2_000);
        customSpellId = draft.m_128403_("CustomSpellId") ? draft.m_128342_("CustomSpellId") : null;
        fluxDraft = draft.m_128425_("FluxCarrier", 10)
            ? ItemStack.m_41712_(draft.m_128469_("FluxCarrier"))
            : ItemStack.f_41583_;
        if (fluxDraft.m_41619_()) fluxDraft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        LesserGrimoireFluxData.ensureInitialized(fluxDraft);
    }

    /**
     * The block update is sent only on a server level; elsewhere the entity is just marked
     * changed.
     */
    private void sync() {
        m_6596_();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            serverLevel.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override public int m_6643_() { return SIZE; }
    @Override public boolean m_7983_() { return output.m_41619_(); }
    @Override public ItemStack m_8020_(int slot) { return slot == OUTPUT_SLOT ? output : ItemStack.f_41583_; }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // Only slot 0 is used, and nothing comes out when it is empty or the amount is not
        // positive.
        if (slot != OUTPUT_SLOT || output.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack removed = output.m_41620_(amount);
        // A stack emptied by the split is replaced with the shared empty constant.
        if (output.m_41619_()) {
            output = ItemStack.f_41583_;
        }
        sync();
        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot != OUTPUT_SLOT) {
            return ItemStack.f_41583_;
        }
        // Hands back the current output and marks the entity changed, without sending a block
        // update.
        ItemStack removed = output;
        output = ItemStack.f_41583_;
        m_6596_();
        return removed;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot != OUTPUT_SLOT) {
            return;
        }
        output = stack.m_41777_();
        // Keeps at most one item: a count of 5 becomes 1, and an empty stack stays empty.
        output.m_41764_(Math.min(1, output.m_41613_()));
        sync();
    }

    @Override public boolean m_6542_(Player player) {
        // Access also requires the entity to still occupy its position, with the player's position
        // within 8.0 of the block position.
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
            && f_58858_.m_203195_(player.m_20182_(), 8.0);
    }

    @Override public void m_6211_() {
        // Clears only the output; the draft and its spell id remain.
        output = ItemStack.f_41583_;
        sync();
    }
}
