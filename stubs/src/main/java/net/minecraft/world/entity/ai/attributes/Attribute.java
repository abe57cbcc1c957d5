// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;
    private final double defaultValue;

    public Attribute(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
