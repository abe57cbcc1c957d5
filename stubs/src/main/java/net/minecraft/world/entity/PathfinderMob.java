// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that finds its way on foot. */
public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(Level level, float width, float height, float maxHealth, double movementSpeed) {
        super(level, width, height, maxHealth, movementSpeed);
    }
}
