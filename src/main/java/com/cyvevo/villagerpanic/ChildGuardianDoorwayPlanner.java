/*
 * Picks a spot beside a doorway where a child villager waits so its guardian can pass through. The
 * door comes from the guardian's panic data, or from the child's if the guardian has none. Each
 * position is classed into one of four sides of the door by its dominant horizontal axis. The
 * child must be on the guardian's side, and the guardian's target must lie elsewhere. Candidates 2
 * to 3 blocks out on that side are filtered by door proximity, reservations, standing validity and
 * path length, then scored. A target already held in the YIELDING_AT_DOOR phase is kept while it
 * still passes the same checks.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.pathfinder.Path;

public final class ChildGuardianDoorwayPlanner {
    /**
     * 16 is the squared horizontal distance, so the guardian must be within 4 blocks of the door.
     */
    private static final int DOOR_APPROACH_RADIUS_SQUARED = 16;
    private static final int DOOR_YIELD_DISTANCE = 3;
    private static final int DOOR_YIELD_PATH_NODE_LIMIT = 48;

    private ChildGuardianDoorwayPlanner() {
    }
    /**
     * Returns empty in several cases: the guardian has no panic data, no door is known, or the
     * guardian is over 4 blocks from the door. It is also empty when the two villagers are on
     * different sides, or the guardian has no target.
     */
    public static Optional<BlockPos> findYieldTarget(ServerLevel level, Villager child, Villager guardian,
            VillagerPanicData childData) {
        Optional<VillagerPanicData> optionalGuardianData = VillagerPanicRegistry.get(guardian);
        if (optionalGuardianData.isEmpty()) {
            return Optional.empty();
        }
        VillagerPanicData guardianData = optionalGuardianData.get();
        BlockPos door = guardianData.getUsedDoor();
        if (door == null) {
            door = childData.getUsedDoor();
        }
        if (door == null || horizontalDistanceSquared(guardian.blockPosition(), door) > DOOR_APPROACH_RADIUS_SQUARED) {
            return Optional.empty();
        }

        int guardianSide = doorwaySide(guardian.blockPosition(), door);
        int childSide = doorwaySide(child.blockPosition(), door);
        // When the guardian stands in the door's column (side 0), the child's side is used
        // instead.
        if (guardianSide == 0) {
            guardianSide = childSide;
        }
        // Both villagers in the door column, or on opposite sides, leaves no side to yield on.
        if (guardianSide == 0 || (childSide != 0 && childSide != guardianSide)) {
            return Optional.empty();
        }
        BlockPos guardianTarget = guardianData.getTarget();
        if (guardianTarget == null) {
            return Optional.empty();
        }
        int targetSide = doorwaySide(guardianTarget, door);
        // A guardian target on the guardian's own side means the guardian is not crossing the
        // door, so the child need not step aside.
        if (targetSide != 0 && targetSide == guardianSide) {
            return Optional.empty();
        }

        // Side codes become a unit vector: ±1 points along X and ±2 along Z.
        int sideX = switch (guardianSide) {
            case 1 -> 1;
            case -1 -> -1;
            default -> 0;
        };
        int sideZ = switch (guardianSide) {
            case 2 -> 1;
            case -2 -> -1;
            default -> 0;
        };
        // The lateral axis is perpendicular to the side vector. For side 1, (1,0) gives a lateral
        // of (0,-1).
        int lateralX = sideZ;
        int lateralZ = -sideX;
        // Reusing a still-valid yield spot keeps the child from switching spots between calls.
        BlockPos existing = ChildGuardianRuntimeState.getFollowTarget(child.getUUID());
        if (ChildGuardianRuntimeState.getPhase(child.getUUID()) == CowardChildDependency.ChildPhase.YIELDING_AT_DOOR
                && isUsableYieldTarget(level, child, guardian, childData, existing, guardianSide)) {
            return Optional.of(existing);
        }

        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // Distance 3 is scanned first, and only a strictly higher score replaces the best, so ties
        // favour farther and earlier candidates.
        for (int distance = DOOR_YIELD_DISTANCE; distance >= 2; distance--) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                for (int yOffset = -1; yOffset <= 1; yOffset++) {
                    // Example: door (10,64,10), side 1, distance 3, lateral -1 gives (13,
                    // 64+yOffset, 11).
                    BlockPos candidate = door.offset(sideX * distance + lateralX * lateral, yOffset,
                            sideZ * distance + lateralZ * lateral).immutable();
                    if (isNearRememberedDoor(candidate, guardian, childData)
                            || ShelterReservationRegistry.isReservedByOther(child, candidate)
                            || !ShelterTargetFinder.isValidStandingPosition(level, child, candidate)) {
                        continue;
                    }
                    int pathNodeCount = 0;
                    // Standing on the candidate already counts as a zero-node path.
                    if (!child.blockPosition().equals(candidate)) {
                        Path path = child.getNavigation().createPath(candidate, 1);
                        if (path == null || !path.canReach() || path.getNodeCount() > DOOR_YIELD_PATH_NODE_LIMIT) {
                            continue;
                        }
                        pathNodeCount = path.getNodeCount();
                    }
                    // Fewer path nodes score higher, along with nearness to the child (0.25 per
                    // squared block) and distance from the door (0.15 per squared block). Example:
                    // 6 nodes, 1 from the child, 9 from the door gives -6 - 0.25 + 1.35 = -4.9.
                    double score = -pathNodeCount;
                    score -= horizontalDistanceSquared(candidate, child.blockPosition()) * 0.25;
                    score += horizontalDistanceSquared(candidate, door) * 0.15;
                    if (score > bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Near means a squared horizontal distance of at most 2, which includes diagonal neighbours,
     * and at most 1 block of height difference.
     */
    public static boolean isNearRememberedDoor(BlockPos candidate, Villager guardian, VillagerPanicData childData) {
        BlockPos door = rememberedDoor(guardian, childData);
        if (door == null) {
            return false;
        }
        int dx = candidate.getX() - door.getX();
        int dz = candidate.getZ() - door.getZ();
        int dy = Math.abs(candidate.getY() - door.getY());
        return dx * dx + dz * dz <= 2 && dy <= 1;
    }

    /**
     * Applies the candidate-loop filters again, plus a check that the target still lies on the
     * guardian's current side.
     */
    private static boolean isUsableYieldTarget(ServerLevel level, Villager child, Villager guardian,
            VillagerPanicData childData, BlockPos target, int guardianSide) {
        BlockPos door = rememberedDoor(guardian, childData);
        if (target == null || door == null || doorwaySide(target, door) != guardianSide
                || isNearRememberedDoor(target, guardian, childData)
                || ShelterReservationRegistry.isReservedByOther(child, target)
                || !ShelterTargetFinder.isValidStandingPosition(level, child, target)) {
            return false;
        }
        if (child.blockPosition().equals(target)) {
            return true;
        }
        Path path = child.getNavigation().createPath(target, 1);
        return path != null && path.canReach() && path.getNodeCount() <= DOOR_YIELD_PATH_NODE_LIMIT;
    }

    /**
     * Uses the guardian's door when its registered data has one. An absent registration or a null
     * door both fall back to the child's door.
     */
    private static BlockPos rememberedDoor(Villager guardian, VillagerPanicData childData) {
        return VillagerPanicRegistry.get(guardian).map(VillagerPanicData::getUsedDoor).orElse(childData.getUsedDoor());
    }

    /**
     * Ties between the axes go to X. For example, dx=2, dz=-2 gives 1, and dx=0, dz=-3 gives -2.
     */
    private static int doorwaySide(BlockPos position, BlockPos door) {
        int dx = position.getX() - door.getX();
        int dz = position.getZ() - door.getZ();
        if (dx == 0 && dz == 0) {
            return 0;
        }
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? 1 : -1;
        }
        return dz >= 0 ? 2 : -2;
    }

    private static int horizontalDistanceSquared(BlockPos first, BlockPos second) {
        int dx = first.getX() - second.getX();
        int dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }
}
