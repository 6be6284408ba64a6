package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTemporaryDuration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Editor screen for a grimoire spell graph: nodes, connector lines and small +/× buttons are
 * placed into a Layout first, then drawn from it.
 */
public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    /**
     * Identifies one editable node; aux is -1 where the kind needs no second index, as every key
     * built in layoutSpell uses.
     */
    private record NodeKey(NodeKind kind, int id, int aux) {
    }

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {
    }

    private record FixedBox(int x, int y, int width, int height, String text, int border) {
    }

    /**
     * configKey ties an expand or collapse button back to the parameter node it toggles; buttons
     * built with the shorter constructor carry null there.
     */
    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height,
                                int border, String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height,
                            int border, String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    private enum FluxLineMode {
        NORMAL,
        VALID,
        INVALID
    }

    private record Line(int x1, int y1, int x2, int y2, FluxLineMode mode) {
    }

    private record OptionEntry(String name, String description, int buttonId, boolean selected) {
    }

    /**
     * Only one dropdown is open at a time; it is drawn under the node whose key it names, and
     * nothing is drawn if that node is absent from the current layout.
     */
    private OpenDropdown openDropdown;
    /**
     * Holds config tokens of secondary parameters the user has expanded; the first parameter of a
     * spell shows regardless of this set.
     */
    private final Set<Integer> expandedSecondaryYellowConfigs = new HashSet<>();

    /**
     * Places the spell node and stacks its parameter nodes in a column to its right, 20 pixels
     * apart; returns the lowest y used so the caller can place the next row below it.
     */
    private int layoutSpell(Layout layout, FluxActionNode action, int actionId, int x, int y) {
        layout.arrow(x - 18, y + 8, x);
        layout.nodes.add(new Node(new NodeKey(NodeKind.SPELL, actionId, -1), x, y, 132, 16,
                action.spell().displayName(), 0xFF668C6A));
        layout.include(x, y, 132, 16);
        // An empty spell has no parameters, so only its own 16-pixel-high node counts.
        if (action.spell().isEmpty()) {
            return y + 16;
        }

        // The column starts 18 pixels past the 132-wide spell node, leaving room for the connector
        // arrow.
        int px = x + 132 + 18;
        int py = y;
        int end = y + 16;
        // Only the first parameter shown gets a straight arrow from the spell and stays always
        // expanded; later ones hang off a shared vertical line at px - 7 and can be collapsed.
        boolean firstYellow = true;
        boolean anyParameter = false;

        if (action.spell().needsSize()) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_SIZE, actionId, -1), spellSizeText(action));
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.CLONE) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_DURATION, actionId, -1),
                    action.spellDurationTicks() <= 0 ? "Duration" : durationText(action.spellDurationTicks()));
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);

            // Passed false because the duration above has already taken the first slot.
            addYellowParameter(layout, x + 132, y, px, py, false,
                    new NodeKey(NodeKind.CLONE_AMOUNT, actionId, -1),
                    action.cloneAmount() <= 0 ? "Amount" : "Amount " + action.cloneAmount());
            py += 20;
            end = Math.max(end, py);

            // Wider box and a different border set the target apart from the other parameters.
            addYellowParameter(layout, x + 132, y, px, py, false,
                    new NodeKey(NodeKind.CLONE_TARGET, actionId, -1), action.cloneTarget().displayName(), 118, 0xFF9B8B55);
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.CROW) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.CROW_AMOUNT, actionId, -1),
                    action.crowAmount() <= 0 ? "Amount" : "Amount " + action.crowAmount());
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell().needsStrength()) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_STRENGTH, actionId, -1),
                    action.spellStrengthConfigured() ? "Strength " + action.spellStrength() : "Strength");
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        // CLONE has its duration placed above, so it is skipped here to avoid a second node with
        // the same key.
        if (action.spell().needsDuration() && action.spell() != FluxSpellEffect.CLONE) {
            String text;
            if (action.spellDurationTicks() <= 0) {
                text = "Duration";
            } else if (action.spell() == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
                text = FluxTemporaryDuration.displayName(action.spellDurationTicks());
            } else {
                text = durationText(action.spellDurationTicks());
            }
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_DURATION, actionId, -1), text);
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.PARTICLE) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_PARTICLE_MODE, actionId, -1), action.particleMode().displayName());
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.ROTATE) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_ROTATION, actionId, -1), action.rotation().displayName());
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.WITHER_SKULL) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_PROJECTILE_SPEED, actionId, -1),
                    action.spellProjectileSpeed() <= 0.0D ? "Speed" : speedText(action.spellProjectileSpeed()));
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);

            // Projectile physics is optional: it shows as a + button until configured, then as a
            // node with a × delete button.
            addParameterArrow(layout, x + 132, y, px, py, false,
                    action.spellProjectilePhysicsConfigured() ? layout.lineMode : FluxLineMode.NORMAL);
            if (action.spellProjectilePhysicsConfigured()) {
                layout.nodes.add(new Node(new NodeKey(NodeKind.SPELL_PROJECTILE_PHYSICS, actionId, -1),
                        px, py, 96, 16, action.effectiveSpellProjectilePhysics().displayName(), 0xFFC09A52));
                layout.small.add(new SmallButton(SmallKind.DELETE_SPELL_PROJECTILE_PHYSICS, actionId, -1,
                        px + 96 + 4, centeredSmallY(py), 13, 13, 0xFFA55252, "×"));
                // 115 covers the 96-wide node, the 4-pixel gap and the 13-wide button, plus 2
                // spare pixels.
                layout.include(px, py, 115, 16);
            } else {
                layout.small.add(new SmallButton(SmallKind.ADD_SPELL_PROJECTILE_PHYSICS, actionId, -1,
                        px, centeredSmallY(py), 13, 13, 0xFFC09A52, "+"));
                layout.include(px, py, 13, 16);
            }
            py += 20;
            end = Math.max(end, py);
        }
        // Placed after the generic parameters, so for CROW the amount comes first, then strength
        // or duration if the spell needs them, then spawn and target.
        if (action.spell() == FluxSpellEffect.CROW) {
            addYellowParameter(layout, x + 132, y, px, py, false,
                    new NodeKey(NodeKind.CROW_SPAWN, actionId, -1), action.crowSpawn().displayName());
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);

            addParameterArrow(layout, x + 132, y, px, py, false);
            // The crow target is always shown, with no collapse button.
            layout.nodes.add(new Node(new NodeKey(NodeKind.CROW_TARGET, actionId, -1),
                    px, py, 118, 16, action.crowTarget().displayName(), 0xFF9B8B55));
            layout.include(px, py, 118, 16);
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
            // May be the first parameter when the block spell has no size or strength parameter.
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.TEMPORARY_BLOCK, actionId, -1), action.temporaryBlock().displayName());
            py += 20;
            end = Math.max(end, py);
        }
        return end;
    }

    private boolean addYellowParameter(Layout layout, int sourceX, int sourceY, int x, int y,
                                       boolean first, NodeKey key, String text) {
        return addYellowParameter(layout, sourceX, sourceY, x, y, first, key, text, 96);
    }

    private boolean addYellowParameter(Layout layout, int sourceX, int sourceY, int x, int y,
                                       boolean first, NodeKey key, String text, int width) {
        return addYellowParameter(layout, sourceX, sourceY, x, y, first, key, text, width, 0xFFC09A52);
    }

    /**
     * Returns whether the parameter is shown as a full node; a collapsed one leaves only a +
     * button and a grey arrow.
     */
    private boolean addYellowParameter(Layout layout, int sourceX, int sourceY, int x, int y,
                                       boolean first, NodeKey key, String text, int width, int border) {
        boolean expanded = first || expandedSecondaryYellowConfigs.contains(configToken(key));
        addParameterArrow(layout, sourceX, sourceY, x, y, first,
                expanded ? layout.lineMode : FluxLineMode.NORMAL);
        if (expanded) {
            layout.nodes.add(new Node(key, x, y, width, 16, text, border));
            int includeWidth = width;
            if (!first) {
                layout.small.add(new SmallButton(SmallKind.COLLAPSE_YELLOW_CONFIG, key.id(), key.aux(),
                        x + width + 4, centeredSmallY(y), 13, 13, 0xFFA55252, "×", key));
                // Room for the 4-pixel gap, the 13-wide × button and 2 spare pixels.
                includeWidth += 19;
            }
            layout.include(x, y, includeWidth, 16);
        } else {
            layout.small.add(new SmallButton(SmallKind.EXPAND_YELLOW_CONFIG, key.id(), key.aux(),
                    x, centeredSmallY(y), 13, 13, 0xFFC09A52, "+", key));
            layout.include(x, y, 13, 16);
        }
        return expanded;
    }

    /**
     * Like addYellowParameter, but fed by a horizontal arrow from centerY and never treated as
     * first, so it is hidden until expanded.
     */
    private boolean addHorizontalYellowParameter(Layout layout, int sourceX, int centerY, int x, int y,
                                                 NodeKey key, String text) {
        boolean expanded = expandedSecondaryYellowConfigs.contains(configToken(key));
        layout.arrow(sourceX, centerY, x, expanded ? layout.lineMode : FluxLineMode.NORMAL);
        if (expanded) {
            layout.nodes.add(new Node(key, x, y, 96, 16, text, 0xFFC09A52));
            layout.small.add(new SmallButton(SmallKind.COLLAPSE_YELLOW_CONFIG, key.id(), key.aux(),
                    x + 96 + 4, centeredSmallY(y), 13, 13, 0xFFA55252, "×", key));
            layout.include(x, y, 115, 16);
        } else {
            layout.small.add(new SmallButton(SmallKind.EXPAND_YELLOW_CONFIG, key.id(), key.aux(),
                    x, centeredSmallY(y), 13, 13, 0xFFC09A52, "+", key));
            layout.include(x, y, 13, 16);
        }
        return expanded;
    }

    private void addParameterArrow(Layout layout, int sourceX, int sourceY, int x, int y, boolean first) {
        addParameterArrow(layout, sourceX, sourceY, x, y, first, layout.lineMode);
    }

    /**
     * For first, y is assumed to equal sourceY, since the arrow stays on one row; otherwise a
     * vertical run at x - 7 drops from the source's middle to this row's middle.
     */
    private void addParameterArrow(Layout layout, int sourceX, int sourceY, int x, int y,
                                   boolean first, FluxLineMode mode) {
        if (first) {
            layout.arrow(sourceX, sourceY + 8, x, mode);
        } else {
            layout.vertical(x - 7, sourceY + 8, y + 8, mode);
            layout.arrow(x - 7, y + 8, x, mode);
        }
    }

    private String spellSizeText(FluxActionNode action) {
        // A size of zero or less means none chosen yet, so a prompt is shown instead of numbers.
        if (action.spellSize() <= 0) {
            return action.spell() == FluxSpellEffect.REWIND ? "Length" : "Choose Area";
        }
        return switch (action.spell()) {
            case TIME -> "Area " + action.spellSize() + "x" + action.spellSize() + " chunks";
            case GRAVITY -> "Area " + action.spellSize() + "x" + action.spellSize() + " blocks";
            case REWIND -> "Length " + action.spellSize() + " sec";
            default -> action.spellSize() + "x" + action.spellSize();
        };
    }

    /**
     * Ticks are taken at 20 per second: 40 gives "2 sec" and 30 gives "1.5 sec".
     */
    private String durationText(int ticks) {
        // Handled on its own, though the general path would give the same "0.5 sec".
        if (ticks == 10) {
            return "0.5 sec";
        }
        double seconds = ticks / 20.0D;
        return seconds == Math.rint(seconds)
                ? (int) seconds + " sec" : seconds + " sec";
    }

    /**
     * Draw order sets stacking: line highlights, then lines, boxes, nodes, buttons, and the
     * dropdown last so it covers everything.
     */
    private void drawLayout(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        for (Line line : layout.lines) {
            // Valid or invalid lines first get a one-pixel-wider green or red fill, so the plain
            // line drawn over it leaves a coloured outline.
            if (line.mode != FluxLineMode.NORMAL) {
                drawConnector(graphics, line, line.mode == FluxLineMode.VALID ? 0xFF43B866 : 0xFFD05261, 1);
            }
        }
        for (Line line : layout.lines) {
            drawConnector(graphics, line, 0xFF75664F, 0);
        }

        for (FixedBox box : layout.fixed) {
            drawBox(graphics, box.x, box.y, box.width, box.height, box.text, box.border, false);
        }
        for (Node node : layout.nodes) {
            drawBox(graphics, node.x, node.y, node.width, node.height, node.text, node.border,
                    inside(mouseX, mouseY, node.x, node.y, node.width, node.height));
        }
        for (SmallButton button : layout.small) {
            boolean hover = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            graphics.m_280509_(button.x, button.y, button.x + button.width, button.y + button.height,
                    hover ? brighten(button.border) : button.border);
            drawCenteredInBox(graphics, button.text, button.x, button.y, button.width, button.height, 0xFFFFFFFF);
        }
        drawOpenDropdown(graphics, layout, mouseX, mouseY);
    }

    private void drawConnector(GuiGraphics graphics, Line line, int color, int expansion) {
        // One adds 1 to the max edge so a zero-length segment still covers one pixel; expansion
        // grows the rectangle on every side.
        graphics.m_280509_(Math.min(line.x1, line.x2) - expansion, Math.min(line.y1, line.y2) - expansion,
                Math.max(line.x1, line.x2) + 1 + expansion, Math.max(line.y1, line.y2) + 1 + expansion, color);
    }

    private int brighten(int color) {
        // Raises each colour channel by 0x30 bits without touching alpha; a channel already having
        // those bits set stays the same.
        return color | 0x00303030;
    }

    private void drawBox(GuiGraphics graphics, int x, int y, int width, int height, String text,
                         int border, boolean hover) {
        // Border rectangle drawn first, then an inner fill one pixel smaller, leaving a one-pixel
        // frame.
        graphics.m_280509_(x, y, x + width, y + height, hover ? 0xFFF0D58A : border);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF1A130E);
        // Text is cut to about one character per 6 pixels of width, but never to fewer than 6
        // characters.
        drawCenteredInBox(graphics, trim(text, Math.max(6, width / 6)), x, y, width, height, 0xFFF0E4C6);
    }

    private void drawOpenDropdown(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        if (openDropdown == null) return;
        Node header = layout.find(openDropdown.key);
        if (header == null) return;
        List<OptionEntry> options = optionsFor(openDropdown.key);
        for (int i = 0; i < options.size(); i++) {
            // Options are stacked 16 pixels apart straight under the header and share its width.
            int y = header.y + header.height + i * 16;
            OptionEntry option = options.get(i);
            boolean hover = inside(mouseX, mouseY, header.x, y, header.width, 16);
            graphics.m_280509_(header.x, y, header.x + header.width, y + 16,
                    option.selected ? 0xFF6B542E : hover ? 0xFF3A291A : 0xFF21170F);
            // Text width uses at least 92 pixels, so names in narrow dropdowns can run past the
            // row.
            graphics.m_280056_(f_96547_, trim(option.name, Math.max(6, Math.max(header.width, 92) / 6)),
                    header.x + 4, y + 4, 0xFFF0E4C6, false);
        }
    }

}
