package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.registry.ModSounds;
import com.nortevia.spell.v2.FluxGraphIndexer;
import com.nortevia.spell.v2.FluxProgram;
import com.nortevia.spell.v2.FluxSpellRuntime;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {
    private enum BalanceSlider { MANA, COOLDOWN }
    private record NodeKey(NodeKind kind, int id, int aux) {}
    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {}
    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }
    private record OpenDropdown(NodeKey key, boolean scrollable, double originalScrollX, double originalScrollY) {}
    private record OptionEntry(String name, String description, int buttonId, boolean selected) {}
    private record TooltipInfo(String title, String description) {}
    private OpenDropdown openDropdown;
    private double scrollX, scrollY, zoom = 1.0;
    private boolean draggingCanvas;
    private BalanceSlider draggingBalance;
    private boolean suppressTooltipUntilMouseMoves;
    private double tooltipClickX, tooltipClickY;

    private boolean handleOpenDropdownClick(Layout layout, double mouseX, double mouseY) {
        Node top = layout.find(openDropdown.key);
        // The node that owned the dropdown may have disappeared after a rebuild; the stale
        // dropdown is then dropped and the click consumed.
        if (top == null) {
            openDropdown = null;
            return true;
        }

        if (inside(mouseX, mouseY, top.x, top.y, top.width, top.height)) {
            playFluxogramClick(false);
            openDropdown = null;
            return true;
        }

        List<OptionEntry> options = optionsFor(openDropdown.key);
        for (int i = 0; i < options.size(); i++) {
            int oy = top.y + top.height + i * 16;
            // Option rows are at least 118 wide even under a narrower node, and each is 16 high,
            // matching how the list is drawn and how contentWidth and contentHeight reserve room
            // for it.
            if (inside(mouseX, mouseY, top.x, oy, Math.max(top.width, 118), 16)) {
                int chosenId = options.get(i).buttonId();
                playFluxogramClick(false);
                // The dropdown is cleared before scroll is restored and the button is sent, so
                // layout and extent calculations no longer count its option list.
                OpenDropdown closing = openDropdown;
                openDropdown = null;
                // Opening a scrollable dropdown may have moved the view to show its options; the
                // view saved at opening is put back before the choice goes to the server.
                if (closing.scrollable) {
                    scrollX = closing.originalScrollX;
                    scrollY = closing.originalScrollY;
                    clampScroll();
                    persistLecternView();
                }
                return sendButton(chosenId);
            }
        }

        // A click anywhere else while a dropdown is open only closes it and is consumed, so it
        // never reaches the canvas or other buttons.
        openDropdown = null;
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingBalance != null) {
            updateTradeoff(draggingBalance, mouseX);
            return true;
        }
        if (button == 0 && draggingCanvas) {
            updateCanvasDrag(mouseX, mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingBalance != null) {
            draggingBalance = null;
            // Balance and view are written out only when a drag ends, not on every drag event.
            persistLecternBalance();
            return true;
        }
        if (button == 0 && draggingCanvas) {
            // One last drag update at release so the persisted view matches the final mouse
            // position, not just the last drag event.
            updateCanvasDrag(mouseX, mouseY);
            draggingCanvas = false;
            persistLecternView();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (inside(mouseX, mouseY, viewX(), viewY(), viewWidth(), viewHeight()) && delta != 0) {
            // While a scrollable dropdown is open, the wheel scrolls vertically instead of zooming.
            if (openDropdown != null && openDropdown.scrollable) {
                // Wheel steps are divided by zoom so one notch moves the same on-screen distance
                // at any zoom level; zoom itself stays fixed while the dropdown is open.
                scrollY = clamp(scrollY - delta * 48.0 / zoom, 0, maxScrollY());
                return true;
            }
            // Zoom around the content point under the cursor.
            double oldZoom = zoom;
            double contentX = scrollX + (mouseX - viewX()) / oldZoom;
            double contentY = scrollY + (mouseY - viewY()) / oldZoom;
            // Each wheel notch scales zoom by 1.12; fractional deltas from smooth-scrolling
            // devices give proportionally smaller steps. The scroll offsets below are recomputed
            // so the content point captured above stays under the cursor.
            zoom = clampZoom(oldZoom * Math.pow(1.12, delta));
            scrollX = contentX - (mouseX - viewX()) / zoom;
            scrollY = contentY - (mouseY - viewY()) / zoom;
            clampScroll();
            persistLecternView();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() { persistLecternBalance(); persistLecternView(); openDropdown = null; draggingCanvas = false; draggingBalance = null; super.m_7379_(); }

    private void returnToLectern() {
        persistLecternBalance();
        persistLecternView();
        openDropdown = null;
        draggingCanvas = false;
        draggingBalance = null;
        // Reserved button id that the server reads as a request to go back to the lectern; local
        // state is saved and cleared first because the screen is about to be replaced.
        sendButton(299999999);
    }

    @Override
    public void m_7861_() { persistLecternBalance(); persistLecternView(); super.m_7861_(); }
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {}
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // The canvas is also updated while rendering so dragging keeps tracking even when no drag
        // event fires.
        if (draggingCanvas) updateCanvasDrag(mx, my);
        m_280273_(g); super.m_88315_(g, mx, my, pt);
        if (suppressTooltipUntilMouseMoves) {
            double dx = mx - tooltipClickX, dy = my - tooltipClickY;
            // After a click, tooltips stay hidden until the mouse has moved at least 6 pixels (36
            // is 6 squared) from where it clicked.
            if (dx * dx + dy * dy >= 36) suppressTooltipUntilMouseMoves = false;
        }
        // Tooltips are hidden while a dropdown is open or any drag is in progress so they do not
        // cover the active control.
        if (!suppressTooltipUntilMouseMoves && openDropdown == null && !draggingCanvas && draggingBalance == null) {
            TooltipInfo hovered = hoveredTooltip(mx, my);
            if (hovered != null) {
                g.m_280666_(f_96547_, List.of(Component.m_237113_(hovered.title).m_130940_(ChatFormatting.GOLD), Component.m_237113_(hovered.description).m_130940_(ChatFormatting.GRAY)), tooltipAnchorX(mx), tooltipAnchorY(my));
            }
        }
    }

    private int tooltipAnchorX(int mouseX) {
        // Keeps the tooltip anchor 12 pixels inside both screen edges, offset from the cursor.
        return Math.min(f_96543_ - 12, Math.max(12, mouseX + 12));
    }

    private int tooltipAnchorY(int mouseY) {
        return Math.min(f_96544_ - 12, Math.max(12, mouseY + 10));
    }
    private TooltipInfo hoveredTooltip(double mouseX, double mouseY) {
        int closeY = pageY() + 8, resetX = resetX();
        // Fixed header controls are checked before the canvas, and they are in screen coordinates
        // rather than content coordinates.
        if (inside(mouseX, mouseY, closeX(), closeY, 16, 16)) return new TooltipInfo("Close", ((LesserGrimoireV2Menu) f_97732_).isLecternDraft() ? "Saves the Fluxogram and returns to the Magic Lectern." : "Saves and closes the Spell Fluxogram.");
        if (inside(mouseX, mouseY, resetX, closeY, 44, 16)) return new TooltipInfo("Reset", "Deletes every Form and its complete subtree.");
        int statusX = resetX - 17;
        if (inside(mouseX, mouseY, statusX - 2, pageY() + 10, 13, 13)) return ((LesserGrimoireV2Menu) f_97732_).isFluxogramValid() ? new TooltipInfo("Valid Spell Fluxogram", "The server validator accepts this spell graph.") : new TooltipInfo("Incomplete Spell Fluxogram", firstMissingRequirement());
        if (((LesserGrimoireV2Menu) f_97732_).isLecternDraft()) {
            BalanceSlider which = sliderAt(mouseX, mouseY);
            if (which == BalanceSlider.MANA) return new TooltipInfo(FluxSpellRuntime.hasChanneledForm(((LesserGrimoireV2Menu) f_97732_).getGrimoireStack()) ? "Mana per Second" : "Mana Cost", "Higher mana reduces cooldown. Both controls share one stable balance value.");
            if (which == BalanceSlider.COOLDOWN) return new TooltipInfo("Cooldown", "A longer cooldown lowers mana cost. Both controls share one stable balance value.");
        }
        // Canvas hit tests below use content coordinates, so anything outside the view is rejected
        // first.
        if (!inside(mouseX, mouseY, viewX(), viewY(), viewWidth(), viewHeight())) return null;
        // The layout is rebuilt on every call, so hover testing always matches the current
        // program.
        int mx = contentMouseX(mouseX), my = contentMouseY(mouseY);
        Layout layout = buildLayout();
        for (SmallButton small : layout.small) {
            if (!inside(mx, my, small.x, small.y, small.width, small.height)) continue;
            return switch (small.kind) {
                case EXPAND_YELLOW_CONFIG -> new TooltipInfo("Expand Configuration", "Shows only this related yellow configuration box.");
                case COLLAPSE_YELLOW_CONFIG -> new TooltipInfo("Collapse Configuration", "Returns only this related yellow configuration to [+].");
                case DELETE_FORM -> new TooltipInfo("Delete Form", "Deletes this Form and all nested Events and Actions.");
                case ADD_FORM_ACTION, ADD_SPLIT_FORM_ACTION, ADD_RAIN_FORM_ACTION -> new TooltipInfo("Add Form Action", "Adds a Form launch modifier. Ordinary Form Actions are single-step; Omni and Rain-created Seek may continue into their configured chain.");
                case DELETE_EVENT -> new TooltipInfo("Delete Event", "Deletes this Event and its complete nested Action subtree.");
                case DELETE_ACTION -> new TooltipInfo("Delete Action", "Deletes this Action and every Event or Action beneath it.");
                case ADD_NEXT -> new TooltipInfo("Add Action", "Adds another non-repeating Action one tick after this one.");
                case DELETE_NEXT -> new TooltipInfo("Delete Action Chain", "Deletes the next Action and every Action beneath it.");
                case ADD_CONTINUATION_EVENT -> new TooltipInfo("Add Event", "Adds an Event used by Scan Area, Chain, Delay, Seek, Orbit, Particle, Wither Skull, or after Bounce or Penetrate completes.");
                case ADD_TRIGGER_EVENT -> new TooltipInfo("Add Trigger Event", "Adds the optional Event used by Nothing, Stay, Orbit, or Wither Skull.");
                case EXPAND_FORM_RAY_CONFIG, EXPAND_SPLIT_RAY_CONFIG, EXPAND_RAIN_RAY_CONFIG -> new TooltipInfo("Expand Ray Configuration", "Shows the Ray configuration boxes and remembers this state when the UI closes.");
                case COLLAPSE_FORM_RAY_CONFIG, COLLAPSE_SPLIT_RAY_CONFIG, COLLAPSE_RAIN_RAY_CONFIG -> new TooltipInfo("Collapse Ray Configuration", "Hides the Ray configuration boxes while keeping their selected values and saved expansion state.");
                case ADD_FORM_RAY_CURVES, ADD_SPLIT_RAY_CURVES, ADD_RAIN_RAY_CURVES -> new TooltipInfo("Add Amount of Curves", "Adds the optional Amount of Curves box for Curve Path. Values: 1-20.");
                case DELETE_FORM_RAY_CURVES, DELETE_SPLIT_RAY_CURVES, DELETE_RAIN_RAY_CURVES -> new TooltipInfo("Remove Amount of Curves", "Removes the optional Amount of Curves box and restores one curve.");
                case ADD_FORM_RAY_MODE, ADD_SPLIT_RAY_MODE -> new TooltipInfo("Add Ray Mode", "Adds the optional Ray mode box. Default: Channeled.");
                case DELETE_FORM_RAY_MODE, DELETE_SPLIT_RAY_MODE -> new TooltipInfo("Remove Ray Mode", "Removes the optional Ray mode box and restores Channeled.");
                case ADD_BREAK_TOOL -> new TooltipInfo("Add Break Tool", "Adds the optional tool box. Default: Normal.");
                case DELETE_BREAK_TOOL -> new TooltipInfo("Remove Break Tool", "Removes the optional tool box and restores Normal.");
                case ADD_FORTUNE -> new TooltipInfo("Add Fortune", "Adds the optional Fortune box. Default: Not Applied.");
                case DELETE_FORTUNE -> new TooltipInfo("Remove Fortune", "Removes the optional Fortune box and restores Not Applied.");
                case ADD_FORM_PROJECTILE_PHYSICS, ADD_SPLIT_PROJECTILE_PHYSICS, ADD_RAIN_PROJECTILE_PHYSICS, ADD_SPELL_PROJECTILE_PHYSICS -> new TooltipInfo("Add Projectile Physics", "Adds the optional physics box. Default: None.");
                case DELETE_FORM_PROJECTILE_PHYSICS, DELETE_SPLIT_PROJECTILE_PHYSICS, DELETE_RAIN_PROJECTILE_PHYSICS, DELETE_SPELL_PROJECTILE_PHYSICS -> new TooltipInfo("Remove Projectile Physics", "Removes the optional physics box and restores None.");
                case ADD_FORM_PROJECTILE_TYPE, ADD_SPLIT_PROJECTILE_TYPE, ADD_RAIN_PROJECTILE_TYPE -> new TooltipInfo("Add Projectile Type", "Adds the optional projectile appearance box. Default: Amethyst Shard.");
                case DELETE_FORM_PROJECTILE_TYPE, DELETE_SPLIT_PROJECTILE_TYPE, DELETE_RAIN_PROJECTILE_TYPE -> new TooltipInfo("Remove Projectile Type", "Restores the default Amethyst Shard appearance.");
                case ADD_FORM_PROJECTILE_TRAIL, ADD_SPLIT_PROJECTILE_TRAIL, ADD_RAIN_PROJECTILE_TRAIL -> new TooltipInfo("Add Projectile Trail", "Adds the optional visual trail box. Default: None.");
                case DELETE_FORM_PROJECTILE_TRAIL, DELETE_SPLIT_PROJECTILE_TRAIL, DELETE_RAIN_PROJECTILE_TRAIL -> new TooltipInfo("Remove Projectile Trail", "Removes the visual trail.");
                case DELETE_RAIN_SPELL -> new TooltipInfo("Remove Rain Spell", "Removes the selected Spell and all of its Rain-specific configurations.");
                case DELETE_RAIN_FORM -> new TooltipInfo("Remove Rain Form", "Removes the selected nested Form and its complete branch.");
            };
        }
        // Only add-event nodes have tooltips; other nodes fall through to the dropdown check.
        for (Node node : layout.nodes) if (inside(mx, my, node.x, node.y, node.width, node.height)) {
            if (node.key().kind() == NodeKind.ADD_MAIN_EVENT) return new TooltipInfo("Add Form Event", "Adds an Event branch to this Form. Choose what the Form detects, then configure the Event's Target and Action.");
            if (node.key().kind() == NodeKind.ADD_SPLIT_EVENT || node.key().kind() == NodeKind.ADD_RAIN_EVENT) return new TooltipInfo("Add Form Event", "Adds an Event branch to this nested Form. Choose what it detects, then configure the Event's Target and Action.");
        }
        // Dropdown rows are hit-tested in content space with the same geometry as
        // handleOpenDropdownClick.
        if (openDropdown != null) {
            Node top = layout.find(openDropdown.key);
            if (top != null) {
                List<OptionEntry> options = optionsFor(openDropdown.key);
                for (int i = 0; i < options.size(); i++) {
                    int oy = top.y + top.height + i * 16;
                    if (inside(mx, my, top.x, oy, Math.max(top.width, 118), 16)) return new TooltipInfo(options.get(i).name, options.get(i).description);
                }
            }
        }
        return null;
    }
    private FluxGraphIndexer.EventRef eventRef(FluxProgram program, int eventId) {
        List<FluxGraphIndexer.EventRef> events = FluxGraphIndexer.events(program);
        // Out-of-range ids, including negative ones, give null instead of throwing.
        return eventId >= 0 && eventId < events.size() ? events.get(eventId) : null;
    }
    /**
     * Whole speeds drop the ".0", for example 4.0 becomes "Speed 4 b/s" and 2.5 stays "Speed 2.5
     * b/s".
     */
    private String speedText(double speed) { return "Speed " + (speed == Math.rint(speed) ? Integer.toString((int) speed) : Double.toString(speed)) + " b/s"; }
    /**
     * The width covers an open dropdown's option list plus a 20 pixel margin, and is never below
     * 430.
     */
    private int contentWidth() { Layout layout = buildLayout(); int extent = layout.maxX; if (openDropdown != null) { Node top = layout.find(openDropdown.key); if (top != null) extent = Math.max(extent, top.x + Math.max(top.width, 118) + 20); } return Math.max(430, extent); }
    /**
     * The height covers the open dropdown's rows (16 each) plus a 12 pixel margin, and never falls
     * below the view height, so maxScrollY is zero for short content.
     */
    private int contentHeight() { Layout layout = buildLayout(); int extent = layout.maxY; if (openDropdown != null) { Node top = layout.find(openDropdown.key); if (top != null) extent = Math.max(extent, top.y + top.height + optionsFor(openDropdown.key).size() * 16 + 12); } return Math.max(viewHeight(), extent); }
    /**
     * Floored and kept at least 1 so scroll limits stay valid at high zoom or on tiny views.
     */
    private int visibleContentWidth() { return Math.max(1, (int) Math.floor(viewWidth() / zoom)); }
    private int visibleContentHeight() { return Math.max(1, (int) Math.floor(viewHeight() / zoom)); }
    private int maxScrollX() { return Math.max(0, contentWidth() - visibleContentWidth()); }
    private int maxScrollY() { return Math.max(0, contentHeight() - visibleContentHeight()); }
    private void clampScroll() { scrollX = clamp(scrollX, 0, maxScrollX()); scrollY = clamp(scrollY, 0, maxScrollY()); }
    /**
     * Moves the view the least amount needed to bring the rectangle into view; if it is larger
     * than the view, its bottom-right edge wins, then scrolling is clamped.
     */
    private void ensureVisible(int x, int y, int width, int height) { int viewW = visibleContentWidth(), viewH = visibleContentHeight(); if (x < scrollX) scrollX = x; if (x + width > scrollX + viewW) scrollX = x + width - viewW; if (y < scrollY) scrollY = y; if (y + height > scrollY + viewH) scrollY = y + height - viewH; clampScroll(); }
    /**
     * Packs kind, id and aux into one int so a config box can be identified in a single button id.
     * Example: kind ordinal 2, id 5, aux 0 gives 2<<19 | 6<<3 | 1 = 1048625. The +1 shifts let -1
     * encode as 0; clamping keeps id within 16 bits and aux within 3 bits so the fields cannot
     * overlap.
     */
    private int centeredSmallY(int parentY) { return parentY + 1; }
    // Packs kind, id and aux into a single token: kind << 19 | (id + 1) << 3 | (aux + 1).
    private int configToken(NodeKey key) { int id = clamp(key.id(), -1, 0xfffe) + 1, aux = clamp(key.aux(), -1, 6) + 1; return (key.kind().ordinal() << 19) | (id << 3) | aux; }

    /**
     * Converts screen to content coordinates; the inverse of the zoom-around-cursor mapping in
     * m_6050_.
     */
    private int contentMouseX(double mouseX) { return (int) Math.floor(scrollX + (mouseX - viewX()) / zoom); }
    private int contentMouseY(double mouseY) { return (int) Math.floor(scrollY + (mouseY - viewY()) / zoom); }
    private void playFluxogramClick(boolean delete) {
        SoundEvent sound = delete ? ModSounds.FLUXOGRAM_DELETE_CLICK.get() : ModSounds.FLUXOGRAM_CLICK.get();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, 1.0f));
    }
    private boolean sendButton(int id) { IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(((LesserGrimoireV2Menu) f_97732_).f_38840_, id)); return true; }
    private void drawCentered(GuiGraphics g, String s, int center, int y, int color) { g.m_280056_(f_96547_, s, center - f_96547_.m_92895_(s) / 2, y, color, false); }
    /**
     * Text wider or taller than the box is left- or top-aligned rather than given a negative
     * offset.
     */
    private void drawCenteredInBox(GuiGraphics g, String text, int x, int y, int width, int height, int color) { int textX = x + Math.max(0, (width - f_96547_.m_92895_(text)) / 2); int textY = y + Math.max(0, (height - f_96547_.f_92710_ + 1) / 2); g.m_280056_(f_96547_, text, textX, textY, color, false); }
    /**
     * Output is at most max characters, with the last one being an ellipsis when the text is cut;
     * null becomes an empty string.
     */
    private String trim(String s, int max) { return s == null ? "" : s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "\u2026"; }
    private int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    private int leftPageX() { return f_97735_ + 10; }
    private int pageY() { return f_97736_ + 10; }
    private int spreadWidth() { return Math.max(120, f_97726_ - 20); }
    private int pageHeight() { return Math.max(100, f_97727_ - 20); }
    private int viewWidth() { return Math.max(1, spreadWidth() - 16); }
    private int viewHeight() { return Math.max(1, pageHeight() - viewYOffset() - 8); }

}
