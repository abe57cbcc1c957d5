/*
 * Looks for a reachable spot for a villager to flee to, away from a threat position. Up to 16
 * random land positions are sampled away from the threat. Each one is moved up or down to a nearby
 * spot where the villager can stand, and spots too close to the start are dropped. A path is then
 * built to each remaining spot, and unreachable or overlong paths are rejected. Each survivor is
 * scored, and the best one is returned, or an empty Optional when no sample passes.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EscapeTargetFinder {
    private static final int SEARCH_ATTEMPTS = 16;
    private static final int HORIZONTAL_RANGE = 18;
    private static final int VERTICAL_RANGE = 16;
    /**
     * Paths longer than this many nodes are rejected even if they reach the target.
     */
    private static final int MAX_PATH_NODES = 256;
    /**
     * This is 4 blocks squared, measured horizontally.
     */
    private static final double MIN_DISTANCE_FROM_START_SQUARED = 16.0;

    private EscapeTargetFinder() {
    }

    public static Optional<BlockPos> findEscapeTarget(ServerLevel level, Villager villager, BlockPos threatPos) {
        BlockPos villagerPos = villager.blockPosition();
        Vec3 threatVec = Vec3.atCenterOf(threatPos);
        BlockPos bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int attempt = 0; attempt < SEARCH_ATTEMPTS; ++attempt) {
            Vec3 sampledPos = LandRandomPos.getPosAway(villager, HORIZONTAL_RANGE, VERTICAL_RANGE, threatVec);
            // LandRandomPos can fail to find a position; such attempts count toward the 16 tries.
            if (sampledPos == null) continue;
            BlockPos approx = BlockPos.containing(sampledPos.x, sampledPos.y, sampledPos.z);
            Optional<BlockPos> normalizedTarget = EscapeTargetFinder.normalizeStandingPosition(level, villager, approx);
            if (normalizedTarget.isEmpty()) continue;
            BlockPos candidate = normalizedTarget.get();
            if (EscapeTargetFinder.horizontalDistanceSquared(candidate, villagerPos) < MIN_DISTANCE_FROM_START_SQUARED) continue;
            // The accuracy of 1 lets the path end within one block of the candidate, and canReach
            // checks that it actually gets there.
            Path path = villager.getNavigation().createPath(candidate, 1);
            if (path == null || !path.canReach() || path.getNodeCount() > MAX_PATH_NODES) continue;
            double score = EscapeTargetFinder.scoreTarget(candidate, villagerPos, threatPos, path);
            // Only a strictly higher score replaces the best, so on a tie the earlier sample is
            // kept.
            if (score <= bestScore) continue;
            bestScore = score;
            bestTarget = candidate.immutable();
        }
        return Optional.ofNullable(bestTarget);
    }

    /**
     * A spot 10 blocks from the threat gives +100; being 5 blocks from the villager gives -5; 1
     * block up gives -2; and a 20-node path gives -5, for a total score of 88.
     */
    private static double scoreTarget(BlockPos candidate, BlockPos villagerPos, BlockPos threatPos, Path path) {
        double threatDistanceSquared = EscapeTargetFinder.horizontalDistanceSquared(candidate, threatPos);
        double villagerDistanceSquared = EscapeTargetFinder.horizontalDistanceSquared(candidate, villagerPos);
        double verticalPenalty = Math.abs(candidate.getY() - villagerPos.getY());
        double score = 0.0;
        score += threatDistanceSquared;
        score -= villagerDistanceSquared * 0.2;
        score -= verticalPenalty * 2.0;
        score -= path.getNodeCount() * 0.25;
        return score;
    }

    private static Optional<BlockPos> normalizeStandingPosition(ServerLevel level, Villager villager, BlockPos approx) {
        // The nearest heights are tried first, going up before down, up to 4 blocks either way;
        // the first height where the villager can stand wins.
        for (int offset : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4}) {
            BlockPos test = approx.offset(0, offset, 0);
            if (!EscapeTargetFinder.isValidStandingPosition(level, villager, test)) continue;
            return Optional.of(test.immutable());
        }
        return Optional.empty();
    }

    private static boolean isValidStandingPosition(ServerLevel level, Villager villager, BlockPos standPos) {
        // Positions at the lowest Y, or at the highest Y minus one and above, are rejected so that
        // the block below and the block above both stay in range.
        if (standPos.getY() <= level.getMinBuildHeight()) {
            return false;
        }
        if (standPos.getY() >= level.getMaxBuildHeight() - 1) {
            return false;
        }
        if (!level.hasChunkAt(standPos)) {
            return false;
        }
        if (!level.getWorldBorder().isWithinBounds(standPos)) {
            return false;
        }
        if (!level.getFluidState(standPos).isEmpty()) {
            return false;
        }
        if (!level.getFluidState(standPos.above()).isEmpty()) {
            return false;
        }
        BlockPos below = standPos.below();
        // The block underneath must have a collision shape, so the villager has something to stand
        // on.
        if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
            return false;
        }
        double halfWidth = villager.getBbWidth() * 0.5;
        double centerX = standPos.getX() + 0.5;
        double centerZ = standPos.getZ() + 0.5;
        // The box has the villager's width and height and is centred on the block, so the spot
        // must be clear of blocks for the whole body, not just one block.
        AABB footprint = new AABB(centerX - halfWidth, standPos.getY(), centerZ - halfWidth, centerX + halfWidth, (double)standPos.getY() + villager.getBbHeight(), centerZ + halfWidth);
        return level.noBlockCollision(villager, footprint);
    }

    /**
     * Squared distance on X and Z only, with each coordinate cast to double before subtracting.
     */
    private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
        double dx = (double)first.getX() - (double)second.getX();
        double dz = (double)first.getZ() - (double)second.getZ();
        return dx * dx + dz * dz;
    }
}
