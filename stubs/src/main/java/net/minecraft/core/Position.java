// Stand-in for Minecraft's net.minecraft.core.Position: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
