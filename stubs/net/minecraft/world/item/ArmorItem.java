// Stand-in for Minecraft 1.20.1: not the real ArmorItem; declares only what the mod uses.
package net.minecraft.world.item;

/**
 * Keeps only the material and type; unlike the game's ArmorItem, it adds no armour attribute
 * modifiers.
 */
public class ArmorItem extends Item {
    public enum Type {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS;

        /** getSlot */
        public net.minecraft.world.entity.EquipmentSlot m_266308_() {
            return switch (this) {
                case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
                case CHESTPLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
                case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
                case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
            };
        }
    }

    private final ArmorMaterial material;
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }


}
