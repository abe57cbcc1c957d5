// Stand-in for Minecraft's net.minecraft.world.item.Item: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.item;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
