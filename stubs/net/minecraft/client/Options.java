// Stand-in for Minecraft 1.20.1: not the real Options; declares only what the mod uses.
package net.minecraft.client;

/** The client options the mod reads. */
public class Options {
    /** hideGui */
    public boolean f_92062_;
    /** keyShift (sneak): the grimoire's use reads it as the menu modifier */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    /** keyInventory */
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /** keyUse */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
}
