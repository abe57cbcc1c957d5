// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.PositionTracker: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    Vec3 currentPosition();

    BlockPos currentBlockPosition();
}
