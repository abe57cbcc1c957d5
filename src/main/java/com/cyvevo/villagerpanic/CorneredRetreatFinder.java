/*
 * Picks a roofed spot away from doors near a villager that is far from a threat position, away
 * from an optional door, and walled in, and returns a walking route to it. findRetreatPlan first
 * scans the nearby columns into standing surfaces grouped by column. It then runs a breadth-first
 * search from the surface under the villager, scoring each newly reached surface and keeping the
 * best one, or the one in a requested target block. The chosen surface is refined to one of nine
 * points inside its block, and its parent chain becomes the waypoint list. recreatePlan reruns the
 * same search steered toward a known target and keeps the result only if that target was reached.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Every method is static and the private constructor blocks instances, so each call rebuilds its
 * scan and search from the live level.
 */
public final class CorneredRetreatFinder {
    /**
     * The scan covers offsets -8 to 8 on both horizontal axes: a 17 by 17 grid of columns centred
     * on the villager's block.
     */
    private static final int SEARCH_HORIZONTAL_RADIUS = 8;
    /**
     * Surfaces are kept when their standing height is from 5 below to 6 above the villager's block
     * height; see collectSurfaceNodes.
     */
    private static final int SEARCH_VERTICAL_RADIUS = 5;
    /**
     * This caps dequeued nodes, not discovered ones, so slightly more surfaces than this may be
     * scored.
     */
    private static final int MAX_EXPANDED_NODES = 900;
    /**
     * This is the largest rise between neighbouring surfaces the search accepts, so a full block
     * step passes and a rise of 1.5 does not.
     */
    private static final double MAX_STEP_UP = 1.05;
    /**
     * This is the largest fall accepted, so a drop of 1.5 passes and a drop of 2 does not.
     */
    private static final double MAX_DROP_DOWN = 1.5;
    private static final double SURFACE_EPSILON = 0.001;
    /**
     * Extra clearance is added to the villager's half width when placing the precise destination,
     * so its box sits just off the block edges.
     */
    private static final double PRECISE_POSITION_MARGIN = 0.015;

    /**
     * Scores use squared horizontal distances, so this weight grows fast: being 4 blocks from the
     * threat contributes 16 × 12 = 192.
     */
    private static final double PLAYER_DISTANCE_WEIGHT = 12.0;
    private static final double DOOR_DISTANCE_WEIGHT = 6.0;
    private static final double ROUTE_DEPTH_WEIGHT = 2.0;
    private static final double HEIGHT_CHANGE_WEIGHT = 1.5;
    /**
     * Each solid side adds this much, so one more wall outweighs about 15 extra squared blocks of
     * threat distance (180 / 12).
     */
    private static final double WALL_COUNT_BONUS = 180.0;
    /**
     * This is used only in findBestPrecisePosition, where the proximity for each wall ranges
     * between the minimum and maximum offsets.
     */
    private static final double WALL_PROXIMITY_WEIGHT = 90.0;

    private CorneredRetreatFinder() {
    }

    /**
     * Returns empty when no free point exists in the chosen block or the villager already stands
     * there. target may be null to choose by score. threatPosition is dereferenced without a
     * check, so it must be given. doorPosition may be null.
     */
    public static Optional<RetreatPlan> findRetreatPlan(ServerLevel level, Villager villager, BlockPos target,
                                                        BlockPos threatPosition, BlockPos doorPosition) {
        BlockPos originBlock = villager.blockPosition().immutable();
        Map<ColumnKey, List<SurfaceNode>> surfacesByColumn =
                collectSurfaceNodes(level, villager, originBlock, doorPosition);

        // This fallback runs when the villager's own column holds no usable surface, for instance
        // under open sky or beside a door.
        SurfaceNode start = findStartNode(surfacesByColumn, villager);
        if (start == null) {
            return createInPlacePlan(level, villager, originBlock, threatPosition, doorPosition);
        }

        // These three maps share NodeKey keys. Only the start lacks a parent entry, and
        // buildWaypoints relies on that to stop.
        Map<NodeKey, SurfaceNode> discovered = new HashMap<>();
        Map<NodeKey, NodeKey> parent = new HashMap<>();
        Map<NodeKey, Integer> depth = new HashMap<>();
        ArrayDeque<SurfaceNode> queue = new ArrayDeque<>();

        NodeKey startKey = start.key();
        discovered.put(startKey, start);
        depth.put(startKey, 0);
        queue.add(start);

        SurfaceNode bestNode = start;
        // The start's own score is the baseline. Since only a strictly higher score replaces it,
        // staying put wins ties. Among neighbors, the one discovered first wins ties. A given
        // target is taken instead when the search reaches it.
        double bestScore = scoreNode(level, start, start, threatPosition, doorPosition, 0);
        int expanded = 0;

        // Because the search is breadth-first, depth equals the number of column steps from the
        // start along the route found.
        while (!queue.isEmpty() && expanded < MAX_EXPANDED_NODES) {
            SurfaceNode current = queue.removeFirst();
            ++expanded;
            int currentDepth = depth.getOrDefault(current.key(), 0);

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                ColumnKey neighborColumn = new ColumnKey(
                        current.x() + direction.getStepX(),
                        current.z() + direction.getStepZ());
                List<SurfaceNode> neighborSurfaces = surfacesByColumn.get(neighborColumn);
                if (neighborSurfaces == null) {
                    continue;
                }

                for (SurfaceNode neighbor : neighborSurfaces) {
                    // For example, a step from a floor at 64.0 onto a slab at 64.5 is +0.5 and
                    // allowed, while a step onto a block top at 66.0 is +2.0 and skipped.
                    double heightDifference = neighbor.y() - current.y();
                    if (heightDifference > MAX_STEP_UP || heightDifference < -MAX_DROP_DOWN) {
                        continue;
                    }
                    // This test runs before the discovered test, so a surface rejected from one
                    // side can still be reached later from another.
                    if (!isTransitionReasonable(level, villager, current, neighbor)) {
                        continue;
                    }

                    NodeKey neighborKey = neighbor.key();
                    if (discovered.containsKey(neighborKey)) {
                        continue;
                    }

                    // Marking surfaces on discovery rather than on dequeue means each surface is
                    // queued and scored at most once.
                    discovered.put(neighborKey, neighbor);
                    parent.put(neighborKey, current.key());
                    depth.put(neighborKey, currentDepth + 1);
                    queue.addLast(neighbor);

                    double score = scoreNode(level, neighbor, start, threatPosition, doorPosition,
                            currentDepth + 1);
                    // With a target, the score is ignored for selection: any surface whose
                    // containing block equals target replaces the best, so the last such surface
                    // found wins and bestScore takes its score. If the target is never reached,
                    // the start stays chosen.
                    if (target == null ? score > bestScore : BlockPos.containing(
                            neighbor.x() + 0.5D, neighbor.y(), neighbor.z() + 0.5D).equals(target)) {
                        bestScore = score;
                        bestNode = neighbor;
                    }
                }
            }
        }

        // The destination is a point inside the chosen surface's block, so it can differ from the
        // last waypoint, which is the block centre.
        Optional<PrecisePosition> precise = findBestPrecisePosition(level, villager, bestNode,
                threatPosition, doorPosition);
        if (precise.isEmpty()) {
            return Optional.empty();
        }

        // This list is empty when bestNode is the start, because the start itself is never added.
        List<Vec3> waypoints = buildWaypoints(bestNode, discovered, parent);
        Vec3 destination = precise.get().position();

        // Nothing to do when the villager already stands at the destination.
        if (waypoints.isEmpty()
                && horizontalDistanceSquared(villager.position(), destination) < 0.01D) {
            return Optional.empty();
        }

        // This uses the same rounding as the target test above, so a surface at 64.5 gives block y
        // 64, and recreatePlan can compare blocks directly.
        BlockPos targetBlock = BlockPos.containing(
                bestNode.x() + 0.5D,
                bestNode.y(),
                bestNode.z() + 0.5D).immutable();
        return Optional.of(new RetreatPlan(targetBlock, destination, waypoints, bestScore));
    }

    /**
     * Refreshes a route to a block chosen earlier. It returns empty when the search no longer
     * reaches target within its limits, unless the start surface is itself in that block.
     */
    public static Optional<RetreatPlan> recreatePlan(ServerLevel level, Villager villager, BlockPos target,
                                                     BlockPos threatPosition, BlockPos doorPosition) {
        return findRetreatPlan(level, villager, target, threatPosition, doorPosition)
                .filter(plan -> plan.target().equals(target));
    }

    private static Map<ColumnKey, List<SurfaceNode>> collectSurfaceNodes(ServerLevel level, Villager villager,
                                                                         BlockPos origin,
                                                                         BlockPos doorPosition) {
        Map<ColumnKey, List<SurfaceNode>> result = new HashMap<>();
        Set<NodeKey> uniqueNodes = new HashSet<>();

        // The scan starts one block lower than the height window, so a support block at origin-6
        // whose top is at origin-5 is still scanned.
        int minimumY = origin.getY() - SEARCH_VERTICAL_RADIUS - 1;
        int maximumY = origin.getY() + SEARCH_VERTICAL_RADIUS;

        for (int xOffset = -SEARCH_HORIZONTAL_RADIUS; xOffset <= SEARCH_HORIZONTAL_RADIUS; ++xOffset) {
            for (int zOffset = -SEARCH_HORIZONTAL_RADIUS; zOffset <= SEARCH_HORIZONTAL_RADIUS; ++zOffset) {
                int x = origin.getX() + xOffset;
                int z = origin.getZ() + zOffset;

                for (int blockY = minimumY; blockY <= maximumY; ++blockY) {
                    BlockPos supportPosition = new BlockPos(x, blockY, z);
                    // Columns in unloaded chunks are skipped rather than loaded.
                    if (!level.hasChunkAt(supportPosition)) {
                        continue;
                    }

                    BlockState supportState = level.getBlockState(supportPosition);
                    // Doors are never treated as floors.
                    if (supportState.getBlock() instanceof DoorBlock) {
                        continue;
                    }

                    VoxelShape shape = supportState.getCollisionShape(level, supportPosition);
                    if (shape.isEmpty()) {
                        continue;
                    }

                    // A block can give several surfaces, one for each collision box whose
                    // horizontal extent covers the column centre.
                    for (AABB localBox : shape.toAabbs()) {
                        if (!containsHorizontalCenter(localBox)) {
                            continue;
                        }

                        // Collision boxes are local to the block, so maxY is added to the block's
                        // height; a bottom slab at y 64 gives 64.5.
                        double standingY = supportPosition.getY() + localBox.maxY;
                        // With the origin at 64, heights 59 through 70 are accepted; a fence at 69
                        // that tops out at 70.5 is dropped.
                        if (standingY < origin.getY() - SEARCH_VERTICAL_RADIUS
                                || standingY > origin.getY() + SEARCH_VERTICAL_RADIUS + 1.0D) {
                            continue;
                        }

                        // The epsilon stops a top that lands a hair under a whole number from
                        // resolving to the support block, so standingBlock is the block the feet
                        // occupy.
                        BlockPos standingBlock = BlockPos.containing(
                                x + 0.5D,
                                standingY + SURFACE_EPSILON,
                                z + 0.5D);

                        // Safe cover must be roofed and away from doors.
                        if (level.canSeeSky(standingBlock)
                                || touchesDoor(level, standingBlock)
                                || (doorPosition != null && isInsideDoorColumn(standingBlock, doorPosition))) {
                            continue;
                        }

                        // isStandingSpaceFree runs before the duplicate check, so a blocked
                        // surface is never recorded in uniqueNodes.
                        SurfaceNode node = new SurfaceNode(x, standingY, z);
                        if (!isStandingSpaceFree(level, villager, node)
                                || !uniqueNodes.add(node.key())) {
                            continue;
                        }

                        result.computeIfAbsent(new ColumnKey(x, z), ignored -> new ArrayList<>())
                                .add(node);
                    }
                }
            }
        }

        // Ascending order makes findStartNode keep the lowest surface when two are equally close
        // to the villager's height.
        for (List<SurfaceNode> nodes : result.values()) {
            nodes.sort(Comparator.comparingDouble(SurfaceNode::y));
        }

        return result;
    }

    /**
     * Picks the surface in the villager's own column that is nearest its feet height, and returns
     * null when that column has none.
     */
    private static SurfaceNode findStartNode(Map<ColumnKey, List<SurfaceNode>> surfacesByColumn,
                                             Villager villager) {
        int x = villager.blockPosition().getX();
        int z = villager.blockPosition().getZ();
        List<SurfaceNode> nodes = surfacesByColumn.get(new ColumnKey(x, z));
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }

        SurfaceNode best = null;
        double bestDifference = Double.POSITIVE_INFINITY;
        for (SurfaceNode node : nodes) {
            double difference = Math.abs(node.y() - villager.getY());
            if (difference < bestDifference) {
                bestDifference = difference;
                best = node;
            }
        }
        return best;
    }

    /**
     * Tests the headroom at the shared edge of two adjacent columns, at the height of the higher
     * of the two surfaces.
     */
    private static boolean isTransitionReasonable(ServerLevel level, Villager villager,
                                                  SurfaceNode from, SurfaceNode to) {
        // Column centres sit at x + 0.5, so a step from x 3 to x 4 gives 3.5 + 0.5 = 4.0, the
        // shared edge.
        double midpointX = (from.x() + to.x()) * 0.5D + 0.5D;
        double midpointZ = (from.z() + to.z()) * 0.5D + 0.5D;
        double midpointY = Math.max(from.y(), to.y());
        double halfWidth = villager.getBbWidth() * 0.5D;

        AABB midpointBox = new AABB(
                midpointX - halfWidth,
                midpointY,
                midpointZ - halfWidth,
                midpointX + halfWidth,
                midpointY + villager.getBbHeight(),
                midpointZ + halfWidth);

        // Allow small step-up motion collisions, but reject actual obstacles in the connection path.
        AABB upperBodyBox = new AABB(
                midpointBox.minX,
                midpointY + 0.55D,
                midpointBox.minZ,
                midpointBox.maxX,
                midpointY + villager.getBbHeight(),
                midpointBox.maxZ);
        // Only the box from 0.55 upward is tested, so anything reaching less than 0.55 above the
        // higher surface never blocks a move, while a full block in the way still does.
        return level.noBlockCollision(villager, upperBodyBox);
    }

    /**
     * Walks the parents from the end back to the start and prepends each centre, which gives
     * column centres in walking order; the start has no parent and is left out.
     */
    private static List<Vec3> buildWaypoints(SurfaceNode end, Map<NodeKey, SurfaceNode> discovered,
                                             Map<NodeKey, NodeKey> parent) {
        ArrayDeque<Vec3> reversed = new ArrayDeque<>();
        NodeKey current = end.key();
        while (parent.containsKey(current)) {
            SurfaceNode node = discovered.get(current);
            // Every parent key is also in discovered, so this stop only guards the loop.
            if (node == null) {
                break;
            }
            reversed.addFirst(node.centerPosition());
            current = parent.get(current);
        }
        return new ArrayList<>(reversed);
    }

    /**
     * Higher is better. All terms add, so being farther from the threat and the door, deeper along
     * the route, farther in height from the start, or more walled in each raises the score.
     */
    private static double scoreNode(ServerLevel level, SurfaceNode node, SurfaceNode start,
                                    BlockPos threatPosition, BlockPos doorPosition,
                                    int routeDepth) {
        Vec3 center = node.centerPosition();
        // For example, a surface 3 blocks east and 4 north of the threat gives 25 × 12 = 300, two
        // walls add 360, and a depth of 5 adds 10.
        double threatDistance = horizontalDistanceSquared(center, threatPosition);
        // With no door this term is zero for every surface rather than a penalty.
        double doorDistance = doorPosition == null ? 0.0D
                : horizontalDistanceSquared(center, doorPosition);
        int wallCount = countSolidHorizontalNeighbors(level, node);
        double heightChange = Math.abs(node.y() - start.y());

        return threatDistance * PLAYER_DISTANCE_WEIGHT
                + doorDistance * DOOR_DISTANCE_WEIGHT
                + routeDepth * ROUTE_DEPTH_WEIGHT
                + heightChange * HEIGHT_CHANGE_WEIGHT
                + wallCount * WALL_COUNT_BONUS;
    }

    /**
     * Tries to shift the villager within its own block when no surface graph exists. The score is
     * fixed at 0 and the plan has no waypoints.
     */
    private static Optional<RetreatPlan> createInPlacePlan(ServerLevel level, Villager villager,
                                                           BlockPos origin, BlockPos threatPosition,
                                                           BlockPos doorPosition) {
        // The villager's exact y is used, because no surface was found in this column.
        SurfaceNode node = new SurfaceNode(origin.getX(), villager.getY(), origin.getZ());
        Optional<PrecisePosition> precise = findBestPrecisePosition(level, villager, node,
                threatPosition, doorPosition);
        if (precise.isEmpty()) {
            return Optional.empty();
        }

        Vec3 destination = precise.get().position();
        // When the move is under 0.1 blocks horizontally (0.01 squared), no plan is returned.
        if (horizontalDistanceSquared(villager.position(), destination) < 0.01D) {
            return Optional.empty();
        }

        return Optional.of(new RetreatPlan(origin, destination, List.of(), 0.0D));
    }

    /**
     * Chooses among nine points on a 3 by 3 grid inside the block, pulling toward solid sides
     * while still preferring distance from the threat and the door. It returns empty when every
     * point is obstructed.
     */
    private static Optional<PrecisePosition> findBestPrecisePosition(ServerLevel level, Villager villager,
                                                                     SurfaceNode endpoint,
                                                                     BlockPos threatPosition,
                                                                     BlockPos doorPosition) {
        double halfWidth = villager.getBbWidth() * 0.5D;
        // For a width of 0.6, the half width is 0.3, the minimum offset 0.315 and the maximum
        // 0.685, which keeps the box inside the block; the 0.49 cap keeps the minimum below 0.5
        // for very wide bodies.
        double minimumOffset = Math.min(0.49D, halfWidth + PRECISE_POSITION_MARGIN);
        double maximumOffset = 1.0D - minimumOffset;
        double[] offsets = { minimumOffset, 0.5D, maximumOffset };

        boolean westWall = isSolidHorizontalBoundary(level, endpoint, Direction.WEST);
        boolean eastWall = isSolidHorizontalBoundary(level, endpoint, Direction.EAST);
        boolean northWall = isSolidHorizontalBoundary(level, endpoint, Direction.NORTH);
        boolean southWall = isSolidHorizontalBoundary(level, endpoint, Direction.SOUTH);
        int wallCount = 0;
        wallCount += westWall ? 1 : 0;
        wallCount += eastWall ? 1 : 0;
        wallCount += northWall ? 1 : 0;
        wallCount += southWall ? 1 : 0;

        PrecisePosition best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (double xOffset : offsets) {
            for (double zOffset : offsets) {
                Vec3 position = new Vec3(
                        endpoint.x() + xOffset,
                        endpoint.y(),
                        endpoint.z() + zOffset);
                if (!isPreciseDestinationFree(level, villager, position)) {
                    continue;
                }

                // Each wall adds how close the point is to that side: with walls to the west and
                // north, offset (0.315, 0.315) gives 0.685 + 0.685 = 1.37, and times 90 that is
                // about 123.
                double wallProximity = 0.0D;
                if (westWall) {
                    wallProximity += 1.0D - xOffset;
                }
                if (eastWall) {
                    wallProximity += xOffset;
                }
                if (northWall) {
                    wallProximity += 1.0D - zOffset;
                }
                if (southWall) {
                    wallProximity += zOffset;
                }

                double threatDistance = horizontalDistanceSquared(position, threatPosition);
                double doorDistance = doorPosition == null ? 0.0D
                        : horizontalDistanceSquared(position, doorPosition);
                double score = wallProximity * WALL_PROXIMITY_WEIGHT
                        + threatDistance * PLAYER_DISTANCE_WEIGHT
                        + doorDistance * DOOR_DISTANCE_WEIGHT;

                // The strict comparison keeps the first candidate on ties, ordered by x offset and
                // then z offset, lowest first.
                if (score > bestScore) {
                    bestScore = score;
                    // wallCount and wallProximity are recorded with the point, but only position
                    // is read in this class.
                    best = new PrecisePosition(position, wallCount, wallProximity);
                }
            }
        }

        return Optional.ofNullable(best);
    }

    private static boolean isStandingSpaceFree(ServerLevel level, Villager villager,
                                               SurfaceNode node) {
        return isPreciseDestinationFree(level, villager, node.centerPosition());
    }

    /**
     * A destination is free when the villager's box, with its feet at that point, has no block
     * collision and no other living villager is within 0.03 of it, so spots already taken by
     * another villager are rejected.
     */
    private static boolean isPreciseDestinationFree(ServerLevel level, Villager villager,
                                                    Vec3 destination) {
        double halfWidth = villager.getBbWidth() * 0.5D;
        AABB destinationBox = new AABB(
                destination.x - halfWidth,
                destination.y,
                destination.z - halfWidth,
                destination.x + halfWidth,
                destination.y + villager.getBbHeight(),
                destination.z + halfWidth);
        if (!level.noBlockCollision(villager, destinationBox)) {
            return false;
        }

        return level.getEntitiesOfClass(Villager.class, destinationBox.inflate(0.03D),
                other -> other.isAlive() && other != villager).isEmpty();
    }

    /**
     * Returns true when the box spans the column centre 0.5 on both horizontal axes, with a 0.001
     * tolerance on each side.
     */
    private static boolean containsHorizontalCenter(AABB localBox) {
        return localBox.minX <= 0.501D && localBox.maxX >= 0.499D
                && localBox.minZ <= 0.501D && localBox.maxZ >= 0.499D;
    }

    /**
     * Checks the block at the feet and the blocks directly above and below it.
     */
    private static boolean touchesDoor(ServerLevel level, BlockPos position) {
        return (level.getBlockState(position).getBlock() instanceof DoorBlock)
                || (level.getBlockState(position.above()).getBlock() instanceof DoorBlock)
                || (level.getBlockState(position.below()).getBlock() instanceof DoorBlock);
    }

    /**
     * Rejects positions in the door's column from one block below its lower half to two above it,
     * that is y-1 through y+2.
     */
    private static boolean isInsideDoorColumn(BlockPos position, BlockPos lowerDoorPosition) {
        return position.getX() == lowerDoorPosition.getX()
                && position.getZ() == lowerDoorPosition.getZ()
                && position.getY() >= lowerDoorPosition.getY() - 1
                && position.getY() <= lowerDoorPosition.getY() + 2;
    }

    private static int countSolidHorizontalNeighbors(ServerLevel level, SurfaceNode node) {
        int count = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (isSolidHorizontalBoundary(level, node, direction)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Samples the neighbouring column at 0.05 and at 1.45 above the feet; a villager standing at
     * 64.5 tests the blocks at y 64 and 65. Carpets are ignored so thin floor cover does not count
     * as a wall.
     */
    private static boolean isSolidHorizontalBoundary(ServerLevel level, SurfaceNode node,
                                                     Direction direction) {
        int neighborX = node.x() + direction.getStepX();
        int neighborZ = node.z() + direction.getStepZ();

        BlockPos bodyPosition = BlockPos.containing(
                neighborX + 0.5D,
                node.y() + 0.05D,
                neighborZ + 0.5D);
        BlockPos headPosition = BlockPos.containing(
                neighborX + 0.5D,
                node.y() + 1.45D,
                neighborZ + 0.5D);

        BlockState bodyState = level.getBlockState(bodyPosition);
        BlockState headState = level.getBlockState(headPosition);

        boolean solidAtBody = !(bodyState.getBlock() instanceof CarpetBlock)
                && !bodyState.getCollisionShape(level, bodyPosition).isEmpty();
        boolean solidAtHead = !(headState.getBlock() instanceof CarpetBlock)
                && !headState.getCollisionShape(level, headPosition).isEmpty();

        return solidAtBody || solidAtHead;
    }

    /**
     * Measures to the centre of the block's column and ignores height.
     */
    private static double horizontalDistanceSquared(Vec3 first, BlockPos second) {
        double differenceX = first.x - (second.getX() + 0.5D);
        double differenceZ = first.z - (second.getZ() + 0.5D);
        return differenceX * differenceX + differenceZ * differenceZ;
    }

    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double differenceX = first.x - second.x;
        double differenceZ = first.z - second.z;
        return differenceX * differenceX + differenceZ * differenceZ;
    }

    private record ColumnKey(int x, int z) {
    }

    /**
     * y is stored in sixteenths and rounded, so heights within about 1/32 of each other map to one
     * key; 64.5 becomes 1032.
     */
    private record NodeKey(int x, int ySixteenths, int z) {
    }

    /**
     * x and z are block column coordinates, and y is the exact standing height on top of the
     * support.
     */
    private record SurfaceNode(int x, double y, int z) {
        NodeKey key() {
            return new NodeKey(x, (int) Math.round(y * 16.0D), z);
        }

        Vec3 centerPosition() {
            return new Vec3(x + 0.5D, y, z + 0.5D);
        }
    }

    private record PrecisePosition(Vec3 position, int wallCount, double wallProximityScore) {
    }

    /**
     * target is the block containing the chosen surface, destination is the refined point,
     * waypoints are the column centres to walk through before it, and score is the chosen node's
     * score.
     */
    public record RetreatPlan(BlockPos target, Vec3 destination, List<Vec3> waypoints, double score) {
    }
}
