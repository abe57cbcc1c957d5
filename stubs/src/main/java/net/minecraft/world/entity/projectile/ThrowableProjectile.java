// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableProjectile: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.projectile;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown thing in flight: each tick it moves by its motion, then drag and gravity apply. The first
 * block or hittable entity on the way is hit, after which the projectile is removed.
 */
public abstract class ThrowableProjectile extends Projectile {
    private static final double GRAVITY = 0.03;
    private static final double DRAG = 0.99;
    private static final int MAX_LIFE_TICKS = 1200;

    protected ThrowableProjectile(Level level, LivingEntity shooter) {
        super(level, 0.25F, 0.25F);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        EntityHitResult entityHit = findHitEntity(from, to);
        if (entityHit != null) {
            hit = entityHit;
        }
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
            // Every hit removes the projectile here; in Minecraft the base class does not, and
            // each kind, such as Snowball, discards itself when it handles the hit.
            discard();
            return;
        }
        setPos(to.x, to.y, to.z);
        // Drag is always 0.99 here; Minecraft slows a throwable in water by 0.8 instead.
        setDeltaMovement(motion.scale(DRAG).add(0, -GRAVITY, 0));
        if (tickCount > MAX_LIFE_TICKS || to.y < level().getMinBuildHeight() - 64) {
            discard();
        }
    }

    private EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        AABB area = new AABB(from.x, from.y, from.z, to.x, to.y, to.z).inflate(1.0);
        EntityHitResult nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Entity entity : level().getEntitiesOfClass(Entity.class, area, this::canHitEntity)) {
            if (entity == this) {
                continue;
            }
            Optional<Vec3> point = entity.getBoundingBox().inflate(0.3).clip(from, to);
            if (point.isPresent() && from.distanceToSqr(point.get()) < nearestDistance) {
                nearestDistance = from.distanceToSqr(point.get());
                nearest = new EntityHitResult(entity, point.get());
            }
        }
        return nearest;
    }
}
