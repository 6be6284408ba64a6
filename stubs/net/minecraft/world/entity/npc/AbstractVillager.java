// Stand-in for Minecraft 1.20.1: not the real AbstractVillager; declares only what the mod uses.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public abstract class AbstractVillager extends AgeableMob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /** offers: made on first use by updateTrades */
    protected MerchantOffers f_35261_;
    private Player tradingPlayer;

    /** getOffers */
    public MerchantOffers m_6616_() {
        if (f_35261_ == null) {
            f_35261_ = new MerchantOffers();
            m_7604_();
        }
        return f_35261_;
    }

    /** updateTrades */
    protected abstract void m_7604_();

    /** rewardTradeXp */
    protected abstract void m_8058_(MerchantOffer offer);

    /** setTradingPlayer */
    public void m_7189_(Player player) {
        tradingPlayer = player;
    }

    /** getTradingPlayer */
    public Player m_7962_() {
        return tradingPlayer;
    }

    /** isTrading */
    public boolean m_35306_() {
        return tradingPlayer != null;
    }

    /** notifyTrade: uses the offer up once and rewards the trade */
    public void m_6996_(MerchantOffer offer) {
        // Unlike Minecraft, no trade advancement is triggered and the ambient sound timer is not
        // reset.
        offer.m_45374_();
        m_8058_(offer);
    }

    /** openTradingScreen: the stand-in has no merchant menu; the player stays the trading player */
    public void m_45301_(Player player, Component title, int level) {
        m_7189_(player);
    }
}
