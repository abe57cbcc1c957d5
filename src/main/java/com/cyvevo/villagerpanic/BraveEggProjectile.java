/*
 * Snowball that looks like an egg and collides only with the single player it was thrown at,
 * matched by UUID. On that hit it deals 1 damage, credited to the projectile and its villager
 * thrower.
 */
package com.cyvevo.villagerpanic;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;

public final class BraveEggProjectile extends Snowball {
    private static final float EGG_DAMAGE = 1.0F;

    private final UUID targetPlayer;

    public BraveEggProjectile(ServerLevel level, Villager owner, ServerPlayer target) {
        super(level, owner);
        this.targetPlayer = target.getUUID();
        setItem(new ItemStack(Items.EGG));
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Any other entity fails this check, so the egg passes through it; the snowball's own hit
        // rules still apply to the target.
        return entity instanceof ServerPlayer && entity.getUUID().equals(targetPlayer) && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(EntityHitResult hitResult) {
        super.onHitEntity(hitResult);
        Entity hitEntity = hitResult.getEntity();
        if (hitEntity instanceof ServerPlayer player && player.getUUID().equals(targetPlayer)) {
            // The damage is applied here explicitly, after the snowball's normal hit handling, and
            // only when the hit entity is the stored target.
            player.hurt(damageSources().thrown(this, getOwner()), EGG_DAMAGE);
        }
    }
}
