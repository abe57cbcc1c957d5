// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Runs goals by priority. Every other tick it stops goals that cannot continue, starts goals that can
 * (a MOVE/LOOK/JUMP/TARGET flag held by a running goal is taken over only by a lower priority number)
 * and ticks the running goals; on the ticks between it ticks only goals that ask for every tick.
 */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private int tickCount;

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return availableGoals;
    }

    public Stream<WrappedGoal> getRunningGoals() {
        return availableGoals.stream().filter(WrappedGoal::isRunning);
    }

    public void tick() {
        boolean fullUpdate = tickCount++ % 2 == 0;
        if (!fullUpdate) {
            for (WrappedGoal goal : List.copyOf(availableGoals)) {
                if (goal.isRunning() && goal.getGoal().requiresUpdateEveryTick()) {
                    goal.tick();
                }
            }
            return;
        }
        for (WrappedGoal goal : List.copyOf(availableGoals)) {
            if (goal.isRunning() && !goal.getGoal().canContinueToUse()) {
                stopGoal(goal);
            }
        }
        List<WrappedGoal> byPriority = new ArrayList<>(availableGoals);
        byPriority.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal goal : byPriority) {
            if (goal.isRunning() || !flagsAvailableTo(goal) || !goal.getGoal().canUse()) {
                continue;
            }
            for (Goal.Flag flag : goal.getGoal().getFlags()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && holder.isRunning()) {
                    stopGoal(holder);
                }
                lockedFlags.put(flag, goal);
            }
            goal.start();
        }
        for (WrappedGoal goal : List.copyOf(availableGoals)) {
            if (goal.isRunning()) {
                goal.tick();
            }
        }
    }

    private boolean flagsAvailableTo(WrappedGoal goal) {
        for (Goal.Flag flag : goal.getGoal().getFlags()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder.isRunning() && !holder.canBeReplacedBy(goal)) {
                return false;
            }
        }
        return true;
    }

    private void stopGoal(WrappedGoal goal) {
        goal.stop();
        lockedFlags.values().removeIf(holder -> holder == goal);
    }
}
