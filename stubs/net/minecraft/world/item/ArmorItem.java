// Stand-in for Minecraft 1.20.1: not the real ArmorItem; declares only what the mod uses.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public enum Type {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS
    }

    private final ArmorMaterial material;
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }


}
