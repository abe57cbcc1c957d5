// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.util.UUID;

/** A mob that gets angry at someone for a while. */
public interface NeutralMob {
    int getRemainingPersistentAngerTime();

    void setRemainingPersistentAngerTime(int ticks);

    UUID getPersistentAngerTarget();

    void setPersistentAngerTarget(UUID target);

    void startPersistentAngerTimer();
}
