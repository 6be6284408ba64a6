// Stand-in for Minecraft 1.20.1: not the real TieredItem; declares only what the mod uses.
package net.minecraft.world.item;

public class TieredItem extends Item {

    private final Tier tier;


    public TieredItem(Tier tier, Item.Properties properties) {
        // Durability is not taken from the tier, unlike Minecraft.
        super(properties);
        this.tier = tier;
    }

    /** getTier */
    public Tier m_43314_() {
        return tier;
    }
}
