/*
 * Turns herb items into brewing ingredients, folds per-herb counts into a brew result, and stores
 * that result on potion stacks for later reading. ingredientFor sorts an item into a herb, a
 * concentration and a censer form. calculate drops non-positive counts and decides the outcome: a
 * brew is ruined if nothing is left or any opposed pair is present; otherwise it gets a primary
 * herb and a count-weighted colour. createPotionStack writes the result to the stack's tag under
 * the key constants, and the fromPotion readers parse that same layout back, resolving stored ids
 * through herbById.
 */
package com.nortevia.potioncraft;

import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

public final class PotioncraftingManager {
    private PotioncraftingManager() {}

    /**
     * These keys are shared by createPotionStack and the fromPotion readers, so renaming one means
     * stacks saved under the old key are no longer read back.
     */
    public static final String EFFECTS_TAG = "iModePotionEffects";
    public static final String OVERDOSES_TAG = "iModePotionOverdoses";
    public static final String PRIMARY_TAG = "iModePotionPrimary";
    public static final String CONCENTRATION_TAG = "iModePotionConcentration";
    public static final String CONCENTRATIONS_TAG = "iModePotionConcentrations";
    public static final String INGREDIENTS_TAG = "iModePotionIngredients";
    /**
     * 20 * 60 = 1200 ticks, which is one minute at the game's 20 ticks per second.
     */
    public static final int BREW_TIME_TICKS = 20 * 60;
    public static final int SERVINGS_PER_BUCKET = 20;

    /**
     * The id is the lowercase string stored in tags and matched by herbById, and color is packed
     * 0xRRGGBB for mixColor. Declaration order decides ties in primary, so reordering constants
     * changes which herb wins a tie.
     */
    public enum Herb {
        NIGHTSHADE("nightshade", "Poison", 0x522078),
        MANDRAKE("mandrake", "Health Boost", 0xC29A45),
        MUGWORT("mugwort", "Witch Sight", 0x7360A8),
        SILVER_SAGE("silver_sage", "Cleanse", 0xBFD0C9),
        BLOOD_NETTLE("blood_nettle", "Thorn Skin", 0xA01627),
        WOLFSBANE("wolfsbane", "Beast Repellent", 0x4B3B89),
        MOONFLOWER("moonflower", "Restore Mana", 0x99B8FF),
        YARROW("yarrow", "Restore Hearts", 0xE6D66A),
        VERVAIN("vervain", "Resistance", 0x6FA7DE);

        private final String id;
        private final String label;
        private final int color;

        Herb(String id, String label, int color) {
            this.id = id;
            this.label = label;
            this.color = color;
        }

        public String id() {
            return id;
        }

        public String label() {
            return label;
        }

        public int color() {
            return color;
        }
    }

    /**
     * Stores base durations and radii, but both radius getters pass the base value through
     * SpiritInteractionHelper.scaledCenserRange instead of returning it directly.
     */
    public enum CenserForm {
        FRESH("fresh herb", 45, 5, "weak", 16),
        DRIED("dried herb", 80, 8, "normal", 24),
        EXTRACT("extract", 20, 10, "strong burst", 40);

        private final String label;
        private final int durationSeconds;
        private final int effectRadius;
        private final String powerLabel;
        private final int monsterAttractionRadius;

        CenserForm(String label, int durationSeconds, int effectRadius, String powerLabel, int monsterAttractionRadius) {
            this.label = label;
            this.durationSeconds = durationSeconds;
            this.effectRadius = effectRadius;
            this.powerLabel = powerLabel;
            this.monsterAttractionRadius = monsterAttractionRadius;
        }

        public String label() {
            return label;
        }

        public int durationSeconds() {
            return durationSeconds;
        }

        /**
         * Widens to long before multiplying; DRIED gives 80 * 20 = 1600 ticks.
         */
        public long durationTicks() {
            return durationSeconds * 20L;
        }

        public int effectRadius() {
            return SpiritInteractionHelper.scaledCenserRange(effectRadius);
        }

        public String powerLabel() {
            return powerLabel;
        }

        public int monsterAttractionRadius() {
            return SpiritInteractionHelper.scaledCenserRange(monsterAttractionRadius);
        }
    }

    /**
     * As produced by ingredientFor, concentration is 1 for FRESH, 2 for DRIED and 4 for EXTRACT,
     * and label is the stack's display-name text.
     */
    public record IngredientInfo(Herb herb, int concentration, String label, CenserForm censerForm) {}

    /**
     * As built by calculate, primary is null only when no count was positive, and overdoses is
     * always empty.
     */
    public record BrewResult(
            boolean ruined,
            List<Herb> effects,
            List<Herb> overdoses,
            Herb primary,
            int totalIngredients,
            int color
    ) {}

    /**
     * Compares the stack's item by identity against each herb's items in turn, and the first match
     * wins. Plain herb items, their variants and the block's item give 1/FRESH, dried items give
     * 2/DRIED, and extract-tier items give 4/EXTRACT. The label is read before matching, so every
     * result carries the stack's display name.
     */
    public static Optional<IngredientInfo> ingredientFor(ItemStack stack) {
        // The first guard returns no ingredient before any registry lookup happens.
        if (stack.m_41619_()) {
            return Optional.empty();
        }

        Item item = stack.m_41720_();
        String label = stack.m_41786_().getString();
        if (item == ModItems.NIGHTSHADE_HERB.get()
                || item == ModItems.NIGHTSHADE_BERRIES.get()
                || item == ModBlocks.NIGHTSHADE.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.NIGHTSHADE, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_NIGHTSHADE.get()) {
            return Optional.of(new IngredientInfo(Herb.NIGHTSHADE, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.NIGHTSHADE_EXTRACT.get()) {
            return Optional.of(new IngredientInfo(Herb.NIGHTSHADE, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.MANDRAKE_ROOT.get()
                || item == ModItems.SCREAMING_MANDRAKE_ROOT.get()
                || item == ModBlocks.MANDRAKE.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.MANDRAKE, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_MANDRAKE_ROOT.get()) {
            return Optional.of(new IngredientInfo(Herb.MANDRAKE, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.MANDRAKE_EXTRACT.get()) {
            return Optional.of(new IngredientInfo(Herb.MANDRAKE, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.MUGWORT_HERB.get() || item == ModBlocks.MUGWORT.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.MUGWORT, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_MUGWORT.get()) {
            return Optional.of(new IngredientInfo(Herb.MUGWORT, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.MUGWORT_EXTRACT.get()) {
            return Optional.of(new IngredientInfo(Herb.MUGWORT, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.SILVER_SAGE_HERB.get()
                || item == ModBlocks.SILVER_SAGE.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.SILVER_SAGE, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_SILVER_SAGE.get()) {
            return Optional.of(new IngredientInfo(Herb.SILVER_SAGE, 2, label, CenserForm.DRIED));
        }
        // For SILVER_SAGE the concentration-4 EXTRACT form is the oil item rather than an extract.
        if (item == ModItems.BLESSED_SAGE_OIL.get()) {
            return Optional.of(new IngredientInfo(Herb.SILVER_SAGE, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.BLOOD_NETTLE_HERB.get()
                || item == ModBlocks.BLOOD_NETTLE.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.BLOOD_NETTLE, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_BLOOD_NETTLE.get()) {
            return Optional.of(new IngredientInfo(Herb.BLOOD_NETTLE, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.BLOOD_NETTLE_EXTRACT.get()) {
            return Optional.of(new IngredientInfo(Herb.BLOOD_NETTLE, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.WOLFSBANE_HERB.get()
                || item == ModBlocks.WOLFSBANE.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.WOLFSBANE, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_WOLFSBANE.get()) {
            return Optional.of(new IngredientInfo(Herb.WOLFSBANE, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.WOLFSBANE_EXTRACT.get()) {
            return Optional.of(new IngredientInfo(Herb.WOLFSBANE, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.MOONFLOWER_HERB.get()
                || item == ModBlocks.MOONFLOWER.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.MOONFLOWER, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_MOONFLOWER.get()) {
            return Optional.of(new IngredientInfo(Herb.MOONFLOWER, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.MOONFLOWER_ESSENCE.get()) {
            return Optional.of(new IngredientInfo(Herb.MOONFLOWER, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.YARROW_HERB.get()
                || item == ModBlocks.YARROW.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.YARROW, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_YARROW.get()) {
            return Optional.of(new IngredientInfo(Herb.YARROW, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.YARROW_TINCTURE.get()) {
            return Optional.of(new IngredientInfo(Herb.YARROW, 4, label, CenserForm.EXTRACT));
        }

        if (item == ModItems.VERVAIN_HERB.get()
                || item == ModBlocks.VERVAIN.get().m_5456_()) {
            return Optional.of(new IngredientInfo(Herb.VERVAIN, 1, label, CenserForm.FRESH));
        }
        if (item == ModItems.DRIED_VERVAIN.get()) {
            return Optional.of(new IngredientInfo(Herb.VERVAIN, 2, label, CenserForm.DRIED));
        }
        if (item == ModItems.VERVAIN_ESSENCE.get()) {
            return Optional.of(new IngredientInfo(Herb.VERVAIN, 4, label, CenserForm.EXTRACT));
        }
        // Any item not matched above is not an ingredient.
        return Optional.empty();
    }

    /**
     * Keeps only the herb and discards concentration, label and form.
     */
    public static Optional<Herb> herbForIngredient(ItemStack stack) {
        return ingredientFor(stack).map(IngredientInfo::herb);
    }

    /**
     * A null count throws when unboxed in Math.max. The LinkedHashMap keeps the input map's
     * iteration order, so effects come out in that order. For example {NIGHTSHADE:2, MANDRAKE:1,
     * YARROW:0} becomes {NIGHTSHADE:2, MANDRAKE:1} with a total of 3 and no conflict, and
     * NIGHTSHADE is primary.
     */
    public static BrewResult calculate(Map<Herb, Integer> ingredients) {
        Map<Herb, Integer> clean = new LinkedHashMap<>();
        int total = 0;
        for (Map.Entry<Herb, Integer> entry : ingredients.entrySet()) {
            int count = Math.max(0, entry.getValue());
            if (count <= 0) {
                continue;
            }
            clean.put(entry.getKey(), count);
            total += count;
        }

        // With no positive counts the result is ruined, with no effects, a null primary and a
        // total of 0.
        if (clean.isEmpty()) {
            return new BrewResult(true, List.of(), List.of(), null, 0, 0x4A245E);
        }

        List<Herb> effects = new ArrayList<>(clean.keySet());
        List<Herb> overdoses = List.of();
        // A conflict still reports effects, primary and total, so callers can see what clashed.
        // For example {NIGHTSHADE:1, YARROW:3} is ruined with YARROW as primary.
        if (hasConflict(effects)) {
            return new BrewResult(true, effects, overdoses, primary(clean), total, 0x302030);
        }

        return new BrewResult(false, effects, overdoses, primary(clean), total, mixColor(clean));
    }

    /**
     * Passes empty concentrations and ingredients, so both tag lists are still written, just
     * empty.
     */
    public static ItemStack createPotionStack(BrewResult result) {
        return createPotionStack(result, Map.of(), List.of());
    }

    /**
     * A ruined or primary-less result yields a ruined flask that carries only the ingredients
     * list. Otherwise, more than one effect selects MIXED_POTION and a single effect selects the
     * herb's own item via outputItem.
     */
    public static ItemStack createPotionStack(BrewResult result, Map<Herb, Integer> concentrations, List<String> ingredientsUsed) {
        if (result.ruined() || result.primary() == null) {
            ItemStack ruined = new ItemStack(ModItems.RUINED_POTION_FLASK.get());
            writeIngredients(ruined.m_41784_(), ingredientsUsed);
            return ruined;
        }

        boolean mixed = result.effects().size() > 1;
        Item output = mixed ? ModItems.MIXED_POTION.get() : outputItem(result.primary()).get();
        ItemStack stack = new ItemStack(output);
        CompoundTag tag = stack.m_41784_();

        tag.m_128359_(PRIMARY_TAG, result.primary().id());
        // Floors the stored concentration at 1, so a total of 0 is stored as 1.
        tag.m_128405_(CONCENTRATION_TAG, Math.max(1, result.totalIngredients()));

        ListTag effectTags = new ListTag();
        for (Herb effect : result.effects()) {
            effectTags.add(StringTag.m_129297_(effect.id()));
        }

        tag.m_128365_(EFFECTS_TAG, effectTags);
        // Clears any overdose entry, which keeps the stack consistent with overdosesFromPotion
        // always reporting none.
        tag.m_128473_(OVERDOSES_TAG);

        ListTag concentrationTags = new ListTag();
        // The concentrations map is independent of the result. Non-positive amounts are skipped,
        // and a null value throws on unboxing.
        for (Map.Entry<Herb, Integer> entry : concentrations.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }

            CompoundTag concentrationTag = new CompoundTag();
            concentrationTag.m_128359_("Herb", entry.getKey().id());
            concentrationTag.m_128405_("Amount", entry.getValue());
            concentrationTags.add(concentrationTag);
        }
        tag.m_128365_(CONCENTRATIONS_TAG, concentrationTags);

        writeIngredients(tag, ingredientsUsed);

        return stack;
    }

    /**
     * Null and blank names are skipped. The list is written even when empty, so it replaces any
     * earlier list under the same key.
     */
    private static void writeIngredients(CompoundTag tag, List<String> ingredientsUsed) {
        ListTag ingredientTags = new ListTag();
        for (String ingredient : ingredientsUsed) {
            if (ingredient != null && !ingredient.isBlank()) {
                ingredientTags.add(StringTag.m_129297_(ingredient));
            }
        }
        tag.m_128365_(INGREDIENTS_TAG, ingredientTags);
    }

    /**
     * Reads the list of Herb/Amount compounds written by createPotionStack, skipping unknown herb
     * ids. If an id appears twice, the later entry overwrites the earlier one. Without the list
     * tag, an empty mutable map is returned.
     */
    public static Map<Herb, Integer> concentrationsFromPotion(ItemStack stack) {
        Map<Herb, Integer> result = new LinkedHashMap<>();
        CompoundTag tag = stack.m_41783_();
        // 9 = list tag, 10 = compound tag
        if (tag == null || !tag.m_128425_(CONCENTRATIONS_TAG, 9)) {
            return result;
        }

        ListTag concentrations = tag.m_128437_(CONCENTRATIONS_TAG, 10);
        for (int i = 0; i < concentrations.size(); i++) {
            CompoundTag concentrationTag = concentrations.m_128728_(i);
            herbById(concentrationTag.m_128461_("Herb"))
                    .ifPresent(herb -> result.put(herb, concentrationTag.m_128451_("Amount")));
        }
        return result;
    }

    /**
     * Returns the names in stored order, exactly as writeIngredients kept them.
     */
    public static List<String> ingredientsFromPotion(ItemStack stack) {
        List<String> result = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        // 9 = list tag, 8 = string tag
        if (tag == null || !tag.m_128425_(INGREDIENTS_TAG, 9)) {
            return result;
        }

        ListTag ingredientTags = tag.m_128437_(INGREDIENTS_TAG, 8);
        for (int i = 0; i < ingredientTags.size(); i++) {
            result.add(ingredientTags.m_128778_(i));
        }
        return result;
    }

    /**
     * Unknown ids are dropped. If nothing usable remains, the fallback becomes the only effect,
     * and a null fallback leaves the list empty. For example, stored ids ["nightshade", "foo"]
     * give [NIGHTSHADE].
     */
    public static List<Herb> effectsFromPotion(ItemStack stack, Herb fallback) {
        List<Herb> result = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_(EFFECTS_TAG, 9)) {
            ListTag effects = tag.m_128437_(EFFECTS_TAG, 8);
            for (int i = 0; i < effects.size(); i++) {
                herbById(effects.m_128778_(i)).ifPresent(result::add);
            }
        }
        if (result.isEmpty() && fallback != null) {
            result.add(fallback);
        }
        return result;
    }

    /**
     * Ignores the stack and returns an empty immutable list, in step with calculate never filling
     * overdoses and createPotionStack removing the key.
     */
    public static List<Herb> overdosesFromPotion(ItemStack stack) {
        return List.of();
    }

    /**
     * Matching is case-insensitive through Locale.ROOT lowercasing, so "MugWort" finds MUGWORT. A
     * null id becomes an empty string and matches nothing.
     */
    public static Optional<Herb> herbById(String id) {
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
        for (Herb herb : Herb.values()) {
            if (herb.id().equals(normalized)) {
                return Optional.of(herb);
            }
        }
        return Optional.empty();
    }

    /**
     * The switch covers every Herb constant. It returns the registry handle, and callers call
     * get() themselves.
     */
    public static RegistryObject<Item> outputItem(Herb herb) {
        return switch (herb) {
            case NIGHTSHADE -> ModItems.POTION_NIGHTSHADE_POISON;
            case MANDRAKE -> ModItems.POTION_MANDRAKE_HEALTH_BOOST;
            case MUGWORT -> ModItems.POTION_MUGWORT_WITCH_SIGHT;
            case SILVER_SAGE -> ModItems.POTION_SILVER_SAGE_CLEANSE;
            case BLOOD_NETTLE -> ModItems.POTION_BLOOD_NETTLE_THORN_SKIN;
            case WOLFSBANE -> ModItems.POTION_WOLFSBANE_MONSTER_REPELLENT;
            case MOONFLOWER -> ModItems.POTION_MOONFLOWER_MANA_RESTORE;
            case YARROW -> ModItems.POTION_YARROW_INSTANT_HEALTH;
            case VERVAIN -> ModItems.POTION_VERVAIN_RESISTANCE;
        };
    }

    /**
     * Symmetric, and false for null or identical herbs. Its six pairs must stay the same as those
     * in hasConflict, or this check and brewing will disagree.
     */
    public static boolean areOpposed(Herb first, Herb second) {
        if (first == null || second == null || first == second) {
            return false;
        }
        return isOpposedPair(first, second, Herb.NIGHTSHADE, Herb.YARROW)
                || isOpposedPair(first, second, Herb.NIGHTSHADE, Herb.SILVER_SAGE)
                || isOpposedPair(first, second, Herb.NIGHTSHADE, Herb.VERVAIN)
                || isOpposedPair(first, second, Herb.SILVER_SAGE, Herb.BLOOD_NETTLE)
                || isOpposedPair(first, second, Herb.BLOOD_NETTLE, Herb.YARROW)
                || isOpposedPair(first, second, Herb.WOLFSBANE, Herb.YARROW);
    }

    private static boolean isOpposedPair(Herb first, Herb second, Herb left, Herb right) {
        return (first == left && second == right) || (first == right && second == left);
    }

    /**
     * Any one pair being present ruins the whole brew, however many of each herb there are.
     */
    private static boolean hasConflict(List<Herb> herbs) {
        return conflicts(herbs, Herb.NIGHTSHADE, Herb.YARROW)
                || conflicts(herbs, Herb.NIGHTSHADE, Herb.SILVER_SAGE)
                || conflicts(herbs, Herb.NIGHTSHADE, Herb.VERVAIN)
                || conflicts(herbs, Herb.SILVER_SAGE, Herb.BLOOD_NETTLE)
                || conflicts(herbs, Herb.BLOOD_NETTLE, Herb.YARROW)
                || conflicts(herbs, Herb.WOLFSBANE, Herb.YARROW);
    }

    private static boolean conflicts(List<Herb> herbs, Herb first, Herb second) {
        return herbs.contains(first) && herbs.contains(second);
    }

    // Highest count wins; ties go to the herb declared first.
    private static Herb primary(Map<Herb, Integer> ingredients) {
        // Negating the ordinal makes the earlier-declared herb compare greater, so max picks it.
        // For {VERVAIN:2, MANDRAKE:2}, -1 beats -8 and MANDRAKE wins. An empty map gives null.
        return ingredients.entrySet().stream()
                .max(Comparator.<Map.Entry<Herb, Integer>>comparingInt(Map.Entry::getValue)
                        .thenComparing(entry -> -entry.getKey().ordinal()))
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    /**
     * Each channel is the count-weighted average of the herbs' colours, using truncating integer
     * division. NIGHTSHADE 0x522078 and MANDRAKE 0xC29A45 at one each give red (82+194)/2=138,
     * green (32+154)/2=93 and blue (120+69)/2=94, which is 0x8A5D5E.
     */
    private static int mixColor(Map<Herb, Integer> ingredients) {
        int total = ingredients.values().stream().mapToInt(Integer::intValue).sum();
        // Guards against dividing by zero when the counts sum to nothing.
        if (total <= 0) {
            return 0x6F45A5;
        }

        int r = 0;
        int g = 0;
        int b = 0;
        for (Map.Entry<Herb, Integer> entry : ingredients.entrySet()) {
            int color = entry.getKey().color();
            int count = entry.getValue();
            r += ((color >> 16) & 0xFF) * count;
            g += ((color >> 8) & 0xFF) * count;
            b += (color & 0xFF) * count;
        }
        // Each average is at most 255, so the shifts never spill into the next channel. The
        // channel sums themselves only overflow int once the total count passes about 8.4 million,
        // since 2^31 / 255 ≈ 8,421,504.
        return ((r / total) << 16) | ((g / total) << 8) | (b / total);
    }
}
