// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Breadth-first paths over standable cells (solid floor, or a low block such as a carpet or slab, with
 * free feet and head cells), stepping one block up or up to three down. Closed wooden doors count as
 * free when the mob can open doors, open doors when it can pass them; iron doors that are shut never.
 * The search stays within the follow range and a cap of visited cells.
 */
public class GroundPathNavigation extends PathNavigation {
    private static final int FOLLOW_RANGE = 48;
    private static final int MAX_VISITED = 4000;
    private static final int MAX_DROP = 3;

    private boolean canOpenDoors;
    private boolean canPassDoors = true;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    @Override
    public boolean isStableDestination(BlockPos pos) {
        return standable(pos);
    }

    @Override
    protected Path findPath(BlockPos target, int accuracy) {
        if (target.getY() < level.getMinBuildHeight() || target.getY() >= level.getMaxBuildHeight()) {
            return null;
        }
        BlockPos start = startCell();
        if (start == null) {
            return null;
        }
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        cameFrom.put(start, start);
        queue.add(start);
        BlockPos best = start;
        int bestDistance = Integer.MAX_VALUE;
        boolean reached = false;
        while (!queue.isEmpty()) {
            BlockPos cell = queue.poll();
            int distance = Math.abs(cell.getX() - target.getX()) + Math.abs(cell.getY() - target.getY())
                    + Math.abs(cell.getZ() - target.getZ());
            if (distance <= accuracy) {
                best = cell;
                reached = true;
                // A path that arrives from afar takes its last step onto a target that can be stood on;
                // a mob that starts within reach stays where it is.
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    if (!cell.equals(start) && target.equals(step(cell, direction))) {
                        cameFrom.put(target, cell);
                        best = target;
                    }
                }
                break;
            }
            if (distance < bestDistance) {
                best = cell;
                bestDistance = distance;
            }
            if (cameFrom.size() >= MAX_VISITED) {
                continue;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (cameFrom.containsKey(cell.relative(direction))) {
                    continue;
                }
                BlockPos next = step(cell, direction);
                if (next != null && !cameFrom.containsKey(next)
                        && Math.abs(next.getX() - start.getX()) <= FOLLOW_RANGE
                        && Math.abs(next.getZ() - start.getZ()) <= FOLLOW_RANGE) {
                    cameFrom.put(next, cell);
                    queue.add(next);
                }
            }
        }
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos cell = best; ; cell = cameFrom.get(cell)) {
            nodes.add(cell);
            if (cell.equals(start)) {
                break;
            }
        }
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }

    /** Opens a closed wooden door in the next node's cells once the mob is close to it. */
    @Override
    protected void beforeStep(BlockPos node) {
        if (!canOpenDoors) {
            return;
        }
        for (BlockPos cell : new BlockPos[] {node, node.above()}) {
            BlockState state = level.getBlockState(cell);
            if (state.getBlock() instanceof DoorBlock door && DoorBlock.isWoodenDoor(state) && !door.isOpen(state)
                    && mob.distanceToSqr(cell.getX() + 0.5, mob.getY(), cell.getZ() + 0.5) < 2.0 * 2.0) {
                door.setOpen(mob, level, state, cell, true);
            }
        }
    }

    private BlockPos startCell() {
        BlockPos feet = mob.blockPosition();
        for (int down = 0; down <= 2; down++) {
            if (standable(feet.below(down))) {
                return feet.below(down);
            }
        }
        return passable(feet) ? feet : null;
    }

    private BlockPos step(BlockPos from, Direction direction) {
        BlockPos next = from.relative(direction);
        if (standable(next)) {
            return next;
        }
        if (standable(next.above()) && passable(from.above(2))) {
            return next.above();
        }
        if (!passable(next) || !passable(next.above())) {
            return null;
        }
        for (int down = 1; down <= MAX_DROP; down++) {
            BlockPos below = next.below(down);
            if (standable(below)) {
                return below;
            }
            if (!passable(below)) {
                return null;
            }
        }
        return null;
    }

    private boolean standable(BlockPos pos) {
        if (!passable(pos.above())) {
            return false;
        }
        if (passable(pos)) {
            BlockState floor = level.getBlockState(pos.below());
            return !(floor.getBlock() instanceof DoorBlock) && top(floor, pos.below()) >= 0.9;
        }
        BlockState feet = level.getBlockState(pos);
        return !(feet.getBlock() instanceof DoorBlock) && top(feet, pos) <= 0.6;
    }

    private boolean passable(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock door) {
            return door.isOpen(state) ? canPassDoors : canOpenDoors && DoorBlock.isWoodenDoor(state);
        }
        return state.getCollisionShape(level, pos).isEmpty();
    }

    private double top(BlockState state, BlockPos pos) {
        VoxelShape shape = state.getCollisionShape(level, pos);
        double top = 0;
        for (AABB box : shape.toAabbs()) {
            top = Math.max(top, box.maxY);
        }
        return top;
    }
}
