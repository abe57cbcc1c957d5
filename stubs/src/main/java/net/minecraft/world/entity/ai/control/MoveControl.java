// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Steers the mob straight at a wanted point for one tick, turning its body and jumping up steps too high to walk. */
public class MoveControl {
    /** Blocks walked per tick for each unit of speed (speed modifier times movement-speed attribute). */
    public static final double BLOCKS_PER_SPEED = 0.22;
    private static final double STEP_HEIGHT = 0.6;

    protected final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private double speedModifier;
    private boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        hasWanted = true;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void tick() {
        if (!hasWanted) {
            mob.setZza(0.0F);
            return;
        }
        hasWanted = false;
        double dx = wantedX - mob.getX();
        double dz = wantedZ - mob.getZ();
        double dy = wantedY - mob.getY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 1.0E-3) {
            mob.setZza(0.0F);
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
        double speed = speedModifier * mob.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
        mob.setSpeed((float) Math.min(speed, horizontal / BLOCKS_PER_SPEED));
        mob.setZza(1.0F);
        if (dy > STEP_HEIGHT && horizontal < 1.2 && mob.onGround()) {
            mob.getJumpControl().jump();
        }
    }
}
