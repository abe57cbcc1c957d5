/*
 * Keeps one villager's panic bookkeeping: the current state, what triggered it, the movement
 * target and its kind, the shelter phase, timestamps and positions used to judge progress, retry
 * and rediscovery counters, and remembered positions such as the door used or a rejected shelter.
 * Each reset or state change builds or receives a PanicStateCommitRequest and passes it to
 * VillagerPanicStateCommitGateway.commit before touching any field here, then returns that same
 * request so the caller can hand it on. Every BlockPos taken in is stored through immutable(), so
 * later changes to a caller's mutable position cannot alter what is kept here.
 */
package com.cyvevo.villagerpanic;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;

public final class VillagerPanicData {
    /**
     * Upper bound for retryCount: incrementRetryCount stops counting at this value, so retryCount
     * stays within 0 to 8.
     */
    public static final int MAX_RETRY_COUNT = 8;

    /**
     * Cause of the current panic, held only through setTrigger and returned to NONE by reset.
     */
    public enum Trigger {
        NONE,
        DEBUG_TEST,
        WITNESSED_DEATH,
        NEARBY_DEATH,
        ATTACKED,
        WITNESSED_ATTACK,
        PLAYER_REDISCOVERED,
        LOCKDOWN
    }

    /**
     * Kind of the current target; setTarget and clearTarget keep it NONE whenever target is null.
     */
    public enum TargetType {
        NONE,
        HOUSE,
        ESCAPE
    }

    /**
     * NAVIGATING comes from beginShelterAttempt, RECOVERING from beginShelterRecovery, HIDING from
     * entering a hiding state, and NONE from clearShelterAttempt, reset or setShelterPhase(null).
     */
    public enum ShelterPhase {
        NONE,
        NAVIGATING,
        RECOVERING,
        HIDING
    }

    /**
     * Package-private and never assigned in this class; getState, isPanicking and isLockdownState
     * read it.
     */
    PanicState state;

    private Trigger trigger;
    private TargetType targetType;
    private ShelterPhase shelterPhase;
    private BlockPos target;
    private BlockPos usedDoor;
    private BlockPos corneredRetreatTarget;
    private BlockPos incidentOrigin;
    private BlockPos originalShelterTarget;
    private BlockPos rejectedShelterTarget;
    private BlockPos childFollowTarget;
    private UUID threateningPlayer;

    private long panicEndTick;
    private long stateStartTick;
    private long lastProgressTick;
    private long lastActualMovementTick;
    /**
     * Exclusive deadline for rejectedShelterTarget, checked by getActiveRejectedShelter as
     * gameTime < this value.
     */
    private long rejectedShelterUntilTick;
    /**
     * Position recorded by the latest recordProgress or recordActualMovement call, paired with
     * lastProgressTick.
     */
    private double lastProgressX;
    private double lastProgressY;
    private double lastProgressZ;
    private int retryCount;
    private int rediscoveryCount;
    private int shelterRecoveryAttempt;
    private long threatLostSinceTick;
    private long rediscoveryLastThreatPresentTick;
    private long nextEggThrowTick;

    private boolean hasFledBefore;
    private boolean rediscoveryArmed;
    private boolean corneredRetreatAttempted;
    private boolean shelterPathCanReach;

    /**
     * Starts from CALM with a request that names no villager and uses tick 0.
     */
    public VillagerPanicData() {
        reset(PanicStateCommitRequest.withoutVillager(
                PanicState.CALM,
                0L,
                "VillagerPanicData",
                "INITIALIZE"
        ));
    }

    /**
     * Used when a villager is known: the INITIALIZE request carries the villager and its level's
     * current game time, so the villager must not be null.
     */
    VillagerPanicData(Villager villager) {
        reset(PanicStateCommitRequest.forVillager(
                villager,
                PanicState.CALM,
                villager.level().getGameTime(),
                "VillagerPanicRegistry#create",
                "INITIALIZE"
        ));
    }

    public void reset() {
        reset(PanicStateCommitRequest.withoutVillager(
                PanicState.CALM,
                0L,
                "VillagerPanicData",
                "DIRECT_RESET"
        ));
    }

    /**
     * Commits first, then returns every field to its empty value. stateStartTick is set to 0
     * whatever the request's game time is; a reset requested at game time 5000 still leaves
     * stateStartTick at 0.
     */
    PanicStateCommitRequest reset(PanicStateCommitRequest request) {
        VillagerPanicStateCommitGateway.commit(this, request);
        this.trigger = Trigger.NONE;
        this.targetType = TargetType.NONE;
        this.shelterPhase = ShelterPhase.NONE;
        this.target = null;
        this.usedDoor = null;
        this.corneredRetreatTarget = null;
        this.incidentOrigin = null;
        this.originalShelterTarget = null;
        this.rejectedShelterTarget = null;
        this.childFollowTarget = null;
        this.threateningPlayer = null;
        this.panicEndTick = 0L;
        this.stateStartTick = 0L;
        this.lastProgressTick = 0L;
        this.lastActualMovementTick = 0L;
        this.rejectedShelterUntilTick = 0L;
        this.lastProgressX = 0.0;
        this.lastProgressY = 0.0;
        this.lastProgressZ = 0.0;
        this.retryCount = 0;
        this.rediscoveryCount = 0;
        this.shelterRecoveryAttempt = 0;
        this.threatLostSinceTick = 0L;
        this.rediscoveryLastThreatPresentTick = 0L;
        this.nextEggThrowTick = 0L;
        this.hasFledBefore = false;
        // Rediscovery starts armed, not disarmed, so a fresh or reset record can react at once.
        this.rediscoveryArmed = true;
        this.corneredRetreatAttempted = false;
        this.shelterPathCanReach = false;
        return request;
    }

    public void enterState(PanicState newState, long currentTick) {
        enterState(PanicStateCommitRequest.withoutVillager(
                newState,
                currentTick,
                "VillagerPanicData",
                "DIRECT_ENTER_STATE"
        ));
    }

    /**
     * Commits first, then stamps stateStartTick with the request's game time and clears retries.
     * Cleanup depends on the new state: fleeing starts a fresh shelter attempt; hiding sets the
     * HIDING phase and drops the child follow target but keeps originalShelterTarget; CALM also
     * forgets the rejected shelter. Any other state, such as a shocked one, leaves the shelter
     * fields as they were.
     */
    PanicStateCommitRequest enterState(PanicStateCommitRequest request) {
        VillagerPanicStateCommitGateway.commit(this, request);
        PanicState newState = request.requestedState();
        this.stateStartTick = request.gameTime();
        this.retryCount = 0;
        if (newState == PanicState.FLEEING || newState == PanicState.LOCKDOWN_FLEEING) {
            clearShelterAttempt();
        } else if (newState == PanicState.HIDING || newState == PanicState.LOCKDOWN_HIDING) {
            this.shelterPhase = ShelterPhase.HIDING;
            this.childFollowTarget = null;
        } else if (newState == PanicState.CALM) {
            clearShelterAttempt();
            clearRejectedShelter();
        }
        // Cornered retreat data survives only while the villager stays cornered; entering CORNERED
        // again keeps corneredRetreatAttempted, but any other state clears it.
        if (newState != PanicState.CORNERED && newState != PanicState.LOCKDOWN_CORNERED) {
            clearCorneredRetreat();
        }
        return request;
    }

    public void clearTarget() {
        this.target = null;
        this.targetType = TargetType.NONE;
    }

    /**
     * A null target forces TargetType.NONE, whatever type is passed.
     */
    public void setTarget(BlockPos newTarget, TargetType newTargetType) {
        this.target = newTarget == null ? null : newTarget.immutable();
        this.targetType = newTarget == null ? TargetType.NONE : newTargetType;
    }

    public void recordProgress(double x, double y, double z, long currentTick) {
        this.lastProgressX = x;
        this.lastProgressY = y;
        this.lastProgressZ = z;
        this.lastProgressTick = currentTick;
    }

    /**
     * Updates the progress position and tick as well, so after this call lastProgressTick and
     * lastActualMovementTick are equal.
     */
    public void recordActualMovement(double x, double y, double z, long currentTick) {
        recordProgress(x, y, z, currentTick);
        this.lastActualMovementTick = currentTick;
    }

    /**
     * Stamping lastActualMovementTick with the start tick makes time since the last movement count
     * from this attempt, not from an older movement.
     */
    public void beginShelterAttempt(BlockPos originalTarget, long currentTick) {
        this.originalShelterTarget =
                originalTarget == null ? null : originalTarget.immutable();
        this.shelterPhase = ShelterPhase.NAVIGATING;
        this.shelterRecoveryAttempt = 0;
        this.shelterPathCanReach = false;
        this.childFollowTarget = null;
        this.lastActualMovementTick = currentTick;
    }

    /**
     * Counts one more recovery attempt. The recovery position is not stored; it only decides
     * reachability, true for a non-null position and false for null.
     */
    public void beginShelterRecovery(BlockPos recoveryTarget) {
        this.shelterPhase = ShelterPhase.RECOVERING;
        this.shelterRecoveryAttempt++;
        this.shelterPathCanReach = recoveryTarget != null;
    }

    public void markShelterPathCanReach(boolean canReach) {
        this.shelterPathCanReach = canReach;
    }

    public void clearShelterAttempt() {
        this.shelterPhase = ShelterPhase.NONE;
        this.originalShelterTarget = null;
        this.shelterRecoveryAttempt = 0;
        this.shelterPathCanReach = false;
        this.childFollowTarget = null;
    }

    /**
     * Passing null clears the rejection and sets its deadline to 0.
     */
    public void rejectShelterTarget(BlockPos rejected, long untilTick) {
        this.rejectedShelterTarget = rejected == null ? null : rejected.immutable();
        this.rejectedShelterUntilTick = rejected == null ? 0L : untilTick;
    }

    public void clearRejectedShelter() {
        this.rejectedShelterTarget = null;
        this.rejectedShelterUntilTick = 0L;
    }

    /**
     * Expired or absent rejections are cleared as a side effect. With a deadline of 1200, gameTime
     * 1199 returns the position; at 1200 the entry is erased and null is returned.
     */
    public BlockPos getActiveRejectedShelter(long gameTime) {
        if (this.rejectedShelterTarget != null && gameTime < this.rejectedShelterUntilTick) {
            return this.rejectedShelterTarget;
        }
        clearRejectedShelter();
        return null;
    }

    public BlockPos getIncidentOrigin() {
        return incidentOrigin;
    }

    public void setIncidentOrigin(BlockPos incidentOrigin) {
        this.incidentOrigin = incidentOrigin == null ? null : incidentOrigin.immutable();
    }

    public int incrementRediscoveryCount() {
        this.rediscoveryCount++;
        return this.rediscoveryCount;
    }

    public int getRediscoveryCount() {
        return rediscoveryCount;
    }

    public boolean isRediscoveryArmed() {
        return rediscoveryArmed;
    }

    /**
     * Disarming also stamps the tick as the last time a threat was present.
     */
    public void disarmRediscovery(long currentTick) {
        this.rediscoveryArmed = false;
        this.rediscoveryLastThreatPresentTick = currentTick;
    }

    public long getRediscoveryLastThreatPresentTick() {
        return rediscoveryLastThreatPresentTick;
    }

    /**
     * Only updates while disarmed; when armed, the call is ignored.
     */
    public void recordRediscoveryThreatPresent(long currentTick) {
        if (!this.rediscoveryArmed) {
            this.rediscoveryLastThreatPresentTick = currentTick;
        }
    }

    /**
     * Re-arming zeroes the last-threat timestamp, so the next disarm stamps a new one.
     */
    public void armRediscovery() {
        this.rediscoveryArmed = true;
        this.rediscoveryLastThreatPresentTick = 0L;
    }

    public long getThreatLostSinceTick() {
        return threatLostSinceTick;
    }

    public void setThreatLostSinceTick(long threatLostSinceTick) {
        this.threatLostSinceTick = threatLostSinceTick;
    }

    public long getNextEggThrowTick() {
        return nextEggThrowTick;
    }

    public void setNextEggThrowTick(long nextEggThrowTick) {
        this.nextEggThrowTick = nextEggThrowTick;
    }

    public BlockPos getUsedDoor() {
        return usedDoor;
    }

    public void setUsedDoor(BlockPos usedDoor) {
        this.usedDoor = usedDoor == null ? null : usedDoor.immutable();
    }

    public void clearUsedDoor() {
        this.usedDoor = null;
    }

    public BlockPos getCorneredRetreatTarget() {
        return corneredRetreatTarget;
    }

    public void setCorneredRetreatTarget(BlockPos corneredRetreatTarget) {
        this.corneredRetreatTarget =
                corneredRetreatTarget == null ? null : corneredRetreatTarget.immutable();
    }

    public boolean hasAttemptedCorneredRetreat() {
        return corneredRetreatAttempted;
    }

    public void markCorneredRetreatAttempted() {
        this.corneredRetreatAttempted = true;
    }

    public void clearCorneredRetreat() {
        this.corneredRetreatTarget = null;
        this.corneredRetreatAttempted = false;
    }

    /**
     * Saturates at MAX_RETRY_COUNT: at 8, further calls leave the count unchanged.
     */
    public void incrementRetryCount() {
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
        }
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public PanicState getState() {
        return state;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public ShelterPhase getShelterPhase() {
        return shelterPhase;
    }

    /**
     * A null phase is stored as NONE, so this setter never leaves the phase null.
     */
    public void setShelterPhase(ShelterPhase shelterPhase) {
        this.shelterPhase = shelterPhase == null ? ShelterPhase.NONE : shelterPhase;
    }

    public BlockPos getTarget() {
        return target;
    }

    public BlockPos getOriginalShelterTarget() {
        return originalShelterTarget;
    }

    public BlockPos getRejectedShelterTarget() {
        return rejectedShelterTarget;
    }

    public long getRejectedShelterUntilTick() {
        return rejectedShelterUntilTick;
    }

    public BlockPos getChildFollowTarget() {
        return childFollowTarget;
    }

    public void setChildFollowTarget(BlockPos childFollowTarget) {
        this.childFollowTarget =
                childFollowTarget == null ? null : childFollowTarget.immutable();
    }

    public UUID getThreateningPlayer() {
        return threateningPlayer;
    }

    public void setThreateningPlayer(UUID threateningPlayer) {
        this.threateningPlayer = threateningPlayer;
    }

    public long getPanicEndTick() {
        return panicEndTick;
    }

    public void setPanicEndTick(long panicEndTick) {
        this.panicEndTick = panicEndTick;
    }

    public long getStateStartTick() {
        return stateStartTick;
    }

    public long getLastProgressTick() {
        return lastProgressTick;
    }

    public long getLastActualMovementTick() {
        return lastActualMovementTick;
    }

    public double getLastProgressX() {
        return lastProgressX;
    }

    public double getLastProgressY() {
        return lastProgressY;
    }

    public double getLastProgressZ() {
        return lastProgressZ;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getShelterRecoveryAttempt() {
        return shelterRecoveryAttempt;
    }

    public boolean isShelterPathCanReach() {
        return shelterPathCanReach;
    }

    public boolean hasFledBefore() {
        return hasFledBefore;
    }

    public void setHasFledBefore(boolean hasFledBefore) {
        this.hasFledBefore = hasFledBefore;
    }

    /**
     * Any state other than CALM counts as panicking, including every lockdown and brave state.
     */
    public boolean isPanicking() {
        return this.state != PanicState.CALM;
    }

    /**
     * Six states count as lockdown: the four LOCKDOWN_ states and the two BRAVE_LOCKDOWN_ states.
     */
    public boolean isLockdownState() {
        return state == PanicState.LOCKDOWN_FLEEING
                || state == PanicState.LOCKDOWN_HIDING
                || state == PanicState.LOCKDOWN_SHOCKED
                || state == PanicState.LOCKDOWN_CORNERED
                || state == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                || state == PanicState.BRAVE_LOCKDOWN_GUARDED;
    }
}
