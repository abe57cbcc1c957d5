package com.cyvevo.villagerpanic;

import java.util.Optional;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;

/**
 * Runs after a villager's whole tick: goals, navigation, then the brain. The escape goal clears the
 * brain's walk, look and job-site memories before the brain runs, so the brain can set them again in
 * the same tick. For a panicking villager those memories are erased once more, and a path the brain
 * started toward its own walk target is stopped through the mod's movement calls, so the escape goal
 * owns the villager's movement. A calm villager is left to its brain.
 */
final class PanicBrainMovementGuard {
    private PanicBrainMovementGuard() {
    }

    static void afterVillagerTick(Villager villager) {
        if (!VillagerPanicRegistry.get(villager).map(VillagerPanicData::isPanicking).orElse(false)) {
            return;
        }

        Brain<Villager> brain = villager.getBrain();
        Optional<WalkTarget> walkTarget = brain.getMemory(MemoryModuleType.WALK_TARGET);
        brain.eraseMemory(MemoryModuleType.WALK_TARGET);
        brain.eraseMemory(MemoryModuleType.LOOK_TARGET);
        brain.eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);

        if (walkTarget.isPresent() && walkTarget.get().getTarget().currentBlockPosition()
                .equals(villager.getNavigation().getTargetPos())) {
            VillagerPanicDebugRecorder.stopNavigation(villager, "PanicBrainMovementGuard");
        }
    }
}
