// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Snowball: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/** A thrown snowball: it hits an entity for no damage. */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(Level level, LivingEntity shooter) {
        super(level, shooter, new ItemStack(Items.SNOWBALL));
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        result.getEntity().hurt(damageSources().thrown(this, getOwner()), 0.0F);
    }
}
