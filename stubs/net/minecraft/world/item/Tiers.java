// Stand-in for Minecraft 1.20.1: not the real Tiers; declares only what the mod uses.
package net.minecraft.world.item;

public enum Tiers implements Tier {
    WOOD(0),
    STONE(1),
    IRON(2),
    DIAMOND(3),
    GOLD(0),
    NETHERITE(4);

    private final int level;

    Tiers(int level) {
        this.level = level;
    }

    /** getLevel */
    @Override
    public int m_6604_() {
        return level;
    }

    /** getAttackDamageBonus: for the vanilla tiers, the same as their level (diamond adds 3) */
    @Override
    public float m_6631_() {
        return level;
    }
}
