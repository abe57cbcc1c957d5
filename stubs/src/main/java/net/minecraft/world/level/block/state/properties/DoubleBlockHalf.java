// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER
}
