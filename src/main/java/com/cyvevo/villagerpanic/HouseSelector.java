/*
 * Chooses where a panicking villager should run, preferring a roofed spot near a nearby home point
 * of interest and otherwise an open escape point away from the threat. findHideSpot checks up to
 * ten homes far enough from the threat, and for each finds a standable spot beside a bed or on an
 * indoor floor. It then keeps spots inside the village area that differ from an excluded target
 * and whose hide spot is not full, and returns the highest-scoring one as a shelter. If none
 * survives, it tries random positions away from the threat, then random nearby positions, then a
 * fixed fan of points directly away from the threat, and returns the first phase's best as an
 * escape target. Each candidate must pass a stand-position check and usually a path check limited
 * to 256 nodes.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HouseSelector {
    private static final int HOME_SEARCH_RADIUS = 80;
    private static final int MAX_HOME_CANDIDATES = 10;
    private static final int MAX_PATH_NODES = 256;
    private static final int RANDOM_ESCAPE_ATTEMPTS = 10;
    private static final int RANDOM_FALLBACK_ATTEMPTS = 6;
    private static final int COLUMN_VERTICAL_SEARCH = 24;

    /**
     * Compared against VillageArea.horizontalDistanceSqr results, as are the other two minimum
     * distances below.
     */
    private static final double MIN_HIDE_DISTANCE_FROM_THREAT = 49.0D;
    private static final double MIN_ESCAPE_DISTANCE_FROM_VILLAGER = 16.0D;
    private static final double MIN_DIFFERENT_TARGET_DISTANCE = 4.0D;

    public static PanicManager.HideTarget findHideSpot(ServerLevel level, Villager villager, BlockPos threatPos) {
        return findHideSpot(level, villager, threatPos, null);
    }

    public static PanicManager.HideTarget findHideSpot(
            ServerLevel level,
            Villager villager,
            BlockPos threatPos,
            BlockPos excludedTarget
    ) {
        BlockPos villagerPos = villager.blockPosition();
        VillageArea.Area villageArea = VillageArea.getVillageArea(level, villager);

        // The threat-distance filter is applied twice: once to the home point itself and again to
        // the chosen spot, which may lie several blocks from its home.
        Optional<BlockPos> shelter = level.getPoiManager()
                .findAll(
                        poiType -> poiType.is(PoiTypes.HOME),
                        pos -> VillageArea.horizontalDistanceSqr(pos, threatPos) >= MIN_HIDE_DISTANCE_FROM_THREAT,
                        villagerPos,
                        HOME_SEARCH_RADIUS,
                        PoiManager.Occupancy.ANY
                )
                .sorted(Comparator.comparingDouble(pos -> VillageArea.horizontalDistanceSqr(pos, villagerPos)))
                .limit(MAX_HOME_CANDIDATES)
                .map(homePos -> findShelterSpotNear(level, villager, homePos, threatPos))
                .flatMap(Optional::stream)
                .filter(villageArea::contains)
                .filter(pos -> VillageArea.horizontalDistanceSqr(pos, threatPos) >= MIN_HIDE_DISTANCE_FROM_THREAT)
                .filter(pos -> isDifferentTarget(pos, excludedTarget))
                .filter(pos -> !PanicManager.isHideSpotFull(pos))
                .max((a, b) -> Double.compare(
                        scoreShelter(level, villager, a, villagerPos, threatPos),
                        scoreShelter(level, villager, b, villagerPos, threatPos)
                ));

        if (shelter.isPresent()) {
            return PanicManager.HideTarget.shelter(shelter.get());
        }

        Optional<BlockPos> escapePoint = findEscapePoint(level, villager, villagerPos, threatPos, villageArea, excludedTarget);
        // Returns HideTarget.none only when all three escape phases fail.
        return escapePoint.map(PanicManager.HideTarget::escape).orElseGet(PanicManager.HideTarget::none);
    }

    private static Optional<BlockPos> findShelterSpotNear(
            ServerLevel level,
            Villager villager,
            BlockPos homePos,
            BlockPos threatPos
    ) {
        // A spot beside a bed is preferred outright; the floor search runs only when no
        // bed-adjacent spot is usable.
        Optional<BlockPos> bedAdjacentSpot = findBestBedAdjacentSpot(level, villager, homePos, threatPos);
        if (bedAdjacentSpot.isPresent()) {
            return bedAdjacentSpot;
        }

        return findBestIndoorFloorSpot(level, villager, homePos, threatPos);
    }

    private static Optional<BlockPos> findBestBedAdjacentSpot(
            ServerLevel level,
            Villager villager,
            BlockPos homePos,
            BlockPos threatPos
    ) {
        BlockPos bestPos = null;
        int bestScore = Integer.MIN_VALUE;

        // Checks every block in the 5x5x5 cube centred on the home point; betweenClosed yields a
        // reused mutable position, which is why the winner is copied with immutable().
        for (BlockPos bedPos : BlockPos.betweenClosed(homePos.offset(-2, -2, -2), homePos.offset(2, 2, 2))) {
            BlockState bedState = level.getBlockState(bedPos);
            if (!(bedState.getBlock() instanceof BedBlock)) {
                continue;
            }

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Each of the four horizontal neighbours of a bed block is snapped up or down by
                // up to three blocks to a standable position.
                Optional<BlockPos> normalized = normalizeStandPos(level, villager, bedPos.relative(direction));
                if (normalized.isEmpty()) {
                    continue;
                }

                BlockPos standPos = normalized.get();
                // The path check comes last because it is the costliest test.
                if (level.canSeeSky(standPos) || !hasRoof(level, standPos) || !canPathTo(villager, standPos)) {
                    continue;
                }

                int score = 1000;
                // The cast applies to distSqr before multiplying. Example: a spot at squared
                // distance 2 from the home point, 400 horizontally from the threat and with 3
                // blocked sides scores 1000 - 40 + 100 - 15 = 1045.
                score -= (int) standPos.distSqr(homePos) * 20;
                score += (int) (VillageArea.horizontalDistanceSqr(standPos, threatPos) * 0.25D);
                score -= countImmediateObstacles(level, standPos) * 5;

                // Strictly greater, so on ties the first spot found is kept.
                if (score > bestScore) {
                    bestScore = score;
                    bestPos = standPos.immutable();
                }
            }
        }

        return Optional.ofNullable(bestPos);
    }

    private static Optional<BlockPos> findBestIndoorFloorSpot(
            ServerLevel level,
            Villager villager,
            BlockPos homePos,
            BlockPos threatPos
    ) {
        List<ScoredPos> candidates = new ArrayList<>();

        // Scans a 9x6x9 box around the home point, from two blocks below to three above.
        for (BlockPos rawPos : BlockPos.betweenClosed(homePos.offset(-4, -2, -4), homePos.offset(4, 3, 4))) {
            // Copied because betweenClosed reuses one mutable position and each candidate is kept
            // in the list.
            BlockPos pos = rawPos.immutable();

            if (!isValidStandPos(level, villager, pos)) {
                continue;
            }

            if (level.canSeeSky(pos) || !hasRoof(level, pos)) {
                continue;
            }

            int score = 0;
            score -= (int) pos.distSqr(homePos) * 15;
            score += (int) (VillageArea.horizontalDistanceSqr(pos, threatPos) * 0.20D);
            // This constant is added to every candidate, so it does not change their order.
            score += 180;
            score -= countImmediateObstacles(level, pos) * 8;

            candidates.add(new ScoredPos(pos, score));
        }

        // Sorted highest score first so the cheaper checks rank candidates before any pathfinding
        // runs.
        candidates.sort(Comparator.comparingInt(ScoredPos::score).reversed());

        // At most six of the best-scored candidates are path-checked; the first reachable one is
        // returned even if a lower-ranked one would also be reachable.
        int pathChecks = Math.min(RANDOM_FALLBACK_ATTEMPTS, candidates.size());
        for (int i = 0; i < pathChecks; i++) {
            BlockPos candidate = candidates.get(i).pos();
            if (canPathTo(villager, candidate)) {
                return Optional.of(candidate);
            }
        }

        return Optional.empty();
    }

    private static double scoreShelter(
            ServerLevel level,
            Villager villager,
            BlockPos hideSpot,
            BlockPos villagerPos,
            BlockPos threatPos
    ) {
        double distanceFromThreat = VillageArea.horizontalDistanceSqr(hideSpot, threatPos);
        double distanceFromVillager = VillageArea.horizontalDistanceSqr(hideSpot, villagerPos);
        double verticalTravel = Math.abs(hideSpot.getY() - villagerPos.getY());
        // Adds between 0 and 6 so that spots with near-equal scores are chosen in varying order.
        double random = villager.getRandom().nextDouble() * 6.0D;

        double score = 0.0D;
        score += distanceFromThreat * 0.65D;
        score -= distanceFromVillager * 1.0D;
        score -= verticalTravel * 1.5D;

        // Spots below any block that hides the sky gain 100, on top of the roof already required
        // when the spot was found.
        if (!level.canSeeSky(hideSpot)) {
            score += 100.0D;
        }

        score += 140.0D;
        score -= countImmediateObstacles(level, hideSpot) * 7.0D;
        score += random;

        return score;
    }

    private static Optional<BlockPos> findEscapePoint(
            ServerLevel level,
            Villager villager,
            BlockPos villagerPos,
            BlockPos threatPos,
            VillageArea.Area villageArea,
            BlockPos excludedTarget
    ) {
        BlockPos bestPos = null;
        // bestScore is shared by both random phases, but the second phase runs only when the first
        // found nothing.
        double bestScore = Double.NEGATIVE_INFINITY;
        Vec3 threatVector = Vec3.atCenterOf(threatPos);

        for (int attempt = 0; attempt < RANDOM_ESCAPE_ATTEMPTS; attempt++) {
            // Asks the vanilla land-position helper for a spot away from the threat centre, within
            // 18 blocks horizontally and 16 vertically.
            Vec3 candidateVector = LandRandomPos.getPosAway(villager, 18, 16, threatVector);
            if (candidateVector == null) {
                continue;
            }

            Optional<BlockPos> normalized = normalizeStandPos(level, villager, BlockPos.containing(candidateVector));
            if (normalized.isEmpty()) {
                continue;
            }

            BlockPos candidate = normalized.get();
            if (!isUsableEscapeTarget(villager, candidate, villagerPos, threatPos, villageArea, excludedTarget)) {
                continue;
            }

            double score = scoreEscape(level, candidate, villagerPos, threatPos);
            if (score > bestScore) {
                bestScore = score;
                bestPos = candidate.immutable();
            }
        }

        if (bestPos != null) {
            return Optional.of(bestPos);
        }

        for (int attempt = 0; attempt < RANDOM_FALLBACK_ATTEMPTS; attempt++) {
            Vec3 candidateVector = LandRandomPos.getPos(villager, 14, 18);
            if (candidateVector == null) {
                continue;
            }

            Optional<BlockPos> normalized = normalizeStandPos(level, villager, BlockPos.containing(candidateVector));
            if (normalized.isEmpty()) {
                continue;
            }

            BlockPos candidate = normalized.get();
            if (!isUsableEscapeTarget(villager, candidate, villagerPos, threatPos, villageArea, excludedTarget)) {
                continue;
            }

            double score = scoreEscape(level, candidate, villagerPos, threatPos);
            if (score > bestScore) {
                bestScore = score;
                bestPos = candidate.immutable();
            }
        }

        if (bestPos != null) {
            return Optional.of(bestPos);
        }

        // Last resort that needs no randomness, so repeated calls in the same world state give the
        // same target.
        return findDeterministicEscapePoint(level, villager, villagerPos, threatPos, villageArea, excludedTarget);
    }

    private static Optional<BlockPos> findDeterministicEscapePoint(
            ServerLevel level,
            Villager villager,
            BlockPos villagerPos,
            BlockPos threatPos,
            VillageArea.Area villageArea,
            BlockPos excludedTarget
    ) {
        int awayX = villagerPos.getX() - threatPos.getX();
        int awayZ = villagerPos.getZ() - threatPos.getZ();

        // When the villager stands on the threat's column, flee toward +X so the normalisation
        // below never divides by zero.
        if (awayX == 0 && awayZ == 0) {
            awayX = 1;
        }

        double length = Math.sqrt((double) awayX * awayX + (double) awayZ * awayZ);
        double normX = awayX / length;
        double normZ = awayZ / length;

        // Tried farthest first, and for each distance straight ahead before alternating sides; the
        // first usable point wins. Example: villager at x=10, z=0 with threat at x=0, z=0 gives
        // direction (1, 0), so distance 16 with side -3 targets x=26, z=-3.
        int[] distances = new int[]{16, 13, 10, 7, 5};
        int[] sideOffsets = new int[]{0, -3, 3, -6, 6};

        for (int distance : distances) {
            for (int side : sideOffsets) {
                // Rotating the away direction by 90 degrees gives the sideways unit vector, scaled
                // by the side offset.
                double sideX = -normZ * side;
                double sideZ = normX * side;

                int targetX = villagerPos.getX() + (int) Math.round(normX * distance + sideX);
                int targetZ = villagerPos.getZ() + (int) Math.round(normZ * distance + sideZ);

                Optional<BlockPos> candidate = findReachableStandPosInColumn(
                        level,
                        villager,
                        targetX,
                        targetZ,
                        villagerPos.getY()
                );

                if (candidate.isEmpty()) {
                    continue;
                }

                BlockPos target = candidate.get();
                // The path check is skipped here because findReachableStandPosInColumn already
                // checked reachability.
                if (!isUsableEscapeTargetWithoutPath(target, villagerPos, threatPos, villageArea, excludedTarget)) {
                    continue;
                }

                return Optional.of(target.immutable());
            }
        }

        return Optional.empty();
    }

    private static Optional<BlockPos> findReachableStandPosInColumn(
            ServerLevel level,
            Villager villager,
            int x,
            int z,
            int centerY
    ) {
        // Searches outward from the villager's height, upper before lower at each offset, up to 24
        // blocks each way, staying inside the build limits.
        for (int offset = 0; offset <= COLUMN_VERTICAL_SEARCH; offset++) {
            int upperY = centerY + offset;
            if (upperY < level.getMaxBuildHeight()) {
                BlockPos upper = new BlockPos(x, upperY, z);
                if (isValidStandPos(level, villager, upper) && canPathTo(villager, upper)) {
                    return Optional.of(upper);
                }
            }

            // Offset 0 would test the same block twice, so only the upper check runs for it.
            if (offset == 0) {
                continue;
            }

            int lowerY = centerY - offset;
            if (lowerY >= level.getMinBuildHeight()) {
                BlockPos lower = new BlockPos(x, lowerY, z);
                if (isValidStandPos(level, villager, lower) && canPathTo(villager, lower)) {
                    return Optional.of(lower);
                }
            }
        }

        return Optional.empty();
    }

    private static boolean isUsableEscapeTarget(
            Villager villager,
            BlockPos candidate,
            BlockPos villagerPos,
            BlockPos threatPos,
            VillageArea.Area villageArea,
            BlockPos excludedTarget
    ) {
        // The cheap geometric checks run first so pathfinding only runs on positions that could be
        // accepted.
        return isUsableEscapeTargetWithoutPath(candidate, villagerPos, threatPos, villageArea, excludedTarget)
                && canPathTo(villager, candidate);
    }

    private static boolean isUsableEscapeTargetWithoutPath(
            BlockPos candidate,
            BlockPos villagerPos,
            BlockPos threatPos,
            VillageArea.Area villageArea,
            BlockPos excludedTarget
    ) {
        if (!villageArea.contains(candidate)) {
            return false;
        }

        if (!isDifferentTarget(candidate, excludedTarget)) {
            return false;
        }

        // Rejects points too close to the villager, so an escape always moves it some distance.
        if (VillageArea.horizontalDistanceSqr(candidate, villagerPos) < MIN_ESCAPE_DISTANCE_FROM_VILLAGER) {
            return false;
        }

        return VillageArea.horizontalDistanceSqr(candidate, threatPos) >= MIN_HIDE_DISTANCE_FROM_THREAT;
    }

    private static double scoreEscape(
            ServerLevel level,
            BlockPos target,
            BlockPos villagerPos,
            BlockPos threatPos
    ) {
        double distFromVillager = VillageArea.horizontalDistanceSqr(target, villagerPos);
        double distFromThreat = VillageArea.horizontalDistanceSqr(target, threatPos);
        double verticalTravel = Math.abs(target.getY() - villagerPos.getY());

        double score = 0.0D;
        score += distFromThreat * 0.9D;
        score -= distFromVillager * 0.4D;
        score -= verticalTravel * 0.75D;

        // Open-sky targets gain 10, the reverse of shelter scoring, which rewards cover.
        if (level.canSeeSky(target)) {
            score += 10.0D;
        }

        // Weighted heavily (20 per blocked side) so cramped escape points lose to open ones.
        score -= countImmediateObstacles(level, target) * 20.0D;

        return score;
    }

    private static boolean canPathTo(Villager villager, BlockPos pos) {
        // Accuracy 1 means the path may end within one block of the target; canReach must also be
        // true.
        Path path = villager.getNavigation().createPath(pos, 1);
        if (path == null || !path.canReach()) {
            return false;
        }

        // Paths of more than 256 nodes are rejected as too long for a panic run, even though
        // reachable.
        return path.getNodeCount() <= MAX_PATH_NODES;
    }

    private static Optional<BlockPos> normalizeStandPos(ServerLevel level, Villager villager, BlockPos approximatePos) {
        // Nearest heights first, alternating up then down, so the closest standable height is
        // chosen.
        int[] verticalOffsets = new int[]{0, 1, -1, 2, -2, 3, -3};

        for (int verticalOffset : verticalOffsets) {
            BlockPos candidate = approximatePos.offset(0, verticalOffset, 0);
            if (isValidStandPos(level, villager, candidate)) {
                return Optional.of(candidate.immutable());
            }
        }

        return Optional.empty();
    }

    private static boolean isValidStandPos(ServerLevel level, Villager villager, BlockPos pos) {
        // Excludes the lowest build layer and the top two, so both the block below and the head
        // block stay in range.
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight() - 1) {
            return false;
        }

        // Unloaded chunks are rejected before any block or fluid state is read.
        if (!level.hasChunkAt(pos)) {
            return false;
        }

        if (!level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }

        // Feet and head block must both be free of fluid.
        if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(pos.above()).isEmpty()) {
            return false;
        }

        BlockPos below = pos.below();
        // The floor needs a non-empty collision shape; open air or plants without collision are
        // rejected.
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
            return false;
        }

        // The box uses the villager's own width and height, centred on the block, so any block
        // that would intersect its body fails the position.
        double halfWidth = villager.getBbWidth() * 0.5D;
        double centerX = pos.getX() + 0.5D;
        double centerZ = pos.getZ() + 0.5D;

        AABB standingBox = new AABB(
                centerX - halfWidth,
                pos.getY(),
                centerZ - halfWidth,
                centerX + halfWidth,
                pos.getY() + villager.getBbHeight(),
                centerZ + halfWidth
        );

        return level.noBlockCollision(villager, standingBox);
    }

    /**
     * Same tests the shelter search uses for a stand spot, minus pathfinding, so callers can check
     * whether a villager already stands in shelter.
     */
    public static boolean isActualShelter(ServerLevel level, Villager villager, BlockPos pos) {
        if (!isValidStandPos(level, villager, pos)) {
            return false;
        }

        if (level.canSeeSky(pos)) {
            return false;
        }

        return hasRoof(level, pos);
    }

    private static boolean hasRoof(ServerLevel level, BlockPos pos) {
        // Starts two blocks up, skipping the head block, and looks at most eight blocks above the
        // feet for any block with collision.
        for (int y = 2; y <= 8; y++) {
            BlockPos above = pos.above(y);
            BlockState state = level.getBlockState(above);
            if (!state.getCollisionShape(level, above).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts collidable blocks at feet and head height on the four horizontal sides, so the result
     * ranges from 0 to 8.
     */
    private static int countImmediateObstacles(ServerLevel level, BlockPos pos) {
        int count = 0;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos sideFeet = pos.relative(direction);
            BlockPos sideHead = sideFeet.above();

            if (!level.getBlockState(sideFeet).getCollisionShape(level, sideFeet).isEmpty()) {
                count++;
            }

            if (!level.getBlockState(sideHead).getCollisionShape(level, sideHead).isEmpty()) {
                count++;
            }
        }

        return count;
    }

    private static boolean isDifferentTarget(BlockPos candidate, BlockPos excludedTarget) {
        // A null exclusion accepts every position; otherwise the squared distance must be at least
        // 4, meaning at least two blocks away.
        return excludedTarget == null || candidate.distSqr(excludedTarget) >= MIN_DIFFERENT_TARGET_DISTANCE;
    }

    /**
     * Pairs a floor candidate with its integer score so the list can be sorted before path checks.
     */
    private record ScoredPos(BlockPos pos, int score) {
    }
}
