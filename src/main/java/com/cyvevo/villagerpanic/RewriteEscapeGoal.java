/*
 * Drives one villager's movement and gaze for as long as its registered panic state is one of the
 * controlled states. On the server, each tick lets normal panic expire, rearms rediscovery and
 * clears the brain memories that drive vanilla movement. It then offers the tick to the
 * coward-child, courage, shock, cornered and hiding handlers in that order, and otherwise walks
 * toward a shelter or escape target. Searches for a new target are throttled by
 * nextTargetSearchTick, which the courage controller can also set through a callback. Each failed
 * target raises the retry count in the panic data, and at the maximum the villager hides where it
 * stands, turns cornered, or waits 100 ticks.
 */
package com.cyvevo.villagerpanic;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

public final class RewriteEscapeGoal extends Goal {
    private static final double MOVE_SPEED = 1.25D;
    /**
     * Arrival radius of 0.8 blocks, kept squared to compare with distanceToSqr.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 0.64D;
    /**
     * The villager must cover at least 1 block between progress checks to count as moving.
     */
    private static final double MIN_PROGRESS_DISTANCE_SQUARED = 1.0D;
    private static final long PROGRESS_CHECK_INTERVAL_TICKS = 20L;
    /**
     * Once 40 ticks pass without 1 block of movement, the target is failed.
     */
    private static final long STUCK_TIMEOUT_TICKS = 40L;
    private static final long TARGET_RETRY_DELAY_TICKS = 10L;
    /**
     * Wait after the retry budget runs out, five times the normal retry delay.
     */
    private static final long EXHAUSTED_RETRY_DELAY_TICKS = 100L;

    private final Villager villager;
    private final RediscoveryController rediscoveryController;
    private final CourageBehaviorController courageBehaviorController;
    private final CorneredBehaviorController corneredBehaviorController;
    /**
     * Game tick from which chooseAndStartTarget may run; 0 lets it run on the next tick that has
     * no target.
     */
    private long nextTargetSearchTick;

    public RewriteEscapeGoal(Villager villager) {
        this.villager = villager;
        // The rediscovery controller is built first because the other two controllers take it as
        // an argument; callbacks let them start escapes or set the search time on this goal.
        this.rediscoveryController = new RediscoveryController(villager, this::attemptImmediateRediscoveryEscape);
        this.courageBehaviorController = new CourageBehaviorController(villager, rediscoveryController, this::scheduleTargetSearch, this::faceThreateningPlayer);
        this.corneredBehaviorController = new CorneredBehaviorController(villager, rediscoveryController, this::attemptImmediateRediscoveryEscape);
        // Claiming MOVE and LOOK keeps other goals that need those flags from steering the
        // villager while this goal runs.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));

        // Lets path finding route through doors, which shelter entry and escape paths depend on.
        if (villager.getNavigation() instanceof GroundPathNavigation groundPathNavigation) {
            groundPathNavigation.setCanOpenDoors(true);
            groundPathNavigation.setCanPassDoors(true);
        }
    }

    @Override
    public boolean canUse() {
        // Starting and continuing share one predicate, so the goal stops as soon as the panic data
        // leaves the controlled states or is removed.
        return this.isControlledState();
    }

    @Override
    public boolean canContinueToUse() {
        return this.isControlledState();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Timers compare against game time, so the goal needs every tick rather than the reduced
        // rate.
        return true;
    }

    @Override
    public void start() {
        // Resetting to 0 makes the first tick without a target search at once.
        this.nextTargetSearchTick = 0L;
    }

    /**
     * Leaves no path, cornered timers or shelter-arrival bookkeeping behind once panic control
     * ends.
     */
    @Override
    public void stop() {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal");
        this.corneredBehaviorController.resetRuntimeState();
        ShelterArrivalController.clear(this.villager);
    }

    @Override
    public void tick() {
        // All state lives in server-side registries; the client does nothing.
        if (!(this.villager.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        long gameTime = serverLevel.getGameTime();

        // A true result means panic just ended this tick, so no further handling is done.
        if (PanicStateController.expireNormalPanicIfNeeded(this.villager, gameTime)) {
            return;
        }

        Optional<VillagerPanicData> panicDataOptional = VillagerPanicRegistry.get(this.villager);
        if (panicDataOptional.isEmpty()) {
            return;
        }

        VillagerPanicData panicData = panicDataOptional.get();
        // Rearming runs before any handler can return early, so it advances even on ticks spent
        // shocked, cornered or hiding.
        rediscoveryController.updateRearm(serverLevel, panicData, gameTime);
        // Runs every tick because the brain can restore these memories between ticks.
        this.suppressVanillaMovement();
        // Coward-child and courage behaviour take priority over every panic state below; a true
        // result means they consumed the tick.
        if (CowardChildDependency.tick(this.villager, serverLevel, panicData, gameTime)) {
            return;
        }
        if (courageBehaviorController.handle(serverLevel, panicData, gameTime)) {
            return;
        }
        ShelterArrivalController.handleRememberedEscapeDoor(serverLevel, this.villager, panicData);
        // Only acts for HOUSE targets, and runs before the state branches so that a door passed
        // while fleeing to a house is recorded for closing later.
        this.openNearbyWoodenDoor(serverLevel, panicData);

        if (isShockState(panicData.getState())) {
            this.handleShockState(serverLevel, panicData, gameTime);
            return;
        }

        if (isCorneredState(panicData.getState())) {
            corneredBehaviorController.handle(serverLevel, panicData, gameTime);
            return;
        }

        // Hiding villagers stand still; rediscovery may move them back into flight, otherwise they
        // try to shut the door they came through.
        if (isHidingState(panicData.getState())) {
            VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal");

            if (rediscoveryController.tryHandle(serverLevel, panicData, gameTime)) {
                return;
            }

            this.tryCloseUsedDoor(serverLevel, panicData, gameTime);
            return;
        }

        // House targets are driven by the shelter-arrival controller; the code below handles only
        // escape targets or the lack of one.
        if (ShelterArrivalController.handle(this, serverLevel, panicData, gameTime)) {
            return;
        }

        BlockPos target = panicData.getTarget();
        if (target == null) {
            if (gameTime >= this.nextTargetSearchTick) {
                this.chooseAndStartTarget(serverLevel, panicData, gameTime);
            }

            return;
        }

        // Aims at the horizontal centre of the block at its floor height, for example target (10,
        // 64, -3) gives (10.5, 64, -2.5).
        double targetX = target.getX() + 0.5D;
        double targetY = target.getY();
        double targetZ = target.getZ() + 0.5D;
        double distanceSquared = villager.distanceToSqr(targetX, targetY, targetZ);

        if (distanceSquared <= ARRIVAL_DISTANCE_SQUARED) {
            this.handleEscapeArrival(panicData, gameTime);
            return;
        }

        // Each of the next two steps can clear the target through failEscapeTarget, so the target
        // is re-checked after each.
        this.ensureCustomNavigation(panicData, gameTime);
        if (panicData.getTarget() == null) {
            return;
        }

        this.updateProgressOrRetarget(panicData, gameTime);
        if (panicData.getTarget() == null) {
            return;
        }

        // A finished path while still outside the arrival radius means the path stopped short of
        // the target.
        if (villager.getNavigation().isDone()) {
            this.failEscapeTarget(panicData, gameTime);
        }
    }


    /**
     * Lets collaborators that receive this goal, such as the shelter-arrival controller, reach its
     * villager.
     */
    Villager getControlledVillager() {
        return villager;
    }

    /**
     * Passed to the courage controller as a callback to move the next search earlier or later.
     */
    void scheduleTargetSearch(long gameTick) {
        this.nextTargetSearchTick = gameTick;
    }

    /**
     * Prefers a shelter over an open escape point, skipping any shelter currently rejected in the
     * panic data. With no threatening player left, the villager calms down instead. When neither
     * kind of target is found, the retry count rises and either the exhausted-search handling
     * takes over or another search is scheduled 10 ticks later. The first check means that once
     * retries are used up, resolveExhaustedTargetSearch handles the tick instead of a new search.
     */
    private void chooseAndStartTarget(ServerLevel serverLevel, VillagerPanicData panicData, long gameTime) {
        if (panicData.getRetryCount() >= VillagerPanicData.MAX_RETRY_COUNT && this.resolveExhaustedTargetSearch(panicData, gameTime)) {
            return;
        }

        ServerPlayer player = rediscoveryController.findThreateningPlayer(serverLevel, panicData);
        if (player == null) {
            PanicStateController.returnToCalm(this.villager);
            return;
        }

        BlockPos playerPos = player.blockPosition();

        Optional<BlockPos> houseTarget = ShelterTargetFinder.findShelterTarget(
                serverLevel,
                this.villager,
                playerPos,
                panicData.getActiveRejectedShelter(gameTime)
        );

        if (houseTarget.isPresent()) {
            ShelterArrivalController.startHouseNavigation(this, serverLevel, panicData, houseTarget.get(), gameTime);
            return;
        }

        Optional<BlockPos> escapeTarget = EscapeTargetFinder.findEscapeTarget(serverLevel, this.villager, playerPos);
        if (escapeTarget.isPresent()) {
            this.startEscapeNavigation(panicData, escapeTarget.get(), gameTime);
            return;
        }

        panicData.incrementRetryCount();

        if (this.resolveExhaustedTargetSearch(panicData, gameTime)) {
            return;
        }

        this.nextTargetSearchTick = gameTime + TARGET_RETRY_DELAY_TICKS;
    }

    private boolean startEscapeNavigation(VillagerPanicData panicData, BlockPos target, long gameTime) {
        // An escape target replaces any house target, so the villager's shelter reservation is
        // given up first.
        ShelterReservationRegistry.release(this.villager);
        panicData.setTarget(target, VillagerPanicData.TargetType.ESCAPE);
        // Sets the stuck-timer baseline to the current position and tick, so progress checks
        // measure from the start of this path.
        panicData.recordProgress(this.villager.getX(), this.villager.getY(), this.villager.getZ(), gameTime);

        boolean started = VillagerPanicDebugRecorder.moveTo(this.villager, "RewriteEscapeGoal", target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, MOVE_SPEED);

        // A path that cannot be created counts as a failed attempt, which uses up a retry.
        if (!started) {
            this.failEscapeTarget(panicData, gameTime);
            return false;
        }

        return true;
    }

    /**
     * Restarts the path whenever the navigation's target differs from the stored target, for
     * example after the brain or another controller redirected it; equals also returns false when
     * the navigation has no target.
     */
    private void ensureCustomNavigation(VillagerPanicData panicData, long gameTime) {
        BlockPos target = panicData.getTarget();
        if (target == null) {
            return;
        }

        BlockPos currentPath = villager.getNavigation().getTargetPos();
        if (target.equals(currentPath)) {
            return;
        }

        // Navigation points elsewhere: clear the brain's walk target and restart the path to our escape target.
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal");

        boolean started = VillagerPanicDebugRecorder.moveTo(this.villager, "RewriteEscapeGoal", target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, MOVE_SPEED);

        if (!started) {
            this.failEscapeTarget(panicData, gameTime);
        }
    }

    /**
     * During lockdown, and after the villager has been rediscovered, reaching an escape point is
     * not enough: the target is cleared and a new search runs on the next tick. Every other
     * arrival ends the panic.
     */
    private void handleEscapeArrival(VillagerPanicData panicData, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal");

        if (panicData.getState() == PanicState.LOCKDOWN_FLEEING || panicData.getTrigger() == VillagerPanicData.Trigger.PLAYER_REDISCOVERED) {
            panicData.clearTarget();
            this.nextTargetSearchTick = gameTime;
            return;
        }

        PanicStateController.returnToCalm(this.villager);
    }

    /**
     * Checks only once 20 ticks have passed since the last recorded progress, then checks each
     * tick until the villager moves. For example, with progress last recorded at tick 100, at tick
     * 125 a move of 0.5 blocks (0.25 squared) is below 1.0, so nothing is recorded. If the
     * villager still has not moved 1 block by tick 140, 40 ticks have passed and the target fails.
     */
    private void updateProgressOrRetarget(VillagerPanicData panicData, long gameTime) {
        long sinceLastProgress = gameTime - panicData.getLastProgressTick();

        if (sinceLastProgress < PROGRESS_CHECK_INTERVAL_TICKS) {
            return;
        }

        double lastX = panicData.getLastProgressX();
        double lastY = panicData.getLastProgressY();
        double lastZ = panicData.getLastProgressZ();

        double dx = villager.getX() - lastX;
        double dy = villager.getY() - lastY;
        double dz = villager.getZ() - lastZ;
        double movedSquared = dx * dx + dy * dy + dz * dz;

        if (movedSquared >= MIN_PROGRESS_DISTANCE_SQUARED) {
            panicData.recordProgress(villager.getX(), villager.getY(), villager.getZ(), gameTime);
            return;
        }

        if (sinceLastProgress >= STUCK_TIMEOUT_TICKS) {
            this.failEscapeTarget(panicData, gameTime);
        }
    }

    /**
     * The retry count rises before the target is cleared and the follow-up checks run, so the
     * exhaustion check sees the new count. A rediscovered villager that stays seen may turn
     * cornered at once; otherwise the next search is 10 ticks out unless retries are used up.
     */
    private void failEscapeTarget(VillagerPanicData panicData, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal");

        panicData.incrementRetryCount();
        panicData.clearTarget();

        if (this.tryEnterCorneredAfterFailedRediscovery(panicData, gameTime)) {
            return;
        }

        if (this.resolveExhaustedTargetSearch(panicData, gameTime)) {
            return;
        }

        this.nextTargetSearchTick = gameTime + TARGET_RETRY_DELAY_TICKS;
    }

    /**
     * Returns false while retries remain, and true in every other case. On the server it tries, in
     * order, to accept the current spot as a hideout, to enter the cornered state if a non-brave
     * villager with trauma below 2 still faces a detectable player within detection range, and
     * finally resets the retry count and waits 100 ticks. Without a server level it only waits and
     * leaves the count as it is.
     */
    private boolean resolveExhaustedTargetSearch(VillagerPanicData panicData, long gameTime) {
        if (panicData.getRetryCount() < VillagerPanicData.MAX_RETRY_COUNT) {
            return false;
        }

        if (this.villager.level() instanceof ServerLevel serverLevel) {
            if (this.tryAcceptCurrentEnclosedInterior(serverLevel, panicData, gameTime)) {
                return true;
            }

            ServerPlayer player = rediscoveryController.findThreateningPlayer(serverLevel, panicData);
            boolean playerStillThreatening = player != null
                    && player.isAlive()
                    && !player.isSpectator()
                    && this.villager.distanceToSqr(player) <= RediscoveryController.DETECTION_DISTANCE_SQUARED
                    && rediscoveryController.canDetectThreat(serverLevel, player);

            if (playerStillThreatening && !VillagerCourageData.isBrave(this.villager) && VillagerTraumaData.getLevel(this.villager) < 2 && PanicStateController.enterCornered(this.villager, gameTime)) {
                return true;
            }

            VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal.retryExhausted");
            panicData.resetRetryCount();
            this.nextTargetSearchTick = gameTime + EXHAUSTED_RETRY_DELAY_TICKS;
            return true;
        }

        this.nextTargetSearchTick = gameTime + EXHAUSTED_RETRY_DELAY_TICKS;
        return true;
    }

    private boolean tryAcceptCurrentEnclosedInterior(ServerLevel serverLevel, VillagerPanicData panicData, long gameTime) {
        // Only fleeing villagers can settle where they stand; shocked, cornered or hiding ones are
        // left to their own handlers.
        if (panicData.getState() != PanicState.FLEEING && panicData.getState() != PanicState.LOCKDOWN_FLEEING) {
            return false;
        }

        // Requires solid footing and no fluid at the villager's feet or head, so a villager
        // swimming or falling is not sent into hiding.
        if (!villager.onGround() || !serverLevel.getFluidState(villager.blockPosition()).isEmpty() || !serverLevel.getFluidState(villager.blockPosition().above()).isEmpty()) {
            return false;
        }

        // Standing in the doorway it just used does not count as being inside.
        if (panicData.getUsedDoor() != null && DoubleDoorSupport.isVillagerInDoorway(serverLevel, panicData.getUsedDoor(), villager)) {
            return false;
        }

        if (!ShelterTargetFinder.isEnclosedInterior(serverLevel, this.villager, this.villager.blockPosition())) {
            return false;
        }

        // Clears navigation, shelter-arrival data, the shelter reservation and the target before
        // hiding, so none of them persist into the hiding state.
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal.acceptCurrentInterior");
        ShelterArrivalController.clear(this.villager);
        ShelterReservationRegistry.release(this.villager);
        panicData.clearTarget();
        panicData.setHasFledBefore(true);
        // The result is whatever the state change returns, so a refused change makes the caller
        // fall through to the cornered or wait options.
        return PanicStateController.enterHiding(this.villager, gameTime);
    }

    /**
     * Fourteen states keep the goal active; no registered panic data means false. A new panic
     * state that this goal must drive has to be added here or the goal will stop.
     */
    private boolean isControlledState() {
        return VillagerPanicRegistry.get(this.villager)
                .map(VillagerPanicData::getState)
                .map(state -> state == PanicState.FLEEING
                        || state == PanicState.HIDING
                        || state == PanicState.SHOCKED
                        || state == PanicState.CORNERED
                        || state == PanicState.LOCKDOWN_FLEEING
                        || state == PanicState.LOCKDOWN_HIDING
                        || state == PanicState.LOCKDOWN_SHOCKED
                        || state == PanicState.LOCKDOWN_CORNERED
                        || state == PanicState.STEADY_STARTLED
                        || state == PanicState.BRAVE_RETALIATING
                        || state == PanicState.BRAVE_HOUSE_RETALIATING
                        || state == PanicState.BRAVE_GUARDED
                        || state == PanicState.BRAVE_LOCKDOWN_HOUSE_RETALIATING
                        || state == PanicState.BRAVE_LOCKDOWN_GUARDED)
                .orElse(false);
    }

    private boolean isHidingState(PanicState state) {
        return state == PanicState.HIDING || state == PanicState.LOCKDOWN_HIDING;
    }

    private boolean isShockState(PanicState state) {
        return state == PanicState.SHOCKED || state == PanicState.LOCKDOWN_SHOCKED;
    }

    private boolean isCorneredState(PanicState state) {
        return state == PanicState.CORNERED || state == PanicState.LOCKDOWN_CORNERED;
    }

    /**
     * Wakes a sleeping villager and clears walk, look and job-site memories so brain behaviours do
     * not fight the goal's path. The unhappy counter is reset as well.
     */
    private void suppressVanillaMovement() {
        if (this.villager.isSleeping()) {
            this.villager.stopSleeping();
        }

        this.villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.villager.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        this.villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        this.villager.setUnhappyCounter(0);
    }

    /**
     * Opens the nearest wooden door within 2 blocks while heading to a house, and records it as
     * the used door for closing later. The scan covers a 3 by 4 by 3 box, one block below to two
     * above the villager, 36 positions in all. Upper halves are mapped to their lower half, so
     * both halves of a door compare as the same position. Because a later door must be strictly
     * closer to win, the first door found wins any tie.
     */
    private void openNearbyWoodenDoor(ServerLevel serverLevel, VillagerPanicData panicData) {
        if (panicData.getTargetType() != VillagerPanicData.TargetType.HOUSE) {
            return;
        }

        BlockPos origin = this.villager.blockPosition();

        BlockPos bestDoorPos = null;
        BlockState bestDoorState = null;
        DoorBlock bestDoor = null;
        double bestDistanceSquared = Double.POSITIVE_INFINITY;

        for (BlockPos pos : BlockPos.betweenClosed(
                origin.offset(-1, -1, -1),
                origin.offset(1, 2, 1)
        )) {
            // betweenClosed reuses one mutable position, so a copy is needed before it can be
            // stored as the best door.
            BlockPos immutablePos = pos.immutable();
            BlockState state = serverLevel.getBlockState(immutablePos);

            if (!(state.getBlock() instanceof DoorBlock)) {
                continue;
            }

            if (!DoorBlock.isWoodenDoor(state)) {
                continue;
            }

            BlockPos normalizedPos = this.normalizeDoorPosition(immutablePos, state);
            BlockState normalizedState = serverLevel.getBlockState(normalizedPos);

            if (!(normalizedState.getBlock() instanceof DoorBlock door)) {
                continue;
            }

            double distanceSquared = villager.distanceToSqr(
                    normalizedPos.getX() + 0.5D,
                    normalizedPos.getY() + 0.5D,
                    normalizedPos.getZ() + 0.5D
            );

            // 4.0 is 2 blocks squared, measured to the centre of the lower door block.
            if (distanceSquared > 4.0D) {
                continue;
            }

            if (distanceSquared >= bestDistanceSquared) {
                continue;
            }

            bestDistanceSquared = distanceSquared;
            bestDoorPos = normalizedPos;
            bestDoorState = normalizedState;
            bestDoor = door;
        }

        if (bestDoorPos == null || bestDoorState == null || bestDoor == null) {
            return;
        }

        panicData.setUsedDoor(bestDoorPos);

        if (!bestDoor.isOpen(bestDoorState)) {
            bestDoor.setOpen(this.villager, serverLevel, bestDoorState, bestDoorPos, true);
        }

        // Also opens the other half of a double door when one is present.
        DoubleDoorSupport.openPairedDoor(serverLevel, bestDoorPos, this.villager);
    }

    /**
     * Cowardly villagers with trauma below 2 drop the recorded door without closing it. For the
     * rest, closing waits 20 ticks after the state began. The record is cleared if the block is no
     * longer an open wooden door. The door stays open while the villager's box overlaps the door
     * block, or while another fleeing villager is within 2.5 blocks of it, so nobody is shut out.
     * After closing both halves of a double door, the record is cleared.
     */
    private void tryCloseUsedDoor(ServerLevel serverLevel, VillagerPanicData panicData, long gameTime) {
        if (VillagerCourageData.isCoward(this.villager) && VillagerTraumaData.getLevel(this.villager) < 2) {
            panicData.clearUsedDoor();
            return;
        }

        BlockPos usedDoorPos = panicData.getUsedDoor();

        if (usedDoorPos == null) {
            return;
        }

        if (gameTime - panicData.getStateStartTick() < 20L) {
            return;
        }

        BlockState state = serverLevel.getBlockState(usedDoorPos);

        if (!(state.getBlock() instanceof DoorBlock door)) {
            panicData.clearUsedDoor();
            return;
        }

        if (!DoorBlock.isWoodenDoor(state)) {
            panicData.clearUsedDoor();
            return;
        }

        if (!door.isOpen(state)) {
            panicData.clearUsedDoor();
            return;
        }

        AABB doorBox = new AABB(usedDoorPos);

        if (this.villager.getBoundingBox().intersects(doorBox)) {
            return;
        }

        AABB checkBox = doorBox.inflate(2.5D);

        boolean anotherVillagerApproaching = !serverLevel.getEntitiesOfClass(
                Villager.class,
                checkBox,
                other -> other.isAlive()
                        && other != this.villager
                        && VillagerPanicRegistry.get(other)
                        .map(VillagerPanicData::getState)
                        .map(s -> s == PanicState.FLEEING || s == PanicState.LOCKDOWN_FLEEING)
                        .orElse(false)
        ).isEmpty();

        if (anotherVillagerApproaching) {
            return;
        }

        door.setOpen(this.villager, serverLevel, state, usedDoorPos, false);
        DoubleDoorSupport.closePairedDoor(serverLevel, usedDoorPos, this.villager);
        panicData.clearUsedDoor();
    }

    /**
     * Doors span two blocks; using the lower half gives one position per door for distance checks,
     * state reads and the used-door record.
     */
    private BlockPos normalizeDoorPosition(BlockPos pos, BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return pos.below();
        }

        return pos;
    }

    private boolean isStandingInUsedDoorway(VillagerPanicData panicData) {
        return DoubleDoorSupport.isVillagerInDoorway(this.villager.level(), panicData.getUsedDoor(), this.villager);
    }

    /**
     * Callback for the rediscovery and cornered controllers, and it always returns true. Without
     * an escape target the villager becomes cornered. When the path cannot start,
     * startEscapeNavigation has already gone through failEscapeTarget, which may have cornered the
     * villager, so entering the cornered state again is skipped.
     */
    private boolean attemptImmediateRediscoveryEscape(ServerLevel serverLevel, VillagerPanicData panicData, ServerPlayer player, long gameTime) {
        Optional<BlockPos> escapeTarget = EscapeTargetFinder.findEscapeTarget(serverLevel, this.villager, player.blockPosition());

        if (escapeTarget.isEmpty()) {
            PanicStateController.enterCornered(this.villager, gameTime);
            return true;
        }

        boolean started = this.startEscapeNavigation(panicData, escapeTarget.get(), gameTime);
        if (!started && !this.isCorneredState(panicData.getState())) {
            PanicStateController.enterCornered(this.villager, gameTime);
        }

        return true;
    }

    /**
     * Applies only to fleeing villagers whose panic came from rediscovery, except brave ones with
     * trauma below 2. The player must be alive, not a spectator, within detection distance and
     * detectable. The villager is then cornered if that player blocks the used doorway, or if the
     * villager has no sky overhead and so is likely still indoors.
     */
    private boolean tryEnterCorneredAfterFailedRediscovery(VillagerPanicData panicData, long gameTime) {
        if (VillagerCourageData.isBrave(this.villager) && VillagerTraumaData.getLevel(this.villager) < 2) {
            return false;
        }

        if (panicData.getTrigger() != VillagerPanicData.Trigger.PLAYER_REDISCOVERED) {
            return false;
        }

        PanicState state = panicData.getState();
        if (state != PanicState.FLEEING && state != PanicState.LOCKDOWN_FLEEING) {
            return false;
        }

        if (!(this.villager.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        ServerPlayer player = rediscoveryController.findThreateningPlayer(serverLevel, panicData);
        if (player == null || !player.isAlive() || player.isSpectator()) {
            return false;
        }

        boolean stillNearEnough = this.villager.distanceToSqr(player) <= RediscoveryController.DETECTION_DISTANCE_SQUARED;
        boolean stillSeenOrNoticed = stillNearEnough && rediscoveryController.canDetectThreat(serverLevel, player);
        if (!stillNearEnough || !stillSeenOrNoticed) {
            return false;
        }

        boolean playerBlockingReturn = rediscoveryController.isPlayerBlockingUsedDoorway(panicData, player);
        boolean notClearlyOutside = !serverLevel.canSeeSky(this.villager.blockPosition());

        if (!playerBlockingReturn && !notClearlyOutside) {
            return false;
        }

        return PanicStateController.enterCornered(this.villager, gameTime);
    }

    private void trackThreateningPlayerWithHead(ServerPlayer player) {
        double dx = player.getX() - this.villager.getX();
        double dy = player.getEyeY() - this.villager.getEyeY();
        double dz = player.getZ() - this.villager.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, horizontalDistance) * (180.0D / Math.PI)));

        this.villager.setYHeadRot(yaw);
        this.villager.setXRot(pitch);
    }

    /**
     * Courage-controller callback that turns the whole body toward the player at once, not just
     * the head through look control. The yaw subtracts 90° because atan2 measures from +X while
     * entity yaw 0 faces +Z. For example, a player 5 blocks along +Z gives atan2(5, 0) = 90°, so
     * the yaw is 0. The pitch is negative when the player is higher: dy = 1 at a horizontal
     * distance of 1 gives -45°.
     */
    private void faceThreateningPlayer(ServerPlayer player) {
        this.villager.setUnhappyCounter(0);
        this.villager.getLookControl().setLookAt(player, 30.0F, 30.0F);

        double dx = player.getX() - this.villager.getX();
        double dy = player.getEyeY() - this.villager.getEyeY();
        double dz = player.getZ() - this.villager.getZ();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        float yaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, horizontalDistance) * (180.0D / Math.PI)));

        this.villager.setYRot(yaw);
        this.villager.setYBodyRot(yaw);
        this.villager.setYHeadRot(yaw);
        this.villager.setXRot(pitch);
    }

    /**
     * A shocked villager stands frozen while the player is within the configured release distance.
     * Without a valid player it calms down. Once the player is far enough away, it records a new
     * progress baseline, resumes fleeing and heads for an escape point away from the player. If no
     * escape point is found, the target stays null and the normal flee branch searches once
     * nextTargetSearchTick is reached.
     */
    private void handleShockState(ServerLevel serverLevel, VillagerPanicData panicData, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "RewriteEscapeGoal");

        ServerPlayer player = rediscoveryController.findThreateningPlayer(serverLevel, panicData);
        if (player == null || !player.isAlive() || player.isSpectator()) {
            PanicStateController.returnToCalm(this.villager);
            return;
        }

        double squaredDistance = this.villager.distanceToSqr(player);
        if (squaredDistance <= Config.freezeReleaseDistanceSquared()) {
            return;
        }

        panicData.recordProgress(this.villager.getX(), this.villager.getY(), this.villager.getZ(), gameTime);

        boolean resumed = PanicStateController.resumeFleeing(this.villager, gameTime);
        if (!resumed) {
            return;
        }

        Optional<BlockPos> escapeTarget = EscapeTargetFinder.findEscapeTarget(serverLevel, this.villager, player.blockPosition());
        if (escapeTarget.isPresent()) {
            this.startEscapeNavigation(panicData, escapeTarget.get(), gameTime);
        }
    }

}
