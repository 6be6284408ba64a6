/*
 * Holds one ritual recipe: a scan radius, an ordered list of shape requirements, typed component
 * requirements, a priority, a book entry and an optional custom predicate, all fixed by the nested
 * Builder. find runs findStructural first, which scans the area around the focus and detects the
 * required shapes, then checks every component against the chosen layout shape. When a custom
 * matcher is set, it replaces shape detection entirely and the component checks are skipped. The
 * remaining methods report which requirement categories exist and build text summaries for
 * checklists and logs.
 */
package com.nortevia.ritual.matching;

import com.nortevia.ritual.DetectedRitualShape;
import com.nortevia.ritual.RitualContext;
import com.nortevia.ritual.RitualExactShapeMatcher;
import com.nortevia.ritual.RitualLayoutPoint;
import com.nortevia.ritual.RitualOfferingMode;
import com.nortevia.ritual.RitualScanner;
import com.nortevia.ritual.RitualShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Reusable recipe definition for a ritual top layout plus all supporting structure/interaction checks.
 */
public final class RitualSignature {
    /**
     * Also used as the debug name when none or a blank one is given.
     */
    private final String id;
    /**
     * Passed to RitualScanner.scan on every lookup, so it bounds how far from the focus the
     * context is gathered.
     */
    private final int scanRadius;
    /**
     * Order matters: one entry is matched on its own, while two or more are matched together as a
     * stack built only from circles and squares.
     */
    private final List<RitualShapeRequirement> shapes;
    /**
     * Index into the detected shapes of the shape that component checks run against;
     * findStructural clamps it to the detected range.
     */
    private final int layoutShapeIndex;
    private final List<RitualComponentRequirement> components;
    private final int priority;
    private final String bookEntry;
    private final String debugName;
    /**
     * When non-null, this predicate decides the structural match alone, and find then ignores both
     * shapes and components.
     */
    private final BiPredicate<ServerLevel, BlockPos> customMatcher;

    private RitualSignature(
            String id,
            int scanRadius,
            List<RitualShapeRequirement> shapes,
            int layoutShapeIndex,
            List<RitualComponentRequirement> components,
            int priority,
            String bookEntry,
            String debugName,
            BiPredicate<ServerLevel, BlockPos> customMatcher
    ) {
        this.id = id;
        this.scanRadius = scanRadius;
        // List.copyOf gives an unmodifiable snapshot, so later calls on the same Builder cannot
        // change a signature that is already built.
        this.shapes = List.copyOf(shapes);
        this.layoutShapeIndex = layoutShapeIndex;
        this.components = List.copyOf(components);
        this.priority = priority;
        // Normalised to an empty string so the isBlank checks in checklistDebug and debugSummary
        // never meet null.
        this.bookEntry = bookEntry == null ? "" : bookEntry;
        this.debugName = debugName == null || debugName.isBlank() ? id : debugName;
        this.customMatcher = customMatcher;
    }

    public String id() {
        return id;
    }

    public int priority() {
        return priority;
    }

    public String bookEntry() {
        return bookEntry;
    }

    public String debugName() {
        return debugName;
    }

    public int scanRadius() {
        return scanRadius;
    }

    public List<RitualShapeRequirement> shapes() {
        return shapes;
    }

    public List<RitualComponentRequirement> components() {
        return components;
    }

    public int layoutShapeIndex() {
        return layoutShapeIndex;
    }

    public boolean usesCustomMatcher() {
        return customMatcher != null;
    }

    /**
     * True for a signature with either declared shapes or a custom matcher; a signature with
     * neither can never match structurally.
     */
    public boolean hasShapeSignature() {
        return !shapes.isEmpty() || customMatcher != null;
    }

    public boolean hasOfferingSignature() {
        return components.stream().anyMatch(component -> component instanceof RitualItemRequirement);
    }

    public boolean hasBrazierSignature() {
        return components.stream().anyMatch(component -> component instanceof RitualFireRequirement);
    }

    /**
     * Block-entity and custom requirements are grouped together as the "special" category here and
     * in specialBlockSignatureDebug.
     */
    public boolean hasSpecialBlockSignature() {
        return components.stream().anyMatch(component -> component instanceof RitualBlockEntityRequirement || component instanceof RitualCustomRequirement);
    }

    /**
     * Counts the custom matcher as one more shape; for example two shapes plus a custom matcher
     * give 3. The value is copied into every RitualMatchResult.
     */
    public int shapeSpecificity() {
        return shapes.size() + (customMatcher != null ? 1 : 0);
    }

    public int componentSpecificity() {
        return components.size();
    }

    /**
     * Each shape renders as color, shape and sizes, so a red CIRCLE allowing sizes 3 and 5 reads
     * "red CIRCLE size=[3, 5]"; entries are joined in declaration order with " -> ".
     */
    public String shapeSignatureDebug() {
        if (shapes.isEmpty()) {
            return customMatcher != null ? "custom exact matcher" : "missing";
        }
        List<String> values = new ArrayList<>();
        for (RitualShapeRequirement shape : shapes) {
            values.add(shape.color() + " " + shape.shape() + " size=" + Arrays.toString(shape.sizes()));
        }
        return String.join(" -> ", values);
    }

    public String offeringSignatureDebug() {
        return componentDebug(RitualItemRequirement.class);
    }

    public String brazierSignatureDebug() {
        return componentDebug(RitualFireRequirement.class);
    }

    public String specialBlockSignatureDebug() {
        List<String> values = new ArrayList<>();
        for (RitualComponentRequirement component : components) {
            if (component instanceof RitualBlockEntityRequirement || component instanceof RitualCustomRequirement) {
                values.add(component.description());
            }
        }
        return values.isEmpty() ? "none" : String.join("; ", values);
    }

    /**
     * isInstance also accepts subclasses of the given type; the result is "none" when nothing
     * matches, never an empty string.
     */
    private String componentDebug(Class<?> type) {
        List<String> values = new ArrayList<>();
        for (RitualComponentRequirement component : components) {
            if (type.isInstance(component)) {
                values.add(component.description());
            }
        }
        return values.isEmpty() ? "none" : String.join("; ", values);
    }

    /**
     * Collects the offering requirements in declaration order for RitualMatchResult; the
     * custom-matcher path does not use them.
     */
    private List<RitualItemRequirement> itemRequirements() {
        List<RitualItemRequirement> requirements = new ArrayList<>();
        for (RitualComponentRequirement component : components) {
            if (component instanceof RitualItemRequirement itemRequirement) {
                requirements.add(itemRequirement);
            }
        }
        return List.copyOf(requirements);
    }

    /**
     * Prints every category, writing "missing" or "none" for empty ones, unlike debugSummary,
     * which leaves empty parts out.
     */
    public String checklistDebug() {
        return debugName
                + " [" + id + "]"
                + " priority=" + priority
                + " book=" + (bookEntry.isBlank() ? "missing" : bookEntry)
                + " shapes={" + shapeSignatureDebug() + "}"
                + " offerings={" + offeringSignatureDebug() + "}"
                + " braziers={" + brazierSignatureDebug() + "}"
                + " special={" + specialBlockSignatureDebug() + "}";
    }

    /**
     * Full match: structural layout first, then each component in declaration order, stopping at
     * the first one that fails.
     */
    public Optional<RitualMatchResult> find(ServerLevel level, BlockPos focus) {
        Optional<RitualMatchResult> structural = findStructural(level, focus);
        if (structural.isEmpty()) {
            return Optional.empty();
        }
        // A custom-matcher result is returned as is; components are not checked on this path, even
        // when some were added.
        if (customMatcher != null) {
            return structural;
        }

        RitualMatchResult match = structural.get();
        for (RitualComponentRequirement component : components) {
            // Each component is tested against the same scanned context and the single layout
            // shape chosen in findStructural.
            if (!component.matches(level, match.context(), match.layoutShape())) {
                return Optional.empty();
            }
        }
        return structural;
    }

    /**
     * Structural-layout-only match.
     * This skips offering/brazier/special-block checks while reusing the normal context scan.
     */
    public Optional<RitualMatchResult> findStructural(ServerLevel level, BlockPos focus) {
        // The predicate runs before the scan, so a failing custom test costs no scan; the result
        // is built with RitualMatchResult.custom and carries no detected shapes.
        if (customMatcher != null) {
            if (!customMatcher.test(level, focus)) {
                return Optional.empty();
            }
            RitualContext context = RitualScanner.scan(level, focus, scanRadius);
            return Optional.of(RitualMatchResult.custom(
                    id,
                    context,
                    priority,
                    debugName,
                    bookEntry,
                    shapeSpecificity(),
                    componentSpecificity()
            ));
        }

        RitualContext context = RitualScanner.scan(level, focus, scanRadius);
        Optional<List<DetectedRitualShape>> detected = detectShapes(context);
        // An empty detected list counts as no match, which also keeps the index clamp below away
        // from a negative upper bound.
        if (detected.isEmpty() || detected.get().isEmpty()) {
            return Optional.empty();
        }

        List<DetectedRitualShape> detectedShapes = detected.get();
        // Clamps into the detected range: with two detected shapes, an index of 5 becomes 1 and a
        // negative index becomes 0.
        int index = Math.min(Math.max(layoutShapeIndex, 0), detectedShapes.size() - 1);
        DetectedRitualShape layoutShape = detectedShapes.get(index);
        return Optional.of(new RitualMatchResult(
                id,
                context,
                List.copyOf(detectedShapes),
                layoutShape,
                priority,
                debugName,
                bookEntry,
                shapeSpecificity(),
                componentSpecificity(),
                itemRequirements()
        ));
    }

    /**
     * Unlike find, this checks every component and gathers the description of each one that fails;
     * it returns an empty list for custom matchers or when the match or its layout shape is null.
     */
    public List<String> failedComponentDescriptions(ServerLevel level, RitualMatchResult structuralMatch) {
        if (customMatcher != null || structuralMatch == null || structuralMatch.layoutShape() == null) {
            return List.of();
        }
        List<String> failed = new ArrayList<>();
        for (RitualComponentRequirement component : components) {
            if (!component.matches(level, structuralMatch.context(), structuralMatch.layoutShape())) {
                failed.add(component.description());
            }
        }
        return List.copyOf(failed);
    }

        /**
         * Runs only shape detection and skips the custom matcher, so a signature that uses just a
         * custom matcher always yields empty here.
         */
        public Optional<List<DetectedRitualShape>> detectShapeOnly(ServerLevel level, BlockPos focus) {
                RitualContext context = RitualScanner.scan(level, focus, scanRadius);
                return detectShapes(context);
        }

        /**
         * For a single shape the sizes are tried in their stored order and the first one found
         * wins; with sizes [3, 5], size 5 is tried only if size 3 is absent.
         */
        private Optional<List<DetectedRitualShape>> detectShapes(RitualContext context) {
                if (shapes.isEmpty()) {
                        return Optional.empty();
                }
                if (shapes.size() == 1) {
                        RitualShapeRequirement requirement = shapes.get(0);
                        for (int size : requirement.sizes()) {
                                Optional<DetectedRitualShape> found = RitualExactShapeMatcher.atFocus(context, requirement.color(), requirement.shape(), size);
                                if (found.isPresent()) {
                                        return Optional.of(List.of(found.get()));
                                }
                        }
                        return Optional.empty();
                }

                // Two or more shapes are searched together, one size per shape, by the recursion
                // below.
                List<RitualExactShapeMatcher.Requirement> current = new java.util.ArrayList<>();
                return detectStackVariant(context, 0, current);
        }

        /**
         * Depth-first search over every size combination, one level per shape; each full
         * combination goes to exactStackAtFocus, and the first success ends the search. Two shapes
         * with 2 and 3 sizes give up to 6 stack checks.
         */
        private Optional<List<DetectedRitualShape>> detectStackVariant(
                        RitualContext context,
                        int index,
                        List<RitualExactShapeMatcher.Requirement> current
        ) {
                if (index >= shapes.size()) {
                        return RitualExactShapeMatcher.exactStackAtFocus(context, current.toArray(new RitualExactShapeMatcher.Requirement[0]));
                }

                RitualShapeRequirement requirement = shapes.get(index);
                // A shape that is neither a circle nor a square rejects the whole stack as soon as
                // the search reaches it.
                if (requirement.shape() != RitualShape.CIRCLE && requirement.shape() != RitualShape.SQUARE) {
                        return Optional.empty();
                }

                for (int size : requirement.sizes()) {
                        current.add(RitualExactShapeMatcher.Requirement.of(requirement.color(), requirement.shape(), size));
                        Optional<List<DetectedRitualShape>> found = detectStackVariant(context, index + 1, current);
                        // The shared scratch list is restored before the next size is tried, so
                        // deeper levels never see stale entries.
                        current.remove(current.size() - 1);
                        if (found.isPresent()) {
                                return found;
                        }
                }

                return Optional.empty();
        }

    /**
     * Shorter one-line summary: book, shapes and component count appear only when present, and
     * shapes print through the list's own toString.
     */
    public String debugSummary() {
        StringBuilder builder = new StringBuilder(debugName)
                .append("[")
                .append(id)
                .append("] priority=")
                .append(priority);
        if (!bookEntry.isBlank()) {
            builder.append(" book=").append(bookEntry);
        }
        if (!shapes.isEmpty()) {
            builder.append(" shapes=").append(shapes);
        } else if (customMatcher != null) {
            builder.append(" shapes=<custom>");
        }
        if (!components.isEmpty()) {
            builder.append(" components=").append(components.size());
        }
        return builder.toString();
    }

    public static Builder builder(String id, int scanRadius) {
        return new Builder(id, scanRadius);
    }

    public static final class Builder {
        private final String id;
        private final int scanRadius;
        private final List<RitualShapeRequirement> shapes = new ArrayList<>();
        private final List<RitualComponentRequirement> components = new ArrayList<>();
        /**
         * -1 means "not set"; build turns it into the index of the last declared shape.
         */
        private int layoutShapeIndex = -1;
        /**
         * Priority used when priority is never called.
         */
        private int priority = 100;
        private String bookEntry = "";
        private String debugName;
        private BiPredicate<ServerLevel, BlockPos> customMatcher;

        private Builder(String id, int scanRadius) {
            this.id = id;
            this.scanRadius = scanRadius;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder bookEntry(String bookEntry) {
            this.bookEntry = bookEntry;
            return this;
        }

        public Builder debugName(String debugName) {
            this.debugName = debugName;
            return this;
        }

        public Builder customMatcher(BiPredicate<ServerLevel, BlockPos> customMatcher) {
            this.customMatcher = customMatcher;
            return this;
        }

        public Builder shape(String color, RitualShape shape, int size) {
            shapes.add(RitualShapeRequirement.exact(color, shape, size));
            return this;
        }

        /**
         * The iteration order of sizes becomes the order in which detection tries them.
         */
        public Builder shapeAnySize(String color, RitualShape shape, Iterable<Integer> sizes) {
            shapes.add(RitualShapeRequirement.anySize(color, shape, sizes));
            return this;
        }

        public Builder layoutShape(int index) {
            this.layoutShapeIndex = index;
            return this;
        }

        /**
         * Three-argument form defaults to an exact required offering.
         */
        public Builder offering(RitualLayoutPoint point, Predicate<ItemStack> predicate, String description) {
            return offering(point, predicate, description, RitualOfferingMode.EXACT_REQUIRED);
        }

        public Builder choiceOffering(RitualLayoutPoint point, Predicate<ItemStack> predicate, String description) {
            return offering(point, predicate, description, RitualOfferingMode.CHOICE_REQUIRED);
        }

        public Builder optionalOffering(RitualLayoutPoint point) {
            // The description is built from the point's string form; the predicate is the negated
            // m_41619_ result on the stack.
            return offering(point, stack -> !stack.m_41619_(), "Optional offering at " + point, RitualOfferingMode.OPTIONAL);
        }

        public Builder offering(RitualLayoutPoint point, Predicate<ItemStack> predicate, String description, RitualOfferingMode mode) {
            components.add(new RitualItemRequirement(point, predicate, description, mode));
            return this;
        }

        /**
         * Each fire helper records a RitualFireRequirement with a matching kind and a description
         * built from the point.
         */
        public Builder normalFire(RitualLayoutPoint point) {
            components.add(new RitualFireRequirement(point, RitualFireRequirement.FireKind.NORMAL, "lit brazier at " + point + " (normal preferred)"));
            return this;
        }

        public Builder soulFire(RitualLayoutPoint point) {
            components.add(new RitualFireRequirement(point, RitualFireRequirement.FireKind.SOUL, "lit brazier at " + point + " (soul preferred)"));
            return this;
        }

        public Builder anyFire(RitualLayoutPoint point) {
            components.add(new RitualFireRequirement(point, RitualFireRequirement.FireKind.ANY, "lit brazier at " + point));
            return this;
        }

        public Builder blockEntity(RitualLayoutPoint point, Predicate<BlockEntity> predicate, String description) {
            components.add(new RitualBlockEntityRequirement(point, predicate, description));
            return this;
        }

        /**
         * Alias of blockEntity; both add the same requirement type.
         */
        public Builder specialBlock(RitualLayoutPoint point, Predicate<BlockEntity> predicate, String description) {
            return blockEntity(point, predicate, description);
        }

        public Builder customComponent(RitualCustomRequirement requirement) {
            components.add(requirement);
            return this;
        }

        /**
         * Any requirement subtype is accepted; the has*Signature and debug methods sort it by its
         * runtime type.
         */
        public Builder component(RitualComponentRequirement requirement) {
            components.add(requirement);
            return this;
        }

        /**
         * With three shapes and no layoutShape call the layout index becomes 2, and with no shapes
         * it becomes 0; the constructor copies the lists, so the Builder can keep being modified
         * after build.
         */
        public RitualSignature build() {
            int resolvedLayoutIndex = layoutShapeIndex >= 0 ? layoutShapeIndex : Math.max(0, shapes.size() - 1);
            return new RitualSignature(id, scanRadius, shapes, resolvedLayoutIndex, components, priority, bookEntry, debugName, customMatcher);
        }
    }
}
