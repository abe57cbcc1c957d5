/*
 * Turns the distance between a child villager and its guardian into plan records: an action, a
 * target block, a speed and whether to look at the guardian. The methods only compute plans and
 * issue no movement; the child's distance picks the tier, and a child that is too close may be
 * given a spot to step away to.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

final class ChildGuardianFollowPlanner {
    /**
     * 2.56 is 1.6 squared, so the child stops within 1.6 blocks of the guardian.
     */
    private static final double FOLLOW_STOP_DISTANCE_SQUARED = 2.56;
    private static final double TOO_CLOSE_DISTANCE_SQUARED = 1.0;
    /**
     * 16 is 4 squared; beyond 4 blocks the faster catch-up speed is used.
     */
    private static final double FAST_CATCH_UP_DISTANCE_SQUARED = 16.0;
    private static final double CATCH_UP_SPEED = 1.35;
    private static final double FOLLOW_SPEED = 1.25;
    private static final double SEPARATION_SPEED = 1.05;

    private ChildGuardianFollowPlanner() {
    }

    /**
     * Always targets the guardian's current block at catch-up speed. Whether the child is already
     * within bond distance is decided by GuardianBondController.
     */
    static BondApproachPlan planBondApproach(Villager child, Villager guardian) {
        return new BondApproachPlan(GuardianBondController.isWithinBondDistance(child, guardian),
                guardian.blockPosition().immutable(), CATCH_UP_SPEED);
    }

    static boolean requiresCatchUpBeforeStationaryHandoff(Villager child, Villager guardian) {
        return child.distanceToSqr(guardian) > FOLLOW_STOP_DISTANCE_SQUARED;
    }

    /**
     * Tiers by squared distance: under 1 block, the child steps to a reachable non-interior spot
     * near the guardian without looking at it. Up to 1.6 it stops, up to 4 it follows at 1.25, and
     * beyond that at 1.35. For example, 3 blocks is 9 squared, which gives speed 1.25.
     */
    static FollowPlan planMovingGuardianFollow(ServerLevel level, Villager child, Villager guardian,
            VillagerPanicData childData, BlockPos guardianPosition) {
        double distanceSquared = child.distanceToSqr(guardian);
        if (distanceSquared < TOO_CLOSE_DISTANCE_SQUARED) {
            Optional<BlockPos> separation = ChildGuardianShelterPlanner.findReachablePositionNearGuardian(
                    level, child, guardian, childData, false);
            if (separation.isPresent()) {
                return new FollowPlan(FollowAction.MOVE, separation.get(),
                        SEPARATION_SPEED, false);
            }
        }
        // A too-close child with no separation spot reaches this branch, since under 1 block is
        // also within 1.6, and is told to stop.
        if (distanceSquared <= FOLLOW_STOP_DISTANCE_SQUARED) {
            return new FollowPlan(FollowAction.STOP, guardianPosition, 0.0, true);
        }
        double speed = distanceSquared > FAST_CATCH_UP_DISTANCE_SQUARED
                ? CATCH_UP_SPEED
                : FOLLOW_SPEED;
        return new FollowPlan(FollowAction.MOVE, guardianPosition, speed, true);
    }

    enum FollowAction {
        MOVE,
        STOP
    }

    record BondApproachPlan(boolean withinBondDistance, BlockPos target, double speed) {
    }

    record FollowPlan(FollowAction action, BlockPos target, double speed, boolean lookAtGuardian) {
    }
}
