/*
 * Static per-child state keyed by UUID and read and written by the child-guardian planners. It
 * holds the lone-frozen set, each child's phase and each child's follow target. The collections
 * are plain HashSet and HashMap with no synchronization.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

final class ChildGuardianRuntimeState {
    private static final Set<UUID> LONE_FROZEN_CHILDREN = new HashSet<>();
    private static final Map<UUID, CowardChildDependency.ChildPhase> PHASE_BY_CHILD = new HashMap<>();
    private static final Map<UUID, BlockPos> FOLLOW_TARGET_BY_CHILD = new HashMap<>();

    private ChildGuardianRuntimeState() {
    }

    static boolean isLoneFrozen(UUID childId) {
        return LONE_FROZEN_CHILDREN.contains(childId);
    }

    static void addLoneFrozen(UUID childId) {
        LONE_FROZEN_CHILDREN.add(childId);
    }

    /**
     * Returns whether the child was in the set.
     */
    static boolean removeLoneFrozen(UUID childId) {
        return LONE_FROZEN_CHILDREN.remove(childId);
    }

    static CowardChildDependency.ChildPhase getPhase(UUID childId) {
        // A child with no entry reads as NONE.
        return PHASE_BY_CHILD.getOrDefault(childId, CowardChildDependency.ChildPhase.NONE);
    }

    /**
     * Returns the live map, not a copy, so changes through it alter the stored phases.
     */
    static Map<UUID, CowardChildDependency.ChildPhase> phaseMap() {
        return PHASE_BY_CHILD;
    }

    static BlockPos getFollowTarget(UUID childId) {
        return FOLLOW_TARGET_BY_CHILD.get(childId);
    }

    static void putFollowTarget(UUID childId, BlockPos target) {
        FOLLOW_TARGET_BY_CHILD.put(childId, target);
    }

    static BlockPos removeFollowTarget(UUID childId) {
        return FOLLOW_TARGET_BY_CHILD.remove(childId);
    }

    /**
     * Empties the lone-frozen set and the follow targets but leaves the phase map untouched.
     */
    static void clearNonPhaseStateForWorldSessionReset() {
        LONE_FROZEN_CHILDREN.clear();
        FOLLOW_TARGET_BY_CHILD.clear();
    }
}
