// Stand-in for Minecraft 1.20.1: not the real Item; declares only what the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionHand;
import net.minecraft.network.chat.Component;
import java.util.List;
import java.util.IdentityHashMap;
import net.minecraft.world.food.FoodProperties;

public class Item implements ItemLike {
    /** The block item of each block, filled as block items are made. */
    private static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    /** The settings the item was made with. */
    protected final Properties properties;
    private final Set<TagKey<Item>> tags = new HashSet<>();
    private String fallbackName;

    public Item() {
        this(new Properties());
    }

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        int stackLimit = 64;
        int durability;

        public int maxStackSize = 64;

        public int maxDamage;

        public FoodProperties foodProperties;

        /**
         * Null until set; vanilla starts at COMMON.
         */
        public Rarity rarity;

        /** stacksTo */
        public Properties m_41487_(int maxStackSize) {
            if (maxDamage > 0) {
                throw new RuntimeException("Unable to have damage AND stack.");
            }
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** durability */
        public Properties m_41503_(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        /** rarity */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /** food */
        public Properties m_41489_(FoodProperties food) {
            this.foodProperties = food;
            return this;
        }
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** getDefaultInstance */
    public ItemStack m_7968_() {
        return getDefaultInstance();
    }

    /** The stand-in's count limit of one stack. */
    public int stackLimit() {
        return properties.durability > 0 ? 1 : properties.stackLimit;
    }

    /** The stand-in's maximum damage; 0 for items that do not wear. */
    public int durability() {
        return properties.durability;
    }

    /** Puts the item in a tag (the stand-in has no tag data files). */
    public Item withTag(TagKey<Item> tag) {
        tags.add(tag);
        return this;
    }

    /** Whether the item was put in the tag. */
    public boolean isInTag(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    /** Names a vanilla item that is not in the item registry. */
    public Item named(String name) {
        this.fallbackName = name;
        return this;
    }

    /** The registry path of the item, or its given name. */
    public String displayName() {
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
        return key != null ? key.m_135815_() : fallbackName != null ? fallbackName : getClass().getSimpleName();
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return properties.maxStackSize;
    }

    /** The block item made for a block, or air when none was. */
    public static Item byBlock(Block block) {
        Item item = BY_BLOCK.get(block);
        return item != null ? item : Items.f_41852_;
    }

    static void registerBlockItem(Block block, Item item) {
        BY_BLOCK.put(block, item);
    }

    @Override
    public String toString() {
        // Gives namespace and path, or "null" when unregistered; vanilla gives only the path.
        return String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this));
    }

    /** Item tag contents: what the stand-in's data packs would put in each tag. */
    private static final Map<net.minecraft.tags.TagKey<Item>, java.util.Set<Item>> TAGS = new java.util.HashMap<>();

    /** Puts an item in a tag. */
    public static void addToTag(net.minecraft.tags.TagKey<Item> tag, Item item) {
        TAGS.computeIfAbsent(tag, key -> java.util.Collections.newSetFromMap(new IdentityHashMap<>())).add(item);
    }

    /** Whether a tag holds the item. */
    public static boolean isInTag(net.minecraft.tags.TagKey<Item> tag, Item item) {
        java.util.Set<Item> items = TAGS.get(tag);
        return items != null && items.contains(item);
    }

    /*
     * The host calls the SRG-named methods; each one's default runs the plainly named form, so a
     * subclass may override either name and be called.
     */

    /** appendHoverText */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        appendHoverText(stack, level, tooltip, flag);
    }

    public void appendHoverText(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** use */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return use(level, player, hand);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_41472_()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // An edible item is eaten when the player is hungry, may always eat it, or cannot be hurt.
        if (player.m_150110_().f_35934_ || properties.foodProperties.canAlwaysEat() || player.m_36324_().m_38721_()) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19100_(stack);
    }

    /** useOn */
    public InteractionResult m_6225_(UseOnContext context) {
        return useOn(context);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** interactLivingEntity */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** inventoryTick */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        inventoryTick(stack, level, entity, slot, selected);
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** getUseDuration */
    public int m_8105_(ItemStack stack) {
        return getUseDuration(stack);
    }

    public int getUseDuration(ItemStack stack) {
        // Always 32 for food here; vanilla gives fast food 16.
        return properties.foodProperties != null ? 32 : 0;
    }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) {
        return getUseAnimation(stack);
    }

    public UseAnim getUseAnimation(ItemStack stack) {
        return properties.foodProperties != null ? UseAnim.EAT : UseAnim.NONE;
    }

    /** finishUsingItem */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        return finishUsingItem(stack, level, entity);
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Eating feeds a player and takes one from the stack, except from a creative player's.
        if (m_41472_() && entity instanceof Player player) {
            // Vanilla also applies the food's effects and plays the eating sounds; this stub only
            // feeds.
            player.m_36324_().m_38707_(properties.foodProperties.nutrition(), properties.foodProperties.saturationModifier());
        }
        if (m_41472_() && !(entity instanceof Player player && player.m_150110_().f_35937_)) {
            stack.m_41774_(1);
        }
        return stack;
    }

    /** onUseTick */
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    /** releaseUsing */
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeCharged) {
    }

    /** getName */
    public Component m_7626_(ItemStack stack) {
        return getName(stack);
    }

    public Component getName(ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return Component.m_237115_(id == null ? "item.unknown" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'));
    }

    /** isFoil */
    public boolean m_5812_(ItemStack stack) {
        // Always false here; vanilla shows the glint when the stack is enchanted.
        return false;
    }

    /** isBarVisible */
    public boolean m_142522_(ItemStack stack) {
        return stack.m_41768_();
    }

    /** isEdible */
    public boolean m_41472_() {
        return properties.foodProperties != null;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public boolean canBeDepleted() {
        return properties.maxDamage > 0;
    }

    /** Forge: the stack's max damage. */
    public int getMaxDamage(ItemStack stack) {
        return properties.maxDamage;
    }

    /** Forge: whether the stack takes damage. */
    public boolean isDamageable(ItemStack stack) {
        return canBeDepleted();
    }

    /** Forge: client extensions (renderers); the server side ignores them. */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
    }

    /** Forge */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return !oldStack.equals(newStack);
    }

    /** Forge */
    public boolean shouldCauseBlockBreakReset(ItemStack oldStack, ItemStack newStack) {
        return !ItemStack.m_41656_(oldStack, newStack);
    }

    /** Forge: false keeps the item from being dropped. */
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return true;
    }

    /** Forge: the armour texture, or null for the material's. */
    public String getArmorTexture(ItemStack stack, Entity entity, net.minecraft.world.entity.EquipmentSlot slot, String type) {
        return null;
    }

    /** getDescriptionId, for a stack */
    public String m_5671_(ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unknown" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** hurtEnemy: what the item does to a creature it hits; true when it did something */
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        return false;
    }
}
