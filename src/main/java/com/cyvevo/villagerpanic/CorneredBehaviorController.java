/*
 * Drives one villager, on the server, while it is cornered by a player. Each handle call first
 * checks the threat. It can send the villager back to hiding, let it resume fleeing, or keep it
 * cornered. A cornered villager searches once for a retreat spot it can reserve, scrambles through
 * the plan's waypoints using MoveControl and jumps, then moves slowly onto an exact destination
 * while watching the player. The retreat target and the attempted flag live in VillagerPanicData,
 * while the waypoints, index and destination are only in memory, so after a reset the plan is
 * rebuilt from the stored target. The ImmediateEscapeAttempt callback comes from the owner.
 */
package com.cyvevo.villagerpanic;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.phys.Vec3;

final class CorneredBehaviorController {
    /**
     * Route and vision checks run every fifth tick, staggered by entity id.
     */
    private static final long ROUTE_CHECK_INTERVAL_TICKS = 5L;
    private static final double RETREAT_SPEED = 0.80;
    private static final double PRECISE_POSITION_SPEED = 0.55;
    /**
     * 0.15 squared, so the villager has arrived when it is within 0.15 blocks of the precise
     * destination.
     */
    private static final double RETREAT_ARRIVAL_DISTANCE_SQUARED = 0.0225;

    private final Villager villager;
    private final RediscoveryController rediscoveryController;
    private final ImmediateEscapeAttempt immediateEscapeAttempt;
    private List<Vec3> retreatWaypoints = List.of();
    private int retreatWaypointIndex;
    /**
     * Null means no plan is loaded in memory, even if data still holds a retreat target.
     */
    private Vec3 retreatDestination;

    CorneredBehaviorController(
            Villager villager,
            RediscoveryController rediscoveryController,
            ImmediateEscapeAttempt immediateEscapeAttempt
    ) {
        this.villager = villager;
        this.rediscoveryController = rediscoveryController;
        this.immediateEscapeAttempt = immediateEscapeAttempt;
    }

    /**
     * Clears only the in-memory plan. The target stored in data survives, so the next handle call
     * rebuilds the plan through recreatePlan.
     */
    void resetRuntimeState() {
        retreatWaypoints = List.of();
        retreatWaypointIndex = 0;
        retreatDestination = null;
    }

    void handle(ServerLevel level, VillagerPanicData data, long gameTime) {
        ServerPlayer threateningPlayer = rediscoveryController.findThreateningPlayer(level, data);
        // With no threatening player, a dead one, or a spectator, the retreat ends and the
        // villager goes back to hiding.
        if (threateningPlayer == null || !threateningPlayer.isAlive() || threateningPlayer.isSpectator()) {
            stopRetreat(data);
            PanicStateController.returnCorneredToHiding(villager, gameTime);
            return;
        }
        // Route decisions are expensive and vision checks may perform raycasts. Re-evaluate them from
        // staggered intervals, but leave the active retreat state alone on non-evaluation ticks.
        boolean routeCheckTick = (gameTime + villager.getId()) % ROUTE_CHECK_INTERVAL_TICKS == 0L;
        if (routeCheckTick) {
            // Beyond 8 blocks, or once the threat can't be detected, the villager claims its
            // current block and goes back to hiding.
            boolean playerStillPresent = villager.distanceToSqr(threateningPlayer) <= RediscoveryController.DETECTION_DISTANCE_SQUARED
                    && rediscoveryController.canDetectThreat(level, threateningPlayer);
            if (!playerStillPresent) {
                stopRetreat(data);
                // The villager's current block is reserved in the registry before it returns to
                // hiding.
                ShelterReservationRegistry.reserve(villager, villager.blockPosition());
                PanicStateController.returnCorneredToHiding(villager, gameTime);
                return;
            }

            // The doorway is looked up only while none is recorded, and later checks reuse it.
            if (data.getUsedDoor() == null) {
                rediscoveryController.findNearestWoodenDoor(level, threateningPlayer)
                        .ifPresent(data::setUsedDoor);
            }
            // If the player no longer blocks the doorway, the retreat is dropped and fleeing is
            // tried again. Only when resuming succeeds and the immediate escape attempt then
            // returns false is the villager put back into the cornered state. If resuming fails,
            // nothing else happens this tick.
            if (!rediscoveryController.isPlayerBlockingUsedDoorway(data, threateningPlayer)) {
                stopRetreat(data);
                if (PanicStateController.resumeFleeing(villager, gameTime)
                        && !immediateEscapeAttempt.attempt(level, data, threateningPlayer, gameTime)) {
                    PanicStateController.enterCornered(villager, gameTime);
                }
                return;
            }
        }

        BlockPos retreatTarget = data.getCorneredRetreatTarget();
        // The flag is set before searching, so a failed search or a refused reservation is not
        // retried. The villager then just stands and faces the player.
        if (retreatTarget == null && !data.hasAttemptedCorneredRetreat()) {
            data.markCorneredRetreatAttempted();
            var optionalPlan = CorneredRetreatFinder.findRetreatPlan(
                    level,
                    villager,
                    null,
                    threateningPlayer.blockPosition(),
                    data.getUsedDoor()
            );
            if (optionalPlan.isPresent()) {
                CorneredRetreatFinder.RetreatPlan plan = optionalPlan.get();
                // The plan is applied only when the registry grants its target. Otherwise the
                // target stays null.
                if (ShelterReservationRegistry.reserve(villager, plan.target())) {
                    applyRetreatPlan(data, plan, gameTime);
                }
            }
            retreatTarget = data.getCorneredRetreatTarget();
        }
        // Without a retreat target the villager stays put and faces the player.
        if (retreatTarget == null) {
            VillagerPanicDebugRecorder.stopNavigation(villager, "CorneredBehaviorController");
            faceThreateningPlayer(threateningPlayer);
            return;
        }

        // A stored target with no destination in memory means runtime state was reset, so the plan
        // is rebuilt. If that fails, the target is cleared and marked attempted, so no new search
        // follows.
        if (retreatDestination == null) {
            var recreatedPlan = CorneredRetreatFinder.recreatePlan(
                    level,
                    villager,
                    retreatTarget,
                    threateningPlayer.blockPosition(),
                    data.getUsedDoor()
            );
            if (recreatedPlan.isEmpty()) {
                stopRetreat(data);
                data.markCorneredRetreatAttempted();
                faceThreateningPlayer(threateningPlayer);
                return;
            }
            applyRetreatPlan(data, recreatedPlan.get(), gameTime);
        }

        // A waypoint counts as reached within 0.3 blocks horizontally (0.09 is 0.3 squared) and
        // 0.38 vertically. The loop can skip several reached waypoints in one tick, then steers
        // toward the first unreached one and returns.
        while (retreatWaypointIndex < retreatWaypoints.size()) {
            Vec3 waypoint = retreatWaypoints.get(retreatWaypointIndex);
            double horizontalDistanceSquared = horizontalDistanceSquared(villager.position(), waypoint);
            double verticalDifference = Math.abs(villager.getY() - waypoint.y);
            if (horizontalDistanceSquared <= 0.09 && verticalDifference <= 0.38) {
                retreatWaypointIndex++;
                continue;
            }
            driveScrambleWaypoint(level, threateningPlayer, waypoint, gameTime);
            return;
        }

        // Once every waypoint is passed, the villager moves slowly onto the exact destination and
        // stops within 0.15 blocks.
        double distanceToPrecisePositionSquared = villager.position().distanceToSqr(retreatDestination);
        if (distanceToPrecisePositionSquared <= RETREAT_ARRIVAL_DISTANCE_SQUARED) {
            VillagerPanicDebugRecorder.stopNavigation(villager, "CorneredBehaviorController");
            faceThreateningPlayer(threateningPlayer);
            return;
        }
        VillagerPanicDebugRecorder.stopNavigation(villager, "CorneredBehaviorController");
        VillagerPanicDebugRecorder.moveControlTo(villager, "CorneredBehaviorController", retreatDestination.x, retreatDestination.y, retreatDestination.z, PRECISE_POSITION_SPEED);
        // A jump is requested when the destination is more than 0.2 blocks higher or rests on
        // carpet, and only while the villager is on the ground.
        boolean precisePositionNeedsStep = retreatDestination.y > villager.getY() + 0.2 || isCarpetSurface(level, retreatDestination);
        if (precisePositionNeedsStep && villager.onGround()) {
            VillagerPanicDebugRecorder.requestJump(villager, "CorneredBehaviorController");
        }
        trackThreateningPlayerWithHead(threateningPlayer);
    }

    /**
     * Stores the target in data and loads a copy of the waypoints from the start. recordProgress
     * stamps the villager's position and the time at the moment the plan begins.
     */
    private void applyRetreatPlan(VillagerPanicData data, CorneredRetreatFinder.RetreatPlan plan, long gameTime) {
        data.setCorneredRetreatTarget(plan.target());
        retreatWaypoints = List.copyOf(plan.waypoints());
        retreatWaypointIndex = 0;
        retreatDestination = plan.destination();
        data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), gameTime);
    }

    private void driveScrambleWaypoint(ServerLevel level, ServerPlayer threateningPlayer, Vec3 waypoint, long gameTime) {
        // Steer straight at the waypoint with MoveControl instead of pathing, and hop up steps,
        // onto carpets, and periodically over obstacles when close enough.
        VillagerPanicDebugRecorder.stopNavigation(villager, "CorneredBehaviorController");
        VillagerPanicDebugRecorder.moveControlTo(villager, "CorneredBehaviorController", waypoint.x, waypoint.y, waypoint.z, RETREAT_SPEED);
        double horizontalDistanceSquared = horizontalDistanceSquared(villager.position(), waypoint);
        boolean upwardStep = waypoint.y > villager.getY() + 0.2;
        boolean carpetStep = isCarpetSurface(level, waypoint);
        // A periodic hop, every 8 ticks staggered by id, while more than about 0.32 blocks away.
        // All jumps also require being on the ground and within 1.5 blocks horizontally.
        boolean obstaclePaceJump = horizontalDistanceSquared > 0.10 && (gameTime + villager.getId()) % 8L == 0L;
        if (villager.onGround() && horizontalDistanceSquared <= 1.5 * 1.5 && (upwardStep || carpetStep || obstaclePaceJump)) {
            VillagerPanicDebugRecorder.requestJump(villager, "CorneredBehaviorController");
        }
        trackThreateningPlayerWithHead(threateningPlayer);
    }

    private boolean isCarpetSurface(ServerLevel level, Vec3 position) {
        // Samples just below the given height, so a point on top of a carpet lands in the carpet's
        // own block.
        BlockPos surfacePosition = BlockPos.containing(position.x, position.y - 0.01, position.z);
        return level.getBlockState(surfacePosition).getBlock() instanceof CarpetBlock;
    }

    private double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double differenceX = first.x - second.x;
        double differenceZ = first.z - second.z;
        return differenceX * differenceX + differenceZ * differenceZ;
    }

    private void stopRetreat(VillagerPanicData data) {
        VillagerPanicDebugRecorder.stopNavigation(villager, "CorneredBehaviorController");
        resetRuntimeState();
        ShelterReservationRegistry.release(villager);
        data.setCorneredRetreatTarget(null);
    }

    /**
     * Turns only the head yaw and the pitch, leaving body rotation to movement. The constant
     * converts radians to degrees, and subtracting 90 maps atan2's angle to Minecraft yaw. A
     * player straight along +Z gives atan2 = 90°, so the yaw is 0.
     */
    private void trackThreateningPlayerWithHead(ServerPlayer threateningPlayer) {
        double differenceX = threateningPlayer.getX() - villager.getX();
        double differenceY = threateningPlayer.getEyeY() - villager.getEyeY();
        double differenceZ = threateningPlayer.getZ() - villager.getZ();
        double horizontalDistance = Math.sqrt(differenceX * differenceX + differenceZ * differenceZ);
        float facingYaw = (float)(Math.atan2(differenceZ, differenceX) * 57.29577951308232) - 90.0F;
        float facingPitch = (float)-(Math.atan2(differenceY, horizontalDistance) * 57.29577951308232);
        villager.setYHeadRot(facingYaw);
        villager.setXRot(facingPitch);
    }

    /**
     * Used while standing still, so it also sets the main and body yaw, points the look control at
     * the player and resets the unhappy counter.
     */
    private void faceThreateningPlayer(ServerPlayer threateningPlayer) {
        villager.setUnhappyCounter(0);
        villager.getLookControl().setLookAt(threateningPlayer, 30.0F, 30.0F);
        double differenceX = threateningPlayer.getX() - villager.getX();
        double differenceY = threateningPlayer.getEyeY() - villager.getEyeY();
        double differenceZ = threateningPlayer.getZ() - villager.getZ();
        double horizontalDistance = Math.sqrt(differenceX * differenceX + differenceZ * differenceZ);
        float facingYaw = (float)(Math.atan2(differenceZ, differenceX) * 57.29577951308232) - 90.0F;
        float facingPitch = (float)-(Math.atan2(differenceY, horizontalDistance) * 57.29577951308232);
        villager.setYRot(facingYaw);
        villager.setYBodyRot(facingYaw);
        villager.setYHeadRot(facingYaw);
        villager.setXRot(facingPitch);
    }

    @FunctionalInterface
    interface ImmediateEscapeAttempt {
        boolean attempt(
                ServerLevel level,
                VillagerPanicData data,
                ServerPlayer threateningPlayer,
                long gameTime
        );
    }
}
