/*
 * Position checks and a search for placing a child villager next to its guardian, indoors or in
 * the open. The structural checks reject positions at the world's height limits, in unloaded
 * chunks, outside the border, or with fluid at foot or head height. A follow target must also
 * avoid the guardian's column, stay within 3 blocks of it horizontally and keep away from the
 * remembered door. The search scans rings around the guardian and keeps the best-scoring reachable
 * spot. A separate check lets the child stop where it is once a one-node path to its stored target
 * has finished.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.pathfinder.Path;

final class ChildGuardianShelterPlanner {
    private ChildGuardianShelterPlanner() {
    }

    /**
     * Adds a grounded requirement on top of the structural interior check.
     */
    static boolean isCurrentInteriorPositionSafe(ServerLevel level, Villager villager, BlockPos position) {
        return villager.onGround()
                && isCurrentInteriorPositionStructurallySafe(level, villager, position);
    }

    static boolean isCurrentInteriorPositionStructurallySafe(ServerLevel level, Villager villager, BlockPos position) {
        // The Y bounds keep both the position and the head block above it inside the buildable
        // range.
        if (position.getY() <= level.getMinBuildHeight() || position.getY() >= level.getMaxBuildHeight() - 1
                || !level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position)
                || !level.getFluidState(position).isEmpty() || !level.getFluidState(position.above()).isEmpty()) {
            return false;
        }
        return ShelterTargetFinder.isEnclosedInterior(level, villager, position);
    }

    /**
     * Structural shelter check: in bounds, dry, roofed and standing on a solid floor.
     * Reservations are not considered.
     */
    static boolean isStructurallyShelteredPosition(ServerLevel level, BlockPos position) {
        // Here sheltering is decided by sky visibility rather than the enclosure check. The floor
        // counts as solid if it has any non-empty collision shape.
        if (position.getY() <= level.getMinBuildHeight() || position.getY() >= level.getMaxBuildHeight() - 1
                || !level.hasChunkAt(position) || !level.getWorldBorder().isWithinBounds(position)
                || !level.getFluidState(position).isEmpty() || !level.getFluidState(position.above()).isEmpty()
                || level.canSeeSky(position)) {
            return false;
        }
        BlockPos floorPosition = position.below();
        return !level.getBlockState(floorPosition).getCollisionShape(level, floorPosition).isEmpty();
    }

    /**
     * A rejection for standing in the guardian's column is also reported to the debug recorder.
     * The 3*3 limit allows offsets such as (2,2), which is 8, but rejects (3,1), which is 10.
     */
    static boolean isUsableFollowTarget(ServerLevel level, Villager child, Villager guardian,
            VillagerPanicData childData, BlockPos target, boolean requireInterior) {
        if (target == null) {
            return false;
        }
        if (isGuardianOccupiedTarget(target, guardian)) {
            VillagerPanicDebugRecorder.observeGuardianOccupiedTargetRejected(child, guardian, target,
                    "FOLLOW_TARGET_VALIDATION");
            return false;
        }
        if (horizontalDistanceSquared(target, guardian.blockPosition()) > 3 * 3) {
            return false;
        }
        if (ChildGuardianDoorwayPlanner.isNearRememberedDoor(target, guardian, childData)) {
            return false;
        }
        return requireInterior
                ? ShelterTargetFinder.isSafeInteriorPosition(level, child, target)
                : ShelterTargetFinder.isValidStandingPosition(level, child, target);
    }

    /**
     * Accepts the child's current position after a one-node navigation to the stored
     * positioning target has finished, revalidating that position instead of trusting
     * the finished path alone.
     */
    static boolean canAcceptCurrentPositionAfterCompletedShortNavigation(ServerLevel level, Villager child,
            Villager guardian, VillagerPanicData childData, CowardChildDependency.ChildPhase previousPhase,
            BlockPos storedTarget, BlockPos pursuedTarget, boolean requireInterior) {
        // Applies only in interior mode, right after the POSITIONING_NEAR_GUARDIAN phase, when the
        // pursued target is the stored one and still usable.
        if (!requireInterior
                || previousPhase != CowardChildDependency.ChildPhase.POSITIONING_NEAR_GUARDIAN
                || storedTarget == null || !storedTarget.equals(pursuedTarget)
                || !isUsableFollowTarget(level, child, guardian, childData, pursuedTarget, true)) {
            return false;
        }
        Path path = child.getNavigation().getPath();
        // Navigation must be done, with a finished, reachable single-node path. Both the path's
        // target and the navigation target must equal the stored target.
        if (!child.getNavigation().isDone() || path == null || !path.isDone() || !path.canReach()
                || path.getNodeCount() != 1
                || !storedTarget.equals(path.getTarget())
                || !storedTarget.equals(child.getNavigation().getTargetPos())) {
            return false;
        }

        BlockPos current = child.blockPosition().immutable();
        BlockPos guardianPosition = guardian.blockPosition();
        // The child may rest up to 1 block away from the stored target by Manhattan distance, for
        // example one step off in X. Both its spot and the stored target must be free of other
        // villagers' reservations. The guardian's own spot must also pass the structural interior
        // check.
        if (manhattanDistance(current, storedTarget) > 1
                || horizontalDistanceSquared(current, guardianPosition) > 3 * 3
                || isGuardianOccupiedTarget(current, guardian)
                || ShelterReservationRegistry.isReservedByOther(child, current)
                || ShelterReservationRegistry.isReservedByOther(child, storedTarget)
                || !isCurrentInteriorPositionSafe(level, child, current)
                || !isCurrentInteriorPositionStructurallySafe(level, guardian, guardianPosition)) {
            return false;
        }

        // The stored target, the child's spot and the guardian's spot must each be enclosed. Both
        // villagers must also share the accepted target's region.
        ShelterTargetFinder.EnclosedInteriorRegionResult regions =
                ShelterTargetFinder.inspectEnclosedInteriorRegions(level, child, storedTarget, current, guardianPosition);
        return regions.acceptedEnclosed()
                && regions.childEnclosed()
                && regions.guardianEnclosed()
                && regions.childSharesAcceptedRegion()
                && regions.guardianSharesAcceptedRegion();
    }

    /**
     * Radius counts rings by the larger of the X and Z offsets: 8 cells at radius 1 and 16 at
     * radius 2. Over three Y levels that is at most 72 candidates, each needing a path of at most
     * 64 nodes.
     */
    static Optional<BlockPos> findReachablePositionNearGuardian(ServerLevel level, Villager child, Villager guardian,
            VillagerPanicData childData, boolean requireInterior) {
        BlockPos center = guardian.blockPosition();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int radius = 1; radius <= 2; radius++) {
            for (int yOffset = -1; yOffset <= 1; yOffset++) {
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                        // Skips inner cells so that each radius visits only its own ring.
                        if (Math.max(Math.abs(xOffset), Math.abs(zOffset)) != radius) {
                            continue;
                        }
                        BlockPos candidate = center.offset(xOffset, yOffset, zOffset).immutable();
                        if (isGuardianOccupiedTarget(candidate, guardian)
                                || ChildGuardianDoorwayPlanner.isNearRememberedDoor(candidate, guardian, childData)
                                || ShelterReservationRegistry.isReservedByOther(child, candidate)) {
                            continue;
                        }
                        boolean valid = requireInterior
                                ? ShelterTargetFinder.isSafeInteriorPosition(level, child, candidate)
                                : ShelterTargetFinder.isValidStandingPosition(level, child, candidate);
                        if (!valid) {
                            continue;
                        }
                        Path path = child.getNavigation().createPath(candidate, 1);
                        if (path == null || !path.canReach() || path.getNodeCount() > 64) {
                            continue;
                        }
                        // Example: a 4-node path, 2 squared blocks from the guardian and 4 from
                        // the child, scores -2 - 0.5 - 0.4 = -2.9. Ties keep the earlier
                        // candidate, so radius 1 wins.
                        double score = -path.getNodeCount() * 0.5;
                        score -= horizontalDistanceSquared(candidate, center) * 0.25;
                        score -= horizontalDistanceSquared(candidate, child.blockPosition()) * 0.1;
                        if (score > bestScore) {
                            bestScore = score;
                            best = candidate;
                        }
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * A target counts as occupied when it is in the guardian's column and within one block of its
     * height. A null target or guardian is never occupied.
     */
    static boolean isGuardianOccupiedTarget(BlockPos target, Villager guardian) {
        if (target == null || guardian == null) {
            return false;
        }
        BlockPos guardianPosition = guardian.blockPosition();
        return target.getX() == guardianPosition.getX()
                && target.getZ() == guardianPosition.getZ()
                && Math.abs(target.getY() - guardianPosition.getY()) <= 1;
    }

    private static int horizontalDistanceSquared(BlockPos first, BlockPos second) {
        int dx = first.getX() - second.getX();
        int dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    private static int manhattanDistance(BlockPos first, BlockPos second) {
        return Math.abs(first.getX() - second.getX())
                + Math.abs(first.getY() - second.getY())
                + Math.abs(first.getZ() - second.getZ());
    }

}
