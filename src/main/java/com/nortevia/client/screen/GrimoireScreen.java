/*
 * Only the picked learned index and the list's scroll offset live here; slots, selection and
 * learned spells are read again from the menu on every draw. A click becomes panel-relative
 * coordinates and a row number, tested against the arrow band, then the slot column, then the
 * learned column. Each action is a numeric button id built from a GrimoireMenu base constant plus
 * row and index, sent only if the menu accepts it.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.GrimoireMenu;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of the grimoire menu: the grimoire's spell slots on the left, with the selected spell
 * marked, and the player's learned spells on the right. Clicking a learned spell picks it up,
 * clicking a slot then puts it there; a right click clears a slot, a shift click on a learned spell
 * forgets it, and the arrows cycle the selected spell. Every change is a menu button sent to the
 * server, which answers with the synced grimoire.
 */
public class GrimoireScreen extends AbstractContainerScreen<GrimoireMenu> {
    private static final int PANEL = 0xFF100C12;
    private static final int INNER = 0xFF211725;
    private static final int INK = 0xFFE4D7E8;
    private static final int SOFT = 0xFFA996AE;
    private static final int GOLD = 0xFFE1BC62;
    /**
     * Row pitch; a click's row is floor((localY - TOP) / ROW), so localY 40 gives (40 - 26) / 14,
     * which is row 1.
     */
    private static final int ROW = 14;
    private static final int SLOT_X = 10;
    private static final int LIST_X = 130;
    private static final int TOP = 26;
    private static final int VISIBLE_SPELLS = 12;

    /** Index in the learned list of the spell picked up for a slot, or -1. */
    private int pickedSpell = -1;
    /**
     * Index of the first visible learned spell, kept by scrolling within 0 to max(0, size -
     * VISIBLE_SPELLS).
     */
    private int listOffset;

    public GrimoireScreen(GrimoireMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 252;
        this.f_97727_ = 220;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        graphics.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        graphics.m_280509_(x + 4, y + 4, x + f_97726_ - 4, y + f_97727_ - 4, INNER);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280653_(f_96547_, f_96539_, f_97726_ / 2, 8, GOLD);
        Optional<UnifiedSpellDefinition> selected = f_97732_.selectedSpell();
        graphics.m_280614_(f_96547_, Component.m_237113_("< Slots >"), SLOT_X, TOP - 12, SOFT, false);
        for (int slot = 0; slot < f_97732_.maxSlots(); slot++) {
            Optional<UnifiedSpellDefinition> equipped = f_97732_.equippedAt(slot);
            // Spells are compared by id, so every slot holding the selected spell gets the marker.
            boolean isSelected = equipped.isPresent() && selected.isPresent()
                    && equipped.get().id().equals(selected.get().id());
            String text = (slot + 1) + ". " + equipped.map(UnifiedSpellDefinition::displayName).orElse("-");
            graphics.m_280614_(f_96547_, Component.m_237113_(trim((isSelected ? "> " : "") + text, 20)),
                    SLOT_X, TOP + slot * ROW, isSelected ? GOLD : INK, false);
        }
        List<UnifiedSpellDefinition> learned = f_97732_.learnedDefinitions();
        graphics.m_280614_(f_96547_, Component.m_237113_("Learned (" + learned.size() + ")"), LIST_X, TOP - 12, SOFT, false);
        for (int row = 0; row < VISIBLE_SPELLS && listOffset + row < learned.size(); row++) {
            int index = listOffset + row;
            UnifiedSpellDefinition spell = learned.get(index);
            int color = index == pickedSpell ? GOLD : f_97732_.isEquipped(spell) ? SOFT : INK;
            graphics.m_280614_(f_96547_, Component.m_237113_(trim(spell.displayName(), 18)),
                    LIST_X, TOP + row * ROW, color, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double localX = mouseX - f_97735_;
        double localY = mouseY - f_97736_;
        // Above TOP the row is negative, so the slot and list tests below reject clicks in the
        // header band.
        int row = (int) Math.floor((localY - TOP) / ROW);
        // The arrows sit in the header band from SLOT_X to SLOT_X + 60. The left half, x below 40,
        // goes back and the right half goes forward.
        if (localY >= TOP - 12 && localY < TOP && localX >= SLOT_X && localX < SLOT_X + 60) {
            sendButton(localX < SLOT_X + 30 ? GrimoireMenu.SELECT_PREVIOUS : GrimoireMenu.SELECT_NEXT);
            return true;
        }
        // Any click in the slot column is used up, even a left click with nothing picked.
        if (row >= 0 && localX >= SLOT_X && localX < LIST_X - 4 && row < f_97732_.maxSlots()) {
            if (button == 1) {
                sendButton(GrimoireMenu.CLEAR_SLOT_BASE + row);
            } else if (pickedSpell >= 0) {
                // Example: row 2 with spell 5 picked sends SET_SLOT_BASE + 2 * SET_SLOT_STRIDE +
                // 5. The pick clears here whether or not the server accepts the change.
                sendButton(GrimoireMenu.SET_SLOT_BASE + row * GrimoireMenu.SET_SLOT_STRIDE + pickedSpell);
                pickedSpell = -1;
            }
            return true;
        }
        int index = listOffset + row;
        if (row >= 0 && row < VISIBLE_SPELLS && localX >= LIST_X && index < f_97732_.learnedDefinitions().size()) {
            if (m_96638_()) {
                sendButton(GrimoireMenu.FORGET_SPELL_BASE + index);
                pickedSpell = -1;
            } else {
                // Clicking the picked spell again drops the pick.
                pickedSpell = pickedSpell == index ? -1 : index;
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int max = Math.max(0, f_97732_.learnedDefinitions().size() - VISIBLE_SPELLS);
        // Moves one row per event, whatever the size of delta, and a positive delta scrolls toward
        // the top. With 15 spells max is 3, so the offset stays in 0 to 3.
        listOffset = Math.max(0, Math.min(max, listOffset - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    private void sendButton(int id) {
        // Ids the menu does not accept are dropped without sending anything.
        if (!f_97732_.isNetworkActionId(id)) return;
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(f_97732_.f_38840_, id));
    }

    private static String trim(String text, int max) {
        // Longer text keeps max - 1 characters plus an ellipsis, max in all: a 29-character name
        // at 20 shows 19 characters and the ellipsis.
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }
}
