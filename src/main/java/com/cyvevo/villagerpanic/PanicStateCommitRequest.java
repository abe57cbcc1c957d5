/*
 * Describes one requested panic-state change for a villager, with the requester, the reason and
 * the game time. The villager ID is null when no villager is given. It is mutable and filled in
 * two steps. capturePrevious stores the prior state, the trigger and the lockdown flag before the
 * change. captureApplied then stores the state actually set and the lockdown flag afterward, and
 * moves the result from PENDING to APPLIED. A request that is never applied stays PENDING, with
 * null previous or applied states if neither capture ran.
 */
package com.cyvevo.villagerpanic;

import java.util.UUID;

import net.minecraft.world.entity.npc.Villager;

final class PanicStateCommitRequest {
    private final UUID villagerId;
    private final PanicState requestedState;
    private final long gameTime;
    private final String requester;
    private final String reason;

    private PanicState previousState;
    private PanicState appliedState;
    private VillagerPanicData.Trigger trigger;
    private boolean lockdownBefore;
    private boolean lockdownAfter;
    /**
     * Only captureApplied moves this off PENDING; nothing resets it.
     */
    private CommitResult commitResult = CommitResult.PENDING;

    private PanicStateCommitRequest(UUID villagerId, PanicState requestedState, long gameTime, String requester, String reason) {
        this.villagerId = villagerId;
        this.requestedState = requestedState;
        this.gameTime = gameTime;
        this.requester = requester;
        this.reason = reason;
    }

    static PanicStateCommitRequest forVillager(Villager villager, PanicState requestedState, long gameTime, String requester, String reason) {
        // A null villager gives a null ID instead of failing, matching withoutVillager.
        return new PanicStateCommitRequest(villager == null ? null : villager.getUUID(), requestedState, gameTime, requester, reason);
    }

    static PanicStateCommitRequest withoutVillager(PanicState requestedState, long gameTime, String requester, String reason) {
        return new PanicStateCommitRequest(null, requestedState, gameTime, requester, reason);
    }

    void capturePrevious(PanicState previousState, VillagerPanicData.Trigger trigger, boolean lockdownBefore) {
        this.previousState = previousState;
        this.trigger = trigger;
        this.lockdownBefore = lockdownBefore;
    }

    /**
     * The state that was actually applied is stored apart from requestedState, so both remain
     * available to readers.
     */
    void captureApplied(PanicState appliedState, boolean lockdownAfter) {
        this.appliedState = appliedState;
        this.lockdownAfter = lockdownAfter;
        this.commitResult = CommitResult.APPLIED;
    }

    UUID villagerId() {
        return villagerId;
    }

    PanicState previousState() {
        return previousState;
    }

    PanicState requestedState() {
        return requestedState;
    }

    PanicState appliedState() {
        return appliedState;
    }

    long gameTime() {
        return gameTime;
    }

    String requester() {
        return requester;
    }

    String reason() {
        return reason;
    }

    VillagerPanicData.Trigger trigger() {
        return trigger;
    }

    boolean lockdownBefore() {
        return lockdownBefore;
    }

    boolean lockdownAfter() {
        return lockdownAfter;
    }

    CommitResult commitResult() {
        return commitResult;
    }

    enum CommitResult {
        PENDING,
        APPLIED
    }
}
