/*
 * Changes the phase map for coward children and, when a commit request is given, records the state
 * before and after each change into that request. set and remove each take a snapshot of the one
 * child's entry, change the map, then take a snapshot again. clearAll records whether the map had
 * entries and how many, then empties it. A null request just changes the map.
 */
package com.cyvevo.villagerpanic;

import java.util.Map;
import java.util.UUID;

public final class CowardChildPhaseCommitGateway {
    private CowardChildPhaseCommitGateway() {
    }

    /**
     * A previous phase and an applied phase of NONE cannot be told apart from a missing entry
     * without the presence flags, which is why both flags are recorded.
     */
    static void set(Map<UUID, CowardChildDependency.ChildPhase> phases, UUID childId, CowardChildDependency.ChildPhase requestedPhase, CowardChildPhaseCommitRequest request) {
        CowardChildPhaseCommitGateway.capturePrevious(phases, childId, request);
        phases.put(childId, requestedPhase);
        CowardChildPhaseCommitGateway.captureApplied(phases, childId, request);
    }

    static void remove(Map<UUID, CowardChildDependency.ChildPhase> phases, UUID childId, CowardChildPhaseCommitRequest request) {
        CowardChildPhaseCommitGateway.capturePrevious(phases, childId, request);
        phases.remove(childId);
        CowardChildPhaseCommitGateway.captureApplied(phases, childId, request);
    }

    /**
     * The previous side has no single child phase, so it gets null with a present flag true when
     * any entry existed and a count equal to the whole map size; the applied side is always null
     * and absent because the map is then empty.
     */
    static void clearAll(Map<UUID, CowardChildDependency.ChildPhase> phases, CowardChildPhaseCommitRequest request) {
        if (request != null) {
            request.capturePrevious(null, !phases.isEmpty(), phases.size());
        }
        phases.clear();
        if (request != null) {
            request.captureApplied(null, false);
        }
    }

    /**
     * A missing child is reported as NONE with the present flag false, and the affected count for
     * a single-child change is always 1.
     */
    private static void capturePrevious(Map<UUID, CowardChildDependency.ChildPhase> phases, UUID childId, CowardChildPhaseCommitRequest request) {
        if (request != null) {
            request.capturePrevious(phases.getOrDefault(childId, CowardChildDependency.ChildPhase.NONE), phases.containsKey(childId), 1);
        }
    }

    /**
     * The snapshot is read back from the map after the write, so it shows what the map actually
     * holds rather than the requested phase.
     */
    private static void captureApplied(Map<UUID, CowardChildDependency.ChildPhase> phases, UUID childId, CowardChildPhaseCommitRequest request) {
        if (request != null) {
            request.captureApplied(phases.getOrDefault(childId, CowardChildDependency.ChildPhase.NONE), phases.containsKey(childId));
        }
    }
}
