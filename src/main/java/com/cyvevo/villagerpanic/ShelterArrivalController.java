/*
 * Steers a fleeing villager to a reserved house shelter and decides each tick whether it has
 * arrived, is stuck, or should give up. startHouseNavigation checks the path, reserves the target
 * and starts movement. handle is then called each tick: it samples real movement, enters hiding
 * once the villager stands in a safe interior, and on a finished or stalled route tries one nearby
 * reachable fallback before abandoning. Per-villager progress lives in Session objects in ACTIVE,
 * and shelter ownership goes through ShelterReservationRegistry.
 */
package com.cyvevo.villagerpanic;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.pathfinder.Path;

public final class ShelterArrivalController {
    /**
     * Speed for the first route to a house; RECOVERY_SPEED below is used for a fallback route.
     */
    private static final double MOVE_SPEED = 1.25D;
    private static final double RECOVERY_SPEED = 1.05D;
    /**
     * Within one block of the target's centre counts as arrived, but only together with a safe
     * interior.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 1.0D;
    /**
     * At least 0.4 blocks of horizontal travel per sample window counts as real movement.
     */
    private static final double MIN_ACTUAL_MOVEMENT_SQUARED = 0.16D;
    private static final long MOVEMENT_SAMPLE_TICKS = 20L;
    /**
     * With samples every 20 ticks, three windows without counted movement mark the villager as
     * stuck.
     */
    private static final long STUCK_TIMEOUT_TICKS = 60L;
    private static final long REJECTED_SHELTER_TICKS = 200L;
    /**
     * Each session gets one fallback attempt; the next stall abandons the shelter.
     */
    private static final int MAX_RECOVERY_ATTEMPTS = 1;
    private static final int FALLBACK_HORIZONTAL_RADIUS = 5;
    private static final int MAX_FALLBACK_PATH_NODES = 96;
    /**
     * Weak keys let a session go once its villager object is otherwise unreferenced; the
     * synchronized wrapper guards each single map call.
     */
    private static final Map<Villager, Session> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private ShelterArrivalController() {
    }

    /**
     * Accepts a path only if it reaches the target with at most 300 nodes, then reserves the
     * target. On either failure it counts a retry, rejects the target for 200 ticks and asks for a
     * new search next tick. Returns true only after movement has started and a session is stored.
     */
    public static boolean startHouseNavigation(
            RewriteEscapeGoal goal,
            ServerLevel level,
            VillagerPanicData data,
            BlockPos target,
            long gameTime
    ) {
        Villager villager = goal.getControlledVillager();
        Path path = villager.getNavigation().createPath(target, 1);
        boolean pathCanReach = path != null && path.canReach() && path.getNodeCount() <= 300;
        data.markShelterPathCanReach(pathCanReach);
        // Reservation is tried only for a reachable path, so an unreachable target never takes a
        // reservation.
        if (!pathCanReach || !ShelterReservationRegistry.reserve(villager, target)) {
            data.incrementRetryCount();
            data.rejectShelterTarget(target, gameTime + REJECTED_SHELTER_TICKS);
            goal.scheduleTargetSearch(gameTime + 1L);
            return false;
        }

        data.setTarget(target, VillagerPanicData.TargetType.HOUSE);
        data.beginShelterAttempt(target, gameTime);
        data.markShelterPathCanReach(pathCanReach);
        boolean started = VillagerPanicDebugRecorder.moveTo(
                villager,
                "ShelterArrivalController",
                target.getX() + 0.5D,
                target.getY(),
                target.getZ() + 0.5D,
                MOVE_SPEED
        );
        if (!started) {
            // abandon releases the reservation just taken.
            abandon(goal, villager, data, gameTime);
            return false;
        }

        ACTIVE.put(villager, new Session(target, villager, gameTime));
        return true;
    }

    /**
     * Acts only while the villager heads for an ESCAPE target, and opens the paired door once it
     * is within 3 blocks (squared 9) of the remembered door's centre.
     */
    public static void handleRememberedEscapeDoor(
            ServerLevel level,
            Villager villager,
            VillagerPanicData data
    ) {
        if (data.getTargetType() != VillagerPanicData.TargetType.ESCAPE) {
            return;
        }

        BlockPos door = data.getUsedDoor();
        if (door == null) {
            return;
        }

        double dx = villager.getX() - (door.getX() + 0.5D);
        double dy = villager.getY() - (door.getY() + 0.5D);
        double dz = villager.getZ() - (door.getZ() + 0.5D);
        if (dx * dx + dy * dy + dz * dz <= 9.0D) {
            DoubleDoorSupport.openPairedDoor(level, door, villager);
        }
    }

    /**
     * Returns false and drops the session when the villager is not fleeing toward a house. Returns
     * true otherwise, meaning this controller handled the tick, whether or not anything changed.
     */
    public static boolean handle(RewriteEscapeGoal goal, ServerLevel level, VillagerPanicData data, long gameTime) {
        Villager villager = goal.getControlledVillager();
        if (!isFleeing(data.getState())) {
            clear(villager);
            return false;
        }

        BlockPos target = data.getTarget();
        // With no target, a villager still in the doorway it used is kept under control, and its
        // session is anchored to that door.
        boolean targetlessDoorway = target == null
                && data.getUsedDoor() != null
                && DoubleDoorSupport.isVillagerInDoorway(level, data.getUsedDoor(), villager);
        if (data.getTargetType() != VillagerPanicData.TargetType.HOUSE && !targetlessDoorway) {
            clear(villager);
            return false;
        }

        Session session = ACTIVE.get(villager);
        // A missing session or a changed target starts a fresh one; a null target keeps the
        // existing session.
        if (session == null || (target != null && !target.equals(session.activeTarget))) {
            BlockPos reference = target != null ? target : data.getUsedDoor();
            session = new Session(reference, villager, gameTime);
            ACTIVE.put(villager, session);
            // Only the first attempt is recorded, so the original shelter survives a later
            // recovery.
            if (data.getOriginalShelterTarget() == null && reference != null) {
                data.beginShelterAttempt(reference, gameTime);
            }
        }

        sampleActualMovement(villager, data, session, gameTime);
        boolean navigationDone = villager.getNavigation().isDone();
        // A targetless villager gets infinite distance, so only the target == null clause can
        // finish it.
        double distanceSquared = target == null
                ? Double.POSITIVE_INFINITY
                : villager.distanceToSqr(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
        boolean safeCurrentInterior = isSafeCurrentInterior(level, villager, data);
        // Example: standing in a safe interior 0.8 blocks from the target's centre gives 0.64 <=
        // 1, so hiding begins even while navigation continues.
        if (safeCurrentInterior && (target == null || navigationDone || distanceSquared <= ARRIVAL_DISTANCE_SQUARED)) {
            finishHiding(goal, villager, data, gameTime);
            return true;
        }

        // Navigation ended or the villager has not really moved for too long: try one nearby interior fallback.
        long actualMovementAge = gameTime - session.lastActualMovementTick;
        // Example: last counted movement at tick 100 gives age 60 at tick 160, which counts as
        // stuck.
        if (navigationDone || actualMovementAge >= STUCK_TIMEOUT_TICKS) {
            if (session.recoveryAttempts >= MAX_RECOVERY_ATTEMPTS) {
                abandon(goal, villager, data, gameTime);
                return true;
            }

            // The attempt is counted before searching, so a search that finds nothing still uses
            // it up.
            session.recoveryAttempts++;
            Optional<BlockPos> fallback = findReachableInteriorFallback(level, villager, data, session);
            if (fallback.isEmpty()) {
                abandon(goal, villager, data, gameTime);
                return true;
            }

            BlockPos recoveryTarget = fallback.get();
            // The old shelter is freed first, so if the fallback cannot be reserved the villager
            // holds nothing.
            ShelterReservationRegistry.release(villager);
            if (!ShelterReservationRegistry.reserve(villager, recoveryTarget)) {
                abandon(goal, villager, data, gameTime);
                return true;
            }

            Path recoveryPath = villager.getNavigation().createPath(recoveryTarget, 1);
            boolean canReach = recoveryPath != null
                    && recoveryPath.canReach()
                    && recoveryPath.getNodeCount() <= MAX_FALLBACK_PATH_NODES;
            data.markShelterPathCanReach(canReach);
            if (!canReach) {
                abandon(goal, villager, data, gameTime);
                return true;
            }

            data.setTarget(recoveryTarget, VillagerPanicData.TargetType.HOUSE);
            data.beginShelterRecovery(recoveryTarget);
            boolean started = VillagerPanicDebugRecorder.moveTo(
                    villager,
                    "ShelterArrivalController",
                    recoveryTarget.getX() + 0.5D,
                    recoveryTarget.getY(),
                    recoveryTarget.getZ() + 0.5D,
                    RECOVERY_SPEED
            );
            if (!started) {
                abandon(goal, villager, data, gameTime);
                return true;
            }
            // Matching the new data target keeps the next handle call from seeing a target change
            // and rebuilding the session, which would reset recoveryAttempts.
            session.activeTarget = recoveryTarget.immutable();
            // Restarts the stuck timer for the fallback route.
            session.resetMovement(villager, gameTime);
            return true;
        }

        return true;
    }

    /**
     * Drops only the session; reservations and panic data stay as they are.
     */
    public static void clear(Villager villager) {
        ACTIVE.remove(villager);
    }

    /**
     * Runs at most once per 20 ticks. The reference point moves only when travel counts, so slow
     * creep adds up: 0.3 blocks per window gives 0.09 (not counted), then 0.6 blocks, or 0.36, on
     * the next sample (counted).
     */
    private static void sampleActualMovement(
            Villager villager,
            VillagerPanicData data,
            Session session,
            long gameTime
    ) {
        if (gameTime - session.lastSampleTick < MOVEMENT_SAMPLE_TICKS) {
            return;
        }

        double dx = villager.getX() - session.lastX;
        double dz = villager.getZ() - session.lastZ;
        double movedSquared = dx * dx + dz * dz;
        session.lastSampleTick = gameTime;
        if (movedSquared < MIN_ACTUAL_MOVEMENT_SQUARED) {
            return;
        }

        session.lastX = villager.getX();
        session.lastZ = villager.getZ();
        session.lastActualMovementTick = gameTime;
        data.recordActualMovement(villager.getX(), villager.getY(), villager.getZ(), gameTime);
    }

    private static boolean isSafeCurrentInterior(ServerLevel level, Villager villager, VillagerPanicData data) {
        // Standing in the used doorway is never treated as being inside, even if that block passes
        // the interior check.
        if (data.getUsedDoor() != null && DoubleDoorSupport.isVillagerInDoorway(level, data.getUsedDoor(), villager)) {
            return false;
        }

        return ShelterTargetFinder.isSafeInteriorPosition(level, villager, villager.blockPosition());
    }

    /**
     * Scans rings of radius 1 to 5 around the villager and drops the current target, spots next to
     * the door, spots held by others and unsafe spots before building a path. Only then is a path
     * built, and only paths that reach within 96 nodes remain; the highest scoring survivor wins.
     */
    private static Optional<BlockPos> findReachableInteriorFallback(
            ServerLevel level,
            Villager villager,
            VillagerPanicData data,
            Session session
    ) {
        BlockPos origin = villager.blockPosition();
        BlockPos door = data.getUsedDoor();
        BlockPos original = data.getOriginalShelterTarget();
        return Stream.iterate(1, radius -> radius + 1)
                .limit(FALLBACK_HORIZONTAL_RADIUS)
                .flatMap(radius -> candidatesAtRadius(origin, radius))
                .filter(candidate -> !candidate.equals(session.activeTarget))
                .filter(candidate -> !isNearDoor(candidate, door))
                .filter(candidate -> !ShelterReservationRegistry.isReservedByOther(villager, candidate))
                .filter(candidate -> ShelterTargetFinder.isSafeInteriorPosition(level, villager, candidate))
                .map(candidate -> new CandidatePath(candidate, villager.getNavigation().createPath(candidate, 1)))
                .filter(candidate -> candidate.path() != null)
                .filter(candidate -> candidate.path().canReach())
                .filter(candidate -> candidate.path().getNodeCount() <= MAX_FALLBACK_PATH_NODES)
                .max(Comparator.comparingDouble(candidate -> scoreFallback(
                        candidate.position(),
                        candidate.path(),
                        origin,
                        door,
                        original
                )))
                .map(CandidatePath::position);
    }

    // Positions on the square ring at the given horizontal radius, from one block below to two above.
    private static Stream<BlockPos> candidatesAtRadius(BlockPos origin, int radius) {
        Stream.Builder<BlockPos> builder = Stream.builder();
        for (int yOffset = -1; yOffset <= 2; yOffset++) {
            for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    // Keeping only Chebyshev distance equal to the radius gives 8 × radius spots
                    // per layer. Over radii 1 to 5 and four layers that is 480 candidates.
                    if (Math.max(Math.abs(xOffset), Math.abs(zOffset)) != radius) {
                        continue;
                    }
                    builder.add(origin.offset(xOffset, yOffset, zOffset).immutable());
                }
            }
        }
        return builder.build();
    }

    /**
     * Higher is better. Distance from the door weighs most, then closeness to the villager, path
     * length and closeness to the original shelter. Example: origin distance² 4 (−2), 6 nodes
     * (−1.5), door distance² 16 (+24), original distance² 10 (−1) scores 19.5.
     */
    private static double scoreFallback(
            BlockPos candidate,
            Path path,
            BlockPos origin,
            BlockPos door,
            BlockPos original
    ) {
        double score = -distanceSquared(candidate, origin) * 0.5D;
        score -= path.getNodeCount() * 0.25D;
        if (door != null) {
            score += distanceSquared(candidate, door) * 1.5D;
        }
        if (original != null) {
            score -= distanceSquared(candidate, original) * 0.1D;
        }
        return score;
    }

    private static boolean isNearDoor(BlockPos candidate, BlockPos door) {
        if (door == null) {
            return false;
        }
        int dx = candidate.getX() - door.getX();
        int dz = candidate.getZ() - door.getZ();
        int dy = Math.abs(candidate.getY() - door.getY());
        // Horizontal squared distance ≤ 2 covers the door column and its eight neighbours, e.g.
        // (1,1) gives 2 but (2,0) gives 4, within one block vertically.
        return dx * dx + dz * dz <= 2 && dy <= 1;
    }

    /**
     * Re-reserves the block the villager actually stands on, which can differ from the target. If
     * enterHiding refuses, the reservation and target are dropped without a retry or rejection;
     * the session is already gone.
     */
    private static void finishHiding(RewriteEscapeGoal goal, Villager villager, VillagerPanicData data, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(villager, "ShelterArrivalController");
        ACTIVE.remove(villager);
        BlockPos current = villager.blockPosition().immutable();
        ShelterReservationRegistry.release(villager);
        // If another villager already holds this block, nothing is reserved and hiding is not
        // entered. The shelter is abandoned, so the next search looks for another one.
        if (!ShelterReservationRegistry.reserve(villager, current)) {
            abandon(goal, villager, data, gameTime);
            return;
        }
        data.setTarget(current, VillagerPanicData.TargetType.HOUSE);
        boolean entered = PanicStateController.enterHiding(villager, gameTime);
        if (!entered) {
            ShelterReservationRegistry.release(villager);
            data.clearTarget();
            data.setShelterPhase(VillagerPanicData.ShelterPhase.NONE);
            return;
        }
        data.setShelterPhase(VillagerPanicData.ShelterPhase.HIDING);
    }

    private static void abandon(RewriteEscapeGoal goal, Villager villager, VillagerPanicData data, long gameTime) {
        ACTIVE.remove(villager);
        VillagerPanicDebugRecorder.stopNavigation(villager, "ShelterArrivalController");
        ShelterReservationRegistry.release(villager);
        // The rejected position falls back from the original shelter to the current target, then
        // to the used door.
        BlockPos rejected = data.getOriginalShelterTarget();
        if (rejected == null) {
            rejected = data.getTarget();
        }
        if (rejected == null) {
            rejected = data.getUsedDoor();
        }
        data.incrementRetryCount();
        data.rejectShelterTarget(rejected, gameTime + REJECTED_SHELTER_TICKS);
        data.clearTarget();
        data.clearUsedDoor();
        data.clearShelterAttempt();
        goal.scheduleTargetSearch(gameTime + 1L);
    }

    private static boolean isFleeing(PanicState state) {
        return state == PanicState.FLEEING || state == PanicState.LOCKDOWN_FLEEING;
    }

    private static double distanceSquared(BlockPos first, BlockPos second) {
        double dx = first.getX() - second.getX();
        double dy = first.getY() - second.getY();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private record CandidatePath(BlockPos position, Path path) {
    }

    /**
     * Per-villager progress. activeTarget detects target changes, and lastX/lastZ hold the last
     * position that counted as movement.
     */
    private static final class Session {
        private BlockPos activeTarget;
        private int recoveryAttempts;
        private long lastSampleTick;
        private long lastActualMovementTick;
        private double lastX;
        private double lastZ;

        private Session(BlockPos activeTarget, Villager villager, long gameTime) {
            this.activeTarget = activeTarget == null ? null : activeTarget.immutable();
            resetMovement(villager, gameTime);
        }

        private void resetMovement(Villager villager, long gameTime) {
            this.lastX = villager.getX();
            this.lastZ = villager.getZ();
            this.lastSampleTick = gameTime;
            this.lastActualMovementTick = gameTime;
        }
    }
}
