// Stand-in for Minecraft's net.minecraft.world.entity.schedule.Activity: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.schedule;

public class Activity {
    public static final Activity IDLE = new Activity("idle");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
