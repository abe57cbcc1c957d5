// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Plans paths and walks the mob along the current one, one node at a time, through its move control.
 * A mob that makes no headway for a while gives up its path.
 */
public abstract class PathNavigation {
    private static final int STUCK_CHECK_TICKS = 60;

    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private BlockPos targetPos;
    private Vec3 lastCheckPosition = Vec3.ZERO;
    private int ticksSinceCheck;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A path from the mob toward target, or null when none can start; a running path to the same target is kept. */
    public Path createPath(BlockPos target, int accuracy) {
        if (path != null && !path.isDone() && target.equals(path.getTarget())) {
            return path;
        }
        Path found = findPath(target.immutable(), accuracy);
        if (found != null) {
            targetPos = target.immutable();
        }
        return found;
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    protected abstract Path findPath(BlockPos target, int accuracy);

    /** True when the mob could stand at pos. */
    public abstract boolean isStableDestination(BlockPos pos);

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null || newPath.getNodeCount() == 0) {
            path = null;
            return false;
        }
        speedModifier = speed;
        if (newPath != path) {
            path = newPath;
            lastCheckPosition = mob.position();
            ticksSinceCheck = 0;
        }
        return true;
    }

    public Path getPath() {
        return path;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }

    public void tick() {
        if (isDone()) {
            return;
        }
        while (!path.isDone() && isAt(path.getNextNodePos())) {
            path.advance();
        }
        if (path.isDone()) {
            return;
        }
        BlockPos node = path.getNextNodePos();
        beforeStep(node);
        mob.getMoveControl().setWantedPosition(node.getX() + 0.5, node.getY(), node.getZ() + 0.5, speedModifier);
        if (++ticksSinceCheck >= STUCK_CHECK_TICKS) {
            if (mob.position().distanceToSqr(lastCheckPosition) < 0.25 * 0.25) {
                stop();
            }
            lastCheckPosition = mob.position();
            ticksSinceCheck = 0;
        }
    }

    /** Called each tick with the node the mob heads for next. */
    protected void beforeStep(BlockPos node) {
    }

    private boolean isAt(BlockPos node) {
        double dx = node.getX() + 0.5 - mob.getX();
        double dz = node.getZ() + 0.5 - mob.getZ();
        return dx * dx + dz * dz < 0.35 * 0.35 && Math.abs(node.getY() - mob.getY()) < 1.0;
    }
}
