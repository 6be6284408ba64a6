/*
 * Runs a wandering trader that sells goods for weird coins and rebuilds its offer list whenever a
 * different player starts trading, the offers are empty, or the stored schema version is out of
 * date. Interaction sets the trader, then ensureTradesFor decides whether m_7604_ rebuilds the
 * list. m_7604_ fills the list in a fixed order: fixed economy goods first, then randomized seeds,
 * remains, charms, potions, contracts, scrolls and structure stones, and the sorted item catalogue
 * last. Every offer goes through addOffer, which enforces an offer count cap and a serialized-NBT
 * budget, so later sections are the first to be dropped when limits are reached. The seed picks
 * and the trade cache survive saving through the tag read and write overrides.
 */
package com.nortevia.entity;

import com.nortevia.IMode;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.familiar.FamiliarProgress;
import com.nortevia.item.AncientRemainsItem;
import com.nortevia.item.ConstructItem;
import com.nortevia.item.CoordinateStoneItem;
import com.nortevia.item.FamiliarCharmItem;
import com.nortevia.item.OssuaryCoreItem;
import com.nortevia.item.RiteBookItem;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.item.WitchPotionItem;
import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyPreservationTier;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class MysteriousMerchantEntity extends AbstractVillager implements GeoEntity, IModeGeoEntity {
    private static final String MOVEMENT_CONTROLLER = "merchant_movement";
    private static final String ACTION_CONTROLLER = "merchant_action";
    private static final String TRADE_TRIGGER = "trade";
    /**
     * Hard cap on offers in the list; addOffer and addCatalogueOffer both check it before adding.
     */
    private static final int MAX_NETWORK_SAFE_OFFERS = 64;
    /**
     * Largest serialized size, in characters, that a single result stack may have before its offer
     * is rejected.
     */
    private static final int MAX_RESULT_NBT_CHARS = 8192;
    /**
     * Running limit on the summed serialized size of all accepted result stacks;
     * resultNbtBudgetUsed counts toward it.
     */
    private static final int MAX_TOTAL_RESULT_NBT_CHARS = 48_000;
    /**
     * Any saved or cached schema that differs forces a rebuild on the next interaction, and on
     * load a lower saved value also discards the saved seed picks.
     */
    private static final int TRADE_SCHEMA_VERSION = 5;
    private static final String TRADE_SCHEMA_TAG = "IModeMerchantTradeSchema";
    private static final String TRADE_OWNER_TAG = "IModeMerchantTradeOwner";
    /**
     * Item paths in the "imode" namespace that isHerbProduct treats as herb goods, alongside its
     * prefix and suffix patterns.
     */
    private static final Set<String> HERB_PRODUCT_IDS = Set.of(
            "nightshade_herb", "mandrake_root", "mugwort_herb", "blood_nettle_herb",
            "silver_sage_herb", "moonflower_herb", "vervain_herb", "yarrow_herb",
            "wolfsbane_herb", "nightshade_seeds", "mandrake_seeds", "mugwort_seeds",
            "blood_nettle_seeds", "silver_sage_seeds", "moonflower_seeds", "vervain_seeds",
            "yarrow_seeds", "wolfsbane_seeds");

    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.mysterious_merchant.iddle");
    private static final RawAnimation WALK = RawAnimation.begin()
            .thenLoop("animation.mysterious_merchant.walk");
    private static final RawAnimation TRADE = RawAnimation.begin()
            .thenPlay("animation.mysterious_merchant.trade");

    /**
     * Structure tags used to locate each destination for the coordinate stones sold by
     * addStructureStoneOffers.
     */
    private static final TagKey<Structure> VILLAGES = structureTag("merchant_villages");
    private static final TagKey<Structure> STRONGHOLDS = structureTag("merchant_strongholds");
    private static final TagKey<Structure> NETHER_FORTRESSES = structureTag("merchant_nether_fortresses");
    private static final TagKey<Structure> BASTIONS = structureTag("merchant_bastions");
    private static final TagKey<Structure> ANCIENT_CITIES = structureTag("merchant_ancient_cities");
    private static final TagKey<Structure> MANSIONS = structureTag("merchant_mansions");
    private static final TagKey<Structure> MONUMENTS = structureTag("merchant_monuments");
    private static final TagKey<Structure> END_CITIES = structureTag("merchant_end_cities");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Registry ids of the three seeds this merchant sells; chosen once, then kept across rebuilds
     * and saves so the seed selection does not reshuffle on each trade.
     */
    private final List<ResourceLocation> merchantSeedStock = new ArrayList<>();

    /**
     * Player the current offer list was built for; null until the first build, or after a load
     * with no saved owner.
     */
    @Nullable
    private UUID cachedTradeOwner;
    /**
     * Schema version the current offers were built under; compared with TRADE_SCHEMA_VERSION to
     * force rebuilds.
     */
    private int cachedTradeSchema;
    /**
     * Characters of result NBT accepted so far in this build; reset to zero whenever the offer
     * list is cleared.
     */
    private int resultNbtBudgetUsed;

    public MysteriousMerchantEntity(EntityType<? extends MysteriousMerchantEntity> entityType, Level level) {
        super(entityType, level);
        this.m_21530_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 30.0D)
                .m_22268_(Attributes.f_22279_, 0.24D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    /**
     * Lower numbers take precedence, so FloatGoal at priority 0 wins over strolling and looking
     * around.
     */
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.72D));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!this.m_6084_() || this.m_6162_()) return super.m_6071_(player, hand);
        if (!this.m_9236_().m_5776_()) {
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
            // Only one player may trade at a time; a second player gets a message and the
            // interaction is consumed without opening anything.
            Player currentTrader = this.m_7962_();
            if (currentTrader != null && currentTrader != serverPlayer) {
                serverPlayer.m_5661_(Component.m_237113_("The Mysterious Merchant is already trading."), true);
                return InteractionResult.CONSUME;
            }
            // Runs before ensureTradesFor because addFamiliarCharmOffers takes its owner from
            // m_7962_ and adds no charms unless that is a ServerPlayer.
            this.m_7189_(serverPlayer);
            try {
                this.ensureTradesFor(serverPlayer);
                this.m_45301_(serverPlayer, this.m_5446_(), 1);
                this.triggerAnim(ACTION_CONTROLLER, TRADE_TRIGGER);
            } catch (RuntimeException exception) {
                // Fallback path: the list is emptied and refilled with only the fixed economy
                // goods at stock 6, so the player still gets a usable screen.
                IMode.LOGGER.error("Failed to build or sync Mysterious Merchant offers", exception);
                if (this.f_35261_ == null) {
                    this.f_35261_ = new MerchantOffers();
                } else {
                    this.f_35261_.clear();
                }
                this.resultNbtBudgetUsed = 0;
                this.addFixedEconomyOffers(6);
                // Marking owner and schema as current makes the next interaction by this player
                // skip the rebuild, since the fallback list is not empty.
                this.cachedTradeOwner = serverPlayer.m_20148_();
                this.cachedTradeSchema = TRADE_SCHEMA_VERSION;
                this.m_45301_(serverPlayer, this.m_5446_(), 1);
            }
        }
        return InteractionResult.m_19078_(this.m_9236_().m_5776_());
    }

    /**
     * Rebuilds only when needed. For example, player A trading twice keeps the same offers, but
     * player B trading next triggers a full rebuild with new random picks.
     */
    private void ensureTradesFor(ServerPlayer player) {
        boolean ownerChanged = this.cachedTradeOwner == null || !this.cachedTradeOwner.equals(player.m_20148_());
        boolean schemaChanged = this.cachedTradeSchema != TRADE_SCHEMA_VERSION;
        boolean offersMissing = this.f_35261_ == null || this.f_35261_.isEmpty();
        if (!offersMissing && !ownerChanged && !schemaChanged) return;
        this.m_7604_();
        this.cachedTradeOwner = player.m_20148_();
        this.cachedTradeSchema = TRADE_SCHEMA_VERSION;
    }

    @Override
    protected void m_7604_() {
        // Reuses the existing list when present; the budget reset below must match this clear or
        // later offers would be rejected against stale totals.
        if (this.f_35261_ == null) this.f_35261_ = new MerchantOffers();
        else this.f_35261_.clear();
        this.resultNbtBudgetUsed = 0;

        // Off the server the list is left empty.
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        int zone = DifficultyZoneManager.getZone(level, this.m_20183_());
        // Zone scales stock: zone 0 gives 6, zone 3 gives 12, and zone 9 or higher hits the cap of
        // 24.
        int stock = Math.min(24, 6 + zone * 2);
        this.addFixedEconomyOffers(stock);
        this.addRandomSeedOffers(zone, stock);
        this.addAncientRemainsOffers(zone);
        this.addFamiliarCharmOffers(level, zone);
        this.addRandomPotionOffers(zone);
        this.addPreparedContractOffers(zone, stock);
        // Spell scrolls are only stocked when the feature flag is on.
        if (IModeFeatures.v1SpellSystemEnabled()) this.addSpellScrollOffers(zone, stock);
        this.addStructureStoneOffers(level, zone, stock);

        // Catalogue runs last so the caps in addOffer drop catalogue items before any hand-built
        // section; sorting by registry id string makes the order stable, with a missing key
        // sorting as "" first.
        ModItems.ITEMS.getEntries().stream()
                .map(entry -> entry.get())
                .sorted(Comparator.comparing(item -> {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
                    return key == null ? "" : key.toString();
                }))
                .forEach(item -> this.addCatalogueOffer(item, zone, stock));
    }

    /**
     * Six chalks at 1 coin, two vanilla items at 1 and 5 coins, the relic at 16 coins once, and a
     * mob soul to coin exchange with twice the normal uses.
     */
    private void addFixedEconomyOffers(int stock) {
        for (Item chalk : List.of(ModItems.WHITE_CHALK.get(), ModItems.PURPLE_CHALK.get(),
                ModItems.YELLOW_CHALK.get(), ModItems.CYAN_CHALK.get(), ModItems.BLACK_CHALK.get(),
                ModItems.RED_CHALK.get())) {
            this.addCoinSale(chalk.m_7968_(), 1, stock);
        }
        this.addCoinSale(new ItemStack(Items.f_42415_), 1, stock);
        // At stock 6 this gives max(2, 2) = 2 uses; at stock 24 it gives 8.
        this.addCoinSale(new ItemStack(Items.f_42418_), 5, Math.max(2, stock / 3));
        this.addCoinSale(new ItemStack(ModItems.WITCH_RELIC.get()), 16, 1);
        this.addOffer(new MerchantOffer(new ItemStack(ModItems.MOB_SOUL.get()),
                new ItemStack(ModItems.WEIRD_COIN.get()), stock * 2, 1, 0.0F));
    }

    private void addRandomSeedOffers(int zone, int stock) {
        // Seeds are picked only when the stock is empty, that is, on the first build or after
        // loading an older schema.
        if (this.merchantSeedStock.isEmpty()) {
            List<Item> seeds = new ArrayList<>(List.of(ModItems.NIGHTSHADE_SEEDS.get(),
                    ModItems.MANDRAKE_SEEDS.get(), ModItems.MUGWORT_SEEDS.get(),
                    ModItems.BLOOD_NETTLE_SEEDS.get(), ModItems.SILVER_SAGE_SEEDS.get(),
                    ModItems.MOONFLOWER_SEEDS.get(), ModItems.VERVAIN_SEEDS.get(),
                    ModItems.YARROW_SEEDS.get(), ModItems.WOLFSBANE_SEEDS.get()));
            // Seeded from the entity's random source so the shuffle follows that source rather
            // than a fresh global seed.
            Collections.shuffle(seeds, new Random(this.f_19796_.m_188505_()));
            for (int i = 0; i < 3 && i < seeds.size(); i++) {
                ResourceLocation id = ForgeRegistries.ITEMS.getKey(seeds.get(i));
                if (id != null) this.merchantSeedStock.add(id);
            }
        }
        for (ResourceLocation id : this.merchantSeedStock) {
            Item seed = ForgeRegistries.ITEMS.getValue(id);
            // Skips ids that no longer resolve to a real item, so a saved id for a removed item
            // just drops out.
            if (seed == null || seed == Items.f_41852_) continue;
            // Zone 0 to 4 costs 1 coin, zone 5 to 9 costs 2, zone 10 costs 3; uses are at least 3,
            // or half the stock.
            this.addCoinSale(new ItemStack(seed), Math.max(1, 1 + zone / 5), Math.max(3, stock / 2));
        }
    }

    private void addAncientRemainsOffers(int zone) {
        // The four excluded body types are never offered; three of the remaining types are
        // shuffled into the offer list.
        List<NecromancyBodyType> bodies = new ArrayList<>(Arrays.stream(NecromancyBodyType.values())
                .filter(type -> type != NecromancyBodyType.WITHER
                        && type != NecromancyBodyType.ENDER_DRAGON
                        && type != NecromancyBodyType.GIANT
                        && type != NecromancyBodyType.VEX)
                .toList());
        Collections.shuffle(bodies, new Random(this.f_19796_.m_188505_()));
        for (int i = 0; i < 3 && i < bodies.size(); i++) {
            NecromancyPreservationTier tier = this.rollMerchantRemainsTier();
            ItemStack remains = AncientRemainsItem.create(bodies.get(i), tier, this.f_19796_);
            // Base price follows the rolled tier; at zone 6 a PRISTINE body costs 24 + 3 = 27
            // coins, capped at 64.
            int qualityPrice = switch (tier) {
                case PRESERVED -> 10;
                case INTACT -> 16;
                case PRISTINE -> 24;
                default -> 8;
            };
            this.addCoinSale(remains, Math.min(64, qualityPrice + zone / 2), 1);
        }
    }

    /** Rolls the preservation tier of stocked remains; never below PRESERVED. */
    private NecromancyPreservationTier rollMerchantRemainsTier() {
        // A roll under 0.15 gives PRISTINE, 0.15 up to 0.50 gives INTACT, and everything else
        // gives PRESERVED.
        float roll = this.f_19796_.m_188501_();
        if (roll < 0.15F) return NecromancyPreservationTier.PRISTINE;
        if (roll < 0.50F) return NecromancyPreservationTier.INTACT;
        return NecromancyPreservationTier.PRESERVED;
    }

    private void addFamiliarCharmOffers(ServerLevel level, int zone) {
        // Charms are bound to the current trader, so none are offered when no ServerPlayer is
        // trading.
        if (!(this.m_7962_() instanceof ServerPlayer owner)) return;
        List<EntityType<?>> pool = new ArrayList<>(List.of(
                EntityType.f_20549_, EntityType.f_20553_, EntityType.f_20499_,
                EntityType.f_20452_, EntityType.f_20479_, EntityType.f_20560_,
                EntityType.f_20503_, EntityType.f_20508_, EntityType.f_147039_,
                EntityType.f_20559_, EntityType.f_20556_, EntityType.f_20519_,
                EntityType.f_20489_, EntityType.f_217013_, EntityType.f_20513_,
                EntityType.f_20567_, EntityType.f_20521_,
                ModEntities.CROW.get(), ModEntities.TINY_CUTE_OWL.get()));
        Collections.shuffle(pool, new Random(this.f_19796_.m_188505_()));
        int added = 0;
        // Walks the shuffled pool until two charms exist; types for which no charm can be created
        // are skipped without counting.
        for (EntityType<?> type : pool) {
            if (added >= 2) break;
            Optional<ItemStack> charm = FamiliarData.createMerchantBoundCharm(type, level, owner, this.f_19796_);
            if (charm.isEmpty()) continue;
            FamiliarProgress.Rarity rarity = FamiliarProgress.rarity(charm.get());
            // Price rises 5 per rarity step: rarity ordinal 2 at zone 6 gives 10 + 10 + 3 = 23
            // coins.
            int price = 10 + rarity.ordinal() * 5 + zone / 2;
            this.addCoinSale(charm.get(), Math.min(64, price), 1);
            added++;
        }
    }

    private void addRandomPotionOffers(int zone) {
        for (int i = 0; i < 5; i++) {
            ItemStack potion = this.createRandomMerchantPotion();
            // Potions without a tag count as concentration 1.
            int concentration = potion.m_41782_() ? potion.m_41784_().m_128451_("iModePotionConcentration") : 1;
            int effects = PotioncraftingManager.effectsFromPotion(potion, null).size();
            // For example, concentration 4 with 2 effects at zone 6 gives 2 + 4 + 4 + 2 = 12
            // coins; the result is held between 2 and 64.
            int price = Math.min(64, Math.max(2, 2 + concentration + effects * 2 + zone / 3));
            this.addCoinSale(potion, price, 1);
        }
    }

    private ItemStack createRandomMerchantPotion() {
        List<PotioncraftingManager.Herb> shuffled = new ArrayList<>(List.of(PotioncraftingManager.Herb.values()));
        Collections.shuffle(shuffled, new Random(this.f_19796_.m_188505_()));
        // Insertion order is kept so the ingredient list below follows the order in which herbs
        // were added.
        Map<PotioncraftingManager.Herb, Integer> mixture = new LinkedHashMap<>();
        int wantedEffects = 1 + this.f_19796_.m_188503_(3);
        for (PotioncraftingManager.Herb herb : shuffled) {
            // Herbs opposed to any herb already chosen are skipped, so the mixture can end with
            // fewer herbs than wantedEffects if conflicts use up the pool.
            boolean conflicts = mixture.keySet().stream().anyMatch(existing -> PotioncraftingManager.areOpposed(existing, herb));
            if (conflicts) continue;
            // Roughly one herb in five gets a strong dose of 6 or 7; the rest get a dose starting
            // at 1.
            int concentration = this.f_19796_.m_188501_() < 0.2F
                    ? 6 + this.f_19796_.m_188503_(2)
                    : 1 + this.f_19796_.m_188503_(5);
            mixture.put(herb, concentration);
            if (mixture.size() >= wantedEffects) break;
        }
        PotioncraftingManager.BrewResult result = PotioncraftingManager.calculate(mixture);
        // Each entry becomes text such as "3x " followed by the herb label.
        List<String> ingredients = mixture.entrySet().stream()
                .map(entry -> String.valueOf(entry.getValue()) + "x " + entry.getKey().label())
                .toList();
        return PotioncraftingManager.createPotionStack(result, mixture, ingredients);
    }

    private void addSpellScrollOffers(int zone, int stock) {
        List<SpellDefinition> spells = new ArrayList<>(List.of(SpellDefinition.values()));
        Collections.shuffle(spells, new Random(this.f_19796_.m_188505_()));
        // Zone 0 offers 3 scrolls, zone 6 offers 5, never more than the number of defined spells.
        int count = Math.min(spells.size(), 3 + zone / 3);
        for (int i = 0; i < count; i++) {
            SpellDefinition spell = spells.get(i);
            ItemStack scroll = SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell);
            this.addCoinSale(scroll, IModeFeatures.v1MerchantScrollPrice(), Math.max(1, stock / 4));
        }
    }

    private void addPreparedContractOffers(int zone, int stock) {
        for (int i = 0; i < 3; i++) {
            ItemStack contract = ReworkedContractData.makeMerchantRandomContract(this.f_19796_, zone);
            int complexity = ReworkedContractData.getComplexity(contract);
            // Price is the contract's complexity plus half the zone, at least 4: complexity 7 at
            // zone 4 gives 9 coins.
            int price = Math.max(4, complexity + zone / 2);
            // Built directly rather than through addCoinSale, so the fourth argument is the full
            // price instead of half.
            this.addOffer(new MerchantOffer(new ItemStack(ModItems.WEIRD_COIN.get(), price),
                    contract, Math.max(1, stock / 4), price, 0.0F));
        }
    }

    private int rollContractHearts(int zone) {
        int rolls = Math.min(4, 1 + zone / 3);
        int hearts = 4;
        for (int i = 0; i < rolls; i++) {
            hearts = Math.max(hearts, 4 + this.f_19796_.m_188503_(7));
        }
        return Math.min(10, hearts);
    }

    private void addStructureStoneOffers(ServerLevel merchantLevel, int zone, int stock) {
        MinecraftServer server = merchantLevel.m_7654_();
        List<StructureDestination> destinations = new ArrayList<>(List.of(
                new StructureDestination("Village", Level.f_46428_, VILLAGES, 100, 5),
                new StructureDestination("Stronghold", Level.f_46428_, STRONGHOLDS, 180, 10),
                new StructureDestination("Nether Fortress", Level.f_46429_, NETHER_FORTRESSES, 120, 10),
                new StructureDestination("Bastion Remnant", Level.f_46429_, BASTIONS, 120, 12),
                new StructureDestination("Ancient City", Level.f_46428_, ANCIENT_CITIES, 160, 12),
                new StructureDestination("Woodland Mansion", Level.f_46428_, MANSIONS, 220, 14),
                new StructureDestination("Ocean Monument", Level.f_46428_, MONUMENTS, 180, 10),
                new StructureDestination("End City", Level.f_46430_, END_CITIES, 180, 14)));
        // Up to 3 + zone/4 destinations are chosen from the shuffled list, for example 5 at zone
        // 8.
        Collections.shuffle(destinations, new Random(this.f_19796_.m_188505_()));
        int wanted = Math.min(destinations.size(), 3 + zone / 4);
        int added = 0;
        for (StructureDestination destination : destinations) {
            if (added >= wanted) break;
            ServerLevel targetLevel = server.m_129880_(destination.dimension());
            // Dimensions that the server does not return are skipped without counting, so later
            // destinations can fill the slot.
            if (targetLevel == null) continue;
            // Uses the merchant's own position when the target is in its dimension, otherwise the
            // position from m_220360_ of the target level.
            BlockPos origin = destination.dimension().equals(merchantLevel.m_46472_())
                    ? this.m_20183_()
                    : targetLevel.m_220360_();
            ItemStack stone = new ItemStack(ModItems.COORDINATE_STONE.get());
            CoordinateStoneItem.setPendingStructureTarget(stone, destination.dimension(), origin,
                    destination.tag(), destination.radiusChunks(), destination.name());
            // Woodland Mansion at zone 8 costs 14 + 4 = 18 coins; the constructor takes radius
            // before base price.
            int price = Math.min(64, destination.basePrice() + zone / 2);
            this.addCoinSale(stone, price, Math.max(1, stock / 4));
            added++;
        }
    }

    private void addCatalogueOffer(Item item, int zone, int stock) {
        // Stops once the list is full and skips items that other sections sell or that are barred
        // from the catalogue.
        if (this.m_6616_().size() >= MAX_NETWORK_SAFE_OFFERS || !isAllowedCatalogueResult(item)) return;
        ItemStack result = item.m_7968_().m_41777_();
        // Pre-checks the stack's own tag size; addOffer still checks the full serialized stack
        // afterwards.
        if (result.m_41619_() || (result.m_41782_() && result.m_41783_().toString().length() > MAX_RESULT_NBT_CHARS)) return;
        int price = getWeirdCoinPrice(result, zone);
        this.addCoinSale(result, price, stock);
    }

    /**
     * Price and uses are raised to at least 1; the fourth argument is half the price, at least 1,
     * so price 5 gives 2.
     */
    private void addCoinSale(ItemStack result, int price, int maximumUses) {
        this.addOffer(new MerchantOffer(new ItemStack(ModItems.WEIRD_COIN.get(), Math.max(1, price)),
                result, Math.max(1, maximumUses), Math.max(1, price / 2), 0.0F));
    }

    // Caps offer count and result NBT size so the offer list stays small enough to sync.
    private void addOffer(MerchantOffer offer) {
        if (offer == null || this.m_6616_().size() >= MAX_NETWORK_SAFE_OFFERS) return;
        int resultNbtChars = serializedStackChars(offer.m_45368_());
        // Rejects a single oversized result, or one that would push the total past 48,000: with
        // 47,900 used, a 200-character stack is refused.
        if (resultNbtChars > MAX_RESULT_NBT_CHARS || this.resultNbtBudgetUsed + resultNbtChars > MAX_TOTAL_RESULT_NBT_CHARS) return;
        this.m_6616_().add(offer);
        this.resultNbtBudgetUsed += resultNbtChars;
    }

    private static int serializedStackChars(ItemStack stack) {
        // Empty or null stacks count as zero characters.
        return stack == null || stack.m_41619_() ? 0 : stack.m_41739_(new CompoundTag()).toString().length();
    }

    private static boolean isAllowedCatalogueResult(Item item) {
        // Excludes block items, spawn eggs, rite books and herb goods, plus every item that
        // another section sells or that is barred from general sale.
        if (item instanceof BlockItem || item instanceof SpawnEggItem
                || item instanceof RiteBookItem || isHerbProduct(item)) return false;
        return item != ModItems.WEIRD_COIN.get()
                && item != ModItems.CONTRACT.get()
                && item != ModItems.COORDINATE_STONE.get()
                && item != ModItems.MOB_SOUL.get()
                && item != ModItems.ANCIENT_REMAINS.get()
                && item != ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get()
                && !(item instanceof OssuaryCoreItem)
                && !(item instanceof ConstructItem)
                && !(item instanceof FamiliarCharmItem)
                && !(item instanceof WitchPotionItem)
                && item != ModItems.MIXED_POTION.get()
                && item != ModItems.RUINED_POTION_FLASK.get()
                && item != ModItems.PLAYER_BLOOD.get()
                && item != ModItems.BLOODBOUND_COIN.get()
                && item != ModItems.WITCH_RELIC.get()
                && item != ModItems.SPELL_SCROLL.get()
                && item != ModItems.RITUAL_ASH.get()
                && item != ModItems.WHITE_CHALK.get()
                && item != ModItems.PURPLE_CHALK.get()
                && item != ModItems.YELLOW_CHALK.get()
                && item != ModItems.CYAN_CHALK.get()
                && item != ModItems.BLACK_CHALK.get()
                && item != ModItems.RED_CHALK.get();
    }

    private static boolean isHerbProduct(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // Only items in the "imode" namespace can count as herb goods.
        if (id == null || !"imode".equals(id.m_135827_())) return false;
        String path = id.m_135815_();
        return HERB_PRODUCT_IDS.contains(path)
                || path.startsWith("dried_")
                || path.endsWith("_extract")
                || path.endsWith("_essence")
                || path.endsWith("_tincture")
                || path.equals("blessed_sage_oil");
    }

    private static int getWeirdCoinPrice(ItemStack stack, int zone) {
        // Base price by rarity; unstackable items add 2 and every third zone adds 1, so a RARE
        // unstackable item at zone 7 costs 6 + 2 + 2 = 10 coins, capped at 64.
        int price = switch (stack.m_41791_()) {
            case COMMON -> 1;
            case UNCOMMON -> 3;
            case RARE -> 6;
            case EPIC -> 12;
        };
        if (stack.m_41741_() == 1) price += 2;
        if (stack.m_41720_() instanceof SpawnEggItem) price = Math.max(price, 16);
        price += zone / 3;
        return Math.min(64, Math.max(1, price));
    }

    private static TagKey<Structure> structureTag(String path) {
        // All merchant structure tags live in the "imode" namespace.
        return TagKey.m_203882_(Registries.f_256944_, new ResourceLocation("imode", path));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage from a player triggers particles and a sound, clears the trader and calls
        // m_146870_; on the server this happens only once, and true is returned on both sides.
        if (source.m_7639_() instanceof Player) {
            if (!this.m_9236_().m_5776_()) {
                if (this.m_9236_() instanceof ServerLevel serverLevel) {
                    serverLevel.m_8767_(ParticleTypes.f_123760_, this.m_20185_(), this.m_20227_(0.5D),
                            this.m_20189_(), 40, 0.45D, 0.8D, 0.45D, 0.15D);
                    serverLevel.m_5594_(null, this.m_20183_(), SoundEvents.f_11852_, this.m_5720_(),
                            1.0F, 0.8F + this.f_19796_.m_188501_() * 0.25F);
                }
                this.m_7189_(null);
                this.m_146870_();
            }
            return true;
        }
        // All other damage returns false without reaching the superclass handler.
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_(TRADE_SCHEMA_TAG, this.cachedTradeSchema);
        if (this.cachedTradeOwner != null) tag.m_128362_(TRADE_OWNER_TAG, this.cachedTradeOwner);
        // Seeds are stored as a count plus one string per index, "MerchantSeedStock0" and up.
        tag.m_128405_("MerchantSeedStockCount", this.merchantSeedStock.size());
        for (int i = 0; i < this.merchantSeedStock.size(); i++) {
            tag.m_128359_("MerchantSeedStock" + i, this.merchantSeedStock.get(i).toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.cachedTradeSchema = tag.m_128451_(TRADE_SCHEMA_TAG);
        // Absent owner leaves the cache empty, so the next interaction rebuilds.
        this.cachedTradeOwner = tag.m_128403_(TRADE_OWNER_TAG) ? tag.m_128342_(TRADE_OWNER_TAG) : null;
        this.merchantSeedStock.clear();
        // Saves from older schemas keep no seed picks, so new ones are rolled on the next rebuild.
        if (this.cachedTradeSchema < TRADE_SCHEMA_VERSION) return;
        // Count is clamped to the range 0 to 3, so a corrupt or negative value cannot read past
        // three entries.
        int count = Math.min(3, Math.max(0, tag.m_128451_("MerchantSeedStockCount")));
        for (int i = 0; i < count; i++) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("MerchantSeedStock" + i));
            // Unparsable strings are dropped; surviving ids are checked against the registry in
            // addRandomSeedOffers.
            if (id != null) this.merchantSeedStock.add(id);
        }
    }

    @Override
    protected void m_8058_(MerchantOffer offer) {}

    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob otherParent) { return null; }

    public boolean m_142066_() { return false; }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Movement blends over 5 ticks between walking and idling.
        controllers.add(new AnimationController<>(this, MOVEMENT_CONTROLLER, 5, this::mainAnimation));
        // Stops by default and plays TRADE only when triggerAnim is called with TRADE_TRIGGER
        // during interaction.
        controllers.add(new AnimationController<>(this, ACTION_CONTROLLER, 0, state -> PlayState.STOP)
                .triggerableAnim(TRADE_TRIGGER, TRADE));
    }

    private PlayState mainAnimation(AnimationState<MysteriousMerchantEntity> state) {
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return this.animationCache; }

    @Override
    public String getGeoAssetName() { return "mysterious_merchant"; }

    @Override
    public float getModelYawOffset() { return 0.0F; }

    @Override
    protected SoundEvent m_7515_() { return SoundEvents.f_12582_; }

    @Override
    protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12587_; }

    @Override
    protected SoundEvent m_5592_() { return SoundEvents.f_12583_; }

    /**
     * Structure search settings for one stone: display name, target dimension, structure tag,
     * search radius in chunks, and base coin price.
     */
    private record StructureDestination(String name, ResourceKey<Level> dimension, TagKey<Structure> tag,
                                        int radiusChunks, int basePrice) {}
}
