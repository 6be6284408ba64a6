// Stand-in for Minecraft 1.20.1: not the real ItemStack; declares only what the mod uses.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** A count of one item, with an optional tag. */
public class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: AIR for an empty stack */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is: the item is in the tag (tags hold no items in the stand-in unless something adds them). */
    public boolean m_204117_(net.minecraft.tags.TagKey<Item> tagKey) {
        return Item.isInTag(tagKey, m_41720_());
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        if (this != f_41583_) {
            this.count = count;
        }
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().properties.maxStackSize;
    }

    /** isStackable */
    public boolean m_41753_() {
        return m_41741_() > 1 && !m_41768_();
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getTag: null when none */
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** setTag */
    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int count) {
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** split: takes up to amount off this stack into a new one. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack split = m_41777_();
        split.m_41764_(taken);
        m_41774_(taken);
        return split;
    }

    /** getHoverName: the custom name if set, else the item's description id. */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", 8)) {
            // Reads the name as literal text; Minecraft parses it as JSON text.
            return Component.m_237113_(display.m_128461_("Name"));
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        return Component.m_237115_(id == null ? "item.unknown" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'));
    }

    /** getTooltipLines: the stack's name, then its item's hover text, then what ItemTooltipEvent's handlers add */
    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        // Minecraft also adds enchantment and attribute lines before the event.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines, flag));
        return lines;
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        return tag != null && tag.m_128441_("display") && tag.m_128469_("display").m_128441_("Name");
    }

    /** isDamageableItem */
    public boolean m_41763_() {
        return !m_41619_() && m_41776_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** setDamageValue */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().properties.maxDamage;
    }

    /** isEnchanted */
    public boolean m_41793_() {
        return tag != null && tag.m_128441_("Enchantments");
    }

    /** getRarity */
    public Rarity m_41791_() {
        // Ignores the item's rarity; enchanted stacks in Minecraft go from COMMON or UNCOMMON to
        // RARE and from RARE to EPIC.
        return m_41793_() ? Rarity.RARE : Rarity.COMMON;
    }

    /** matches: same item, count and tag */
    public static boolean m_41728_(ItemStack first, ItemStack second) {
        if (first.m_41619_() && second.m_41619_()) {
            return true;
        }
        return first.m_41613_() == second.m_41613_() && m_150942_(first, second);
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_() && Objects.equals(first.m_41782_() ? first.tag : null, second.m_41782_() ? second.tag : null);
    }

    /** isSameItem */
    public static boolean m_41656_(ItemStack first, ItemStack second) {
        return first.m_41720_() == second.m_41720_();
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    /** getTagElement */
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (!m_41784_().m_128425_(key, 10)) {
            m_41784_().m_128365_(key, new CompoundTag());
        }
        return tag.m_128469_(key);
    }

    /** isDamaged */
    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    /** hurtAndBreak: wears the stack; at its max damage it breaks (shrinks by one) and onBreak runs. */
    public <T extends net.minecraft.world.entity.LivingEntity> void m_41622_(int amount, T entity, java.util.function.Consumer<T> onBreak) {
        // Unlike Minecraft, this wears the stack on the client side and for creative players too,
        // and Unbreaking never skips damage.
        if (!m_41763_() || amount <= 0) {
            return;
        }
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBreak.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128359_("Name", name.getString());
        return this;
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    /** of: reads a stack saved by save; an unknown item gives the empty stack. */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(in.m_128461_("id")));
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) {
            stack.tag = in.m_128469_("tag").m_6426_();
        }
        return stack;
    }

    /* Plain names some mod files call; each is the SRG member of the same meaning. */

    public Item getItem() {
        return m_41720_();
    }

    public boolean isEmpty() {
        return m_41619_();
    }

    public boolean hasTag() {
        return m_41782_();
    }

    public CompoundTag getTag() {
        return m_41783_();
    }

    public CompoundTag getOrCreateTag() {
        return m_41784_();
    }

    public int getCount() {
        return m_41613_();
    }

    public void shrink(int amount) {
        m_41774_(amount);
    }

    public int getDamageValue() {
        return m_41773_();
    }

    public void setDamageValue(int damage) {
        m_41721_(damage);
    }

    /** Forge routes the max damage through the item, which may read the stack. */
    public int getMaxDamage() {
        return m_41720_().getMaxDamage(this);
    }

    public <T extends net.minecraft.world.entity.LivingEntity> void hurtAndBreak(int amount, T entity, java.util.function.Consumer<T> onBreak) {
        m_41622_(amount, entity, onBreak);
    }

    /** Plain name some mod files call. */
    public boolean is(Item item) {
        return m_150930_(item);
    }

    /** getUseDuration: how long the item can be held in use */
    public int m_41779_() {
        return m_41619_() ? 0 : m_41720_().m_8105_(this);
    }

    /** enchant: adds the enchantment at a level to the stack's "Enchantments" list */
    public void m_41663_(net.minecraft.world.item.enchantment.Enchantment enchantment, int level) {
        CompoundTag root = m_41784_();
        if (!root.m_128441_("Enchantments")) {
            root.m_128365_("Enchantments", new net.minecraft.nbt.ListTag());
        }
        net.minecraft.nbt.ListTag list = root.m_128437_("Enchantments", net.minecraft.nbt.Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", enchantment.id());
        // Stored as an int; Minecraft stores the enchantment level as a short.
        entry.m_128405_("lvl", level);
        list.add(entry);
    }

    /** resetHoverName: removes the custom name, and the display tag once it is empty. */
    public void m_41787_() {
        CompoundTag display = m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
            if (display.m_128456_()) {
                tag.m_128473_("display");
            }
        }
        if (tag != null && tag.m_128456_()) {
            tag = null;
        }
    }

    /** isItemEnabled: the stand-in's items need no feature beyond vanilla */
    public boolean m_246617_(net.minecraft.world.flag.FeatureFlagSet enabledFeatures) {
        // Tests for the vanilla flag only; Minecraft asks the item which features it requires.
        return m_41619_() || enabledFeatures.contains("vanilla");
    }
}
