// Stand-in for Minecraft's net.minecraft.world.InteractionResult: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL
}
