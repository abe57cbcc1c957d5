// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.material;

/** The stand-in world has no fluids: every position holds EMPTY. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
