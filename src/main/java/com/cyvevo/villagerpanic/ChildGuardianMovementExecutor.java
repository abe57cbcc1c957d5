/*
 * Sends the child's movement and stop requests through VillagerPanicDebugRecorder, tagged with
 * this class's call label.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;

final class ChildGuardianMovementExecutor {
    private ChildGuardianMovementExecutor() {
    }

    static void moveTo(Villager child, BlockPos target, double speed) {
        // Adds 0.5 on X and Z to aim at the block's centre; Y stays at the block's base.
        VillagerPanicDebugRecorder.moveTo(child, "ChildGuardianMovementExecutor#moveTo",
                target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
    }

    static void stop(Villager child) {
        VillagerPanicDebugRecorder.stopNavigation(child, "ChildGuardianMovementExecutor#stop");
    }
}
