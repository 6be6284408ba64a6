// Stand-in for Forge: not the real ForgeSpawnEggItem; declares only what the mod uses.
package net.minecraftforge.common;

import net.minecraft.world.item.Item;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.EntityType;
import java.util.function.Supplier;
import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {

    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    /** Forge's form: the entity type is looked up late, through a supplier. */
    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(null, backgroundColor, highlightColor, properties);
        this.typeSupplier = type;
    }

    @Override
    protected EntityType<? extends Mob> getDefaultType() {
        return typeSupplier.get();
    }
}
