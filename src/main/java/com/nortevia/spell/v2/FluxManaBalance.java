/*
 * Computes a spell program's mana cost and minimum cooldown by walking its tree of forms and
 * actions recursively. For mana, formCost prices each top-level form. It adds in nested action
 * costs through actionCost and branchCost, and scaledBranch scales them with multipliers whose
 * growth shrinks as depth rises. The total is then compressed above 100, doubled and rounded up.
 * For cooldown, formMinimumCooldown and actionMinimumCooldown take the largest of fixed per-form,
 * per-action and per-spell floors over the same tree. Both walks stop past depth 32 and return a
 * neutral value there, so nesting cannot recurse without bound.
 */
package com.nortevia.spell.v2;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class FluxManaBalance {
    /**
     * Any call deeper than this returns zero cost, a cooldown of 5 for forms, or 0 for actions.
     */
    private static final int MAX_RECURSION = 32;
    /**
     * Raw totals up to this value leave compressExtremeCost unchanged; above it, growth becomes
     * logarithmic.
     */
    private static final double EXTREME_COST_KNEE = 100.0;
    /**
     * Sets how slowly growth continues past the knee: a raw 200 becomes 100 + 100·ln 2 ≈ 169.3.
     */
    private static final double EXTREME_COST_SCALE = 100.0;
    // Divides the logarithmic multiplier growth more strongly the deeper a branch is nested.
    private static final double NESTED_MULTIPLIER_DAMPING = 0.30D;
    // Applied to the compressed total before it is rounded to mana.
    private static final double GLOBAL_MANA_MULTIPLIER = 2.0D;

    private FluxManaBalance() {
    }

    /**
     * ensureInitialized runs before the program is read, so the stack carries program data before
     * it is priced.
     */
    public static int baseMana(ItemStack stack) {
        LesserGrimoireFluxData.ensureInitialized(stack);
        return baseMana(LesserGrimoireFluxData.program(stack));
    }

    public static int baseMana(FluxProgram program) {
        // A null or empty program costs a flat 2 mana.
        if (program == null || program.isEmpty()) {
            return 2;
        }
        double total = 0.0D;
        for (FluxFormNode form : program.forms()) {
            total += formCost(form, 0);
        }
        // Example: forms summing to 300 compress to about 209.86, double to 419.72 and round up to
        // 420. A non-finite sum becomes Integer.MAX_VALUE, and positiveInt keeps it saturated
        // after doubling.
        return positiveInt(Math.ceil(compressExtremeCost(total) * GLOBAL_MANA_MULTIPLIER));
    }

    public static int minimumCooldownTicks(ItemStack stack) {
        LesserGrimoireFluxData.ensureInitialized(stack);
        // The floor is 5 ticks even with no forms; each form can only raise it.
        int minimum = 5;
        for (FluxFormNode form : LesserGrimoireFluxData.program(stack).forms()) {
            minimum = Math.max(minimum, formMinimumCooldown(form, 0));
        }
        return minimum;
    }

    /**
     * Prices one form: its payload of nested actions plus a per-kind base, scaled by the kind's
     * fixed factor times its configuration multipliers.
     */
    private static double formCost(FluxFormNode form, int depth) {
        // Empty forms and depths past the limit add nothing.
        if (form == null || form.form().isEmpty() || depth > MAX_RECURSION) {
            return 0.0D;
        }

        // Payload is the direct action plus every main-path event with a non-empty hit type. Each
        // such event charges 2 before its action.
        double payload = 0.0D;
        if (form.directAction() != null && !form.directAction().action().isEmpty()) {
            payload += actionCost(form.directAction(), depth + 1);
        }
        for (FluxProjectileRule event : form.graph().mainPath()) {
            if (event == null || event.hitType().isEmpty()) {
                continue;
            }
            payload += 2.0D;
            if (event.actionNode() != null && !event.actionNode().action().isEmpty()) {
                payload += actionCost(event.actionNode(), depth + 1);
            }
        }

        double baseCost;
        double multiplier;
        // Collects the shape-dependent factors. These are multiplied with the kind's fixed
        // multiplier before scaledBranch sees them.
        double configuration = 1.0D;
        switch (form.form()) {
            case PROJECTILE -> {
                baseCost = 0.0D;
                multiplier = 1.0D;
                // A speed at or below 1 adds nothing; at 100 or more the factor reaches 4.
                configuration *= growthMultiplier(form.projectileSpeed(), 1.0D, 100.0D, 4.0D);
            }
            case SELF -> {
                baseCost = 4.0D;
                multiplier = 1.25D;
                configuration *= switch (form.selfPosition()) {
                    case ON_PLAYER -> 1.1D;
                    case OMNI -> 1.5D;
                    default -> 1.0D;
                };
                // Length and width only count when the shape is not on the player.
                if (form.selfPosition() != FluxSelfPosition.ON_PLAYER) {
                    configuration *= growthMultiplier(form.selfLength(), 1.0D, 7.0D, 3.5D);
                    configuration *= growthMultiplier(form.selfWidth(), 1.0D, 9.0D, 5.0D);
                }
            }
            case RAY -> {
                baseCost = 5.0D;
                multiplier = 1.35D;
                // The width is passed through Mth.m_14045_ with bounds 1 and 5. Widths 2 to 5 get
                // fixed steps, and anything else gets 1.0.
                configuration *= switch (Mth.m_14045_(form.rayWidth(), 1, 5)) {
                    case 2 -> 1.6D;
                    case 3 -> 2.4D;
                    case 4 -> 3.5D;
                    case 5 -> 5.0D;
                    default -> 1.0D;
                };
                // Each ray beyond the first adds 1.25, so 3 rays give 3.5.
                configuration *= 1.0D + 1.25D * Math.max(0, form.rayAmount() - 1);
                configuration *= growthMultiplier(form.rayLength(), 10.0D, 50.0D, 4.0D);
                configuration *= growthMultiplier(form.raySpeed(), 20.0D, 300.0D, 4.0D);
                configuration *= switch (form.rayPath()) {
                    case CURVE -> 1.2D;
                    case LIGHTNING -> 1.4D;
                    case RANDOM -> 1.25D;
                    default -> 1.0D;
                };
                if (form.rayPath() == FluxRayPath.CURVE && form.rayCurveCountConfigured()) {
                    configuration *= growthMultiplier(form.rayCurveCount(), 1.0D, 20.0D, 3.0D);
                }
                // Channelled modes skip the duration charge. Other modes convert ticks to seconds
                // at 20 per second, floored at half a second.
                if (!form.effectiveRayMode().isChanneled()) {
                    double seconds = Math.max(0.5D, form.effectiveRayMode().durationTicks() / 20.0D);
                    configuration *= growthMultiplier(seconds, 0.5D, 20.0D, 4.0D);
                }
            }
            // Aimed area cost is driven by range and size.
            case AIMED_AREA -> {
                baseCost = 7.0D;
                multiplier = 1.5D;
                // A range of 15 or less adds nothing; a size of 5.5 sits halfway up its curve,
                // about 1 + 5·0.595 ≈ 3.97.
                configuration *= growthMultiplier(form.aimedRange(), 15.0D, 50.0D, 3.0D);
                configuration *= growthMultiplier(form.aimedSize(), 1.0D, 10.0D, 6.0D);
            }
            // Wave cost comes from amplitude, length, crest count and, for periods under a second, the rate.
            case WAVE -> {
                baseCost = 15.0D;
                multiplier = 2.25D;
                configuration *= growthMultiplier(form.waveAmplitude().blocks(), 1.0D, 10.0D, 4.5D);
                configuration *= growthMultiplier(form.waveLength().blocks(), 10.0D, 80.0D, 5.0D);
                configuration *= growthMultiplier(form.waveFrequency().crests(), 2.0D, 20.0D, 5.0D);
                // The period is floored at 0.25 s, so the rate term never exceeds 4 per second.
                // Example: 10 ticks is 0.5 s, a rate of 2 and progress 1/3, which gives about
                // 1.66.
                double periodSeconds = Math.max(0.25D, form.wavePeriod().ticks() / 20.0D);
                configuration *= periodSeconds >= 1.0D
                        ? 1.0D
                        : growthMultiplier(1.0D / periodSeconds, 1.0D, 4.0D, 2.5D);
            }
            // Unlisted form kinds cost nothing and bypass the floor of 1 below.
            default -> {
                return 0.0D;
            }
        }
        // Payload is floored at 1 and so is the result. Example: SELF on the player with no
        // payload is (4 + 1) scaled by 1.25·1.1 = 1.375 at depth 0, giving 5·(1 + ln 1.375) ≈
        // 6.59.
        return Math.max(1.0D, scaledBranch(baseCost + Math.max(1.0D, payload), multiplier * configuration, depth));
    }

    /**
     * Prices one action node and everything reachable from it. Each nested call raises depth,
     * which weakens the multipliers applied by scaledBranch.
     */
    private static double actionCost(FluxActionNode node, int depth) {
        if (node == null || node.action().isEmpty() || depth > MAX_RECURSION) {
            return 0.0D;
        }

        // local starts at the action's own manaCost, adds a per-kind surcharge, and is never
        // scaled.
        double local = node.action().manaCost();
        switch (node.action()) {
            case CAST -> local += payloadCost(node);
            // Status effects are priced by amplifier and, where the effect uses it, duration.
            case BUFF, DEBUFF -> local += statusEffectCost(node);
            // A null delay and negative ticks add nothing; an 80-tick delay adds 2.
            case DELAY -> local += node.delay() == null ? 0.0D : Math.max(0.0D, node.delay().ticks() / 40.0D);
            case REPLACE -> local += 8.0D;
            case PLACE_BLOCK, RIGHT_CLICK, USE_TOOL -> local += 2.0D;
            default -> {
            }
        }

        // Rain scales its payload by area and pulse count, damped by a factor of 0.6.
        if (node.action() == FluxAction.RAIN) {
            // Rain's payload is its own form when one is set, otherwise its spell payload.
            double payload = node.rainForm() != null
                    ? formCost(node.rainForm(), depth + 1)
                    : payloadCost(node);
            // Rain returns from this block, so its nextAction is the only follow-up priced;
            // trigger and continuation events are not added on this path.
            if (node.nextAction() != null) {
                payload += actionCost(node.nextAction(), depth + 1);
            }
            // Example: size 20 (2.10) with 3 pulses (1 + 0.65·2 = 2.3) gives a nominal multiplier
            // of 2.10·2.3·0.60 ≈ 2.90 before scaledBranch.
            double area = rainAreaMultiplier(node.rainArea().size());
            double calls = 1.0D + 0.65D * Math.max(0, node.rainDuration().pulseCount() - 1);
            return local + scaledBranch(Math.max(1.0D, payload), area * calls * 0.60D, depth);
        }

        // The remaining kinds scale the follow-up branch by a kind-specific nominal multiplier.
        double branchCost = branchCost(node, depth);
        return switch (node.action()) {
            case AREA -> local + scaledBranch(branchCost, areaMultiplier(node.areaRadius()), depth);
            // Example: chainCount 3 and chainRange 2 give (1 + 1.8)·1.2 = 3.36.
            case CHAIN -> local + scaledBranch(branchCost,
                    (1.0D + 0.90D * Math.max(0, node.chainCount() - 1))
                            * (1.0D + 0.20D * Math.max(0, node.chainRange() - 1)), depth);
            case SEEK -> local + scaledBranch(branchCost, 1.25D, depth);
            // Negative bounce limits count as 0; a limit of 2 gives 2.3.
            case BOUNCE -> local + scaledBranch(branchCost, 1.0D + 0.65D * Math.max(0, node.bounceLimit()), depth);
            case PENETRATE -> local + scaledBranch(branchCost,
                    1.0D + 0.80D * Math.max(0, node.penetrateDepth()), depth);
            case ORBIT, STAY -> local + scaledBranch(branchCost, 1.50D, depth);
            // Each split copy beyond the first raises the multiplier on the split form's cost.
            case SPLIT -> local + (node.splitForm() == null ? 0.0D
                    : scaledBranch(formCost(node.splitForm(), depth + 1),
                            1.0D + 1.00D * Math.max(0, node.splitCount() - 1), depth)) + branchCost;
            // The turned-into form is priced at full cost with no multiplier, plus the unscaled
            // follow-up branch.
            case TURN_INTO -> local + (node.turnIntoForm() == null ? 0.0D : formCost(node.turnIntoForm(), depth + 1))
                    + branchCost;
            default -> local + branchCost;
        };
    }

    /**
     * Sums a node's follow-ups: the next action, the trigger event and each continuation event. An
     * event with a non-empty hit type charges 2 even when its action is null, since actionCost
     * returns 0 there.
     */
    private static double branchCost(FluxActionNode node, int depth) {
        double total = 0.0D;
        if (node.nextAction() != null) {
            total += actionCost(node.nextAction(), depth + 1);
        }
        if (node.triggerEvent() != null && !node.triggerEvent().hitType().isEmpty()) {
            total += 2.0D + actionCost(node.triggerEvent().actionNode(), depth + 1);
        }
        for (FluxProjectileRule event : node.continuationEvents()) {
            if (event != null && !event.hitType().isEmpty()) {
                total += 2.0D + actionCost(event.actionNode(), depth + 1);
            }
        }
        return total;
    }

    /**
     * Applies a multiplier to a branch cost. Multipliers above 1 grow logarithmically and are damped
     * further the deeper the branch is nested.
     */
    private static double scaledBranch(double branchCost, double nominalMultiplier, int depth) {
        // Zero or negative inputs cost nothing.
        if (branchCost <= 0.0D || nominalMultiplier <= 0.0D) {
            return 0.0D;
        }
        // Multipliers up to 1 apply linearly and are unaffected by depth.
        if (nominalMultiplier <= 1.0D) {
            return branchCost * nominalMultiplier;
        }
        // Example: cost 10 with multiplier 3 gives 10·(1 + ln 3) ≈ 20.99 at depth 0. At depth 2
        // the damping is 1.6, giving 10·(1 + 1.0986/1.6) ≈ 16.87.
        double damping = 1.0D + Math.max(0, depth) * NESTED_MULTIPLIER_DAMPING;
        double effectiveMultiplier = 1.0D + Math.log(nominalMultiplier) / damping;
        return branchCost * effectiveMultiplier;
    }

    /**
     * Compresses costs above the knee logarithmically so very large programs stay well below the integer
     * ceiling; non-finite costs map to the ceiling.
     */
    private static double compressExtremeCost(double rawCost) {
        if (!Double.isFinite(rawCost)) {
            return Integer.MAX_VALUE;
        }
        // Costs below 1 are raised to 1.
        double positive = Math.max(1.0D, rawCost);
        if (positive <= EXTREME_COST_KNEE) {
            return positive;
        }
        // Example: a raw 300 becomes 100 + 100·ln(1 + 2) ≈ 209.86.
        return EXTREME_COST_KNEE + EXTREME_COST_SCALE * Math.log1p((positive - EXTREME_COST_KNEE) / EXTREME_COST_SCALE);
    }

    /**
     * Rounds up to at least 1 and saturates at Integer.MAX_VALUE instead of overflowing in the int
     * cast.
     */
    private static int positiveInt(double value) {
        if (!Double.isFinite(value) || value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) Math.ceil(value));
    }

    /**
     * Finds a form's cooldown floor in ticks: a fixed per-kind value, raised by any action on the
     * direct action or the main path. A null form or excessive depth gives 5.
     */
    private static int formMinimumCooldown(FluxFormNode form, int depth) {
        if (form == null || depth > MAX_RECURSION) {
            return 5;
        }
        int minimum = switch (form.form()) {
            case PROJECTILE -> 5;
            case SELF -> 20;
            case RAY -> 25;
            case AIMED_AREA -> 40;
            case WAVE -> 120;
            default -> 5;
        };
        // A null action returns 0, so it never raises the minimum.
        minimum = Math.max(minimum, actionMinimumCooldown(form.directAction(), depth + 1));
        for (FluxProjectileRule event : form.graph().mainPath()) {
            if (event != null) {
                minimum = Math.max(minimum, actionMinimumCooldown(event.actionNode(), depth + 1));
            }
        }
        return minimum;
    }

    /**
     * Takes the largest of the action-kind floor, the spell floor, and every nested action's and
     * form's floor.
     */
    private static int actionMinimumCooldown(FluxActionNode node, int depth) {
        if (node == null || depth > MAX_RECURSION) {
            return 0;
        }
        int own = switch (node.action()) {
            case REPLACE -> 160;
            case CHAIN, SPLIT -> 60;
            case RAIN -> 80;
            default -> 0;
        };
        own = Math.max(own, switch (node.spell()) {
            case CLONE -> 200;
            // Strength counts as an absolute value: 18 to 26 gives 300, 27 and above gives 600,
            // and anything lower gives 100.
            case GRAVITY -> Math.abs(node.spellStrength()) >= 27 ? 600
                    : Math.abs(node.spellStrength()) >= 18 ? 300 : 100;
            case TIME -> 500;
            // Size is floored at 1, so size 3 gives 20·(8 + 6) = 280 ticks.
            case REWIND -> 20 * (8 + Math.max(1, node.spellSize()) * 2);
            case ANTI_MAGIC -> 80;
            default -> 0;
        });
        own = Math.max(own, actionMinimumCooldown(node.nextAction(), depth + 1));
        // A null form returns 5 here, so any non-null action reports at least 5.
        own = Math.max(own, formMinimumCooldown(node.splitForm(), depth + 1));
        own = Math.max(own, formMinimumCooldown(node.rainForm(), depth + 1));
        own = Math.max(own, formMinimumCooldown(node.turnIntoForm(), depth + 1));
        if (node.triggerEvent() != null) {
            own = Math.max(own, actionMinimumCooldown(node.triggerEvent().actionNode(), depth + 1));
        }
        for (FluxProjectileRule event : node.continuationEvents()) {
            if (event != null) {
                own = Math.max(own, actionMinimumCooldown(event.actionNode(), depth + 1));
            }
        }
        return own;
    }

    /**
     * Prices a node's spell as its base manaCost plus a per-spell strength or size surcharge. Size
     * growth, wither-skull speed and duration factors then multiply it where they apply.
     */
    private static double payloadCost(FluxActionNode node) {
        FluxSpellEffect spell = node.spell();
        if (spell == null || spell.isEmpty()) {
            return 0.0D;
        }
        double cost = spell.manaCost();
        // Strength uses its absolute value; size is floored at 1 and duration at half a second.
        int strength = Math.max(0, Math.abs(node.spellStrength()));
        int size = Math.max(1, node.spellSize());
        double seconds = Math.max(0.5D, node.spellDurationTicks() / 20.0D);

        cost += switch (spell) {
            case HEAL -> Math.max(0, strength - 1) * 1.0D;
            case DAMAGE -> Math.max(0, strength - 1) * 0.9D;
            case WITHER -> Math.max(0, strength - 1) * 3.0D;
            case PUSH, PULL -> Math.max(0, strength - 1) * 0.75D;
            // Each crow adds a flat charge on top of the strength charge.
            case CROW -> Math.max(1, node.crowAmount()) * 3.5D + Math.max(0, strength - 1) * 0.9D;
            case CLONE -> Math.max(0, node.cloneAmount() - 1) * 8.0D;
            // Lightning is priced by strength only.
            case LIGHTNING -> Math.max(0, strength - 1) * 1.35D;
            // Explosions scale with blast size and strength.
            case EXPLODE -> Math.max(0, size - 1) * 4.5D + Math.max(0, strength - 1) * 2.0D;
            // The per-strength rate steps up at 18 and 27, the same thresholds the cooldown uses;
            // strength 20 adds 20·1.65 = 33.
            case GRAVITY -> size * 1.5D + strength * (strength >= 27 ? 2.5D : strength >= 18 ? 1.65D : 0.90D);
            case TIME -> size * 4.0D + strength * (strength == 0 ? 3.0D : 1.25D);
            case REWIND -> size * 8.0D;
            case CREATE_WATER, CREATE_LAVA, DELETE, CREATE_TEMPORARY_BLOCK -> Math.max(0, size - 1) * 3.0D;
            default -> 0.0D;
        };

        // Example: size 5 against the default maximum of 9 reaches progress 0.5, so the cost is
        // multiplied by 1 + 3·0.595 ≈ 2.78.
        if (spell.needsSize()) {
            double maximumSize = switch (spell) {
                case GRAVITY -> 11.0D;
                case TIME -> 5.0D;
                case REWIND -> 10.0D;
                default -> 9.0D;
            };
            cost *= growthMultiplier(size, 1.0D, maximumSize, 4.0D);
        }
        if (spell == FluxSpellEffect.WITHER_SKULL) {
            cost *= growthMultiplier(node.spellProjectileSpeed(), 1.0D, 100.0D, 3.0D);
        }
        // Example: 4 seconds multiplies the cost by 0.75 + 0.35·2 = 1.45.
        if (spell.needsDuration()) {
            // Longer durations raise the cost with the square root of the seconds.
            cost *= 0.75D + 0.35D * Math.sqrt(seconds);
        }
        // A negative total is clamped to 0.
        return Math.max(0.0D, cost);
    }

    private static double statusEffectCost(FluxActionNode node) {
        // Amplifiers below 1 count as 1; 4 and above share the top step.
        int strength = Math.max(1, node.spellStrength());
        // Amplifier sets the main multiplier; duration adds a smaller square-root term.
        double strengthMultiplier = switch (strength) {
            case 1 -> 1.0D;
            case 2 -> 1.8D;
            case 3 -> 3.2D;
            default -> 5.5D;
        };
        double durationMultiplier = node.effectNeedsDuration()
                ? 0.75D + 0.25D * Math.sqrt(Math.max(0.5D, node.spellDurationTicks() / 20.0D))
                : 1.0D;
        // Example: amplifier 2 lasting 16 s costs 5·1.8·(0.75 + 0.25·4) = 15.75.
        return 5.0D * strengthMultiplier * durationMultiplier;
    }

    private static double areaMultiplier(int radius) {
        // The radius is passed through Mth.m_14045_ with bounds 5 and 25, then grows from 1 at 5
        // to 6 at 25; radius 15 gives about 3.97.
        int safe = Mth.m_14045_(radius, 5, 25);
        return growthMultiplier(safe, 5.0D, 25.0D, 6.0D);
    }

    private static double rainAreaMultiplier(int size) {
        // Only the exact sizes 10 through 70 in steps of 10 have values; any other size, including
        // one between steps, gives 1.0.
        return switch (size) {
            case 10 -> 1.45D;
            case 20 -> 2.10D;
            case 30 -> 2.80D;
            case 40 -> 3.55D;
            case 50 -> 4.35D;
            case 60 -> 5.15D;
            case 70 -> 6.00D;
            default -> 1.0D;
        };
    }

    // Rises from 1 at the baseline to maximumMultiplier at the maximum along a progress^0.75 curve.
    private static double growthMultiplier(double value, double baseline, double maximum,
            double maximumMultiplier) {
        // Returns 1 for values at or below the baseline, for an empty or inverted range, and for
        // maxima not above 1.
        if (value <= baseline || maximum <= baseline || maximumMultiplier <= 1.0D) {
            return 1.0D;
        }
        // Example: value 4 on a range of 1 to 7 with a top of 3.5 gives a ratio of 0.5; 0.5^0.75 ≈
        // 0.595, so the result is about 2.49.
        double progress = Mth.m_14008_((value - baseline) / (maximum - baseline), 0.0D, 1.0D);
        return 1.0D + (maximumMultiplier - 1.0D) * Math.pow(progress, 0.75D);
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * Mth.m_14008_(amount, 0.0D, 1.0D);
    }
}
