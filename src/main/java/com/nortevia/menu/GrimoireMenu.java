/*
 * Drives the grimoire screen, which has no item slots: every action arrives as a button id that
 * encodes a command and its arguments. The menu keeps the grimoire's hand and a snapshot of the
 * learned spell definitions, which writeOpeningData sends and readDefinitions rebuilds. Read
 * helpers such as equippedAt and selectedSpell look at whatever stack is currently in that hand.
 * On the server, m_6366_ decodes the id and re-reads the learned list from UnifiedSpellRegistry
 * instead of using the snapshot. It then changes the grimoire through GrimoireSpellData and pushes
 * the result to the client with syncGrimoire.
 */
package com.nortevia.menu;

import com.nortevia.item.GrimoireItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SyncGrimoireS2CPacket;
import com.nortevia.network.packet.SyncLearnedSpellsS2CPacket;
import com.nortevia.registry.ModMenus;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.unified.SpellSlotType;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class GrimoireMenu extends AbstractContainerMenu {
    /**
     * Button ids are checked in this order by m_6366_. 900 and 901 step the selection. Ids from
     * 1000000 forget learned spell id - 1000000. Ids from 2000 set slot (id - 2000) / 1000 to
     * learned spell (id - 2000) % 1000. Ids from 1000 clear slot id - 1000. Smaller ids toggle the
     * learned spell at that index. For example, 5003 sets slot 3 to spell 3.
     */
    public static final int SELECT_PREVIOUS = 900;
    public static final int SELECT_NEXT = 901;
    public static final int CLEAR_SLOT_BASE = 1000;
    public static final int SET_SLOT_BASE = 2000;
    public static final int SET_SLOT_STRIDE = 1000;
    public static final int FORGET_SPELL_BASE = 1000000;

    private final Player player;
    private final InteractionHand hand;
    /**
     * A snapshot taken at opening, either the server's list or the client's decoded copy. Nothing
     * in this menu refreshes it while the menu is open.
     */
    private final List<UnifiedSpellDefinition> learnedDefinitions;

    public GrimoireMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        // Reads the hand first and then the definitions, matching the write order in
        // writeOpeningData.
        this(id, inventory, buf.m_130066_(InteractionHand.class), readDefinitions(buf));
    }

    public GrimoireMenu(int id, Inventory inventory, InteractionHand hand) {
        // Only a server-side player gets its learned definitions here. A client-side inventory
        // starts with an empty list.
        this(id, inventory, hand, inventory.f_35978_ instanceof ServerPlayer serverPlayer
                ? UnifiedSpellRegistry.learnedDefinitions(serverPlayer)
                : List.of());
    }

    private GrimoireMenu(int id, Inventory inventory, InteractionHand hand, List<UnifiedSpellDefinition> learnedDefinitions) {
        super(ModMenus.GRIMOIRE_MENU.get(), id);
        this.player = inventory.f_35978_;
        this.hand = hand;
        this.learnedDefinitions = List.copyOf(learnedDefinitions);
    }

    public static void writeOpeningData(FriendlyByteBuf buf, InteractionHand hand, List<UnifiedSpellDefinition> definitions) {
        buf.m_130068_(hand);
        // At most 512 definitions are sent, each as its client summary tag. The written count
        // matches the number of tags that follow.
        int size = Math.min(512, definitions.size());
        buf.m_130130_(size);
        for (int i = 0; i < size; i++) {
            buf.m_130079_(definitions.get(i).saveClientSummary());
        }
    }

    private static List<UnifiedSpellDefinition> readDefinitions(FriendlyByteBuf buf) {
        // A negative count reads as 0 and anything above 512 is capped. A missing tag loads as an
        // empty one, and any tag that fails to load is dropped, so the list can be shorter than
        // the count.
        int size = Math.min(512, Math.max(0, buf.m_130242_()));
        List<UnifiedSpellDefinition> definitions = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            CompoundTag tag = buf.m_130260_();
            UnifiedSpellDefinition.load(tag == null ? new CompoundTag() : tag).ifPresent(definitions::add);
        }
        return List.copyOf(definitions);
    }

    public ItemStack getGrimoireStack() {
        return player.m_21120_(hand);
    }

    public List<UnifiedSpellDefinition> learnedDefinitions() {
        return learnedDefinitions;
    }

    /**
     * Matches by id only, against the opening snapshot.
     */
    public boolean knows(UnifiedSpellDefinition spell) {
        return spell != null && learnedDefinitions.stream().anyMatch(known -> known.id().equals(spell.id()));
    }

    public boolean isEquipped(UnifiedSpellDefinition spell) {
        return spell != null && GrimoireSpellData.isEquipped(getGrimoireStack(), spell.id());
    }

    /**
     * A blank id means an empty slot. An id that resolves nowhere still yields a placeholder from
     * UnifiedSpellDefinition.missing, so an occupied slot never reads as empty.
     */
    public Optional<UnifiedSpellDefinition> equippedAt(int index) {
        String id = GrimoireSpellData.equippedIdAt(getGrimoireStack(), index);
        if (id.isBlank()) {
            return Optional.empty();
        }
        return definitionById(id).or(() -> Optional.of(UnifiedSpellDefinition.missing(id)));
    }

    public Optional<UnifiedSpellDefinition> selectedSpell() {
        // Collects the equipped spells in slot order, skipping empty slots. It then picks one
        // using the stored selection index modulo their count. With three equipped spells, a
        // stored 4 selects the second and -1 selects the third.
        List<UnifiedSpellDefinition> order = new ArrayList<>();
        for (int i = 0; i < maxSlots(); i++) {
            equippedAt(i).ifPresent(order::add);
        }
        if (order.isEmpty()) {
            return Optional.empty();
        }
        int selected = Math.floorMod(getGrimoireStack().m_41784_().m_128451_("iModeSelectedGrimoireSpell"), order.size());
        return Optional.of(order.get(selected));
    }

    public int maxSlots() {
        return GrimoireSpellData.maxSlots(getGrimoireStack());
    }

    /**
     * Uses the slot count and the 512 cap, not the learned list. A set id must be at or above 2000
     * and below 1000000, and a clear id runs from 1000 to 1000 + maxSlots - 1. Plain toggle ids
     * below 900 return false.
     */
    public boolean isNetworkActionId(int id) {
        if (id == SELECT_PREVIOUS || id == SELECT_NEXT) {
            return true;
        }
        int clearSlot = id - CLEAR_SLOT_BASE;
        if (clearSlot >= 0 && clearSlot < maxSlots()) {
            return true;
        }
        int setEncoded = id - SET_SLOT_BASE;
        if (setEncoded >= 0 && id < FORGET_SPELL_BASE) {
            int slot = setEncoded / SET_SLOT_STRIDE;
            int definitionIndex = setEncoded % SET_SLOT_STRIDE;
            return slot < maxSlots() && definitionIndex < 512;
        }
        int forgetIndex = id - FORGET_SPELL_BASE;
        return forgetIndex >= 0 && forgetIndex < 512;
    }

    @Override
    public boolean m_6366_(Player clicker, int buttonId) {
        // Client-side calls fall back to the base behaviour; every change below happens on the
        // server.
        if (!(clicker instanceof ServerPlayer serverPlayer)) {
            return super.m_6366_(clicker, buttonId);
        }

        ItemStack stack = serverPlayer.m_21120_(hand);
        // If the hand no longer holds a grimoire, the click is consumed and nothing changes.
        if (!(stack.m_41720_() instanceof GrimoireItem)) {
            return true;
        }

        // Indexes in button ids are resolved against this fresh list, not against the snapshot
        // held by the menu.
        List<UnifiedSpellDefinition> authoritativeDefinitions = UnifiedSpellRegistry.learnedDefinitions(serverPlayer);

        if (buttonId == SELECT_PREVIOUS || buttonId == SELECT_NEXT) {
            // PREVIOUS steps by -1 and NEXT by +1.
            GrimoireSpellData.cycleDefinition(serverPlayer, stack, buttonId == SELECT_PREVIOUS ? -1 : 1);
            syncGrimoire(serverPlayer, stack);
            return true;
        }

        // Forget ids are tested before set and clear ids because a forget id also passes the lower
        // bases. For example, 1000005 is above both 2000 and 1000.
        if (buttonId >= FORGET_SPELL_BASE) {
            int forgetIndex = buttonId - FORGET_SPELL_BASE;
            if (forgetIndex < 0 || forgetIndex >= authoritativeDefinitions.size()) {
                return true;
            }
            UnifiedSpellDefinition spell = authoritativeDefinitions.get(forgetIndex);
            // A failed forget changes nothing. On success, every grimoire found by
            // clearForgottenSpellFromGrimoires loses the spell, the client gets the new learned
            // list, and the held grimoire is synced.
            if (!GrimoireSpellData.forget(serverPlayer, spell.id())) {
                return true;
            }
            clearForgottenSpellFromGrimoires(serverPlayer, spell.id());
            IModeNetworking.sendToPlayer(serverPlayer, new SyncLearnedSpellsS2CPacket(UnifiedSpellRegistry.learnedDefinitions(serverPlayer)));
            syncGrimoire(serverPlayer, stack);
            return true;
        }

        if (buttonId >= SET_SLOT_BASE) {
            int encoded = buttonId - SET_SLOT_BASE;
            int slot = encoded / SET_SLOT_STRIDE;
            int definitionIndex = encoded % SET_SLOT_STRIDE;
            // An out-of-range slot or definition index is ignored without any message.
            if (slot < 0 || slot >= GrimoireSpellData.maxSlots(stack) || definitionIndex < 0 || definitionIndex >= authoritativeDefinitions.size()) {
                return true;
            }
            UnifiedSpellDefinition spell = authoritativeDefinitions.get(definitionIndex);
            // Compatibility is checked against SpellSlotType.ANY rather than a per-slot type. A
            // refusal sends the red message to the clicker only.
            if (!GrimoireSpellData.canAssign(serverPlayer, stack, spell, SpellSlotType.ANY)) {
                clicker.m_5661_(Component.m_237113_("That spell is not compatible with this slot.").m_130940_(ChatFormatting.RED), false);
                return true;
            }
            // Syncs only when setEquippedSlot reports a change.
            if (GrimoireSpellData.setEquippedSlot(serverPlayer, stack, slot, spell)) {
                syncGrimoire(serverPlayer, stack);
            }
            return true;
        }

        if (buttonId >= CLEAR_SLOT_BASE) {
            // Any id from 1000 to 1999 arrives here, and the result of clearSlot alone decides
            // whether a sync follows.
            int slot = buttonId - CLEAR_SLOT_BASE;
            if (GrimoireSpellData.clearSlot(stack, slot)) {
                syncGrimoire(serverPlayer, stack);
            }
            return true;
        }

        // Remaining ids are indexes into the learned list. Out-of-range ones go to the base
        // handler, and a valid one toggles the spell between equipped and unequipped.
        if (buttonId < 0 || buttonId >= authoritativeDefinitions.size()) {
            return super.m_6366_(clicker, buttonId);
        }
        UnifiedSpellDefinition spell = authoritativeDefinitions.get(buttonId);

        if (GrimoireSpellData.isEquipped(stack, spell.id())) {
            GrimoireSpellData.unequip(stack, spell.id());
            syncGrimoire(serverPlayer, stack);
        } else if (GrimoireSpellData.equip(serverPlayer, stack, spell)) {
            syncGrimoire(serverPlayer, stack);
        }
        return true;
    }

    /**
     * Scans both inventory stack lists and unequips the spell from every grimoire found, not only
     * the one in the menu's hand.
     */
    private static void clearForgottenSpellFromGrimoires(ServerPlayer player, String spellId) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof GrimoireItem) {
                GrimoireSpellData.unequip(stack, spellId);
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_41720_() instanceof GrimoireItem) {
                GrimoireSpellData.unequip(stack, spellId);
            }
        }
    }

    private Optional<UnifiedSpellDefinition> definitionById(String id) {
        // The id is normalized before lookup. It is then resolved from the learned snapshot first,
        // then from built-in spells, then from custom references stored on the held grimoire.
        String normalized = UnifiedSpellRegistry.normalizeId(id);
        return learnedDefinitions.stream()
                .filter(definition -> definition.id().equals(normalized))
                .findFirst()
                .or(() -> UnifiedSpellRegistry.builtIn(normalized))
                .or(() -> GrimoireSpellData.customReference(getGrimoireStack(), normalized));
    }

    private void syncGrimoire(ServerPlayer player, ItemStack stack) {
        // Marks the inventory changed and broadcasts both the player's inventory menu and the open
        // menu. It then sends the hand and the stack's tag in a SyncGrimoireS2CPacket.
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
        IModeNetworking.sendToPlayer(player, new SyncGrimoireS2CPacket(hand, stack.m_41784_().m_6426_()));
    }

    @Override
    public boolean m_6875_(Player player) {
        // Stays valid only while that same hand holds a grimoire.
        return player.m_21120_(hand).m_41720_() instanceof GrimoireItem;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.f_41583_;
    }
}
