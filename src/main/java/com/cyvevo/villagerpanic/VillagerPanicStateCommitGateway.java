/*
 * Applies a requested panic state to villager data, recording the previous state, trigger and
 * lockdown flag, then the applied state, on the request.
 */
package com.cyvevo.villagerpanic;

public final class VillagerPanicStateCommitGateway {
    private VillagerPanicStateCommitGateway() {
    }

    static void commit(VillagerPanicData data, PanicStateCommitRequest request) {
        request.capturePrevious(data.getState(), data.getTrigger(), data.isLockdownState());

        data.state = request.requestedState();

        request.captureApplied(data.getState(), data.isLockdownState());
    }
}
