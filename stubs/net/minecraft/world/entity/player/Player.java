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

/** A player, known by name. */
public abstract class Player extends LivingEntity {
    private final String name;

    protected Player(Level level, String name) {
        super(null, level);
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

    /** Switches the stand-in player's creative mode. */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }
    private GlobalPos lastDeathLocation;

    /** die: remembers where, for getLastDeathLocation */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (m_9236_() != null) {
            lastDeathLocation = GlobalPos.m_122643_(m_9236_().m_46472_(), m_20183_());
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
}
