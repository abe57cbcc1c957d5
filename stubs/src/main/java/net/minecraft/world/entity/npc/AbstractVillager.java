// Stand-in for Minecraft's net.minecraft.world.entity.npc.AbstractVillager: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A mob that trades: its offers, made on first use, and the player trading with it. */
public abstract class AbstractVillager extends AgeableMob {
    private Player tradingPlayer;
    private MerchantOffers offers;

    protected AbstractVillager(Level level, float width, float height, float maxHealth, double movementSpeed) {
        super(level, width, height, maxHealth, movementSpeed);
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player tradingPlayer) {
        this.tradingPlayer = tradingPlayer;
    }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades(offers);
        }
        return offers;
    }

    /** Fills a new offer list. */
    protected abstract void updateTrades(MerchantOffers offers);
}
