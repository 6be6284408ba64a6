package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxBlockHitMaterial;
import com.nortevia.spell.v2.FluxBreakTool;
import com.nortevia.spell.v2.FluxBuffRegistry;
import com.nortevia.spell.v2.FluxCloneTarget;
import com.nortevia.spell.v2.FluxCrowSpawn;
import com.nortevia.spell.v2.FluxDebuffRegistry;
import com.nortevia.spell.v2.FluxDelay;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxFormPolicy;
import com.nortevia.spell.v2.FluxFortune;
import com.nortevia.spell.v2.FluxGraphIndexer;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.FluxParticleMode;
import com.nortevia.spell.v2.FluxProgram;
import com.nortevia.spell.v2.FluxProjectilePhysics;
import com.nortevia.spell.v2.FluxProjectileTrail;
import com.nortevia.spell.v2.FluxProjectileType;
import com.nortevia.spell.v2.FluxRainArea;
import com.nortevia.spell.v2.FluxRainDuration;
import com.nortevia.spell.v2.FluxRainHeight;
import com.nortevia.spell.v2.FluxRayMode;
import com.nortevia.spell.v2.FluxRayPath;
import com.nortevia.spell.v2.FluxReplaceTarget;
import com.nortevia.spell.v2.FluxRotation;
import com.nortevia.spell.v2.FluxSeekOrder;
import com.nortevia.spell.v2.FluxSelfPosition;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.FluxTemporaryBlock;
import com.nortevia.spell.v2.FluxTemporaryDuration;
import com.nortevia.spell.v2.FluxToolUse;
import com.nortevia.spell.v2.FluxWaveAmplitude;
import com.nortevia.spell.v2.FluxWaveFrequency;
import com.nortevia.spell.v2.FluxWaveLength;
import com.nortevia.spell.v2.FluxWavePeriod;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;

/**
 * This is the container screen for the grimoire menu. The option lists it builds are derived from
 * the menu's current program each time they are requested.
 */
public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    /**
     * This identifies one editable node. kind selects the setting, and id is either a form, event
     * or action index depending on kind. aux is not read in this method.
     */
    private record NodeKey(NodeKind kind, int id, int aux) {}

    /**
     * This is one row in an option list. buttonId is the value sent back through the menu, and
     * selected marks the entry that matches the stored setting.
     */
    private record OptionEntry(String name, String description, int buttonId, boolean selected) {}

    // Builds the list of selectable options shown for the given editable node.
    private List<OptionEntry> optionsFor(NodeKey key) {
        ArrayList<OptionEntry> options = new ArrayList<>();
        FluxProgram program = f_97732_.program();
        // The actions are indexed once per call, and every action-based case indexes into this
        // same list by key.id.
        List<FluxGraphIndexer.ActionRef> actions = FluxGraphIndexer.actions(program);
        switch (key.kind) {
            case RAIN_WAVE_AMPLITUDE, RAIN_WAVE_LENGTH, RAIN_WAVE_FREQUENCY, RAIN_WAVE_PERIOD -> {
                // key.id indexes the flat list of actions from FluxGraphIndexer. A key left over
                // from before the program changed could point past its end. That is why every
                // action-based case checks the bounds before calling get. The break here leaves
                // the outer switch, not the inner one, so nothing is added and the method falls
                // through to the return.
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                // If the action has no configurable nested form, there are no wave values to show,
                // so the list stays empty.
                if (form == null) { break; }
                // The outer case only lets the four rain wave kinds in here, so this switch just
                // picks which wave property to list for the nested form.
                switch (key.kind) {
                    case RAIN_WAVE_AMPLITUDE -> {
                        for (FluxWaveAmplitude value : FluxWaveAmplitude.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave height.",
                                    LesserGrimoireV2Menu.rainWaveAmplitudeButton(
                                            key.id, value),
                                    value == form.waveAmplitude()));
                    }
                    case RAIN_WAVE_LENGTH -> {
                        for (FluxWaveLength value : FluxWaveLength.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Maximum distance traveled while the Wave is channeled.",
                                    LesserGrimoireV2Menu.rainWaveLengthButton(
                                            key.id, value),
                                    value == form.waveLength()));
                    }
                    case RAIN_WAVE_FREQUENCY -> {
                        for (FluxWaveFrequency value : FluxWaveFrequency.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave crest count.",
                                    LesserGrimoireV2Menu.rainWaveFrequencyButton(
                                            key.id, value),
                                    value == form.waveFrequency()));
                    }
                    case RAIN_WAVE_PERIOD -> {
                        for (FluxWavePeriod value : FluxWavePeriod.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave cycle period.",
                                    LesserGrimoireV2Menu.rainWavePeriodButton(
                                            key.id, value),
                                    value == form.wavePeriod()));
                    }
                    // This arm cannot be reached, because the enclosing case allows only the four
                    // kinds handled above.
                    default -> { }
                }
            }
            case SPLIT_WAVE_AMPLITUDE, SPLIT_WAVE_LENGTH, SPLIT_WAVE_FREQUENCY,
                    SPLIT_WAVE_PERIOD -> {
                // This is the same bounds guard as for the rain wave kinds, applied to the split
                // form's wave settings.
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .splitForm();
                // When the action has no split form, no split wave options are offered.
                if (form == null) { break; }
                switch (key.kind) {
                    case SPLIT_WAVE_AMPLITUDE -> {
                        for (FluxWaveAmplitude value : FluxWaveAmplitude.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave height.",
                                    LesserGrimoireV2Menu.splitWaveAmplitudeButton(
                                            key.id, value),
                                    value == form.waveAmplitude()));
                    }
                    case SPLIT_WAVE_LENGTH -> {
                        for (FluxWaveLength value : FluxWaveLength.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Maximum distance traveled while the Wave is channeled.",
                                    LesserGrimoireV2Menu.splitWaveLengthButton(
                                            key.id, value),
                                    value == form.waveLength()));
                    }
                    case SPLIT_WAVE_FREQUENCY -> {
                        for (FluxWaveFrequency value : FluxWaveFrequency.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave crest count.",
                                    LesserGrimoireV2Menu.splitWaveFrequencyButton(
                                            key.id, value),
                                    value == form.waveFrequency()));
                    }
                    case SPLIT_WAVE_PERIOD -> {
                        for (FluxWavePeriod value : FluxWavePeriod.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave cycle period.",
                                    LesserGrimoireV2Menu.splitWavePeriodButton(
                                            key.id, value),
                                    value == form.wavePeriod()));
                    }
                    default -> { }
                }
            }
            // Add-style entries start a new form rather than edit one, so none of them is ever
            // marked as selected.
            case ADD_FORM -> {
                for (FluxForm value : FluxForm.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.appendFormButton(value), false));
            }
            case FORM -> {
                FluxFormNode node = program.form(key.id);
                // A missing form node falls back to NONE. If NONE is not in selectable(), no entry
                // is highlighted.
                FluxForm selected = node == null ? FluxForm.NONE : node.form();
                for (FluxForm value : FluxForm.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.formButton(key.id, value), value == selected));
            }
            case FORM_SPEED -> {
                // The button carries the index into PROJECTILE_SPEEDS, not the speed itself.
                // Reordering that list changes what each button means.
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Projectile speed in blocks per second.",
                            LesserGrimoireV2Menu.formSpeedButton(key.id, i),
                            Math.abs(value - f_97732_.projectileSpeed(key.id)) < 0.000_1));
                }
            }
            case FORM_PROJECTILE_PHYSICS -> {
                FluxFormNode node = program.form(key.id);
                FluxProjectilePhysics selected = node == null ? FluxProjectilePhysics.NONE
                        : node.effectiveProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to this projectile.",
                            LesserGrimoireV2Menu.formProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case FORM_PROJECTILE_TYPE -> {
                FluxFormNode node = program.form(key.id);
                FluxProjectileType selected = node == null ? FluxProjectileType.AMETHYST_SHARD
                        : node.effectiveProjectileType();
                for (FluxProjectileType value : FluxProjectileType.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual item carried by the projectile.",
                            LesserGrimoireV2Menu.formProjectileTypeButton(key.id, value),
                            value == selected));
            }
            case FORM_PROJECTILE_TRAIL -> {
                FluxFormNode node = program.form(key.id);
                FluxProjectileTrail selected = node == null ? FluxProjectileTrail.NONE
                        : node.effectiveProjectileTrail();
                for (FluxProjectileTrail value : FluxProjectileTrail.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual trail emitted while moving; Light is a full-bright volume with real block lighting.",
                            LesserGrimoireV2Menu.formProjectileTrailButton(key.id, value),
                            value == selected));
            }
            case FORM_DEPTH -> {
                // The range 0 to 10 is inclusive, giving 11 entries, and a depth of 0 is a valid
                // choice.
                for (int i = 0; i <= 10; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Instant thickness away from the player.",
                            LesserGrimoireV2Menu.formDepthButton(key.id, i),
                            i == f_97732_.depth(key.id)));
            }
            case FORM_SELF_LENGTH -> {
                // The range 1 to 7 is inclusive, so zero layers is never offered.
                for (int i = 1; i <= 7; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Number of one-block layers leaving the caster.",
                            LesserGrimoireV2Menu.formSelfLengthButton(key.id, i),
                            i == f_97732_.selfLength(key.id)));
            }
            case FORM_SELF_WIDTH -> {
                // Each width is shown as a square label. For example, a width of 3 appears as
                // "3x3".
                for (int value : FluxFormPolicy.SELF_WIDTHS)
                    options.add(new OptionEntry(value + "x" + value,
                            "Square cross-section of the Self volume.",
                            LesserGrimoireV2Menu.formSelfWidthButton(key.id, value),
                            value == f_97732_.selfWidth(key.id)));
            }
            case RAY_LENGTH -> {
                // This gives 41 lengths, from 10 to 50 blocks inclusive.
                for (int i = 10; i <= 50; i++)
                    options.add(new OptionEntry(Integer.toString(i), "Ray length in blocks.",
                            LesserGrimoireV2Menu.rayLengthButton(key.id, i),
                            i == f_97732_.rayLength(key.id)));
            }
            case RAY_WIDTH -> {
                FluxFormNode node = program.form(key.id);
                // With no form node, width 1 is treated as selected, so a fresh Ray highlights
                // "1x1".
                int selected = node == null ? 1 : node.rayWidth();
                for (int i = 1; i <= 5; i++)
                    options.add(new OptionEntry(i + "x" + i,
                            "Thickness of the single Ray's square hit volume.",
                            LesserGrimoireV2Menu.rayWidthButton(key.id, i), i == selected));
            }
            case RAY_AMOUNT -> {
                FluxFormNode node = program.form(key.id);
                int selected = node == null ? 1 : node.rayAmount();
                for (int i = 1; i <= 5; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Number of Rays arranged around the cast center.",
                            LesserGrimoireV2Menu.formRayAmountButton(key.id, i),
                            i == selected));
            }
            case RAY_CURVE_COUNT -> {
                FluxFormNode node = program.form(key.id);
                int selected = node == null ? 1 : node.rayCurveCount();
                // The curve count runs from 1 to 20. A missing node reads as 1.
                for (int i = 1; i <= 20; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Number of alternating arcs before the Curve reaches its target.",
                            LesserGrimoireV2Menu.formRayCurvesButton(key.id, i),
                            i == selected));
            }
            case AIMED_RANGE -> {
                // This gives 36 ranges, from 15 to 50 inclusive.
                for (int i = 15; i <= 50; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Aimed Area range in blocks.",
                            LesserGrimoireV2Menu.aimedRangeButton(key.id, i),
                            i == f_97732_.aimedRange(key.id)));
            }
            case AIMED_SIZE -> {
                for (int i = 1; i <= 10; i++)
                    options.add(new OptionEntry(i + "x" + i,
                            "Surface-aligned Aimed Area square.",
                            LesserGrimoireV2Menu.aimedSizeButton(key.id, i),
                            i == f_97732_.aimedSize(key.id)));
            }
            case FORM_WAVE_AMPLITUDE -> {
                FluxFormNode node = program.form(key.id);
                // The fallbacks for a missing node differ per wave property: amplitude ONE, length
                // TEN, frequency TWO and period ONE.
                FluxWaveAmplitude selected = node == null ? FluxWaveAmplitude.ONE
                        : node.waveAmplitude();
                for (FluxWaveAmplitude value : FluxWaveAmplitude.selectable())
                    options.add(new OptionEntry(value.displayName(), "Wave height.",
                            LesserGrimoireV2Menu.formWaveAmplitudeButton(key.id, value),
                            value == selected));
            }
            case FORM_WAVE_LENGTH -> {
                FluxFormNode node = program.form(key.id);
                FluxWaveLength selected = node == null ? FluxWaveLength.TEN
                        : node.waveLength();
                for (FluxWaveLength value : FluxWaveLength.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Maximum distance traveled while the Wave is channeled.",
                            LesserGrimoireV2Menu.formWaveLengthButton(key.id, value),
                            value == selected));
            }
            case FORM_WAVE_FREQUENCY -> {
                FluxFormNode node = program.form(key.id);
                FluxWaveFrequency selected = node == null ? FluxWaveFrequency.TWO
                        : node.waveFrequency();
                for (FluxWaveFrequency value : FluxWaveFrequency.selectable())
                    options.add(new OptionEntry(value.displayName(), "Number of crests along the wave.",
                            LesserGrimoireV2Menu.formWaveFrequencyButton(key.id, value),
                            value == selected));
            }
            case FORM_WAVE_PERIOD -> {
                FluxFormNode node = program.form(key.id);
                FluxWavePeriod selected = node == null ? FluxWavePeriod.ONE
                        : node.wavePeriod();
                for (FluxWavePeriod value : FluxWavePeriod.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Time for one luminous wave cycle.",
                            LesserGrimoireV2Menu.formWavePeriodButton(key.id, value),
                            value == selected));
            }
            case FORM_SELF_POSITION -> {
                FluxSelfPosition selected = f_97732_.selfPosition(key.id);
                for (FluxSelfPosition value : FluxSelfPosition.selectable())
                    options.add(new OptionEntry(value.displayName(), "Caster-relative Self position.",
                            LesserGrimoireV2Menu.formSelfPositionButton(key.id, value), value == selected));
            }
            case RAY_MODE -> {
                FluxFormNode node = program.form(key.id);
                FluxRayMode selected = f_97732_.rayMode(key.id);
                // A Lightning path limits the choices to fixed durations. Channeled modes are
                // listed only for the other paths.
                List<FluxRayMode> modes = node != null && node.rayPath() == FluxRayPath.LIGHTNING
                        ? FluxRayMode.fixedDurations() : FluxRayMode.selectable();
                for (FluxRayMode value : modes)
                    options.add(new OptionEntry(value.displayName(),
                            value.isChanneled()
                                    ? "Follows the caster while the cast button is held."
                                    : "Stays fixed where it was cast for this duration.",
                            LesserGrimoireV2Menu.formRayModeButton(key.id, value), value == selected));
            }
            case RAY_PATH -> {
                FluxRayPath selected = f_97732_.rayPath(key.id);
                for (FluxRayPath value : FluxRayPath.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.formRayPathButton(key.id, value), value == selected));
            }
            case RAY_SPEED -> {
                for (int i = 0; i < FluxFormPolicy.RAY_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.RAY_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Ray growth and retraction speed in blocks per second.",
                            LesserGrimoireV2Menu.formRaySpeedButton(key.id, i),
                            Math.abs(value - f_97732_.raySpeed(key.id)) < 0.000_1));
                }
            }
            case ADD_MAIN_EVENT -> {
                // The menu decides which hit types can still be added, so this list can be empty
                // when none are left.
                for (FluxHitType hit : f_97732_.availableMainEvents(key.id))
                    options.add(new OptionEntry(hit.displayName(), hit.description(),
                            LesserGrimoireV2Menu.appendMainEventButton(key.id, hit), false));
            }
            case EVENT_TARGET -> {
                FluxGraphIndexer.EventRef event = eventRef(program, key.id);
                // With no matching event, NONE is used as the selection, and only an offered
                // target equal to NONE would be highlighted.
                FluxTargetGroup selected = event == null
                        ? FluxTargetGroup.NONE
                        : event.rule().targetGroup();
                for (FluxTargetGroup target : f_97732_.availableEventTargets(key.id))
                    options.add(new OptionEntry(target.displayName(), target.description(),
                            LesserGrimoireV2Menu.eventTargetButton(key.id, target),
                            target == selected));
            }
            case EVENT_BLOCK_MATERIAL -> {
                FluxGraphIndexer.EventRef event = eventRef(program, key.id);
                // A missing event defaults to SOLID material.
                FluxBlockHitMaterial selected = event == null
                        ? FluxBlockHitMaterial.SOLID
                        : event.rule().blockHitMaterial();
                for (FluxBlockHitMaterial value : f_97732_.availableEventBlockHitMaterials(key.id))
                    options.add(new OptionEntry(value.displayName(),
                            value.isRandom()
                                    ? "Each traversed block cell has a stable 25% chance to collide during that tick."
                                    : "Included collision classes. Excluded classes are fully transparent to this Event.",
                            LesserGrimoireV2Menu.eventBlockMaterialButton(key.id, value),
                            value == selected));
            }
            case ACTION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxAction selected = actions.get(key.id).node().action();
                // Both the offered actions and the current selection come from the same action
                // index, so the highlight matches what is stored on that node.
                for (FluxAction action : f_97732_.availableActions(key.id))
                    options.add(new OptionEntry(action.displayName(), action.description(),
                            LesserGrimoireV2Menu.actionTypeButton(key.id, action),
                            action == selected));
            }
            case SPELL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxSpellEffect selected = actions.get(key.id).node().spell();
                for (FluxSpellEffect spell : f_97732_.availableSpells(key.id))
                    options.add(new OptionEntry(spell.displayName(), spell.description(),
                            LesserGrimoireV2Menu.actionSpellButton(key.id, spell),
                            spell == selected));
            }
            case ACTION_DELAY -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxDelay selected = actions.get(key.id).node().delay();
                for (FluxDelay value : FluxDelay.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Wait before continuing to the next Action.",
                            LesserGrimoireV2Menu.actionDelayButton(key.id, value),
                            value == selected));
            }
            case SPELL_ROTATION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRotation selected = actions.get(key.id).node().rotation();
                for (FluxRotation value : FluxRotation.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Rotate ten degrees per tick until complete.",
                            LesserGrimoireV2Menu.spellRotationButton(key.id, value),
                            value == selected));
            }
            case TOOL_USE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxToolUse selected = actions.get(key.id).node().toolUse();
                for (FluxToolUse value : FluxToolUse.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Perform this tool gesture on the hit block.",
                            LesserGrimoireV2Menu.toolUseButton(key.id, value),
                            value == selected));
            }
            case SPELL_PROJECTILE_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                double selected = actions.get(key.id).node().spellProjectileSpeed();
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Wither Skull speed in blocks per second.",
                            LesserGrimoireV2Menu.spellProjectileSpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case SPELL_PROJECTILE_PHYSICS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxProjectilePhysics selected = actions.get(key.id).node()
                        .effectiveSpellProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to this projectile spell.",
                            LesserGrimoireV2Menu.spellProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case SPELL_PARTICLE_MODE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxParticleMode selected = actions.get(key.id).node().particleMode();
                for (FluxParticleMode value : FluxParticleMode.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            value == FluxParticleMode.PHYSICS
                                    ? "Moves at 5 blocks/second and obeys gravity and air resistance."
                                    : "Stays at the cast position.",
                            LesserGrimoireV2Menu.particleModeButton(key.id, value),
                            value == selected));
            }
            case CLONE_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                int selected = actions.get(key.id).node().cloneAmount();
                // The amounts are a fixed, uneven set that jumps after 10 to 15, 20 and 30. A
                // stored amount outside this set leaves nothing highlighted.
                for (int value : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30 })
                    options.add(new OptionEntry(Integer.toString(value), "Number of clones.",
                            LesserGrimoireV2Menu.cloneAmountButton(key.id, value),
                            value == selected));
            }
            case CLONE_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxCloneTarget selected = actions.get(key.id).node().cloneTarget();
                for (FluxCloneTarget value : FluxCloneTarget.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.cloneTargetButton(key.id, value),
                            value == selected));
            }
            case CROW_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                int selected = actions.get(key.id).node().crowAmount();
                for (int value = 1; value <= 10; value++)
                    options.add(new OptionEntry(Integer.toString(value), "Number of crows.",
                            LesserGrimoireV2Menu.crowAmountButton(key.id, value),
                            value == selected));
            }
            case CROW_SPAWN -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxCrowSpawn selected = actions.get(key.id).node().crowSpawn();
                for (FluxCrowSpawn value : FluxCrowSpawn.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Distribute the configured crows across this time.",
                            LesserGrimoireV2Menu.crowSpawnButton(key.id, value),
                            value == selected));
            }
            case CROW_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxTargetGroup selected = actions.get(key.id).node().crowTarget();
                // Crow targets reuse the set that SEEK allows, minus the two block-based groups,
                // so crows can only be aimed at the remaining groups.
                for (FluxTargetGroup value : FluxTargetGroup.actionSelectable(FluxAction.SEEK))
                    if (value != FluxTargetGroup.NEAREST_BLOCK
                            && value != FluxTargetGroup.LAST_AIR_BLOCK)
                        options.add(new OptionEntry(value.displayName(), value.description(),
                                LesserGrimoireV2Menu.crowTargetButton(key.id, value),
                                value == selected));
            }
            case BREAK_TOOL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxBreakTool selected = actions.get(key.id).node().breakTool();
                for (FluxBreakTool value : FluxBreakTool.selectable())
                    options.add(new OptionEntry(value.displayName(), "Pickaxe drop behavior.",
                            LesserGrimoireV2Menu.breakToolButton(key.id, value),
                            value == selected));
            }
            case FORTUNE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFortune selected = actions.get(key.id).node().fortune();
                for (FluxFortune value : FluxFortune.selectable())
                    options.add(new OptionEntry(value.displayName(), "Pickaxe Fortune level.",
                            LesserGrimoireV2Menu.fortuneButton(key.id, value),
                            value == selected));
            }
            case TEMPORARY_BLOCK -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxTemporaryBlock selected = actions.get(key.id).node().temporaryBlock();
                for (FluxTemporaryBlock value : FluxTemporaryBlock.selectable())
                    options.add(new OptionEntry(value.displayName(), "Temporary block material.",
                            LesserGrimoireV2Menu.temporaryBlockButton(key.id, value),
                            value == selected));
            }
            case RAIN_AREA -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRainArea selected = actions.get(key.id).node().rainArea();
                for (FluxRainArea value : FluxRainArea.selectable())
                    options.add(new OptionEntry(value.displayName(), "Square footprint of the Rain field.",
                            LesserGrimoireV2Menu.rainAreaButton(key.id, value),
                            value == selected));
            }
            case RAIN_HEIGHT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRainHeight selected = actions.get(key.id).node().rainHeight();
                for (FluxRainHeight value : FluxRainHeight.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Vertical distance above the Event impact where Rain creates its objects.",
                            LesserGrimoireV2Menu.rainHeightButton(key.id, value),
                            value == selected));
            }
            case RAIN_DURATION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRainDuration selected = actions.get(key.id).node().rainDuration();
                for (FluxRainDuration value : FluxRainDuration.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Rain lifetime; emits twice per second.",
                            LesserGrimoireV2Menu.rainDurationButton(key.id, value),
                            value == selected));
            }
            case RAIN_FORM -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode owner = actions.get(key.id).node();
                FluxFormNode form = owner.configurableNestedForm();
                FluxForm selected = form == null ? FluxForm.NONE : form.form();
                // A Rain action lists the rain-specific forms. Any other owner of a nested form
                // gets the forms the menu allows it to turn into.
                List<FluxForm> available = owner.action() == FluxAction.RAIN
                        ? FluxForm.rainSelectable()
                        : f_97732_.availableTurnIntoForms(key.id);
                for (FluxForm value : available)
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.rainFormButton(key.id, value),
                            value == selected));
            }
            case RAIN_FORM_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                // With no nested form, a speed of 1.0 is treated as current, so the 1.0 entry is
                // highlighted if PROJECTILE_SPEEDS contains it.
                double selected = form == null ? 1.0D : form.projectileSpeed();
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Rain projectile speed in blocks per second.",
                            LesserGrimoireV2Menu.rainSpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case RAIN_PROJECTILE_PHYSICS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxProjectilePhysics selected = form == null ? FluxProjectilePhysics.NONE
                        : form.effectiveProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to the nested projectile.",
                            LesserGrimoireV2Menu.rainProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case RAIN_PROJECTILE_TYPE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxProjectileType selected = form == null ? FluxProjectileType.AMETHYST_SHARD
                        : form.effectiveProjectileType();
                for (FluxProjectileType value : FluxProjectileType.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual item carried by each raining projectile.",
                            LesserGrimoireV2Menu.rainProjectileTypeButton(key.id, value),
                            value == selected));
            }
            case RAIN_PROJECTILE_TRAIL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxProjectileTrail selected = form == null ? FluxProjectileTrail.NONE
                        : form.effectiveProjectileTrail();
                for (FluxProjectileTrail value : FluxProjectileTrail.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Trail emitted by each raining projectile; Light is a luminous volume, not particles.",
                            LesserGrimoireV2Menu.rainProjectileTrailButton(key.id, value),
                            value == selected));
            }
            case RAIN_SELF_POSITION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxSelfPosition selected = form == null ? FluxSelfPosition.ON_PLAYER
                        : form.selfPosition();
                for (FluxSelfPosition value : FluxSelfPosition.selectable())
                    options.add(new OptionEntry(value.displayName(), "Rain Self position.",
                            LesserGrimoireV2Menu.rainSelfPositionButton(key.id, value),
                            value == selected));
            }
            // The bounds passed are the same as for the top-level depth options, 0 and 10, so
            // nested and top-level depth choices line up.
            case RAIN_FORM_DEPTH -> rainIntegerOptions(options, key.id, actions, 0, 10,
                    NodeKind.RAIN_FORM_DEPTH);
            case RAIN_SELF_LENGTH -> rainIntegerOptions(options, key.id, actions, 1, 7,
                    NodeKind.RAIN_SELF_LENGTH);
            case RAIN_SELF_WIDTH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                int selected = form == null ? 1 : form.selfWidth();
                for (int value : FluxFormPolicy.SELF_WIDTHS)
                    options.add(new OptionEntry(value + "x" + value, "Rain Self width.",
                            LesserGrimoireV2Menu.rainSelfWidthButton(key.id, value),
                            value == selected));
            }
            // These bounds match the top-level Ray length options, 10 and 50.
            case RAIN_RAY_LENGTH -> rainIntegerOptions(options, key.id, actions, 10, 50,
                    NodeKind.RAIN_RAY_LENGTH);
            case RAIN_RAY_WIDTH -> rainIntegerOptions(options, key.id, actions, 1, 5,
                    NodeKind.RAIN_RAY_WIDTH);
            case RAIN_RAY_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                int selected = form == null ? 1 : form.rayAmount();
                for (int value = 1; value <= 5; value++)
                    options.add(new OptionEntry(Integer.toString(value),
                            "Number of rain-created Rays.",
                            LesserGrimoireV2Menu.rainRayAmountButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_CURVE_COUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                int selected = form == null ? 1 : form.rayCurveCount();
                for (int value = 1; value <= 20; value++)
                    options.add(new OptionEntry(Integer.toString(value), "Amount of Curve arcs.",
                            LesserGrimoireV2Menu.rainRayCurvesButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_MODE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxRayMode selected = form == null ? FluxRayMode.SECONDS_2
                        : form.effectiveRayMode();
                // Rain-created Rays only offer fixed durations, never channeled ones.
                for (FluxRayMode value : FluxRayMode.fixedDurations())
                    options.add(new OptionEntry(value.displayName(),
                            "Fixed duration for a rain-created Ray.",
                            LesserGrimoireV2Menu.rainRayModeButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_PATH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxRayPath selected = form == null ? FluxRayPath.STRAIGHT : form.rayPath();
                for (FluxRayPath value : FluxRayPath.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.rainRayPathButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                // With no nested form, a speed of 20.0 is used as the default Ray speed.
                double selected = form == null ? 20.0D : form.raySpeed();
                for (int i = 0; i < FluxFormPolicy.RAY_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.RAY_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Rain-created Ray growth speed.",
                            LesserGrimoireV2Menu.rainRaySpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case RAIN_AIMED_RANGE -> rainIntegerOptions(options, key.id, actions, 15, 50,
                    NodeKind.RAIN_AIMED_RANGE);
            case RAIN_AIMED_SIZE -> rainIntegerOptions(options, key.id, actions, 1, 10,
                    NodeKind.RAIN_AIMED_SIZE);
            case ADD_RAIN_EVENT -> {
                for (FluxHitType hit : f_97732_.availableRainFormEvents(key.id))
                    options.add(new OptionEntry(hit.displayName(), hit.description(),
                            LesserGrimoireV2Menu.appendRainFormEventButton(key.id, hit), false));
            }
            case SPLIT_FORM -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxForm selected = split == null ? FluxForm.NONE : split.form();
                // A split form has its own selectable subset of forms, separate from
                // FluxForm.selectable().
                for (FluxForm value : FluxForm.splitSelectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.splitFormButton(key.id, value), value == selected));
            }
            case SPLIT_FORM_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                double selected = split == null ? 1.0D : split.projectileSpeed();
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Split projectile speed in blocks per second.",
                            LesserGrimoireV2Menu.splitSpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case SPLIT_PROJECTILE_PHYSICS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxProjectilePhysics selected = split == null ? FluxProjectilePhysics.NONE
                        : split.effectiveProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to each split projectile.",
                            LesserGrimoireV2Menu.splitProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case SPLIT_PROJECTILE_TYPE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxProjectileType selected = split == null ? FluxProjectileType.AMETHYST_SHARD
                        : split.effectiveProjectileType();
                for (FluxProjectileType value : FluxProjectileType.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual item carried by each split projectile.",
                            LesserGrimoireV2Menu.splitProjectileTypeButton(key.id, value),
                            value == selected));
            }
            case SPLIT_PROJECTILE_TRAIL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxProjectileTrail selected = split == null ? FluxProjectileTrail.NONE
                        : split.effectiveProjectileTrail();
                for (FluxProjectileTrail value : FluxProjectileTrail.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Trail emitted by each split projectile; Light is a luminous volume, not particles.",
                            LesserGrimoireV2Menu.splitProjectileTrailButton(key.id, value),
                            value == selected));
            }
            case SPLIT_SELF_POSITION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxSelfPosition selected = split == null ? FluxSelfPosition.ON_PLAYER
                        : split.selfPosition();
                for (FluxSelfPosition value : FluxSelfPosition.selectable())
                    options.add(new OptionEntry(value.displayName(), "Nested Self position.",
                            LesserGrimoireV2Menu.splitSelfPositionButton(key.id, value),
                            value == selected));
            }
            case SPLIT_FORM_DEPTH -> splitIntegerOptions(options, key.id, actions, 0, 10,
                    NodeKind.SPLIT_FORM_DEPTH);
            case SPLIT_RAY_LENGTH -> splitIntegerOptions(options, key.id, actions, 10, 50,
                    NodeKind.SPLIT_RAY_LENGTH);
            case SPLIT_RAY_WIDTH -> splitIntegerOptions(options, key.id, actions, 1, 5,
                    NodeKind.SPLIT_RAY_WIDTH);
            case SPLIT_RAY_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node().splitForm();
                int selected = form == null ? 1 : form.rayAmount();
                for (int value = 1; value <= 5; value++)
                    options.add(new OptionEntry(Integer.toString(value),
                            "Number of split-created Rays.",
                            LesserGrimoireV2Menu.splitRayAmountButton(key.id, value),
                            value == selected));
            }
            case SPLIT_RAY_CURVE_COUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node().splitForm();
                int selected = form == null ? 1 : form.rayCurveCount();
                for (int value = 1; value <= 20; value++)
                    options.add(new OptionEntry(Integer.toString(value), "Amount of Curve arcs.",
                            LesserGrimoireV2Menu.splitRayCurvesButton(key.id, value),
                            value == selected));
            }
            case SPLIT_AIMED_RANGE -> splitIntegerOptions(options, key.id, actions, 15, 50,
                    NodeKind.SPLIT_AIMED_RANGE);
            case SPLIT_AIMED_SIZE -> splitIntegerOptions(options, key.id, actions, 1, 10,
                    NodeKind.SPLIT_AIMED_SIZE);
            case SPLIT_RAY_MODE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxGraphIndexer.ActionRef ref = actions.get(key.id);
                FluxFormNode split = ref.node().splitForm();
                // When the action sits under a RAY form, no split Ray mode options are built and
                // the list stays empty. The same rule applies to the split Ray path and speed
                // below.
                if (ref.formNode() != null && ref.formNode().form() == FluxForm.RAY) { break; }
                FluxRayMode selected = split == null ? FluxRayMode.CHANNELED
                        : split.effectiveRayMode();
                for (FluxRayMode value : FluxRayMode.fixedDurations())
                    options.add(new OptionEntry(value.displayName(), "Fixed ray duration.",
                            LesserGrimoireV2Menu.splitRayModeButton(key.id, value), value == selected));
            }
            case SPLIT_RAY_PATH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxGraphIndexer.ActionRef ref = actions.get(key.id);
                FluxFormNode split = ref.node().splitForm();
                if (ref.formNode() != null && ref.formNode().form() == FluxForm.RAY) { break; }
                FluxRayPath selected = split == null ? FluxRayPath.STRAIGHT : split.rayPath();
                for (FluxRayPath value : FluxRayPath.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.splitRayPathButton(key.id, value),
                            value == selected));
            }
            case SPLIT_RAY_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxGraphIndexer.ActionRef ref = actions.get(key.id);
                FluxFormNode split = ref.node().splitForm();
                if (ref.formNode() != null && ref.formNode().form() == FluxForm.RAY) { break; }
                double selected = split == null ? 20.0D : split.raySpeed();
                for (int i = 0; i < FluxFormPolicy.RAY_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.RAY_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Split-created Ray growth speed.",
                            LesserGrimoireV2Menu.splitRaySpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case ADD_SPLIT_EVENT -> {
                for (FluxHitType hit : f_97732_.availableSplitFormEvents(key.id))
                    options.add(new OptionEntry(hit.displayName(), hit.description(),
                            LesserGrimoireV2Menu.appendSplitFormEventButton(key.id, hit), false));
            }
            // Each numeric setting passes its own lower and upper values. Split count starts at 2,
            // and area radius starts at 5.
            case BOUNCE_COUNT -> numericOptions(options, 1, 10, key.id, actions, NodeKind.BOUNCE_COUNT);
            case AREA_RADIUS -> numericOptions(options, 5, 25, key.id, actions, NodeKind.AREA_RADIUS);
            case CHAIN_RANGE -> numericOptions(options, 1, 10, key.id, actions, NodeKind.CHAIN_RANGE);
            case CHAIN_COUNT -> numericOptions(options, 1, 10, key.id, actions, NodeKind.CHAIN_COUNT);
            case SPLIT_COUNT -> numericOptions(options, 2, 10, key.id, actions, NodeKind.SPLIT_COUNT);
            case PENETRATE_DEPTH -> numericOptions(options, 1, 5, key.id, actions,
                    NodeKind.PENETRATE_DEPTH);
            case SPELL_SIZE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode node = actions.get(key.id).node();
                // The size choices depend on the spell. TIME uses 1 to 5, GRAVITY uses a fixed set
                // of odd widths, REWIND uses 1 to 10, and everything else uses 1 to 9.
                if (node.spell() == FluxSpellEffect.TIME) {
                    numericOptions(options, 1, 5, key.id, actions, NodeKind.SPELL_SIZE);
                    break;
                }
                if (node.spell() == FluxSpellEffect.GRAVITY) {
                    // Gravity sizes are odd, from 1 to 11, so each area has a center block. The
                    // value is both the button argument and the side length in the label.
                    for (int value : new int[] { 1, 3, 5, 7, 9, 11 })
                        options.add(new OptionEntry(value + "x" + value + " blocks",
                                "Gravity area.",
                                LesserGrimoireV2Menu.spellSizeButton(key.id, value),
                                value == node.spellSize()));
                    break;
                }
                if (node.spell() == FluxSpellEffect.REWIND) {
                    numericOptions(options, 1, 10, key.id, actions, NodeKind.SPELL_SIZE);
                    break;
                }
                numericOptions(options, 1, 9, key.id, actions, NodeKind.SPELL_SIZE);
            }
            case SPELL_STRENGTH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode node = actions.get(key.id).node();
                if (node.spell() == FluxSpellEffect.TIME || node.spell() == FluxSpellEffect.GRAVITY) {
                    // TIME and GRAVITY take a signed strength from -30 to 30, which makes 61
                    // entries. An entry is highlighted only when a strength has been configured.
                    // Without that, a default stored 0 would wrongly mark "0".
                    for (int value = -30; value <= 30; value++)
                        options.add(new OptionEntry(Integer.toString(value),
                                "Signed local strength.",
                                LesserGrimoireV2Menu.signedSpellStrengthButton(key.id, value),
                                node.spellStrengthConfigured() && value == node.spellStrength()));
                    break;
                }
                // The upper strength comes from the buff or debuff registry for BUFF and DEBUFF
                // actions. Otherwise it is 3 for WITHER and 20 for any other spell.
                int maximum = node.action() == FluxAction.BUFF
                        ? FluxBuffRegistry.maxStrength(node.buffEffectId())
                        : node.action() == FluxAction.DEBUFF
                        ? FluxDebuffRegistry.maxStrength(node.buffEffectId())
                        : node.spell() == FluxSpellEffect.WITHER ? 3 : 20;
                numericOptions(options, 1, maximum, key.id, actions, NodeKind.SPELL_STRENGTH);
            }
            case SPELL_DURATION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode node = actions.get(key.id).node();
                // Durations are stored in ticks at 20 per second, and every branch compares
                // against that tick count.
                int selected = node.spellDurationTicks();
                if (node.spell() == FluxSpellEffect.CLONE) {
                    // The clone button carries the index into this array, not the tick count. For
                    // example, 15 seconds is index 4, stored as 300 ticks. Reordering the array
                    // changes what each button sets.
                    int[] secondsValues = { 1, 3, 5, 10, 15, 20, 40, 60, 120, 180, 240 };
                    for (int index = 0; index < secondsValues.length; index++) {
                        int seconds = secondsValues[index];
                        int ticks = seconds * 20;
                        options.add(new OptionEntry(seconds + (seconds == 1 ? " second" : " seconds"),
                                "Clone lifetime.",
                                LesserGrimoireV2Menu.cloneDurationButton(key.id, index),
                                selected == ticks));
                    }
                } else if (node.spell() == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
                    // The short temporary durations come first and come from the enum. The
                    // whole-second entries follow, so the list is not one uniform range.
                    for (FluxTemporaryDuration value : FluxTemporaryDuration.selectableShort())
                        options.add(new OptionEntry(value.displayName(), "Temporary block duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, value.ticks()),
                                selected == value.ticks()));
                    // This covers 3 to 60 seconds, which is 60 to 1200 ticks, one entry per
                    // second.
                    for (int seconds = 3; seconds <= 60; seconds++) {
                        int ticks = seconds * 20;
                        options.add(new OptionEntry(seconds + " seconds", "Temporary block duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, ticks),
                                selected == ticks));
                    }
                } else {
                    // The sub-3-second choices are listed here. 10 ticks reads "0.5 seconds", 20
                    // reads "1 second", and 40 reads "2 seconds".
                    for (int ticks : new int[] { 10, 20, 40 })
                        options.add(new OptionEntry(
                                ticks == 10 ? "0.5 seconds"
                                        : (ticks / 20) + (ticks == 20 ? " second" : " seconds"),
                                "Effect duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, ticks),
                                selected == ticks));
                    // PARTICLE stops at 10 seconds and other spells at 60. For PARTICLE that gives
                    // 3 short entries plus 8 entries from 3 to 10 seconds.
                    int maximum = node.spell() == FluxSpellEffect.PARTICLE ? 10 : 60;
                    for (int seconds = 3; seconds <= maximum; seconds++) {
                        int ticks = seconds * 20;
                        options.add(new OptionEntry(seconds + " seconds", "Effect duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, ticks),
                                selected == ticks));
                    }
                }
            }
            case REPLACE_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxReplaceTarget selected = actions.get(key.id).node().replaceTarget();
                for (FluxReplaceTarget target : FluxReplaceTarget.selectable())
                    options.add(new OptionEntry(target.displayName(), target.description(),
                            LesserGrimoireV2Menu.replaceTargetButton(key.id, target),
                            target == selected));
            }
            case BUFFS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                String selected = actions.get(key.id).node().buffEffectId();
                List<ResourceLocation> effects = FluxBuffRegistry.selectableIds();
                // The button carries the position in selectableIds(), so the menu has to resolve
                // it against the same ordering. The full id string is used as the description, and
                // selection compares ids as strings.
                for (int i = 0; i < effects.size(); i++) {
                    String id = effects.get(i).toString();
                    options.add(new OptionEntry(FluxBuffRegistry.displayName(id), id,
                            LesserGrimoireV2Menu.buffEffectButton(key.id, i), id.equals(selected)));
                }
            }
            case DEBUFFS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                String selected = actions.get(key.id).node().buffEffectId();
                List<ResourceLocation> effects = FluxDebuffRegistry.selectableIds();
                // Debuffs follow the same index scheme as buffs but use the debuff registry's
                // list. The shared buffEffectId field stores whichever one the action holds.
                for (int i = 0; i < effects.size(); i++) {
                    String id = effects.get(i).toString();
                    options.add(new OptionEntry(FluxDebuffRegistry.displayName(id), id,
                            LesserGrimoireV2Menu.debuffEffectButton(key.id, i), id.equals(selected)));
                }
            }
            case ACTION_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxTargetGroup selected = actions.get(key.id).node().targetGroup();
                for (FluxTargetGroup target : f_97732_.availableActionTargets(key.id))
                    options.add(new OptionEntry(target.displayName(), target.description(),
                            LesserGrimoireV2Menu.actionTargetButton(key.id, target),
                            target == selected));
            }
            case SEEK_ORDER -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxSeekOrder selected = actions.get(key.id).node().seekOrder();
                for (FluxSeekOrder order : FluxSeekOrder.selectable())
                    options.add(new OptionEntry(order.displayName(), order.description(),
                            LesserGrimoireV2Menu.seekOrderButton(key.id, order), order == selected));
            }
            case NESTED_EVENT -> {
                FluxGraphIndexer.EventRef ref = eventRef(program, key.id);
                // An unknown event index yields no options instead of failing.
                if (ref != null) {
                    FluxHitType selected = ref.rule().hitType();
                    for (FluxHitType hit : f_97732_.availableNestedEvents(key.id))
                        options.add(new OptionEntry(hit.displayName(), hit.description(),
                                LesserGrimoireV2Menu.nestedEventButton(key.id, hit), hit == selected));
                }
            }
            default -> { }
        }
        // Returns an unmodifiable copy, so callers cannot add to or reorder the options after they
        // are built. A key that matched no case, or one that failed a guard, yields an empty list
        // rather than null.
        return List.copyOf(options);
    }

}
