// Stand-in for Minecraft 1.20.1: not the real Player; only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.core.GlobalPos;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.EquipmentSlot;
import com.mojang.authlib.GameProfile;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.InteractionHand;

/** A player, known by name. */
public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(net.minecraft.world.entity.EntityType.f_20532_, level);
        this.name = name;
    }

    /** getScoreboardName */
    public String getScoreboardName() {
        return name;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
    }
    private boolean creative;

    /** displayClientMessage: the stand-in shows action-bar text like a chat message */
    public void m_5661_(Component message, boolean actionBar) {
        m_213846_(message);
    }

    /** isCreative */
    public boolean m_7500_() {
        return creative;
    }

    /** Switches creative mode (the stand-in's game mode). */
    public void setCreative(boolean value) {
        creative = value;
    }
    private GlobalPos lastDeathLocation;

    /** die: remembers where, for getLastDeathLocation, unless the death was cancelled */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (m_9236_() != null && m_21224_()) {
            lastDeathLocation = GlobalPos.m_122643_(m_9236_().m_46472_(), m_20183_());
        }
    }

    /** dropEquipment: the whole inventory falls where the player died, gathered with the death's drops */
    @Override
    protected void m_5907_() {
        // Unlike Minecraft, the keepInventory rule and Curse of Vanishing are ignored, so every
        // stack drops.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            m_19983_(inventory.m_8016_(slot));
        }
    }

    /** getLastDeathLocation */
    public Optional<GlobalPos> m_219759_() {
        return Optional.ofNullable(lastDeathLocation);
    }

    private final Inventory inventory = new Inventory(this);

    /** inventoryMenu */
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory, true, this);

    /** containerMenu: the menu the player has open, the inventory menu when no other is */
    public AbstractContainerMenu f_36096_ = f_36095_;

    private int nextContainerCounter;

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** The next menu id (1 to 100, then round again), as the server numbers opened menus. */
    public int nextContainerId() {
        nextContainerCounter = nextContainerCounter % 100 + 1;
        return nextContainerCounter;
    }

    /** closeContainer */
    public void m_6915_() {
        if (f_36096_ != null) {
            f_36096_.m_6877_(this);
        }
        f_36096_ = f_36095_;
    }

    private final Abilities abilities = new Abilities();

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            case FEET -> inventory.f_35975_.set(0, stack);
            case LEGS -> inventory.f_35975_.set(1, stack);
            case CHEST -> inventory.f_35975_.set(2, stack);
            case HEAD -> inventory.f_35975_.set(3, stack);
        }
    }

    /** drop: throws a stack in front of the player */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || m_9236_() == null) {
            return null;
        }
        // Unlike Minecraft, the item gets no throw speed and stays where it appears.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrowerName) {
            item.m_32052_(m_20148_());
        }
        m_9236_().m_7967_(item);
        return item;
    }

    private int menuCounter;

    /** openMenu: the provider's menu becomes the open one. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) {
            return java.util.OptionalInt.empty();
        }
        if (f_36096_ != null) {
            f_36096_.m_6877_(this);
        }
        // Unlike Minecraft, this counter is kept apart from nextContainerId's, so the two can hand
        // out the same id.
        menuCounter = menuCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(menuCounter, inventory, this);
        if (menu == null) {
            return java.util.OptionalInt.empty();
        }
        f_36096_ = menu;
        return java.util.OptionalInt.of(menuCounter);
    }

    /** getItemInHand, by its plain name (some mod files call it so) */
    public ItemStack getItemInHand(InteractionHand hand) {
        return m_21120_(hand);
    }

    public Abilities getAbilities() {
        return m_150110_();
    }
    private final ItemCooldowns cooldowns = new ItemCooldowns();

    /** getCooldowns */
    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    /** A player's tick also runs its item cooldown clock. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.tick();
        inventory.tick();
    }

    /** mayUseItemAt: no build limits or claims in the stand-in. */
    public boolean m_36204_(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        // Minecraft refuses when mayBuild is off unless the item's adventure tag allows the block;
        // this stub always allows.
        return true;
    }

    /** Plain name some mod files call. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, ItemStack stack) {
        return m_36204_(pos, face, stack);
    }

    private final FoodData foodData = new FoodData();

    private GameProfile gameProfile;

    /** getFoodData */
    public FoodData m_36324_() {
        return foodData;
    }

    /** getGameProfile: the player's name with an id drawn from it */
    public GameProfile m_36316_() {
        if (gameProfile == null) {
            gameProfile = new GameProfile(m_20148_(), getScoreboardName());
        }
        return gameProfile;
    }

    /** causeFoodExhaustion */
    public void m_36399_(float amount) {
        if (!abilities.f_35934_) {
            foodData.m_38703_(amount);
        }
    }

    /** getAttackStrengthScale: the stand-in keeps no attack cooldown, so every swing is full */
    public float m_36403_(float partialTick) {
        return 1.0F;
    }

    /** stopSleepInBed */
    public void m_6145_(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        // Unlike Minecraft, the sleeping position and sleep timer are left as they are.
        m_20124_(net.minecraft.world.entity.Pose.STANDING);
    }

    /** tickDeath: a dead player stays in its level (the stand-in has no respawn screen to leave it for) */
    @Override
    protected void m_6153_() {
        f_20919_++;
    }

    /** experienceLevel */
    public int f_36078_;

    /** giveExperienceLevels: never below zero */
    public void m_6756_(int levels) {
        f_36078_ = Math.max(0, f_36078_ + levels);
    }

    /** getFoodData, by its plain name */
    public FoodData getFoodData() {
        return m_36324_();
    }

    private boolean spectator;

    /** isSpectator */
    public boolean m_5833_() {
        return spectator;
    }

    /** Switches spectator mode (the stand-in's game mode). */
    public void setSpectator(boolean value) {
        spectator = value;
    }

    /**
     * hasCorrectToolForDrops: a block that needs no tool drops for anyone; one that does drops for
     * a held digging tool (pickaxe, axe, shovel or hoe)
     */
    public boolean m_36298_(net.minecraft.world.level.block.state.BlockState state) {
        if (!state.m_60834_()) {
            return true;
        }
        net.minecraft.world.item.Item held = m_21205_().m_41720_();
        // Unlike Minecraft, tool tier and block kind are not checked, so any such tool counts.
        return held instanceof net.minecraft.world.item.PickaxeItem || held instanceof net.minecraft.world.item.AxeItem
                || held instanceof net.minecraft.world.item.ShovelItem || held instanceof net.minecraft.world.item.HoeItem;
    }

    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory = new net.minecraft.world.inventory.PlayerEnderChestContainer();

    /** getEnderChestInventory */
    public net.minecraft.world.inventory.PlayerEnderChestContainer m_36327_() {
        return enderChestInventory;
    }

    /** getScoreboardName */
    public String m_6302_() {
        return getScoreboardName();
    }

    private final java.util.Map<Object, Integer> stats = new java.util.HashMap<>();

    /** awardStat of a custom stat: counts it up by one */
    public void m_36220_(net.minecraft.resources.ResourceLocation stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    /** awardStat: counts it up by one */
    public void m_36246_(net.minecraft.stats.Stat<?> stat) {
        stats.merge(stat, 1, Integer::sum);
    }

    /** awardStat, by its plain name */
    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        m_36246_(stat);
    }

    /** canEat: when hungry, invulnerable, or the food may be eaten anyway */
    public boolean canEat(boolean canAlwaysEat) {
        return abilities.f_35934_ || canAlwaysEat || foodData.m_38721_();
    }
}
