// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableItemProjectile: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown item; the item is what it shows as. */
public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item;

    protected ThrowableItemProjectile(Level level, LivingEntity shooter, ItemStack item) {
        super(level, shooter);
        this.item = item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }
}
