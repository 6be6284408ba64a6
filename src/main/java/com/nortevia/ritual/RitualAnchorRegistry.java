/*
 * Decides whether an item stack counts as a ritual anchor, and at which relic tier. getAnchor
 * tries three sources in order. First is the fixed item table built in the static block, then a
 * tier name stored in the stack's NBT, then the imode relic tier tags. The first hit yields a
 * RitualAnchorInfo whose power comes from its tier. isAnchor and getTier are thin views over that
 * same lookup.
 */
package com.nortevia.ritual;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class RitualAnchorRegistry {
    /**
     * The value under this key is a tier name passed to RelicTier.byName. A name it does not
     * recognize is ignored, and the tag check runs instead.
     */
    public static final String NBT_TIER = "iModeRelicTier";

    /**
     * Each of these resolves to imode:<path> through tag() below, e.g. imode:relic_tier_rare. They
     * must stay declared above TAGGED_TIERS, which reads them during class initialization.
     */
    public static final TagKey<Item> COMMON = tag("relic_tier_common");
    public static final TagKey<Item> UNCOMMON = tag("relic_tier_uncommon");
    public static final TagKey<Item> RARE = tag("relic_tier_rare");
    public static final TagKey<Item> EPIC = tag("relic_tier_epic");
    public static final TagKey<Item> LEGENDARY = tag("relic_tier_legendary");

    /**
     * Items registered here are matched before NBT or tags are looked at, so their tier and fixed
     * display name cannot be overridden per stack.
     */
    private static final Map<Item, AnchorDefinition> ANCHORS = new HashMap<>();
    // Highest tier first, so an item in several tier tags gets the best one
    private static final List<TaggedTier> TAGGED_TIERS = List.of(
            new TaggedTier(LEGENDARY, RelicTier.LEGENDARY),
            new TaggedTier(EPIC, RelicTier.EPIC),
            new TaggedTier(RARE, RelicTier.RARE),
            new TaggedTier(UNCOMMON, RelicTier.UNCOMMON),
            new TaggedTier(COMMON, RelicTier.COMMON)
    );

    static {
        register(Items.f_42616_, RelicTier.COMMON, "Emerald Relic");
        register(Items.f_42681_, RelicTier.COMMON, "Zombie Head Trophy");
        register(Items.f_42678_, RelicTier.COMMON, "Skeleton Skull Trophy");

        register(Items.f_42415_, RelicTier.UNCOMMON, "Diamond Relic");
        register(Items.f_42682_, RelicTier.UNCOMMON, "Creeper Head Trophy");
        register(Items.f_260451_, RelicTier.UNCOMMON, "Piglin Head Trophy");

        register(Items.f_42418_, RelicTier.RARE, "Netherite Relic");
        register(Items.f_42747_, RelicTier.RARE, "Totem Relic");
        register(Items.f_42679_, RelicTier.RARE, "Wither Skeleton Trophy");

        register(Items.f_42686_, RelicTier.EPIC, "Nether Star Relic");
        register(Items.f_42683_, RelicTier.EPIC, "Dragon Head Trophy");

        register(Items.f_42104_, RelicTier.LEGENDARY, "Dragon Egg Relic");
    }

    private RitualAnchorRegistry() {
    }

    private static void register(Item item, RelicTier tier, String displayName) {
        ANCHORS.put(item, new AnchorDefinition(tier, displayName));
    }

    /**
     * A null stack returns empty. An unlisted item that has neither a recognized NBT tier nor a
     * tier tag also returns empty.
     */
    public static Optional<RitualAnchorInfo> getAnchor(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return Optional.empty();
        }

        AnchorDefinition explicit = ANCHORS.get(stack.m_41720_());
        if (explicit != null) {
            return Optional.of(new RitualAnchorInfo(stack.m_41720_(), explicit.tier(), explicit.displayName()));
        }

        RelicTier tier = getTaggedOrNbtTier(stack).orElse(null);
        if (tier == null) {
            return Optional.empty();
        }

        // Items found only through NBT or tags have no fixed display name, so the name is taken
        // from the stack itself.
        return Optional.of(new RitualAnchorInfo(stack.m_41720_(), tier, stack.m_41786_().getString()));
    }

    public static boolean isAnchor(ItemStack stack) {
        return getAnchor(stack).isPresent();
    }

    public static Optional<RelicTier> getTier(ItemStack stack) {
        return getAnchor(stack).map(RitualAnchorInfo::tier);
    }

    // A valid NBT tier overrides any tier tag on the item
    private static Optional<RelicTier> getTaggedOrNbtTier(ItemStack stack) {
        CompoundTag nbt = stack.m_41783_();
        if (nbt != null && nbt.m_128441_(NBT_TIER)) {
            Optional<RelicTier> override = RelicTier.byName(nbt.m_128461_(NBT_TIER));
            if (override.isPresent()) {
                return override;
            }
        }

        for (TaggedTier taggedTier : TAGGED_TIERS) {
            if (stack.m_204117_(taggedTier.tag())) {
                return Optional.of(taggedTier.tier());
            }
        }

        return Optional.empty();
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("imode", path));
    }

    private record AnchorDefinition(RelicTier tier, String displayName) {
    }

    private record TaggedTier(TagKey<Item> tag, RelicTier tier) {
    }

    public record RitualAnchorInfo(Item item, RelicTier tier, String displayName) {
        /**
         * Power is derived from the tier on each call rather than stored, so it follows whatever
         * RelicTier.getRitualPower returns.
         */
        public int power() {
            return tier.getRitualPower();
        }
    }
}
