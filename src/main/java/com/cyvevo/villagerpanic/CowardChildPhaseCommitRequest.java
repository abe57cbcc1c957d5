/*
 * Records one requested change to the coward-child phase map, with the context that led to it and
 * the state before and after. The factories fill in the fixed request data: the child, the
 * requested phase, the operation, the game time, the requester, the reason and the guardian
 * details. The commit gateway then calls capturePrevious before it changes the map and
 * captureApplied after it, which fills in the snapshot fields and marks the result APPLIED. Until
 * then the snapshots hold null, false or 0, and the result stays PENDING.
 */
package com.cyvevo.villagerpanic;

import java.util.UUID;

import net.minecraft.core.BlockPos;

final class CowardChildPhaseCommitRequest {
    private final UUID childId;
    private final CowardChildDependency.ChildPhase requestedPhase;
    private final Operation operation;
    private final long gameTime;
    private final String requester;
    private final String reason;
    private final UUID guardianId;
    private final boolean bonded;
    private final boolean guardianLost;
    private final boolean loneFrozen;
    private final BlockPos followTarget;
    /**
     * These snapshot fields are filled in after construction by the gateway's two capture calls;
     * they are not set by the factories.
     */
    private CowardChildDependency.ChildPhase previousPhase;
    private CowardChildDependency.ChildPhase appliedPhase;
    private boolean previousEntryPresent;
    private boolean appliedEntryPresent;
    private int affectedEntryCount;

    private CowardChildPhaseCommitRequest(UUID childId, CowardChildDependency.ChildPhase requestedPhase, Operation operation, long gameTime, String requester, String reason, UUID guardianId, boolean bonded, boolean guardianLost, boolean loneFrozen, BlockPos followTarget) {
        this.childId = childId;
        this.requestedPhase = requestedPhase;
        this.operation = operation;
        this.gameTime = gameTime;
        this.requester = requester;
        this.reason = reason;
        this.guardianId = guardianId;
        this.bonded = bonded;
        this.guardianLost = guardianLost;
        this.loneFrozen = loneFrozen;
        // Stores an immutable copy, so a mutable position changed by the caller later does not
        // change the recorded follow target.
        this.followTarget = followTarget == null ? null : followTarget.immutable();
    }

    static CowardChildPhaseCommitRequest forChild(UUID childId, CowardChildDependency.ChildPhase requestedPhase, Operation operation, long gameTime, String requester, String reason, UUID guardianId, boolean bonded, boolean guardianLost, boolean loneFrozen, BlockPos followTarget) {
        return new CowardChildPhaseCommitRequest(childId, requestedPhase, operation, gameTime, requester, reason, guardianId, bonded, guardianLost, loneFrozen, followTarget);
    }

    /**
     * A session clear names no child, phase or guardian, so those fields are null and the flags
     * are false.
     */
    static CowardChildPhaseCommitRequest forSessionClear(long gameTime, String requester, String reason) {
        return new CowardChildPhaseCommitRequest(null, null, Operation.CLEAR_ALL, gameTime, requester, reason, null, false, false, false, null);
    }

    /**
     * The gateway passes 1 as the count for a single-child change and the map's size for a clear,
     * where previousPhase is null.
     */
    void capturePrevious(CowardChildDependency.ChildPhase previousPhase, boolean previousEntryPresent, int affectedEntryCount) {
        this.previousPhase = previousPhase;
        this.previousEntryPresent = previousEntryPresent;
        this.affectedEntryCount = affectedEntryCount;
    }

    /**
     * Calling this is the only thing that moves the result from PENDING to APPLIED.
     */
    void captureApplied(CowardChildDependency.ChildPhase appliedPhase, boolean appliedEntryPresent) {
        this.appliedPhase = appliedPhase;
        this.appliedEntryPresent = appliedEntryPresent;
        this.commitResult = CommitResult.APPLIED;
    }

    UUID childId() {
        return this.childId;
    }

    CowardChildDependency.ChildPhase previousPhase() {
        return this.previousPhase;
    }

    CowardChildDependency.ChildPhase requestedPhase() {
        return this.requestedPhase;
    }

    CowardChildDependency.ChildPhase appliedPhase() {
        return this.appliedPhase;
    }

    Operation operation() {
        return this.operation;
    }

    long gameTime() {
        return this.gameTime;
    }

    String requester() {
        return this.requester;
    }

    String reason() {
        return this.reason;
    }

    UUID guardianId() {
        return this.guardianId;
    }

    boolean bonded() {
        return this.bonded;
    }

    boolean guardianLost() {
        return this.guardianLost;
    }

    boolean loneFrozen() {
        return this.loneFrozen;
    }

    BlockPos followTarget() {
        return this.followTarget;
    }

    boolean previousEntryPresent() {
        return this.previousEntryPresent;
    }

    boolean appliedEntryPresent() {
        return this.appliedEntryPresent;
    }

    int affectedEntryCount() {
        return this.affectedEntryCount;
    }

    CommitResult commitResult() {
        return this.commitResult;
    }

    /**
     * Set to PENDING when the object is built, even though it is declared below the methods; it
     * stays PENDING if captureApplied is never called.
     */
    private CommitResult commitResult = CommitResult.PENDING;

    /**
     * SET and REMOVE act on one child's entry; CLEAR_ALL empties the whole map.
     */
    static enum Operation {
        SET, REMOVE, CLEAR_ALL;

    }

    static enum CommitResult {
        PENDING, APPLIED;

    }
}
