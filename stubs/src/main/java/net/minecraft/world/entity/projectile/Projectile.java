// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Something thrown or shot, with the entity that threw it. */
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(Level level, float width, float height) {
        super(level, width, height);
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    /** Sets the motion: the direction with a little random spread, scaled to the velocity. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        Vec3 spread = new Vec3(getRandom().nextGaussian(), getRandom().nextGaussian(), getRandom().nextGaussian())
                .scale(0.0075 * inaccuracy);
        Vec3 motion = direction.add(spread).scale(velocity);
        setDeltaMovement(motion);
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, horizontal)));
    }

    /** Live entities other than spectators and the thrower. */
    protected boolean canHitEntity(Entity entity) {
        return entity.isAlive() && !entity.isSpectator() && entity != owner;
    }

    protected void onHit(HitResult result) {
        if (result instanceof EntityHitResult entityHit) {
            onHitEntity(entityHit);
        } else if (result instanceof BlockHitResult blockHit) {
            onHitBlock(blockHit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
