// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: what the buyer pays, what they get, and how often it has been used. */
public class MerchantOffer {
    private final ItemStack cost;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemStack cost, ItemStack result, int maxUses) {
        this.cost = cost;
        this.result = result;
        this.maxUses = maxUses;
    }

    public int getUses() {
        return uses;
    }

    public void increaseUses() {
        uses++;
    }

    public void resetUses() {
        uses = 0;
    }

    @Override
    public String toString() {
        return cost + " -> " + result + " (" + uses + "/" + maxUses + " uses)";
    }
}
