// Stand-in for Minecraft's net.minecraft.world.entity.animal.IronGolem: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** A village guard; its anger at someone runs down and then its target is dropped. */
public class IronGolem extends PathfinderMob implements NeutralMob {
    private int remainingPersistentAngerTime;
    private UUID persistentAngerTarget;

    public IronGolem(Level level) {
        super(level, 1.4F, 2.7F, 100.0F, 0.25);
    }

    @Override
    public void tick() {
        super.tick();
        if (remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) {
            persistentAngerTarget = null;
            setTarget(null);
        }
    }

    @Override
    public int getRemainingPersistentAngerTime() {
        return remainingPersistentAngerTime;
    }

    @Override
    public void setRemainingPersistentAngerTime(int ticks) {
        remainingPersistentAngerTime = ticks;
    }

    @Override
    public UUID getPersistentAngerTarget() {
        return persistentAngerTarget;
    }

    @Override
    public void setPersistentAngerTarget(UUID target) {
        persistentAngerTarget = target;
    }

    /** Angry for 20 to 39 seconds. */
    @Override
    public void startPersistentAngerTimer() {
        remainingPersistentAngerTime = 20 * (20 + getRandom().nextInt(20));
    }
}
