// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WrappedGoal: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.goal;

/** A goal with its priority and whether it is running. */
public class WrappedGoal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public int getPriority() {
        return priority;
    }

    public Goal getGoal() {
        return goal;
    }

    public boolean isRunning() {
        return running;
    }

    /** A running goal gives way only to a goal with a strictly lower priority number. */
    public boolean canBeReplacedBy(WrappedGoal other) {
        return other.priority < priority;
    }

    public void start() {
        running = true;
        goal.start();
    }

    public void stop() {
        running = false;
        goal.stop();
    }

    public void tick() {
        goal.tick();
    }
}
