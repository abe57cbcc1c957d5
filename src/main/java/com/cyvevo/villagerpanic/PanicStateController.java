/*
 * Runs the state machine for villager panic, keeping its per-villager state in the
 * VillagerPanicData returned by VillagerPanicRegistry.getOrCreate. Event methods move a villager
 * from calm into a startled, retaliating or fleeing state chosen by courage and trauma, then
 * through hiding, shock, cornering and brave house defence, and back to calm. Nearly every move
 * goes through the private transition method, which checks isTransitionAllowed, commits via
 * enterState, syncs the shock visual and reports to the debug recorder. startLockdown and
 * returnToCalm change state directly instead, and lockdown states shadow each normal state with an
 * endless deadline.
 */
package com.cyvevo.villagerpanic;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;

/**
 * Owns villager panic-state entry, mutation, and recovery.
 */
public final class PanicStateController {
    /**
     * Squared radius of 16 blocks (256.0), compared against distanceToSqr so no square root is
     * needed; a player 12 blocks away (144) qualifies, one 20 blocks away (400) does not.
     */
    private static final double BRAVE_INITIAL_MAX_DISTANCE_SQUARED = 16.0D * 16.0D;

    /**
     * No instances; every entry point is static and all state lives in the per-villager data
     * objects.
     */
    private PanicStateController() {
    }

    /**
     * Checks run in a fixed order: fully traumatized villagers refuse, protected phases absorb the
     * threat, brave lockdown phases drop back to lockdown fleeing, other lockdown states refuse,
     * and only a villager in a remaining state reaches the courage roll. Returns whether the
     * villager ended up in a state that handles the threat.
     */
    public static boolean startNormalPanic(
            Villager villager,
            UUID threateningPlayer,
            VillagerPanicData.Trigger trigger,
            long currentTick) {
        // Level 3 trauma blocks any new panic, so the pending level-two mark below is not set
        // either.
        if (VillagerTraumaData.getLevel(villager) == 3) {
            return false;
        }
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        // Mark pending level-2 trauma on a direct attack before any of the branches below can return.
        if (trigger == VillagerPanicData.Trigger.ATTACKED && VillagerTraumaData.getLevel(villager) < 2) {
            VillagerCourageData.markPendingLevelTwo(villager, threateningPlayer);
        }
        PanicState currentState = data.getState();

        // A witnessed attack while already hiding, shocked, cornered or defending only extends the
        // incident; the villager keeps its current state.
        if (isProtectedIncidentPhase(currentState) && trigger == VillagerPanicData.Trigger.WITNESSED_ATTACK) {
            refreshIncident(data, threateningPlayer, trigger, currentTick);
            return true;
        }

        // A direct attack in any protected phase also forces flight; resumeFleeing covers exactly
        // the same ten states, so one of its branches always applies.
        if (isProtectedIncidentPhase(currentState) && trigger == VillagerPanicData.Trigger.ATTACKED) {
            refreshIncident(data, threateningPlayer, trigger, currentTick);
            return resumeFleeing(villager, currentTick);
        }

        // Only triggers other than WITNESSED_ATTACK and ATTACKED reach this branch, since both
        // protected-phase checks above already catch these two states for those triggers.
        if (data.getState() == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                || data.getState() == PanicState.BRAVE_LOCKDOWN_GUARDED) {
            data.setThreateningPlayer(threateningPlayer);
            data.setTrigger(trigger);
            data.clearTarget();
            data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
            return transition(villager, PanicState.LOCKDOWN_FLEEING, currentTick,
                    "PanicStateController#startNormalPanic", "START_NORMAL_PANIC_LOCKDOWN_FLEEING");
        }

        if (data.isLockdownState()) {
            return false;
        }

        // Villagers with trauma 2 or more, villagers already panicking, and rediscovery triggers
        // skip the courage-based reaction and flee at once.
        if (VillagerTraumaData.getLevel(villager) >= 2 || data.isPanicking()
                || trigger == VillagerPanicData.Trigger.PLAYER_REDISCOVERED) {
            return startNormalPanicImmediate(villager, threateningPlayer, trigger, currentTick);
        }

        // Cowards flee at once, steady villagers pause in STEADY_STARTLED first, and brave ones
        // retaliate only if shouldStartBraveRetaliation passes, otherwise they behave like steady
        // ones.
        return switch (VillagerCourageData.getOrAssign(villager)) {
            case COWARD -> startNormalPanicImmediate(villager, threateningPlayer, trigger, currentTick);
            case STEADY -> startSteadyAssessment(villager, threateningPlayer, trigger, currentTick);
            case BRAVE -> shouldStartBraveRetaliation(villager, threateningPlayer)
                    ? startBraveImmediateRetaliation(villager, threateningPlayer, trigger, currentTick)
                    : startSteadyAssessment(villager, threateningPlayer, trigger, currentTick);
        };
    }

    /**
     * Puts the villager into FLEEING with a fresh deadline of currentTick plus the configured
     * panic duration. Lockdown states and trauma level 3 are refused because normal fleeing must
     * not replace them.
     */
    public static boolean startNormalPanicImmediate(
            Villager villager,
            UUID threateningPlayer,
            VillagerPanicData.Trigger trigger,
            long currentTick) {
        if (VillagerTraumaData.getLevel(villager) == 3) {
            return false;
        }
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.isLockdownState()) {
            return false;
        }

        data.setThreateningPlayer(threateningPlayer);
        data.setTrigger(trigger);
        data.setPanicEndTick(currentTick + Config.panicDurationTicks());
        // When already fleeing the current target is kept and only the deadline and threat fields
        // are refreshed; from any other state the target is cleared and the transition policy
        // decides.
        if (data.getState() != PanicState.FLEEING) {
            data.clearTarget();
            if (!transition(villager, PanicState.FLEEING, currentTick,
                    "PanicStateController#startNormalPanicImmediate", "START_NORMAL_PANIC_IMMEDIATE")) {
                return false;
            }
        }
        // Zero resets the threat-lost marker, so the time since losing sight of the threat counts
        // again from the next loss.
        data.setThreatLostSinceTick(0L);
        data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
        return true;
    }

    /**
     * Starts the steady villager's hesitation. The incident origin records where the villager
     * stood; finishSteadyAssessment later turns this state into FLEEING.
     */
    private static boolean startSteadyAssessment(
            Villager villager,
            UUID threateningPlayer,
            VillagerPanicData.Trigger trigger,
            long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        data.setThreateningPlayer(threateningPlayer);
        data.setTrigger(trigger);
        data.setPanicEndTick(currentTick + Config.panicDurationTicks());
        data.setIncidentOrigin(villager.blockPosition());
        data.setThreatLostSinceTick(0L);
        data.clearTarget();
        return transition(villager, PanicState.STEADY_STARTLED, currentTick,
                "PanicStateController#startSteadyAssessment", "START_STEADY_ASSESSMENT");
    }

    /**
     * Starts an immediate brave counterattack from wherever the villager stands, storing that spot
     * as the incident origin.
     */
    private static boolean startBraveImmediateRetaliation(
            Villager villager,
            UUID threateningPlayer,
            VillagerPanicData.Trigger trigger,
            long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        data.setThreateningPlayer(threateningPlayer);
        data.setTrigger(trigger);
        data.setPanicEndTick(currentTick + Config.panicDurationTicks());
        data.setIncidentOrigin(villager.blockPosition());
        data.setThreatLostSinceTick(0L);
        // First egg throw is scheduled 10 to 20 ticks ahead, since nextInt(11) yields 0 through
        // 10.
        data.setNextEggThrowTick(currentTick + 10L + villager.getRandom().nextInt(11));
        data.clearTarget();
        return transition(villager, PanicState.BRAVE_RETALIATING, currentTick,
                "PanicStateController#startBraveImmediateRetaliation", "START_BRAVE_IMMEDIATE_RETALIATION");
    }

    /**
     * Client-side levels have no player list, so retaliation is only ever chosen on the server.
     */
    private static boolean shouldStartBraveRetaliation(Villager villager, UUID threateningPlayer) {
        if (!(villager.level() instanceof ServerLevel level)) {
            return false;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(threateningPlayer);
        // The coin flip comes last, so the villager's random source is only drawn from when the
        // player is present, alive, not spectating and within range.
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && villager.distanceToSqr(player) <= BRAVE_INITIAL_MAX_DISTANCE_SQUARED
                && villager.getRandom().nextBoolean();
    }

    /**
     * Ends the steady hesitation by switching to normal fleeing; any other state returns false and
     * is left unchanged.
     */
    public static boolean finishSteadyAssessment(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.getState() != PanicState.STEADY_STARTLED) {
            return false;
        }
        data.clearTarget();
        data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
        return transition(villager, PanicState.FLEEING, currentTick,
                "PanicStateController#finishSteadyAssessment", "FINISH_STEADY_ASSESSMENT");
    }

    /**
     * Ends an immediate brave counterattack by fleeing; position progress is recorded first so the
     * flee starts from the current spot.
     */
    public static boolean finishBraveImmediateToFlee(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.getState() != PanicState.BRAVE_RETALIATING) {
            return false;
        }
        data.clearTarget();
        data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
        return transition(villager, PanicState.FLEEING, currentTick,
                "PanicStateController#finishBraveImmediateToFlee", "FINISH_BRAVE_IMMEDIATE_TO_FLEE");
    }

    /**
     * Lets a hiding or guarding villager fight back from shelter, keeping the lockdown flavour of
     * the current state: HIDING and BRAVE_GUARDED lead to BRAVE_HOUSE_RETALIATING, their lockdown
     * twins to BRAVE_LOCKDOWN_HOUSE_RETALIATING. Courage is not checked here.
     */
    public static boolean enterBraveHouseRetaliation(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        PanicState nextState;
        if (data.getState() == PanicState.HIDING || data.getState() == PanicState.BRAVE_GUARDED) {
            nextState = PanicState.BRAVE_HOUSE_RETALIATING;
        } else if (data.getState() == PanicState.LOCKDOWN_HIDING
                || data.getState() == PanicState.BRAVE_LOCKDOWN_GUARDED) {
            nextState = PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING;
        } else {
            return false;
        }
        data.setThreatLostSinceTick(0L);
        // Shelter retaliation throws sooner than the open-field start, 5 to 15 ticks ahead.
        data.setNextEggThrowTick(currentTick + 5L + villager.getRandom().nextInt(11));
        return transition(villager, nextState, currentTick,
                "PanicStateController#enterBraveHouseRetaliation", "ENTER_BRAVE_HOUSE_RETALIATION");
    }

    /**
     * Moves a retaliating villager into its guarding state, normal or lockdown to match; no fields
     * change, only the state.
     */
    public static boolean enterBraveGuarded(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.getState() == PanicState.BRAVE_HOUSE_RETALIATING) {
            return transition(villager, PanicState.BRAVE_GUARDED, currentTick,
                    "PanicStateController#enterBraveGuarded", "ENTER_BRAVE_GUARDED");
        }
        if (data.getState() == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING) {
            return transition(villager, PanicState.BRAVE_LOCKDOWN_GUARDED, currentTick,
                    "PanicStateController#enterBraveGuarded", "ENTER_BRAVE_GUARDED");
        }
        return false;
    }

    /**
     * Drops guarding back to the matching hiding state, which keeps the shelter but stops
     * defending.
     */
    public static boolean returnBraveGuardedToHiding(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.getState() == PanicState.BRAVE_GUARDED) {
            return transition(villager, PanicState.HIDING, currentTick,
                    "PanicStateController#returnBraveGuardedToHiding",
                    "RETURN_BRAVE_GUARDED_TO_HIDING");
        }
        if (data.getState() == PanicState.BRAVE_LOCKDOWN_GUARDED) {
            return transition(villager, PanicState.LOCKDOWN_HIDING, currentTick,
                    "PanicStateController#returnBraveGuardedToHiding",
                    "RETURN_BRAVE_GUARDED_TO_HIDING");
        }
        return false;
    }

    /**
     * Forces a lockdown version of the current state and sets the deadline to Long.MAX_VALUE so
     * normal expiry never ends it. The commit goes straight to enterState without
     * isTransitionAllowed, so mappings the table lacks, such as CORNERED to LOCKDOWN_CORNERED or
     * SHOCKED to LOCKDOWN_SHOCKED, still take effect.
     */
    public static void startLockdown(Villager villager, UUID threateningPlayer, long currentTick) {
        if (VillagerTraumaData.getLevel(villager) == 3) {
            return;
        }
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        data.setThreateningPlayer(threateningPlayer);
        data.setTrigger(VillagerPanicData.Trigger.LOCKDOWN);
        data.setPanicEndTick(Long.MAX_VALUE);

        PanicState currentState = data.getState();
        PanicState lockdownState;
        switch (currentState) {
            case FLEEING -> lockdownState = PanicState.LOCKDOWN_FLEEING;
            case HIDING -> lockdownState = PanicState.LOCKDOWN_HIDING;
            case SHOCKED -> lockdownState = PanicState.LOCKDOWN_SHOCKED;
            case CORNERED -> lockdownState = PanicState.LOCKDOWN_CORNERED;
            case BRAVE_HOUSE_RETALIATING -> lockdownState = PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING;
            case BRAVE_GUARDED -> lockdownState = PanicState.BRAVE_LOCKDOWN_GUARDED;
            case LOCKDOWN_FLEEING,
                    LOCKDOWN_HIDING,
                    LOCKDOWN_SHOCKED,
                    LOCKDOWN_CORNERED,
                    BRAVE_LOCKDOWN_HOUSE_RETALIATING,
                    BRAVE_LOCKDOWN_GUARDED -> lockdownState = currentState;
            // Any remaining state, such as CALM, STEADY_STARTLED or BRAVE_RETALIATING, has no
            // lockdown twin and starts lockdown by fleeing.
            default -> lockdownState = PanicState.LOCKDOWN_FLEEING;
        }
        // Fleeing into lockdown drops any current target, shelter arrival and shelter reservation,
        // even when the villager was already in LOCKDOWN_FLEEING.
        if (lockdownState == PanicState.LOCKDOWN_FLEEING) {
            data.clearTarget();
            ShelterArrivalController.clear(villager);
            ShelterReservationRegistry.release(villager);
        }
        String requester = resolveTransitionRequester("PanicStateController#startLockdown");
        PanicStateCommitRequest commitRequest = null;
        // A null commit request marks an unchanged state; the branch below uses it to log
        // NO_CHANGE instead of a commit.
        if (currentState != lockdownState) {
            commitRequest = data.enterState(PanicStateCommitRequest.forVillager(
                    villager,
                    lockdownState,
                    currentTick,
                    requester,
                    "START_LOCKDOWN_EXPLICIT_MAPPING"));
        }
        // Runs after the commit so the shock overlay matches the new state; it is switched off for
        // every lockdown state except LOCKDOWN_SHOCKED.
        setShockVisual(villager, lockdownState == PanicState.LOCKDOWN_SHOCKED);
        if (lockdownState == PanicState.LOCKDOWN_FLEEING) {
            data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
        }
        if (commitRequest == null) {
            VillagerPanicDebugRecorder.observeStateTransitionAttempt(
                    villager,
                    data,
                    lockdownState,
                    currentTick,
                    requester,
                    "START_LOCKDOWN_EXPLICIT_MAPPING",
                    "NO_CHANGE");
        } else {
            VillagerPanicDebugRecorder.observeStateCommit(commitRequest);
        }
    }

    /**
     * Reaching shelter while fleeing switches to the matching hiding state. Setting hasFledBefore
     * here is what later allows enterShock.
     */
    public static boolean enterHiding(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.getState() == PanicState.FLEEING) {
            data.setHasFledBefore(true);
            data.clearTarget();
            return transition(villager, PanicState.HIDING, currentTick,
                    "PanicStateController#enterHiding", "ENTER_HIDING");
        }
        if (data.getState() == PanicState.LOCKDOWN_FLEEING) {
            data.setHasFledBefore(true);
            data.clearTarget();
            return transition(villager, PanicState.LOCKDOWN_HIDING, currentTick,
                    "PanicStateController#enterHiding", "ENTER_HIDING");
        }
        return false;
    }

    /**
     * Sends a villager in any protected phase back to fleeing, keeping lockdown on if it was on;
     * STEADY_STARTLED, BRAVE_RETALIATING, fleeing and calm states return false.
     */
    public static boolean resumeFleeing(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (data.getState() == PanicState.HIDING
                || data.getState() == PanicState.SHOCKED
                || data.getState() == PanicState.CORNERED
                || data.getState() == PanicState.BRAVE_HOUSE_RETALIATING
                || data.getState() == PanicState.BRAVE_GUARDED) {
            data.clearTarget();
            data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
            return transition(villager, PanicState.FLEEING, currentTick,
                    "PanicStateController#resumeFleeing", "RESUME_FLEEING");
        }
        if (data.getState() == PanicState.LOCKDOWN_HIDING
                || data.getState() == PanicState.LOCKDOWN_SHOCKED
                || data.getState() == PanicState.LOCKDOWN_CORNERED
                || data.getState() == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                || data.getState() == PanicState.BRAVE_LOCKDOWN_GUARDED) {
            data.clearTarget();
            data.recordProgress(villager.getX(), villager.getY(), villager.getZ(), currentTick);
            return transition(villager, PanicState.LOCKDOWN_FLEEING, currentTick,
                    "PanicStateController#resumeFleeing", "RESUME_FLEEING");
        }
        return false;
    }

    /**
     * Brave villagers below trauma 2 never go into shock, and a villager that has never reached
     * hiding after fleeing cannot either. Only hiding states can turn into shock.
     */
    public static boolean enterShock(Villager villager, long currentTick) {
        if (VillagerCourageData.isBrave(villager) && VillagerTraumaData.getLevel(villager) < 2) {
            return false;
        }
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (!data.hasFledBefore()) {
            return false;
        }
        if (data.getState() == PanicState.HIDING) {
            data.clearTarget();
            return transition(villager, PanicState.SHOCKED, currentTick,
                    "PanicStateController#enterShock", "ENTER_SHOCK");
        }
        if (data.getState() == PanicState.LOCKDOWN_HIDING) {
            data.clearTarget();
            return transition(villager, PanicState.LOCKDOWN_SHOCKED, currentTick,
                    "PanicStateController#enterShock", "ENTER_SHOCK");
        }
        return false;
    }

    /**
     * Same courage and trauma gate as enterShock. Target and cornered-retreat data are cleared
     * before the state check, so they are cleared even when this returns false.
     */
    public static boolean enterCornered(Villager villager, long currentTick) {
        if (VillagerCourageData.isBrave(villager) && VillagerTraumaData.getLevel(villager) < 2) {
            return false;
        }
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        data.clearTarget();
        data.clearCorneredRetreat();
        if (data.getState() == PanicState.FLEEING) {
            return transition(villager, PanicState.CORNERED, currentTick,
                    "PanicStateController#enterCornered", "ENTER_CORNERED");
        }
        if (data.getState() == PanicState.LOCKDOWN_FLEEING) {
            return transition(villager, PanicState.LOCKDOWN_CORNERED, currentTick,
                    "PanicStateController#enterCornered", "ENTER_CORNERED");
        }
        return false;
    }

    /**
     * The target is cleared before the state check, so callers lose it even if the villager is not
     * cornered.
     */
    public static boolean returnCorneredToHiding(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        data.clearTarget();
        if (data.getState() == PanicState.CORNERED) {
            return transition(villager, PanicState.HIDING, currentTick,
                    "PanicStateController#returnCorneredToHiding",
                    "RETURN_CORNERED_TO_HIDING");
        }
        if (data.getState() == PanicState.LOCKDOWN_CORNERED) {
            return transition(villager, PanicState.LOCKDOWN_HIDING, currentTick,
                    "PanicStateController#returnCorneredToHiding",
                    "RETURN_CORNERED_TO_HIDING");
        }
        return false;
    }

    /**
     * Tears down everything tied to an incident before resetting: dependent children are notified
     * and released, shelter arrival and reservation are dropped, and the shock overlay is turned
     * off. The reset goes through the registry rather than transition, so the policy table is not
     * consulted and any state can return to calm this way.
     */
    public static void returnToCalm(Villager villager) {
        CowardChildDependency.onGuardianReturnedToCalm(villager);
        CowardChildDependency.release(villager);
        ShelterArrivalController.clear(villager);
        setShockVisual(villager, false);
        ShelterReservationRegistry.release(villager);
        String requester = resolveTransitionRequester("PanicStateController#returnToCalm");
        PanicStateCommitRequest commitRequest =
                VillagerPanicRegistry.reset(villager, requester, "RETURN_TO_CALM_RESET");
        VillagerPanicDebugRecorder.stopNavigation(villager, "PanicStateController");
        VillagerPanicDebugRecorder.observeStateCommit(commitRequest);
    }

    /**
     * Stretches a panicking child's deadline to its guardian's when the guardian panics from a
     * rediscovery that is no longer armed. Example: child ends at 1200 and guardian at 1500, so
     * the child takes 1500 plus the guardian's player and trigger; with a guardian end of 1100
     * nothing changes.
     */
    public static boolean inheritBondedGuardianRediscoveryLifetime(
            VillagerPanicData childData,
            VillagerPanicData guardianData) {
        if (childData == null
                || guardianData == null
                || !childData.isPanicking()
                || childData.isLockdownState()
                || !guardianData.isPanicking()
                || guardianData.isLockdownState()
                || guardianData.getTrigger() != VillagerPanicData.Trigger.PLAYER_REDISCOVERED
                || guardianData.isRediscoveryArmed()) {
            return false;
        }

        UUID threateningPlayer = guardianData.getThreateningPlayer();
        long childDeadline = childData.getPanicEndTick();
        long guardianDeadline = guardianData.getPanicEndTick();
        // Long.MAX_VALUE marks an endless lockdown deadline, so either side having it rules out
        // copying; only a strictly later guardian deadline is taken.
        if (threateningPlayer == null
                || childDeadline == Long.MAX_VALUE
                || guardianDeadline == Long.MAX_VALUE
                || guardianDeadline <= childDeadline) {
            return false;
        }

        childData.setThreateningPlayer(threateningPlayer);
        childData.setTrigger(guardianData.getTrigger());
        childData.setPanicEndTick(guardianDeadline);
        return true;
    }

    /**
     * Expires only normal panics. Expiry happens when the current tick reaches the deadline: a
     * panic started at tick 100 with a 600-tick duration ends at tick 700, not 701.
     */
    public static boolean expireNormalPanicIfNeeded(Villager villager, long currentTick) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        if (!data.isPanicking() || data.isLockdownState()) {
            return false;
        }
        if (currentTick < data.getPanicEndTick()) {
            return false;
        }
        returnToCalm(villager);
        return true;
    }

    /**
     * Public entry for callers outside the controller; it applies the same policy check, commit
     * and logging as the named transitions.
     */
    public static boolean transition(Villager villager, PanicState nextState, long currentTick) {
        return transition(villager, nextState, currentTick,
                "PanicStateController#transition", "DIRECT_TRANSITION");
    }

    private static boolean transition(
            Villager villager,
            PanicState nextState,
            long currentTick,
            String requester,
            String reason) {
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        PanicState currentState = data.getState();
        // Asking for the current state is treated as success; the shock overlay is still resynced
        // so a repeated call repairs it.
        if (currentState == nextState) {
            setShockVisual(villager, isShockState(nextState));
            VillagerPanicDebugRecorder.observeStateTransitionAttempt(
                    villager,
                    data,
                    nextState,
                    currentTick,
                    resolveTransitionRequester(requester),
                    reason,
                    "NO_CHANGE");
            return true;
        }
        // Rejected moves leave the state untouched but are still reported to the debug recorder.
        if (!isTransitionAllowed(currentState, nextState)) {
            VillagerPanicDebugRecorder.observeStateTransitionAttempt(
                    villager,
                    data,
                    nextState,
                    currentTick,
                    resolveTransitionRequester(requester),
                    reason,
                    "REJECTED_BY_EXISTING_POLICY");
            return false;
        }
        PanicStateCommitRequest commitRequest = data.enterState(PanicStateCommitRequest.forVillager(
                villager,
                nextState,
                currentTick,
                resolveTransitionRequester(requester),
                reason));
        setShockVisual(villager, isShockState(nextState));
        VillagerPanicDebugRecorder.observeStateCommit(commitRequest);
        return true;
    }

    /**
     * With debug recording off this returns the given label and skips the stack walk. With it on,
     * it names the first caller outside this class in SimpleName#method form, so
     * com.example.FleeGoal calling tick becomes FleeGoal#tick. If no such frame exists or the walk
     * throws, the label is returned.
     */
    private static String resolveTransitionRequester(String fallback) {
        if (!VillagerPanicDebugRecorder.isEnabled()) {
            return fallback;
        }
        try {
            return StackWalker.getInstance()
                    .walk(frames -> frames
                            .filter(frame -> !frame.getClassName().equals(PanicStateController.class.getName()))
                            .findFirst()
                            .map(frame -> {
                                String className = frame.getClassName();
                                int packageSeparator = className.lastIndexOf('.');
                                String simpleClassName =
                                        packageSeparator < 0 ? className : className.substring(packageSeparator + 1);
                                return simpleClassName + "#" + frame.getMethodName();
                            })
                            .orElse(fallback));
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static boolean isShockState(PanicState state) {
        return state == PanicState.SHOCKED || state == PanicState.LOCKDOWN_SHOCKED;
    }

    /**
     * Renews threat details without changing state; lockdown states keep their endless deadline,
     * others get currentTick plus the panic duration.
     */
    private static void refreshIncident(
            VillagerPanicData data,
            UUID threateningPlayer,
            VillagerPanicData.Trigger trigger,
            long currentTick) {
        data.setThreateningPlayer(threateningPlayer);
        data.setTrigger(trigger);
        if (!data.isLockdownState()) {
            data.setPanicEndTick(currentTick + Config.panicDurationTicks());
        }
        data.setThreatLostSinceTick(0L);
    }

    /**
     * The ten states in which a villager is already sheltering, shocked, cornered or defending,
     * each normal one with its lockdown twin; startNormalPanic refreshes these rather than
     * restarting the panic.
     */
    private static boolean isProtectedIncidentPhase(PanicState state) {
        return state == PanicState.HIDING
                || state == PanicState.SHOCKED
                || state == PanicState.CORNERED
                || state == PanicState.BRAVE_HOUSE_RETALIATING
                || state == PanicState.BRAVE_GUARDED
                || state == PanicState.LOCKDOWN_HIDING
                || state == PanicState.LOCKDOWN_SHOCKED
                || state == PanicState.LOCKDOWN_CORNERED
                || state == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                || state == PanicState.BRAVE_LOCKDOWN_GUARDED;
    }

    private static void setShockVisual(Villager villager, boolean active) {
        ShockVisualAttachments.setActive(villager, active);
    }

    /**
     * Policy table, keyed by current state. Lockdown states can reach only other lockdown states
     * or CALM, and a normal state can enter lockdown through LOCKDOWN_FLEEING, or from HIDING also
     * through LOCKDOWN_HIDING. Shock is reachable only from hiding, so FLEEING to SHOCKED is
     * rejected and must pass through HIDING.
     */
    private static boolean isTransitionAllowed(PanicState currentState, PanicState nextState) {
        return switch (currentState) {
            case CALM -> nextState == PanicState.STEADY_STARTLED
                    || nextState == PanicState.BRAVE_RETALIATING
                    || nextState == PanicState.FLEEING
                    || nextState == PanicState.LOCKDOWN_FLEEING;
            case STEADY_STARTLED -> nextState == PanicState.FLEEING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case BRAVE_RETALIATING -> nextState == PanicState.FLEEING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case FLEEING -> nextState == PanicState.HIDING
                    || nextState == PanicState.CORNERED
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case HIDING -> nextState == PanicState.FLEEING
                    || nextState == PanicState.SHOCKED
                    || nextState == PanicState.BRAVE_HOUSE_RETALIATING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.LOCKDOWN_HIDING
                    || nextState == PanicState.CALM;
            case SHOCKED -> nextState == PanicState.FLEEING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case CORNERED -> nextState == PanicState.FLEEING
                    || nextState == PanicState.HIDING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case BRAVE_HOUSE_RETALIATING -> nextState == PanicState.BRAVE_GUARDED
                    || nextState == PanicState.FLEEING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case BRAVE_GUARDED -> nextState == PanicState.BRAVE_HOUSE_RETALIATING
                    || nextState == PanicState.HIDING
                    || nextState == PanicState.FLEEING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            // Once fleeing under lockdown, no path leads back to a normal panic state; only CALM
            // leaves the lockdown set.
            case LOCKDOWN_FLEEING -> nextState == PanicState.LOCKDOWN_HIDING
                    || nextState == PanicState.LOCKDOWN_CORNERED
                    || nextState == PanicState.CALM;
            case LOCKDOWN_HIDING -> nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.LOCKDOWN_SHOCKED
                    || nextState == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                    || nextState == PanicState.CALM;
            case LOCKDOWN_SHOCKED -> nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case LOCKDOWN_CORNERED -> nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.LOCKDOWN_HIDING
                    || nextState == PanicState.CALM;
            case BRAVE_LOCKDOWN_HOUSE_RETALIATING -> nextState == PanicState.BRAVE_LOCKDOWN_GUARDED
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
            case BRAVE_LOCKDOWN_GUARDED -> nextState == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                    || nextState == PanicState.LOCKDOWN_HIDING
                    || nextState == PanicState.LOCKDOWN_FLEEING
                    || nextState == PanicState.CALM;
        };
    }
}
