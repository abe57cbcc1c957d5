/*
 * Drives a panicking villager toward a hiding spot and keeps it there until its panic entry
 * expires, while PanicManager reports it as panicking. Each server tick reads the villager's
 * PanicManager.PanicData and works through these branches in a fixed order: brain suppression,
 * expiry, shocked behaviour, a scan for nearby players, picking a target, arriving, checking for a
 * stalled path, and retrying navigation. Targets come from HouseSelector.findHideSpot, and every
 * state change is written back with PanicManager.set using copies made by the with* methods.
 * Movement goes through VillagerPanicDebugRecorder. The only state kept in the goal itself is the
 * tick offset and the time of the last navigation attempt.
 */
package com.cyvevo.villagerpanic;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Panic behavior. A villager chooses actual shelter, enters it,
 * and stays hidden until the panic state expires. If the player approaches while
 * fleeing, adults usually run again; babies usually start shaking and cannot
 * choose where to flee until the player steps away.
 */
public class VillagerHideGoal extends Goal {
    /**
     * The search area is a box around the villager's block, inflated by 7 on every side, so it is
     * a cube rather than a sphere.
     */
    private static final int PLAYER_FIND_RADIUS = 7;
    private static final int SHOCK_RELEASE_RADIUS = 5;
    /**
     * After a flee, the player scan in tick is skipped until this cooldown passes, because it
     * requires gameTime to be at or past nextRetargetTime.
     */
    private static final int RETARGET_COOLDOWN_TICKS = 60;
    /**
     * New panic lifetime set when a player is seen or a shock ends: 1800 ticks, which is 90
     * seconds at 20 ticks per second.
     */
    private static final int PANIC_REFRESH_TICKS = 1800;

    private static final int STUCK_PATH_TIMEOUT_TICKS = 80;
    private static final int FAILED_NAVIGATION_TIMEOUT_TICKS = 40;
    private static final int NO_TARGET_RETRY_TICKS = 40;

    /**
     * These intervals are passed to isScheduledTick, so each villager runs the work on its own
     * offset ticks instead of all villagers at once.
     */
    private static final int PLAYER_SCAN_INTERVAL_TICKS = 5;
    private static final int BRAIN_SUPPRESSION_INTERVAL_TICKS = 10;
    private static final int DOOR_SCAN_INTERVAL_TICKS = 20;
    private static final int NAVIGATION_RETRY_INTERVAL_TICKS = 15;

    /**
     * Used both as the minimum distance gained before a path counts as progressing and as the
     * distance within which a stopped villager counts as arrived.
     */
    private static final double MIN_PATH_PROGRESS_BLOCKS = 1.5D;

    /**
     * These chances only apply once the villager has fled at least once (fleeCount of 1 or more).
     */
    private static final double ADULT_SHOCK_CHANCE = 0.10D;
    private static final double BABY_SHOCK_CHANCE = 0.80D;

    private final Villager villager;
    private final int tickOffset;

    /**
     * Long.MIN_VALUE means no navigation has been started by this goal yet.
     */
    private long lastNavigationAttemptTime = Long.MIN_VALUE;

    public VillagerHideGoal(Villager villager) {
        this.villager = villager;
        // Gives an offset of 0 to 19 taken from the UUID hash; floorMod keeps it non-negative, so
        // a hash of -7 gives 13 rather than -7.
        this.tickOffset = Math.floorMod(villager.getUUID().hashCode(), 20);
        // Claiming MOVE and LOOK keeps other goals that need those flags from running at the same
        // time.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return PanicManager.isPanicking(this.villager);
    }

    @Override
    public boolean canContinueToUse() {
        return PanicManager.isPanicking(this.villager);
    }

    @Override
    public void start() {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");
    }

    @Override
    public void stop() {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");
    }

    @Override
    public void tick() {
        // All panic logic runs server-side only.
        if (!(this.villager.level() instanceof ServerLevel level)) {
            return;
        }

        PanicManager.PanicData data = PanicManager.get(this.villager);

        if (data == null) {
            return;
        }

        long gameTime = level.getGameTime();

        if (isScheduledTick(gameTime, BRAIN_SUPPRESSION_INTERVAL_TICKS)) {
            suppressBrainDistractions();
        }

        // An active lockdown keeps the villager panicking past its expire time.
        if (gameTime > data.expireTime() && !LockdownManager.isVillagerInActiveLockdown(this.villager)) {
            PanicManager.clear(this.villager);
            VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");
            return;
        }

        // A shocked villager does nothing else this tick: no scanning and no pathing.
        if (data.shocked()) {
            tickShocked(level, data, gameTime);
            return;
        }

        // A visible player found here replaces the rest of the tick's movement logic.
        if (gameTime >= data.nextRetargetTime() && isScheduledTick(gameTime, PLAYER_SCAN_INTERVAL_TICKS)) {
            Player nearbyPlayer = findNearbyVisiblePlayer(level);

            if (nearbyPlayer != null) {
                handleVisiblePlayer(level, data, nearbyPlayer, gameTime);
                return;
            }
        }

        BlockPos hideSpot = data.hideSpot();

        // With no target, it retries once the retarget time passes and turns in place while
        // waiting.
        if (hideSpot == null) {
            if (gameTime >= data.nextRetargetTime()) {
                selectTargetAndMove(
                        level,
                        data,
                        data.threatPos(),
                        data.expireTime(),
                        gameTime + RETARGET_COOLDOWN_TICKS,
                        data.fleeCount() + 1,
                        gameTime,
                        null,
                        true
                );
            } else {
                tickSearchingAnimation(gameTime);
            }

            return;
        }

        double distSqr = this.villager.blockPosition().distSqr(hideSpot);

        // Positions are whole blocks, so for example an offset of (1,0,1) gives distSqr 2 and
        // counts as arrived, while (1,1,1) gives 3 and does not.
        if (distSqr < 2.25D) {
            handleReachedTarget(level, data, hideSpot, gameTime);
            return;
        }

        // The stall check runs on the same 10-tick schedule as brain suppression. The current spot
        // is excluded so HouseSelector offers a different one.
        if (isScheduledTick(gameTime, BRAIN_SUPPRESSION_INTERVAL_TICKS)
                && shouldRetargetStalledPath(data, hideSpot, gameTime)) {
            selectTargetAndMove(
                    level,
                    data,
                    data.threatPos(),
                    data.expireTime(),
                    gameTime + DOOR_SCAN_INTERVAL_TICKS,
                    data.fleeCount() + 1,
                    gameTime,
                    hideSpot,
                    false
            );
            return;
        }

        // While a path is running, doors nearby are opened every 20 ticks so the path is not
        // blocked by a closed door.
        if (!this.villager.getNavigation().isDone()) {
            if (isScheduledTick(gameTime, DOOR_SCAN_INTERVAL_TICKS)) {
                openNearbyDoors(level);
            }

            return;
        }

        // A start time of 0 is treated as unknown, which gives a huge elapsed value and skips
        // straight to the retarget branch.
        long elapsed = data.hideAttemptStartTime() == 0L
                ? Long.MAX_VALUE
                : gameTime - data.hideAttemptStartTime();

        // Within 40 ticks of the attempt, the path is re-issued at most every 15 ticks. For
        // example, with an attempt at tick 100, a last try at 120 and now at 130, the gap is 10,
        // so nothing happens this tick.
        if (elapsed < FAILED_NAVIGATION_TIMEOUT_TICKS
                && (this.lastNavigationAttemptTime == Long.MIN_VALUE
                || gameTime - this.lastNavigationAttemptTime >= NAVIGATION_RETRY_INTERVAL_TICKS)) {
            openNearbyDoors(level);
            startNavigation(hideSpot, speedForTarget(data.hideTargetType()), gameTime);
            return;
        }

        if (elapsed >= FAILED_NAVIGATION_TIMEOUT_TICKS) {
            selectTargetAndMove(
                    level,
                    data,
                    data.threatPos(),
                    data.expireTime(),
                    gameTime + DOOR_SCAN_INTERVAL_TICKS,
                    data.fleeCount() + 1,
                    gameTime,
                    hideSpot,
                    false
            );
        }
    }

    private void handleVisiblePlayer(
            ServerLevel level,
            PanicManager.PanicData data,
            Player nearbyPlayer,
            long gameTime
    ) {
        // With the constants here, a baby that has already fled freezes 80% of the time when it
        // sees a player, and an adult 10%.
        double shockChance = this.villager.isBaby()
                ? BABY_SHOCK_CHANCE
                : ADULT_SHOCK_CHANCE;

        if (data.fleeCount() >= 1 && this.villager.getRandom().nextDouble() < shockChance) {
            // The player's position becomes the new threat and the panic lifetime is refreshed, so
            // the shock branch starts on the next tick.
            PanicManager.set(
                    this.villager,
                    data.withShocked(
                            nearbyPlayer.blockPosition(),
                            gameTime + PANIC_REFRESH_TICKS,
                            gameTime + RETARGET_COOLDOWN_TICKS
                    )
            );

            VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");
            this.villager.playSound(SoundEvents.VILLAGER_NO, 1.0F, 0.55F);
            return;
        }

        // Otherwise it flees from the player, excluding its current hide spot and refreshing the
        // panic lifetime.
        selectTargetAndMove(
                level,
                data,
                nearbyPlayer.blockPosition(),
                gameTime + PANIC_REFRESH_TICKS,
                gameTime + RETARGET_COOLDOWN_TICKS,
                data.fleeCount() + 1,
                gameTime,
                data.hideSpot(),
                true
        );
    }

    /**
     * Once a villager is hiding, arrival is a no-op. A shelter target is re-checked with
     * HouseSelector.isActualShelter before the villager settles; on success it closes doors and
     * marks itself hiding. Any other target type is only a waypoint, so arriving there picks the
     * next target.
     */
    private void handleReachedTarget(
            ServerLevel level,
            PanicManager.PanicData data,
            BlockPos hideSpot,
            long gameTime
    ) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");

        if (data.hiding()) {
            return;
        }

        if (data.isShelterTarget()) {
            if (!HouseSelector.isActualShelter(level, this.villager, hideSpot)) {
                selectTargetAndMove(
                        level,
                        data,
                        data.threatPos(),
                        data.expireTime(),
                        gameTime + DOOR_SCAN_INTERVAL_TICKS,
                        data.fleeCount() + 1,
                        gameTime,
                        hideSpot,
                        false
                );
                return;
            }

            if (!data.hiding()) {
                closeNearbyDoors(level);
                PanicManager.set(this.villager, data.markHiding());
            }

            return;
        }

        selectTargetAndMove(
                level,
                data,
                data.threatPos(),
                data.expireTime(),
                gameTime + DOOR_SCAN_INTERVAL_TICKS,
                data.fleeCount() + 1,
                gameTime,
                hideSpot,
                false
        );
    }

    /**
     * The new data is stored before any movement starts, so fleeCount, the threat and the expire
     * time update even when no spot is found. When there is no position, the retry comes 40 ticks
     * later instead of the requested time. The starting distance is recorded for the progress
     * check in shouldRetargetStalledPath, and it is 0 when there is no target.
     */
    private void selectTargetAndMove(
            ServerLevel level,
            PanicManager.PanicData data,
            BlockPos threatPos,
            long expireTime,
            long requestedNextRetargetTime,
            int fleeCount,
            long gameTime,
            BlockPos excludedTarget,
            boolean playSound
    ) {
        PanicManager.HideTarget newTarget = HouseSelector.findHideSpot(
                level,
                this.villager,
                threatPos,
                excludedTarget
        );

        long nextRetargetTime = requestedNextRetargetTime;

        if (newTarget.pos() == null) {
            nextRetargetTime = gameTime + NO_TARGET_RETRY_TICKS;
        }

        PanicManager.PanicData newData = data.withTarget(
                threatPos,
                newTarget,
                expireTime,
                nextRetargetTime,
                fleeCount,
                gameTime,
                distanceTo(newTarget.pos())
        );

        PanicManager.set(this.villager, newData);

        if (newTarget.pos() == null) {
            VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");
            tickSearchingAnimation(gameTime);
            return;
        }

        if (playSound) {
            this.villager.playSound(SoundEvents.VILLAGER_HURT, 1.0F, 0.75F);
        }

        openNearbyDoors(level);
        startNavigation(newTarget.pos(), speedForTarget(newTarget.type()), gameTime);
    }

    /**
     * Only the current attempt is judged, and only if it has a known start time. It returns true
     * if navigation has stopped after 40 ticks while still more than 1.5 blocks away. It also
     * returns true if, after 80 ticks, the villager has closed less than 1.5 blocks; for example,
     * starting 10 blocks away and now 9 away gives 1.0, which is too little progress.
     */
    private boolean shouldRetargetStalledPath(PanicManager.PanicData data, BlockPos hideSpot, long gameTime) {
        if (data.hiding()) {
            return false;
        }

        if (data.attemptedHideSpot() == null) {
            return false;
        }

        if (!hideSpot.equals(data.attemptedHideSpot())) {
            return false;
        }

        if (data.hideAttemptStartTime() == 0L) {
            return false;
        }

        long elapsed = gameTime - data.hideAttemptStartTime();
        double currentDistance = distanceTo(hideSpot);
        double progress = data.initialHideDistance() - currentDistance;

        if (this.villager.getNavigation().isDone() && elapsed >= FAILED_NAVIGATION_TIMEOUT_TICKS && currentDistance > MIN_PATH_PROGRESS_BLOCKS) {
            return true;
        }

        return elapsed >= STUCK_PATH_TIMEOUT_TICKS && progress < MIN_PATH_PROGRESS_BLOCKS;
    }

    private void tickShocked(ServerLevel level, PanicManager.PanicData data, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "VillagerHideGoal");

        if (isScheduledTick(gameTime, 2)) {
            // Every 2 offset ticks the body and head turn by a random amount up to ±6 degrees.
            float jitter = (float) ((this.villager.getRandom().nextDouble() - 0.5D) * 12.0D);

            this.villager.setYRot(this.villager.getYRot() + jitter);
            this.villager.setYHeadRot(this.villager.getYHeadRot() + jitter);
            this.villager.yBodyRot = this.villager.yBodyRot + jitter;
        }

        if (isScheduledTick(gameTime, 4)) {
            // Every 4 ticks the villager is nudged by up to ±0.0175 blocks in x and z to look like
            // shaking.
            double shakeStrength = 0.035D;
            double offsetX = (this.villager.getRandom().nextDouble() - 0.5D) * shakeStrength;
            double offsetZ = (this.villager.getRandom().nextDouble() - 0.5D) * shakeStrength;

            this.villager.teleportTo(
                    this.villager.getX() + offsetX,
                    this.villager.getY(),
                    this.villager.getZ() + offsetZ
            );

            this.villager.hurtMarked = true;
        }

        if (isScheduledTick(gameTime, 45)) {
            this.villager.playSound(SoundEvents.VILLAGER_NO, 0.35F, 0.55F);
        }

        // Release logic is checked every 3 ticks. When no player is near, a 15-tick countdown
        // starts; it is reset whenever a player comes back. For example, with no player at tick
        // 300, the release is set for 315, and the first check at or after 315 makes the villager
        // flee.
        if (!isScheduledTick(gameTime, 3)) {
            return;
        }

        Player closePlayer = findNearbyPlayer(level, SHOCK_RELEASE_RADIUS);

        // Any player within 5 blocks but a spectator, visible or not, cancels a running release
        // countdown.
        if (closePlayer != null) {
            if (data.shockReleaseTime() != 0L) {
                PanicManager.set(this.villager, data.withShockReleaseTime(0L));
            }

            return;
        }

        if (data.shockReleaseTime() == 0L) {
            PanicManager.set(this.villager, data.withShockReleaseTime(gameTime + 15L));
            return;
        }

        if (gameTime < data.shockReleaseTime()) {
            return;
        }

        // A shock ends in a fresh flee from the stored threat, with a refreshed lifetime and the
        // current spot excluded.
        selectTargetAndMove(
                level,
                data,
                data.threatPos(),
                gameTime + PANIC_REFRESH_TICKS,
                gameTime + RETARGET_COOLDOWN_TICKS,
                data.fleeCount() + 1,
                gameTime,
                data.hideSpot(),
                true
        );
    }

    /**
     * Wakes the villager and erases the walk, look and job-site memories so brain behaviours don't
     * steer it away from the panic path.
     */
    private void suppressBrainDistractions() {
        if (this.villager.isSleeping()) {
            this.villager.stopSleeping();
        }

        this.villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.villager.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        this.villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
    }

    /**
     * Uses raw gameTime rather than tickOffset, so every searching villager turns on the same
     * ticks, by up to ±9 degrees.
     */
    private void tickSearchingAnimation(long gameTime) {
        if (gameTime % 8L != 0L) {
            return;
        }

        float jitter = (float) ((this.villager.getRandom().nextDouble() - 0.5D) * 18.0D);

        this.villager.setYRot(this.villager.getYRot() + jitter);
        this.villager.setYHeadRot(this.villager.getYHeadRot() + jitter);
    }

    /**
     * ESCAPE targets get the faster 1.30 speed; every other target type uses 1.18.
     */
    private double speedForTarget(PanicManager.HideTargetType type) {
        if (type == PanicManager.HideTargetType.ESCAPE) {
            return 1.30D;
        }

        return 1.18D;
    }

    /**
     * Returns 0 for a null position, which is what selectTargetAndMove stores as the starting
     * distance when no target exists.
     */
    private double distanceTo(BlockPos pos) {
        if (pos == null) {
            return 0.0D;
        }

        return Math.sqrt(this.villager.blockPosition().distSqr(pos));
    }

    private Player findNearbyVisiblePlayer(ServerLevel level) {
        // Returns the first player in the box that is in line of sight, not necessarily the
        // nearest. Spectators are left out.
        AABB area = new AABB(this.villager.blockPosition()).inflate(PLAYER_FIND_RADIUS);

        for (Player player : level.getEntitiesOfClass(Player.class, area)) {
            if (!player.isSpectator() && this.villager.hasLineOfSight(player)) {
                return player;
            }
        }

        return null;
    }

    private Player findNearbyPlayer(ServerLevel level, int radius) {
        AABB area = new AABB(this.villager.blockPosition()).inflate(radius);
        // Returns any player in the box but a spectator. Line of sight is ignored.
        for (Player player : level.getEntitiesOfClass(Player.class, area)) {
            if (!player.isSpectator()) {
                return player;
            }
        }

        return null;
    }

    /**
     * Aims at the centre of the block's x and z, and records the attempt time even if moveTo
     * reports failure.
     */
    private boolean startNavigation(BlockPos pos, double speed, long gameTime) {
        if (pos == null) {
            return false;
        }

        this.lastNavigationAttemptTime = gameTime;

        return VillagerPanicDebugRecorder.moveTo(
                this.villager,
                "VillagerHideGoal",
                pos.getX() + 0.5D,
                pos.getY(),
                pos.getZ() + 0.5D,
                speed
        );
    }

    /**
     * Returns true on one tick out of every interval, shifted by this villager's offset.
     */
    private boolean isScheduledTick(long gameTime, int interval) {
        return Math.floorMod(gameTime + this.tickOffset, interval) == 0;
    }

    /**
     * Scans a 5×4×5 box (x and z from -2 to 2, y from -1 to 2), which is 100 positions, and opens
     * only doors that are closed.
     */
    private void openNearbyDoors(ServerLevel level) {
        BlockPos center = this.villager.blockPosition();

        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-2, -1, -2),
                center.offset(2, 2, 2)
        )) {
            BlockState state = level.getBlockState(pos);

            if (state.getBlock() instanceof DoorBlock door && !state.getValue(DoorBlock.OPEN)) {
                door.setOpen(this.villager, level, state, pos, true);
            }
        }
    }

    /**
     * Same box as openNearbyDoors; called when the villager starts hiding, to shut the shelter
     * behind it.
     */
    private void closeNearbyDoors(ServerLevel level) {
        BlockPos center = this.villager.blockPosition();

        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-2, -1, -2),
                center.offset(2, 2, 2)
        )) {
            BlockState state = level.getBlockState(pos);

            if (state.getBlock() instanceof DoorBlock door && state.getValue(DoorBlock.OPEN)) {
                door.setOpen(this.villager, level, state, pos, false);
            }
        }
    }
}
