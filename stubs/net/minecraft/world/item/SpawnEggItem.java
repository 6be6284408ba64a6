// Stand-in for Minecraft 1.20.1: not the real SpawnEggItem; declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {

    private final EntityType<? extends Mob> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }


    /** The entity type this egg spawns. */
    protected EntityType<? extends Mob> getDefaultType() {
        return defaultType;
    }
}
