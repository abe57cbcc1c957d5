// Stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob with an age: negative while a baby, growing up one tick at a time. */
public abstract class AgeableMob extends PathfinderMob {
    private static final int BABY_AGE = -24000;

    private int age;

    protected AgeableMob(Level level, float width, float height, float maxHealth, double movementSpeed) {
        super(level, width, height, maxHealth, movementSpeed);
    }

    @Override
    public void tick() {
        super.tick();
        if (age < 0) {
            age++;
        }
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        age = baby ? BABY_AGE : 0;
    }

}
