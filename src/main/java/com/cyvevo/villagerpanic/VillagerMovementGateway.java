/*
 * Wraps the villager's navigation, move control, speed, motion and jump control in package-private
 * static methods, so code in this package drives movement through one place. Each method only
 * forwards its arguments to the matching call on the villager.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

public final class VillagerMovementGateway {
    private VillagerMovementGateway() {}

    /**
     * Returns whatever the navigation returns, which reports whether a path was started.
     */
    static boolean moveTo(Villager villager, double x, double y, double z, double speed) {
        return villager.getNavigation().moveTo(x, y, z, speed);
    }

    static boolean moveTo(Villager villager, Entity target, double speed) {
        return villager.getNavigation().moveTo(target, speed);
    }

    static void stop(Villager villager) {
        villager.getNavigation().stop();
    }

    static void setMoveControlWantedPosition(Villager villager, double x, double y, double z, double speed) {
        villager.getMoveControl().setWantedPosition(x, y, z, speed);
    }

    static void setMobSpeed(Villager villager, float speed) {
        villager.setSpeed(speed);
    }

    static void setDeltaMovement(Villager villager, double x, double y, double z) {
        villager.setDeltaMovement(x, y, z);
    }

    static void requestJump(Villager villager) {
        villager.getJumpControl().jump();
    }
}
