// Stand-in for Minecraft 1.20.1: not the real Villager; declares only what the mod uses.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.trading.MerchantOffer;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** updateTrades: the stand-in holds no vanilla trade tables, so the offers stay as given */
    @Override
    protected void m_7604_() {
    }

    /** rewardTradeXp: the stand-in keeps no villager experience */
    @Override
    protected void m_8058_(MerchantOffer offer) {
    }

    private VillagerData villagerData = new VillagerData();

    /** setVillagerData */
    public void m_34375_(VillagerData data) {
        // Unlike Minecraft, a profession change keeps the old offers.
        this.villagerData = data;
    }

    /** getVillagerData */
    public VillagerData m_7141_() {
        return villagerData;
    }
}
