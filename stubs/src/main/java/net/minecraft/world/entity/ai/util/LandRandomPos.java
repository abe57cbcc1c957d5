// Stand-in for Minecraft's net.minecraft.world.entity.ai.util.LandRandomPos: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random spots a mob could stand on near it: a few tries, each settled on the standable cell in reach nearest the mob's height. */
public final class LandRandomPos {
    private static final int ATTEMPTS = 10;

    private LandRandomPos() {
    }

    public static Vec3 getPos(PathfinderMob mob, int horizontalRange, int verticalRange) {
        return find(mob, horizontalRange, verticalRange, 0.0, 0.0);
    }

    /** Like getPos, but only in the half-plane facing from awayFrom to the mob. */
    public static Vec3 getPosAway(PathfinderMob mob, int horizontalRange, int verticalRange, Vec3 awayFrom) {
        return find(mob, horizontalRange, verticalRange, mob.getX() - awayFrom.x, mob.getZ() - awayFrom.z);
    }

    private static Vec3 find(PathfinderMob mob, int horizontalRange, int verticalRange, double awayX, double awayZ) {
        RandomSource random = mob.getRandom();
        BlockPos origin = mob.blockPosition();
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            int dx = random.nextInt(2 * horizontalRange + 1) - horizontalRange;
            int dz = random.nextInt(2 * horizontalRange + 1) - horizontalRange;
            if (dx * awayX + dz * awayZ < 0.0) {
                dx = -dx;
                dz = -dz;
            }
            BlockPos column = origin.offset(dx, 0, dz);
            for (int i = 0; i <= 2 * verticalRange; i++) {
                BlockPos cell = column.above(i % 2 == 0 ? i / 2 : -(i + 1) / 2);
                if (cell.getY() >= mob.level().getMinBuildHeight() && cell.getY() < mob.level().getMaxBuildHeight()
                        && mob.getNavigation().isStableDestination(cell)) {
                    return Vec3.atBottomCenterOf(cell);
                }
            }
        }
        return null;
    }
}
