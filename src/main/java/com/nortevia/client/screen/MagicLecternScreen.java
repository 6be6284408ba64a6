/*
 * Screen for the lectern menu: a name box, buttons for the fluxogram editor, an icon picker and
 * spell creation, drawn over a panel with the output slot and player inventory. The name, icon,
 * output and whether creation is allowed are read from the menu (f_97732_); this screen itself
 * keeps only the unsent name, the countdown and the picker state. Name edits wait in pendingName
 * and go out after a short countdown, or sooner through flushName before any button action, close
 * or removal. Button presses and icon picks are sent as numbered actions through sendMenuAction.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.MagicLecternMenu;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import com.nortevia.spell.unified.SpellIconRegistry;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class MagicLecternScreen extends AbstractContainerScreen<MagicLecternMenu> {
    private static final int PANEL = 0xFF100C12;
    private static final int INNER = 0xFF211725;
    private static final int INK = 0xFFE4D7E8;
    private static final int SOFT = 0xFFA996AE;
    private static final int GOLD = 0xFFE1BC62;
    private static final int ICON_COLUMNS = 8;
    private static final int ICON_ROWS = 4;
    private static final int ICON_CELL = 21;

    private EditBox nameField;
    private Button fluxogramButton;
    private Button iconButton;
    private Button createButton;
    private boolean iconPickerOpen;
    private int iconOffset;
    private int nameSyncDelay;
    private String pendingName = "";

    public MagicLecternScreen(MagicLecternMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 252 by 236; f_97730_ and f_97731_ place f_169604_ in m_280003_ in line with
        // the inventory grid at x + 45, 12 above its top row.
        this.f_97726_ = 252;
        this.f_97727_ = 236;
        this.f_97730_ = 45;
        this.f_97731_ = 141;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int center = f_97735_ + f_97726_ / 2;
        nameField = new EditBox(f_96547_, center - 82, f_97736_ + 24, 164, 18, Component.m_237113_("Spell Name"));
        nameField.m_94199_(48);
        nameField.m_94144_(f_97732_.spellName());
        pendingName = f_97732_.spellName();
        // Each edit stores the text and restarts a six-call countdown in m_181908_, so typing
        // "Fire" sends one update six calls after the last key rather than four.
        nameField.m_94151_(value -> {
            pendingName = value;
            nameSyncDelay = 6;
        });
        m_142416_(nameField);

        // Action 1 opens the fluxogram editor.
        fluxogramButton = m_142416_(Button.m_253074_(Component.m_237113_("Fluxogram"), button -> {
            button.m_93692_(false);
            // The name goes first, on the same channel, so it is sent before action 1.
            flushName();
            sendMenuAction(1);
        }).m_252987_(f_97735_ + 34, f_97736_ + 58, 82, 20).m_253136_());

        iconButton = m_142416_(Button.m_253074_(Component.m_237113_("Icon"), button -> {
            iconPickerOpen = !iconPickerOpen;
            button.m_93692_(false);
        }).m_252987_(f_97735_ + 136, f_97736_ + 58, 82, 20).m_253136_());

        // Action 2 creates the spell scroll.
        createButton = m_142416_(Button.m_253074_(Component.m_237113_("Create"), button -> {
            button.m_93692_(false);
            flushName();
            sendMenuAction(2);
        }).m_252987_(center - 40, f_97736_ + 88, 80, 20).m_253136_());
        // Mirrors the menu's canCreate, refreshed on every m_181908_ call.
        createButton.f_93623_ = f_97732_.canCreate();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        nameField.m_94120_();
        if (nameSyncDelay > 0 && --nameSyncDelay == 0) flushName();
        createButton.f_93623_ = f_97732_.canCreate();
    }

    @Override
    public void m_7379_() {
        // Sends any unsent name before the close goes to the server, so the last edit is not lost.
        flushName();
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // Sends any unsent name when the screen is removed another way, such as the fluxogram opening over it.
        flushName();
        super.m_7861_();
    }

    private void flushName() {
        // Returns early only when the text matches the menu's name and no countdown is running; a
        // running countdown still sends, even if the text was changed back. nameSyncDelay is
        // cleared first so m_181908_ does not send the same name again.
        if (pendingName.equals(f_97732_.spellName()) && nameSyncDelay == 0) return;
        nameSyncDelay = 0;
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.name(f_97732_.lecternPos(), pendingName));
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        graphics.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        graphics.m_280509_(x + 4, y + 4, x + f_97726_ - 4, y + f_97727_ - 4, INNER);
        graphics.m_280509_(x + 12, y + 12, x + f_97726_ - 12, y + 136, 0xFF17101B);
        graphics.m_280509_(x + 18, y + 48, x + f_97726_ - 18, y + 82, 0xFF291D2E);
        // Output slot frame at (117, 112), the same square renderControlTooltip labels as the
        // created scroll; the icon preview below lands inside the Icon button (136–218, 58–78).
        drawSlot(graphics, x + 117, y + 112);
        drawInventorySlots(graphics, x + 45, y + 153);
        ItemStack preview = SpellIconRegistry.previewStack(f_97732_.iconId());
        graphics.m_280480_(preview, x + 201, y + 60);
    }

    /**
     * Three 9-slot rows at 18-pixel pitch, then the hotbar at y + 58, 4 pixels below where the
     * third row ends at 54.
     */
    private void drawInventorySlots(GuiGraphics graphics, int x, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) drawSlot(graphics, x + col * 18, y + row * 18);
        }
        for (int col = 0; col < 9; col++) drawSlot(graphics, x + col * 18, y + 58);
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x, y, x + 18, y + 18, 0xFF6A526C);
        graphics.m_280509_(x + 1, y + 1, x + 17, y + 17, 0xFF09070B);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280653_(f_96547_, Component.m_237113_("Spell Name"), f_97726_ / 2, 12, GOLD);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, INK, false);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the name box is focused, every key except 256 is consumed here whether or not the
        // box used it, so none reach super.
        if (nameField != null && nameField.m_93696_()) {
            // Do not let Inventory (or gameplay keybinds) close the screen or
            // steal typed characters while the EditBox is focused.
            if (keyCode == 256) return super.m_7933_(keyCode, scanCode, modifiers); // vanilla Escape closes.
            if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) return true;
            if (nameField.m_7933_(keyCode, scanCode, modifiers)) return true;
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (nameField != null && nameField.m_93696_() && nameField.m_5534_(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The picker is drawn after super so it covers the panel and slots; m_280072_ and the
        // tooltips come after it so they sit above.
        if (iconPickerOpen) renderIconPicker(graphics, mouseX, mouseY);
        m_280072_(graphics, mouseX, mouseY);
        renderControlTooltip(graphics, mouseX, mouseY);
    }

    /**
     * The panel is 8 × 21 + 8 = 176 wide and 4 × 21 + 18 = 102 tall, showing up to 32 choices from
     * iconOffset. With iconOffset 0, choice 10 is column 2, row 1, so its cell starts at (x + 46,
     * y + 37). Cells are filled 20 square, leaving a 1-pixel gap; the selected colour wins over
     * hover.
     */
    private void renderIconPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = iconPanelX();
        int y = iconPanelY();
        int width = ICON_COLUMNS * ICON_CELL + 8;
        int height = ICON_ROWS * ICON_CELL + 18;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 350.0F);
        graphics.m_280509_(x, y, x + width, y + height, 0xF20A070C);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + height - 2, 0xF22A1C30);
        graphics.m_280056_(f_96547_, "Choose Icon", x + 6, y + 5, INK, false);
        List<SpellIconRegistry.IconChoice> choices = SpellIconRegistry.choices();
        int visible = ICON_COLUMNS * ICON_ROWS;
        int end = Math.min(choices.size(), iconOffset + visible);
        for (int index = iconOffset; index < end; index++) {
            int local = index - iconOffset;
            int cellX = x + 4 + (local % ICON_COLUMNS) * ICON_CELL;
            int cellY = y + 16 + (local / ICON_COLUMNS) * ICON_CELL;
            boolean selected = choices.get(index).id().equals(f_97732_.iconId());
            boolean hovered = inside(mouseX, mouseY, cellX, cellY, ICON_CELL - 1, ICON_CELL - 1);
            graphics.m_280509_(cellX, cellY, cellX + ICON_CELL - 1, cellY + ICON_CELL - 1,
                    selected ? 0xFFC497E0 : hovered ? 0xFF72517E : 0xFF3A293F);
            graphics.m_280480_(SpellIconRegistry.previewStack(choices.get(index).id()), cellX + 2, cellY + 2);
        }
        graphics.m_280168_().m_85849_();
    }

    private void renderControlTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the first matching widget in this chain gets a tooltip, and the Icon button's is
        // skipped while the picker is open; the picker's cell tooltip is checked separately below.
        if (nameField.m_5953_(mouseX, mouseY)) graphics.m_280557_(f_96547_,
                Component.m_237113_("Choose the name displayed by the created spell."), mouseX, mouseY);
        else if (fluxogramButton.m_5953_(mouseX, mouseY)) graphics.m_280557_(f_96547_,
                Component.m_237113_("Open the Spell Fluxogram editor."), mouseX, mouseY);
        else if (!iconPickerOpen && iconButton.m_5953_(mouseX, mouseY)) graphics.m_280557_(f_96547_,
                Component.m_237113_("Choose an existing Spell Scroll icon."), mouseX, mouseY);
        else if (createButton.m_5953_(mouseX, mouseY)) graphics.m_280557_(f_96547_,
                Component.m_237113_(createRequirement()), mouseX, mouseY);
        else if (inside(mouseX, mouseY, f_97735_ + 117, f_97736_ + 112, 18, 18))
            graphics.m_280557_(f_96547_, Component.m_237113_("Created Spell Scroll"), mouseX, mouseY);
        if (iconPickerOpen) {
            int index = iconIndexAt(mouseX, mouseY);
            if (index >= 0) graphics.m_280557_(f_96547_,
                    Component.m_237113_(SpellIconRegistry.choices().get(index).displayName()), mouseX, mouseY);
        }
    }

    /**
     * Reports the first unmet condition in order: empty output, a name not blank after
     * sanitizeName, a valid fluxogram. The name comes from the live field, so if those pass but
     * canCreate is still false, the draft is reported as syncing.
     */
    private String createRequirement() {
        if (!f_97732_.getOutputStack().m_41619_()) return "Take the current output scroll first.";
        if (UnifiedSpellDefinition.sanitizeName(nameField.m_94155_()).isBlank()) return "Choose a Spell Name.";
        if (!f_97732_.fluxogramValid()) return "Complete a valid Spell Fluxogram.";
        return f_97732_.canCreate() ? "Create a Spell Scroll from this draft." : "The draft is still synchronizing.";
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Closes the picker and returns true, so super never gets this click.
        if (button == 0 && iconPickerOpen && iconButton.m_5953_(mouseX, mouseY)) {
            iconPickerOpen = false;
            iconButton.m_93692_(false);
            return true;
        }
        if (button == 0 && iconPickerOpen) {
            int index = iconIndexAt(mouseX, mouseY);
            if (index >= 0) {
                // Icon choices are sent as actions starting at 100.
                sendMenuAction(100 + index);
                iconPickerOpen = false;
                iconButton.m_93692_(false);
                return true;
            }
            // Clicks inside the panel that miss a cell are swallowed; a click outside closes the
            // picker and still goes on to super.
            if (inside(mouseX, mouseY, iconPanelX(), iconPanelY(), ICON_COLUMNS * ICON_CELL + 8,
                    ICON_ROWS * ICON_CELL + 18)) return true;
            iconPickerOpen = false;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (iconPickerOpen && inside(mouseX, mouseY, iconPanelX(), iconPanelY(),
                ICON_COLUMNS * ICON_CELL + 8, ICON_ROWS * ICON_CELL + 18)) {
            // Moves one row of 8 per event, up for positive delta. With 50 choices the offset
            // stops at 50 - 32 = 18, so a scroll down from 16 lands on 18, not 24; with 32 or
            // fewer it stays 0.
            int page = ICON_COLUMNS;
            int max = Math.max(0, SpellIconRegistry.choices().size() - ICON_COLUMNS * ICON_ROWS);
            iconOffset = clamp(iconOffset - (delta > 0 ? page : -page), 0, max);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Follows renderIconPicker's layout. A mouse 45 past the first cell's left edge gives column 2
     * and 45 % 21 = 3, a hit; 41 gives 41 % 21 = 20, the gap, so -1. Cells past the end of the
     * list also give -1.
     */
    private int iconIndexAt(double mouseX, double mouseY) {
        int x = (int) mouseX - iconPanelX() - 4;
        int y = (int) mouseY - iconPanelY() - 16;
        if (x < 0 || y < 0) return -1;
        int column = x / ICON_CELL;
        int row = y / ICON_CELL;
        if (column >= ICON_COLUMNS || row >= ICON_ROWS || x % ICON_CELL >= ICON_CELL - 1
                || y % ICON_CELL >= ICON_CELL - 1) return -1;
        int index = iconOffset + row * ICON_COLUMNS + column;
        return index < SpellIconRegistry.choices().size() ? index : -1;
    }

    /**
     * With f_97726_ at 252 this centres the 176-wide picker at f_97735_ + 38.
     */
    private int iconPanelX() { return f_97735_ + (f_97726_ - (ICON_COLUMNS * ICON_CELL + 8)) / 2; }
    private int iconPanelY() { return f_97736_ + 80; }

    /**
     * Half-open bounds: x + width and y + height count as outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Uses the same channel as flushName, so a name flushed just before is sent ahead of the
     * action.
     */
    private void sendMenuAction(int actionId) {
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(f_97732_.f_38840_, actionId));
    }
}
