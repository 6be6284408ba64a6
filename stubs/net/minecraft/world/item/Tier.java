// Stand-in for Minecraft 1.20.1: not the real Tier; declares only what the mod uses.
package net.minecraft.world.item;

public interface Tier {
    /** getLevel: 0 wood and gold, 1 stone, 2 iron, 3 diamond, 4 netherite */
    int m_6604_();

    /** getAttackDamageBonus: what the tier adds to a weapon's attack damage */
    default float m_6631_() {
        // Defaults to 0 here; Minecraft's Tier leaves this abstract.
        return 0.0F;
    }
}
