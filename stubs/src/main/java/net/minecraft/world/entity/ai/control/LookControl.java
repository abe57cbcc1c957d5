// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Turns the head toward a point for a couple of ticks, limited per tick; otherwise the head follows the body. */
public class LookControl {
    private final Mob mob;
    private double wantedX;
    private double wantedY;
    private double wantedZ;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMaxRotSpeed, xMaxRotAngle);
    }

    public void setLookAt(Vec3 position) {
        setLookAt(position.x, position.y, position.z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        lookAtCooldown = 2;
    }

    /**
     * Unlike Minecraft, this stub does not reset pitch to zero at the start of each tick and does
     * not keep head yaw within the mob's head-turn limit of the body.
     */
    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getEyeY();
            double dz = wantedZ - mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (horizontal > 1.0E-5 || Math.abs(dy) > 1.0E-5) {
                float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
                float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
                mob.setYHeadRot(turn(mob.getYHeadRot(), yaw, yMaxRotSpeed));
                mob.setXRot(turn(mob.getXRot(), pitch, xMaxRotAngle));
            }
        } else {
            mob.setYHeadRot(turn(mob.getYHeadRot(), mob.yBodyRot, 10.0F));
        }
    }

    private static float turn(float from, float to, float maxStep) {
        float difference = Mth.wrapDegrees(to - from);
        return from + Math.max(-maxStep, Math.min(maxStep, difference));
    }
}
