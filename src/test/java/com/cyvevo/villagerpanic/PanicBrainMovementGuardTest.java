/*
 * Checks that PanicBrainMovementGuard.afterVillagerTick cancels movement the vanilla brain set up,
 * but only for a villager with a FLEEING panic record. Two villagers are built the same way and
 * differ only in whether the registry holds a record for them.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.npc.Villager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanicBrainMovementGuardTest {
    @TempDir
    Path configDir;

    /**
     * Places a villager at a block centre, adds it to the level, and gives it both a WALK_TARGET
     * memory (speed 0.5, close-enough distance 1) and a live navigation path to the centre of
     * walkTarget. Both things the guard may clear therefore start out set.
     */
    static Villager walkingVillager(ServerLevel level, BlockPos walkTarget) {
        Villager villager = new Villager(level);
        villager.setPos(0.5, 64, 0.5);
        level.addFreshEntity(villager);
        villager.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(walkTarget, 0.5F, 1));
        villager.getNavigation().moveTo(walkTarget.getX() + 0.5, walkTarget.getY(), walkTarget.getZ() + 0.5, 0.5);
        return villager;
    }

    @Test
    void undoesTheBrainsWalkOnlyForAPanickingVillager() {
        ServerLevel level = StandInGame.level(configDir);
        BlockPos stroll = new BlockPos(6, 64, 0);
        Villager panicking = walkingVillager(level, stroll);
        Villager calm = walkingVillager(level, stroll);
        // Only this villager gets a record; the calm one is never registered.
        VillagerPanicRegistry.getOrCreate(panicking).enterState(PanicState.FLEEING, 0L);

        PanicBrainMovementGuard.afterVillagerTick(panicking);
        PanicBrainMovementGuard.afterVillagerTick(calm);

        assertFalse(panicking.getBrain().getMemory(MemoryModuleType.WALK_TARGET).isPresent());
        assertTrue(panicking.getNavigation().isDone());
        assertTrue(calm.getBrain().getMemory(MemoryModuleType.WALK_TARGET).isPresent());
        assertEquals(stroll, calm.getNavigation().getTargetPos());
        assertFalse(calm.getNavigation().isDone());
    }
}
