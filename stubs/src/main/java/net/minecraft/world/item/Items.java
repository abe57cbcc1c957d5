// Stand-in for Minecraft's net.minecraft.world.item.Items: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item STICK = new Item("stick");
    public static final Item EGG = new Item("egg");
    public static final Item SNOWBALL = new Item("snowball");
    public static final Item EMERALD = new Item("emerald");
    public static final Item WHEAT = new Item("wheat");

    private Items() {
    }
}
