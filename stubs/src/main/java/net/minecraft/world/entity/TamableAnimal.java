// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An animal that a living entity may own. */
public abstract class TamableAnimal extends AgeableMob {
    private LivingEntity owner;

    protected TamableAnimal(Level level, float width, float height, float maxHealth, double movementSpeed) {
        super(level, width, height, maxHealth, movementSpeed);
    }

    public LivingEntity getOwner() {
        return owner;
    }

}
