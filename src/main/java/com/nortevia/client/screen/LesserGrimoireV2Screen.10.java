package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {
    private double scrollX;
    private double scrollY;
    private double zoom = 1.0;
    private double lastCanvasDragMouseX;
    private double lastCanvasDragMouseY;
    private int localTradeoff;

    // The lectern draft shows the balance sliders above the canvas, so the canvas starts lower.
    private int viewYOffset() { return f_97732_.isLecternDraft() ? 49 : 38; }
    private int viewX() { return leftPageX() + 8; }
    private int viewY() { return pageY() + viewYOffset(); }
    private int resetX() { return leftPageX() + spreadWidth() - 76; }
    /**
     * The close button sits 48 pixels to the right of reset.
     */
    private int closeX() { return resetX() + 48; }
    /**
     * The box is half-open: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    private BalanceSlider sliderAt(double mouseX, double mouseY) {
        // Sliders exist only in the lectern draft, so every other menu gets null and no slider
        // ever grabs the mouse.
        if (!f_97732_.isLecternDraft()) return null;
        int width = sliderWidth();
        int center = leftPageX() + spreadWidth() / 2;
        int manaX = center - 9 - width;
        int cooldownX = center + 9;
        int y = pageY() + 29;
        // Each hit box reaches 3 pixels past both ends of the slider and is 18 pixels tall, so a
        // grab slightly off the track still counts.
        if (inside(mouseX, mouseY, manaX - 3, y, width + 6, 18)) return BalanceSlider.MANA;
        if (inside(mouseX, mouseY, cooldownX - 3, y, width + 6, 18)) return BalanceSlider.COOLDOWN;
        return null;
    }

    private int sliderWidth() {
        // The width is half of whatever the spread leaves after 150 pixels, held to 70..150. A
        // spread of 300 gives 75, and a spread of 200 gives 25, which is raised to 70.
        return Math.min(150, Math.max(70, (spreadWidth() - 150) / 2));
    }

    // The mana slider grows the tradeoff left to right, the cooldown slider the other way round.
    private void updateTradeoff(BalanceSlider slider, double mouseX) {
        int width = sliderWidth();
        int center = leftPageX() + spreadWidth() / 2;
        int x = slider == BalanceSlider.MANA ? center - 9 - width : center + 9;
        // Position along the slider is clamped to 0..1, so dragging past either end pins the value
        // rather than overshooting.
        double normalized = clamp01((mouseX - x) / width);
        // Tradeoff is kept in 0..1000. With width 100 and the mouse 25 pixels past the slider
        // start, normalized is 0.25: the mana slider gives 250 and the cooldown slider gives 750.
        localTradeoff = clamp((int) Math.round((slider == BalanceSlider.MANA ? normalized : 1.0 - normalized) * 1000.0), 0, 1000);
    }

    private void updateCanvasDrag(double mouseX, double mouseY) {
        double deltaX = mouseX - lastCanvasDragMouseX;
        double deltaY = mouseY - lastCanvasDragMouseY;
        // The last position is stored before the zero-delta early return, so the next drag step
        // always measures from the latest mouse position.
        lastCanvasDragMouseX = mouseX;
        lastCanvasDragMouseY = mouseY;
        if (deltaX == 0.0 && deltaY == 0.0) return;
        // Scroll is kept in canvas units, so screen deltas are divided by zoom: at zoom 0.5 a 10
        // pixel drag moves the view 20 units. Both axes are clamped to 0..max, so the view never
        // pans past the canvas edges.
        scrollX = clamp(scrollX - deltaX / zoom, 0.0, maxScrollX());
        scrollY = clamp(scrollY - deltaY / zoom, 0.0, maxScrollY());
    }

    private void persistLecternBalance() {
        // Nothing is sent without a lectern position, because every packet is addressed to that
        // lectern.
        if (f_97732_.isLecternDraft() && f_97732_.lecternPos() != null) {
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.tradeoff(f_97732_.lecternPos(), localTradeoff));
        }
    }

    private void persistLecternView() {
        if (f_97732_.isLecternDraft() && f_97732_.lecternPos() != null) {
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.canvasPan(f_97732_.lecternPos(),
                    (int) Math.round(scrollX), (int) Math.round(scrollY)));
            // Zoom is sent as an integer in thousandths, so 1.25 becomes 1250. Scroll is rounded
            // to whole units, so sub-unit pans are not kept.
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.canvasZoom(f_97732_.lecternPos(),
                    (int) Math.round(zoom * 1000.0)));
        }
    }

    private String firstMissingRequirement() {
        FluxProgram program = f_97732_.program();
        // Checks run in a fixed order and only the first failure is reported. An empty program is
        // reported before any per-form problem.
        if (program.forms().isEmpty()) return "Add at least one Form.";
        for (FluxFormNode form : program.forms()) {
            // A null slot is reported the same way as a form with no choice made.
            if (form == null || form.form().isEmpty()) return "Choose a Form.";
            if (!form.isComplete()) return "Complete every Form, Event, and Action branch.";
        }
        // Reached when every form is complete, so the remaining problem must lie in the
        // connections between nodes.
        return "Complete every required Fluxogram connection.";
    }

    private static FluxLineMode lineMode(boolean complete) {
        return complete ? FluxLineMode.VALID : FluxLineMode.INVALID;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static double clampZoom(double value) {
        // Zoom is held to 0.1..2.0. That also keeps the drag division by zoom away from zero.
        return Math.max(0.1, Math.min(2.0, value));
    }

    private static double positiveModulo(double value, double modulus) {
        double result = value % modulus;
        // Java's % keeps the sign of the dividend. For example, -1 % 16 is -1, and adding the
        // modulus turns it into 15.
        return result < 0.0 ? result + modulus : result;
    }

    private static String formatCooldown(long millis) {
        // Zero and negative durations both display as "none".
        if (millis <= 0L) return "none";
        double seconds = millis / 1000.0;
        // Values under a second keep two decimals (250 ms shows as "0.25s"), whole seconds drop
        // the decimals (3000 ms shows as "3s"), and everything else keeps one decimal (1500 ms
        // shows as "1.5s"). Locale.ROOT keeps the decimal point independent of the user's locale.
        if (millis < 1000L) return String.format(Locale.ROOT, "%.2fs", seconds);
        if (millis % 1000L == 0L) return millis / 1000L + "s";
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    private enum BalanceSlider {
        MANA,
        COOLDOWN
    }

    private enum NodeKind {
        ADD_FORM,
        FORM,
        FORM_SPEED,
        FORM_PROJECTILE_PHYSICS,
        FORM_PROJECTILE_TYPE,
        FORM_PROJECTILE_TRAIL,
        FORM_DEPTH,
        FORM_SELF_POSITION,
        FORM_SELF_LENGTH,
        FORM_SELF_WIDTH,
        RAY_LENGTH,
        RAY_WIDTH,
        RAY_AMOUNT,
        RAY_CURVE_COUNT,
        RAY_MODE,
        RAY_PATH,
        RAY_SPEED,
        AIMED_RANGE,
        AIMED_SIZE,
        FORM_WAVE_AMPLITUDE,
        FORM_WAVE_LENGTH,
        FORM_WAVE_FREQUENCY,
        FORM_WAVE_PERIOD,
        ADD_MAIN_EVENT,
        EVENT_TARGET,
        EVENT_BLOCK_MATERIAL,
        ACTION,
        SPELL,
        BOUNCE_COUNT,
        AREA_RADIUS,
        CHAIN_RANGE,
        CHAIN_COUNT,
        SPLIT_COUNT,
        PENETRATE_DEPTH,
        ACTION_TARGET,
        REPLACE_TARGET,
        BUFFS,
        DEBUFFS,
        SEEK_ORDER,
        ACTION_DELAY,
        TOOL_USE,
        NESTED_EVENT,
        SPELL_SIZE,
        SPELL_STRENGTH,
        SPELL_DURATION,
        SPELL_ROTATION,
        SPELL_PROJECTILE_SPEED,
        SPELL_PROJECTILE_PHYSICS,
        SPELL_PARTICLE_MODE,
        CLONE_AMOUNT,
        CLONE_TARGET,
        CROW_AMOUNT,
        CROW_SPAWN,
        CROW_TARGET,
        BREAK_TOOL,
        FORTUNE,
        TEMPORARY_BLOCK,
        SPLIT_FORM,
        SPLIT_FORM_SPEED,
        SPLIT_PROJECTILE_PHYSICS,
        SPLIT_PROJECTILE_TYPE,
        SPLIT_PROJECTILE_TRAIL,
        SPLIT_FORM_DEPTH,
        SPLIT_SELF_POSITION,
        SPLIT_RAY_LENGTH,
        SPLIT_RAY_WIDTH,
        SPLIT_RAY_AMOUNT,
        SPLIT_RAY_CURVE_COUNT,
        SPLIT_RAY_MODE,
        SPLIT_RAY_PATH,
        SPLIT_RAY_SPEED,
        SPLIT_AIMED_RANGE,
        SPLIT_AIMED_SIZE,
        SPLIT_WAVE_AMPLITUDE,
        SPLIT_WAVE_LENGTH,
        SPLIT_WAVE_FREQUENCY,
        SPLIT_WAVE_PERIOD,
        ADD_SPLIT_EVENT,
        RAIN_AREA,
        RAIN_DURATION,
        RAIN_FORM,
        RAIN_FORM_SPEED,
        RAIN_PROJECTILE_PHYSICS,
        RAIN_PROJECTILE_TYPE,
        RAIN_PROJECTILE_TRAIL,
        RAIN_FORM_DEPTH,
        RAIN_SELF_POSITION,
        RAIN_SELF_LENGTH,
        RAIN_SELF_WIDTH,
        RAIN_RAY_LENGTH,
        RAIN_RAY_WIDTH,
        RAIN_RAY_AMOUNT,
        RAIN_RAY_CURVE_COUNT,
        RAIN_RAY_MODE,
        RAIN_RAY_PATH,
        RAIN_RAY_SPEED,
        RAIN_AIMED_RANGE,
        RAIN_AIMED_SIZE,
        RAIN_WAVE_AMPLITUDE,
        RAIN_WAVE_LENGTH,
        RAIN_WAVE_FREQUENCY,
        RAIN_WAVE_PERIOD,
        ADD_RAIN_EVENT,
        RAIN_HEIGHT
    }

    private enum SmallKind {
        EXPAND_YELLOW_CONFIG,
        COLLAPSE_YELLOW_CONFIG,
        EXPAND_FORM_RAY_CONFIG,
        COLLAPSE_FORM_RAY_CONFIG,
        EXPAND_SPLIT_RAY_CONFIG,
        COLLAPSE_SPLIT_RAY_CONFIG,
        EXPAND_RAIN_RAY_CONFIG,
        COLLAPSE_RAIN_RAY_CONFIG,
        ADD_FORM_RAY_CURVES,
        DELETE_FORM_RAY_CURVES,
        DELETE_FORM,
        ADD_FORM_ACTION,
        ADD_SPLIT_FORM_ACTION,
        ADD_RAIN_FORM_ACTION,
        DELETE_EVENT,
        DELETE_ACTION,
        ADD_NEXT,
        DELETE_NEXT,
        ADD_CONTINUATION_EVENT,
        ADD_TRIGGER_EVENT,
        ADD_FORM_RAY_MODE,
        DELETE_FORM_RAY_MODE,
        ADD_BREAK_TOOL,
        DELETE_BREAK_TOOL,
        ADD_FORTUNE,
        DELETE_FORTUNE,
        ADD_SPLIT_RAY_CURVES,
        DELETE_SPLIT_RAY_CURVES,
        ADD_RAIN_RAY_CURVES,
        DELETE_RAIN_RAY_CURVES,
        ADD_SPLIT_RAY_MODE,
        DELETE_SPLIT_RAY_MODE,
        ADD_FORM_PROJECTILE_PHYSICS,
        DELETE_FORM_PROJECTILE_PHYSICS,
        ADD_FORM_PROJECTILE_TYPE,
        DELETE_FORM_PROJECTILE_TYPE,
        ADD_FORM_PROJECTILE_TRAIL,
        DELETE_FORM_PROJECTILE_TRAIL,
        ADD_SPLIT_PROJECTILE_PHYSICS,
        DELETE_SPLIT_PROJECTILE_PHYSICS,
        ADD_SPLIT_PROJECTILE_TYPE,
        DELETE_SPLIT_PROJECTILE_TYPE,
        ADD_SPLIT_PROJECTILE_TRAIL,
        DELETE_SPLIT_PROJECTILE_TRAIL,
        ADD_RAIN_PROJECTILE_PHYSICS,
        DELETE_RAIN_PROJECTILE_PHYSICS,
        ADD_RAIN_PROJECTILE_TYPE,
        DELETE_RAIN_PROJECTILE_TYPE,
        ADD_RAIN_PROJECTILE_TRAIL,
        DELETE_RAIN_PROJECTILE_TRAIL,
        ADD_SPELL_PROJECTILE_PHYSICS,
        DELETE_SPELL_PROJECTILE_PHYSICS,
        DELETE_RAIN_SPELL,
        DELETE_RAIN_FORM
    }

    private record NodeKey(NodeKind kind, int id, int aux) {}

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {}

    private record FixedBox(int x, int y, int width, int height, String text, int border) {}

    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
            String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
                String text) {
            // Buttons built with this constructor carry no config key.
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    private enum FluxLineMode {
        NORMAL,
        VALID,
        INVALID
    }

    private record Line(int x1, int y1, int x2, int y2, FluxLineMode mode) {}

    private record OpenDropdown(NodeKey key, boolean scrollable, double originalScrollX, double originalScrollY) {}

    private record OptionEntry(String name, String description, int buttonId, boolean selected) {}

    private record TooltipInfo(String title, String description) {}

    private record EventLayout(int endY) {}

    private record ActionLayout(int endY) {}

    private record LayoutMark(int nodes, int fixed, int small) {}

    private static final class Layout {
        final List<Node> nodes = new ArrayList<>();
        final List<FixedBox> fixed = new ArrayList<>();
        final List<SmallButton> small = new ArrayList<>();
        final List<Line> lines = new ArrayList<>();
        private FluxLineMode lineMode = FluxLineMode.NORMAL;
        /**
         * These starting values act as the minimum canvas size, so even an empty layout keeps this
         * extent.
         */
        int maxX = 430;
        int maxY = 238;

        LayoutMark mark() {
            // A mark records the current list sizes, so later queries scan only entries appended
            // afterwards. This holds only while the lists are appended to and never trimmed.
            return new LayoutMark(nodes.size(), fixed.size(), small.size());
        }

        // Lowest edge of everything added since the mark.
        int bottomSince(LayoutMark mark, int fallback) {
            int bottom = fallback;
            for (int i = mark.nodes(); i < nodes.size(); i++) {
                bottom = Math.max(bottom, nodes.get(i).y() + nodes.get(i).height());
            }
            for (int i = mark.fixed(); i < fixed.size(); i++) {
                bottom = Math.max(bottom, fixed.get(i).y() + fixed.get(i).height());
            }
            for (int i = mark.small(); i < small.size(); i++) {
                bottom = Math.max(bottom, small.get(i).y() + small.get(i).height());
            }
            return bottom;
        }

        // Rightmost edge of everything added since the mark.
        int rightSince(LayoutMark mark, int fallback) {
            int right = fallback;
            for (int i = mark.nodes(); i < nodes.size(); i++) {
                right = Math.max(right, nodes.get(i).x() + nodes.get(i).width());
            }
            for (int i = mark.fixed(); i < fixed.size(); i++) {
                right = Math.max(right, fixed.get(i).x() + fixed.get(i).width());
            }
            for (int i = mark.small(); i < small.size(); i++) {
                right = Math.max(right, small.get(i).x() + small.get(i).width());
            }
            return right;
        }

        void include(int x, int y, int w, int h) {
            // Each included box adds a 20 pixel margin beyond its far edges. The extents only ever
            // grow.
            maxX = Math.max(maxX, x + w + 20);
            maxY = Math.max(maxY, y + h + 20);
        }

        FluxLineMode swapLineMode(FluxLineMode next) {
            FluxLineMode previous = lineMode;
            // A null mode falls back to NORMAL. The previous mode is returned so the caller can
            // restore it after drawing a sub-branch.
            lineMode = next == null ? FluxLineMode.NORMAL : next;
            return previous;
        }

        void vertical(int x, int y1, int y2) {
            vertical(x, y1, y2, lineMode);
        }

        void vertical(int x, int y1, int y2, FluxLineMode mode) {
            // The endpoints are stored top-down, so callers may pass them in either order.
            lines.add(new Line(x, Math.min(y1, y2), x, Math.max(y1, y2), mode));
        }

        void arrow(int x1, int y, int x2) {
            arrow(x1, y, x2, lineMode);
        }

        // Horizontal line with a small arrow head at x2.
        void arrow(int x1, int y, int x2, FluxLineMode mode) {
            lines.add(new Line(x1, y, x2, y, mode));
            // The two head strokes start 3 pixels behind x2 and 2 pixels above and below the line.
            // They point rightward only when x2 is greater than x1.
            lines.add(new Line(x2 - 3, y - 2, x2, y, mode));
            lines.add(new Line(x2 - 3, y + 2, x2, y, mode));
        }

        void child(int guideX, int fromY, int childCenterY, int childX) {
            child(guideX, fromY, childCenterY, childX, lineMode);
        }

        void child(int guideX, int fromY, int childCenterY, int childX, FluxLineMode mode) {
            // A child link is drawn as a vertical run along the guide down to the child's center,
            // then an arrow across into the child.
            vertical(guideX, fromY, childCenterY, mode);
            arrow(guideX, childCenterY, childX, mode);
        }

        Node find(NodeKey key) {
            for (Node node : nodes) {
                // This is a linear scan using record equality, and the first matching node wins. A
                // key that is not present gives null.
                if (node.key.equals(key)) {
                    return node;
                }
            }
            return null;
        }
    }
}
