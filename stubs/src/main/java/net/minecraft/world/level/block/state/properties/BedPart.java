// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
