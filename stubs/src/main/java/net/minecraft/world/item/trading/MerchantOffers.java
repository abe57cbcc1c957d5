// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A villager's list of trades. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
}
