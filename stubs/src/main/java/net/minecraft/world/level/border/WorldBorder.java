// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** The fixed square border of the stand-in world. */
public class WorldBorder {
    private static final int MAX_SIZE = 29999984;

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() >= -MAX_SIZE && pos.getX() < MAX_SIZE && pos.getZ() >= -MAX_SIZE && pos.getZ() < MAX_SIZE;
    }
}
