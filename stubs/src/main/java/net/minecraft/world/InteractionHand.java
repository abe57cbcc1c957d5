// Stand-in for Minecraft's net.minecraft.world.InteractionHand: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
