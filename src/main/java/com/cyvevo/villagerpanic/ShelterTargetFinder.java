/*
 * Picks a block where a villager can stand inside an enclosed space away from a threat, and
 * returns it only if the villager's navigation can reach it. findShelterTarget gathers nearby home
 * POIs and then other POIs as anchors. addCandidatesAroundAnchor turns the blocks around each
 * anchor into scored candidates. findShelterTarget then walks the candidates best-first, running a
 * flood-fill enclosure scan and a path query on each until fixed budgets run out. Candidate
 * filtering reads ShelterReservationRegistry, and one shared checked-position set keeps each block
 * from being scored twice.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

public final class ShelterTargetFinder {

    private static final int SHELTER_SEARCH_RADIUS = 96;
    private static final int MAX_HOMES_TO_CHECK = 48;
    private static final int MAX_SECONDARY_POIS_TO_CHECK = 96;
    private static final int HOME_CANDIDATE_RADIUS = 1;
    private static final int SECONDARY_CANDIDATE_RADIUS = 2;
    private static final int SECONDARY_VERTICAL_RANGE = 1;
    /**
     * Together with MAX_PATH_CHECKS, this caps the costly verification loop at 128 enclosure scans
     * and 24 path queries per call, whichever limit is reached first.
     */
    private static final int MAX_ENCLOSURE_CHECKS = 128;
    private static final int MAX_PATH_CHECKS = 24;
    private static final int MAX_PATH_NODES = 300;
    private static final int HOUSE_OCCUPANCY_RADIUS = 4;
    private static final int HOUSE_OCCUPANCY_VERTICAL_RANGE = 3;
    private static final int INTERIOR_SCAN_HORIZONTAL_RADIUS = 6;
    private static final int INTERIOR_SCAN_VERTICAL_RADIUS = 4;
    private static final int MAX_INTERIOR_SCAN_BLOCKS = 160;
    /**
     * Added to every candidate around a home anchor, so beds outrank other POIs unless the
     * distance terms outweigh 180 points.
     */
    private static final double HOME_PREFERENCE_BONUS = 180.0;
    /**
     * Subtracted once per reservation counted near the anchor, so a single reservation (900)
     * outweighs the home bonus and pushes occupied houses below empty ones.
     */
    private static final double HOUSE_OCCUPANCY_PENALTY = 900.0;

    private ShelterTargetFinder() {
    }

    public static Optional<BlockPos> findShelterTarget(ServerLevel level, Villager villager, BlockPos threatPosition) {
        return findShelterTarget(level, villager, threatPosition, null);
    }

    /**
     * Returns empty when no candidate passes every check within the budgets. A non-null
     * excludedTarget removes every block within two blocks horizontally and one vertically of it.
     */
    public static Optional<BlockPos> findShelterTarget(ServerLevel level, Villager villager, BlockPos threatPosition, BlockPos excludedTarget) {
        BlockPos villagerPosition = villager.blockPosition();

        // Takes home POIs of any occupancy and keeps the nearest 48 by horizontal distance. The
        // positions are made immutable because they are stored in sets and lists.
        List<BlockPos> homes = level.getPoiManager()
                .findAll(
                        poiType -> poiType.is(PoiTypes.HOME),
                        position -> true,
                        villagerPosition,
                        SHELTER_SEARCH_RADIUS,
                        PoiManager.Occupancy.ANY
                )
                .sorted(Comparator.comparingDouble(position -> horizontalDistanceSquared(position, villagerPosition)))
                .limit(MAX_HOMES_TO_CHECK)
                .map(BlockPos::immutable)
                .toList();

        // The secondary query excludes exactly these positions, so a home beyond the nearest 48
        // can still appear as a secondary anchor.
        Set<BlockPos> homePositions = new HashSet<>(homes);
        List<BlockPos> secondaryPoiAnchors = level.getPoiManager()
                .findAll(
                        poiType -> true,
                        position -> !homePositions.contains(position),
                        villagerPosition,
                        SHELTER_SEARCH_RADIUS,
                        PoiManager.Occupancy.ANY
                )
                .sorted(Comparator.comparingDouble(position -> horizontalDistanceSquared(position, villagerPosition)))
                .limit(MAX_SECONDARY_POIS_TO_CHECK)
                .map(BlockPos::immutable)
                .toList();

        List<ShelterCandidate> candidates = new ArrayList<>();
        // This set is shared across all anchors, so a block is evaluated only for the first anchor
        // that reaches it. Homes run first, so a block shared with a secondary anchor keeps the
        // home bonus.
        Set<BlockPos> checkedPositions = new HashSet<>();

        // Radius 1 with vertical range 0 gives the eight blocks around each bed at the bed's own
        // Y.
        for (BlockPos bedPosition : homes) {
            addCandidatesAroundAnchor(
                    level,
                    villager,
                    threatPosition,
                    villagerPosition,
                    bedPosition,
                    HOME_CANDIDATE_RADIUS,
                    0,
                    HOME_PREFERENCE_BONUS,
                    excludedTarget,
                    checkedPositions,
                    candidates
            );
        }

        // Radius 2 with vertical range 1 gives 5*5*3 - 1 = 74 blocks around each other POI, with
        // no bonus.
        for (BlockPos poiPosition : secondaryPoiAnchors) {
            addCandidatesAroundAnchor(
                    level,
                    villager,
                    threatPosition,
                    villagerPosition,
                    poiPosition,
                    SECONDARY_CANDIDATE_RADIUS,
                    SECONDARY_VERTICAL_RANGE,
                    0.0,
                    excludedTarget,
                    checkedPositions,
                    candidates
            );
        }

        // Sorts highest preliminary score first, so the limited enclosure and path checks go to
        // the most promising blocks.
        candidates.sort(Comparator.comparingDouble(ShelterCandidate::score).reversed());

        BlockPos bestReachableTarget = null;
        double bestReachableScore = Double.NEGATIVE_INFINITY;
        int enclosureChecks = 0;
        int pathChecks = 0;

        for (ShelterCandidate candidate : candidates) {
            // The limits are tested before each candidate. pathChecks grows only for candidates
            // that pass the enclosure scan, so 24 enclosed candidates end the loop even if fewer
            // than 128 were scanned.
            if (enclosureChecks >= MAX_ENCLOSURE_CHECKS || pathChecks >= MAX_PATH_CHECKS) {
                break;
            }

            enclosureChecks++;
            if (!isEnclosedInterior(level, villager, candidate.position())) {
                continue;
            }

            pathChecks++;
            // Accuracy 1 lets the path end within one block of the target. An unreachable path, or
            // one longer than 300 nodes, drops the candidate.
            Path path = villager.getNavigation().createPath(candidate.position(), 1);
            if (path == null || !path.canReach() || path.getNodeCount() > MAX_PATH_NODES) {
                continue;
            }

            // Each path node costs 0.25, so a candidate scored 100 with a 40-node path ends at 90.
            // The loop keeps going after a hit because a lower preliminary score can still win: 99
            // with a 2-node path gives 98.5.
            double finalScore = candidate.score() - path.getNodeCount() * 0.25;
            if (finalScore > bestReachableScore) {
                bestReachableScore = finalScore;
                bestReachableTarget = candidate.position();
            }
        }

        return Optional.ofNullable(bestReachableTarget);
    }

    /**
     * Scores every block in the box around anchorPosition that survives the filters and appends it
     * to candidates. Each block is marked in checkedPositions even when it is rejected.
     */
    private static void addCandidatesAroundAnchor(
            ServerLevel level,
            Villager villager,
            BlockPos threatPosition,
            BlockPos villagerPosition,
            BlockPos anchorPosition,
            int horizontalRadius,
            int verticalRange,
            double sourceBonus,
            BlockPos excludedTarget,
            Set<BlockPos> checkedPositions,
            List<ShelterCandidate> candidates
    ) {
        // Counted once per anchor, with a 4-block horizontal and 3-block vertical range; the same
        // count penalises every candidate of this anchor.
        int nearbyReservations = ShelterReservationRegistry.countReservationsNear(
                anchorPosition,
                HOUSE_OCCUPANCY_RADIUS,
                HOUSE_OCCUPANCY_VERTICAL_RANGE
        );

        for (int yOffset = -verticalRange; yOffset <= verticalRange; yOffset++) {
            for (int xOffset = -horizontalRadius; xOffset <= horizontalRadius; xOffset++) {
                for (int zOffset = -horizontalRadius; zOffset <= horizontalRadius; zOffset++) {
                    // Skips the POI position itself.
                    if (xOffset == 0 && yOffset == 0 && zOffset == 0) {
                        continue;
                    }

                    BlockPos candidate = anchorPosition.offset(xOffset, yOffset, zOffset);
                    // Set.add returns false for a block already seen from an earlier anchor.
                    // Because this test comes before the other filters, a rejected block is not
                    // retried for later anchors either.
                    if (!checkedPositions.add(candidate)) {
                        continue;
                    }

                    if (isNearExcludedShelter(candidate, excludedTarget)) {
                        continue;
                    }

                    // Drops a block that the registry reports as reserved by another villager, or
                    // that has any reservation within one block of it.
                    if (ShelterReservationRegistry.isReservedByOther(villager, candidate)
                            || ShelterReservationRegistry.countReservationsNear(candidate, 1, 1) > 0) {
                        continue;
                    }

                    if (!isValidStandingPosition(level, villager, candidate)) {
                        continue;
                    }

                    // A squared horizontal distance below 9 means the block is under three blocks
                    // from the threat. For example, dx=2, dz=2 gives 8 and is rejected, while
                    // dx=3, dz=0 gives 9 and is kept.
                    if (horizontalDistanceSquared(candidate, threatPosition) < 9.0) {
                        continue;
                    }

                    double preliminaryScore = scoreCandidate(candidate, anchorPosition, villagerPosition, threatPosition, nearbyReservations, sourceBonus);
                    candidates.add(new ShelterCandidate(candidate.immutable(), preliminaryScore));
                }
            }
        }
    }

    /**
     * Excludes blocks with a squared horizontal distance of at most 4 and a height gap of at most
     * 1. For example, dx=2, dz=0 is excluded, but dx=2, dz=1 (5) is not.
     */
    private static boolean isNearExcludedShelter(BlockPos candidate, BlockPos excludedTarget) {
        if (excludedTarget == null) {
            return false;
        }

        int dx = candidate.getX() - excludedTarget.getX();
        int dz = candidate.getZ() - excludedTarget.getZ();
        int dy = Math.abs(candidate.getY() - excludedTarget.getY());
        return dx * dx + dz * dz <= 4 && dy <= 1;
    }

    /**
     * Applies the search's own checks to a single position. The cheaper standing check runs first,
     * so a failing block never triggers the flood fill.
     */
    static boolean isSafeInteriorPosition(ServerLevel level, Villager villager, BlockPos position) {
        return isValidStandingPosition(level, villager, position)
                && isEnclosedInterior(level, villager, position);
    }

    /**
     * Higher is better. Example: a home candidate (180) offset 3 and 4 blocks from the villager
     * (25), one block from the bed (1 * 8), level with the villager and 20 blocks from the threat
     * (400 * 0.25) scores 180 - 25 - 8 + 100 = 247.
     */
    private static double scoreCandidate(
            BlockPos candidate,
            BlockPos anchorPosition,
            BlockPos villagerPosition,
            BlockPos threatPosition,
            int nearbyReservations,
            double sourceBonus
    ) {
        double distanceFromVillager = horizontalDistanceSquared(candidate, villagerPosition);
        double distanceFromThreat = horizontalDistanceSquared(candidate, threatPosition);
        // Unlike the other terms, this is a 3D squared distance, so blocks above or below the
        // anchor are also penalised.
        double distanceFromAnchor = candidate.distSqr(anchorPosition);
        double verticalDifference = Math.abs(candidate.getY() - villagerPosition.getY());

        double score = sourceBonus;
        score -= distanceFromVillager;
        score -= distanceFromAnchor * 8.0;
        score -= verticalDifference * 2.0;
        score += distanceFromThreat * 0.25;
        score -= nearbyReservations * HOUSE_OCCUPANCY_PENALTY;
        return score;
    }

    /**
     * Requires, in order: within the build limits with headroom, a loaded chunk, inside the world
     * border, no fluid at feet or head, a floor with a collision shape, no block collision for the
     * villager's box, and no other living villager overlapping that box.
     */
    static boolean isValidStandingPosition(ServerLevel level, Villager villager, BlockPos position) {
        if (position.getY() <= level.getMinBuildHeight()) {
            return false;
        }

        // The upper bound keeps the block above inside the build height, which the head-level
        // fluid check reads.
        if (position.getY() >= level.getMaxBuildHeight() - 1) {
            return false;
        }

        if (!level.hasChunkAt(position)) {
            return false;
        }

        if (!level.getWorldBorder().isWithinBounds(position)) {
            return false;
        }

        if (!level.getFluidState(position).isEmpty()) {
            return false;
        }

        if (!level.getFluidState(position.above()).isEmpty()) {
            return false;
        }

        BlockPos floorPosition = position.below();
        if (level.getBlockState(floorPosition).getCollisionShape(level, floorPosition).isEmpty()) {
            return false;
        }

        // The box is the villager's width centred on the block and its full height from the
        // block's bottom face.
        double halfWidth = villager.getBbWidth() * 0.5;
        double centerX = position.getX() + 0.5;
        double centerZ = position.getZ() + 0.5;
        AABB standingBox = new AABB(
                centerX - halfWidth,
                position.getY(),
                centerZ - halfWidth,
                centerX + halfWidth,
                position.getY() + villager.getBbHeight(),
                centerZ + halfWidth
        );

        if (!level.noBlockCollision(villager, standingBox)) {
            return false;
        }

        // The box is widened by 0.05 so that villagers just touching its edges also count as
        // occupying it.
        return level.getEntitiesOfClass(
                Villager.class,
                standingBox.inflate(0.05),
                other -> other.isAlive() && other != villager
        ).isEmpty();
    }

    static boolean isEnclosedInterior(ServerLevel level, Villager villager, BlockPos start) {
        return scanEnclosedInterior(level, villager, start).enclosed();
    }

    /**
     * Scans three positions independently and reports each enclosed flag. It also reports whether
     * the child's and guardian's reached blocks share any block with the accepted position's. A
     * scan that stopped early still supplies the blocks it had reached.
     */
    static EnclosedInteriorRegionResult inspectEnclosedInteriorRegions(
            ServerLevel level,
            Villager villager,
            BlockPos acceptedPosition,
            BlockPos childPosition,
            BlockPos guardianPosition
    ) {
        InteriorScan acceptedRegion = scanEnclosedInterior(level, villager, acceptedPosition);
        InteriorScan childRegion = scanEnclosedInterior(level, villager, childPosition);
        InteriorScan guardianRegion = scanEnclosedInterior(level, villager, guardianPosition);

        return new EnclosedInteriorRegionResult(
                acceptedRegion.enclosed(),
                childRegion.enclosed(),
                guardianRegion.enclosed(),
                regionsOverlap(acceptedRegion.positions(), childRegion.positions()),
                regionsOverlap(acceptedRegion.positions(), guardianRegion.positions())
        );
    }

    // Flood-fills the space a villager can occupy around start, treating doors as walls.
    // Seeing the sky or growing past the scan limit means the region is not enclosed.
    private static InteriorScan scanEnclosedInterior(ServerLevel level, Villager villager, BlockPos start) {
        BlockPos origin = start.immutable();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(origin);
        visited.add(origin);

        while (!queue.isEmpty()) {
            // The limit is checked when a block is dequeued, so the returned set can exceed 160 by
            // the neighbours added during the last expansions. Hitting the limit counts as not
            // enclosed.
            if (visited.size() > MAX_INTERIOR_SCAN_BLOCKS) {
                return new InteriorScan(false, visited);
            }

            BlockPos current = queue.removeFirst();
            if (level.canSeeSky(current)) {
                return new InteriorScan(false, visited);
            }

            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction).immutable();
                // Neighbours outside the ±6 horizontal and ±4 vertical box are skipped rather than
                // treated as leaks. A region that fills the box without seeing sky therefore
                // counts as enclosed.
                if (Math.abs(next.getX() - origin.getX()) > INTERIOR_SCAN_HORIZONTAL_RADIUS
                        || Math.abs(next.getZ() - origin.getZ()) > INTERIOR_SCAN_HORIZONTAL_RADIUS
                        || Math.abs(next.getY() - origin.getY()) > INTERIOR_SCAN_VERTICAL_RADIUS) {
                    continue;
                }

                // Door blocks are never entered, whether open or closed. The start block itself is
                // never tested for fit or for a door.
                if (!visited.contains(next)
                        && !(level.getBlockState(next).getBlock() instanceof DoorBlock)
                        && canVillagerFitForInteriorScan(level, villager, next)) {
                    visited.add(next);
                    queue.addLast(next);
                }
            }
        }

        return new InteriorScan(true, visited);
    }

    /**
     * Probes the larger set with each member of the smaller one, so the cost follows the smaller
     * set's size.
     */
    private static boolean regionsOverlap(Set<BlockPos> first, Set<BlockPos> second) {
        Set<BlockPos> smaller = first.size() <= second.size() ? first : second;
        Set<BlockPos> larger = smaller == first ? second : first;

        for (BlockPos position : smaller) {
            if (larger.contains(position)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looser than isValidStandingPosition: there is no floor, fluid, world-border or
     * other-villager check. The fill is stopped only by blocks that collide with the villager's
     * box, and by range and chunk loading.
     */
    private static boolean canVillagerFitForInteriorScan(ServerLevel level, Villager villager, BlockPos position) {
        if (position.getY() <= level.getMinBuildHeight()) {
            return false;
        }

        if (position.getY() >= level.getMaxBuildHeight() - 1) {
            return false;
        }

        if (!level.hasChunkAt(position)) {
            return false;
        }

        double halfWidth = villager.getBbWidth() * 0.5;
        double centerX = position.getX() + 0.5;
        double centerZ = position.getZ() + 0.5;
        AABB bodyBox = new AABB(
                centerX - halfWidth,
                position.getY(),
                centerZ - halfWidth,
                centerX + halfWidth,
                position.getY() + villager.getBbHeight(),
                centerZ + halfWidth
        );

        return level.noBlockCollision(villager, bodyBox);
    }

    private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
        double differenceX = first.getX() - second.getX();
        double differenceZ = first.getZ() - second.getZ();
        return differenceX * differenceX + differenceZ * differenceZ;
    }

    private record ShelterCandidate(BlockPos position, double score) {
    }

    /**
     * The two shares flags are true when the paired scans reached at least one common block.
     */
    record EnclosedInteriorRegionResult(
            boolean acceptedEnclosed,
            boolean childEnclosed,
            boolean guardianEnclosed,
            boolean childSharesAcceptedRegion,
            boolean guardianSharesAcceptedRegion
    ) {
    }

    /**
     * positions holds every block reached, including when enclosed is false.
     */
    private record InteriorScan(boolean enclosed, Set<BlockPos> positions) {
    }
}
