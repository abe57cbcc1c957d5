/*
 * Tracks a run of villager kills for each player and dimension, where the kills are close together
 * in time and in horizontal space, and turns the run into an active lockdown once enough kills
 * build up. recordVillagerKill is the only method that creates or advances a record. The query
 * methods read the same static map, and a record leaves it only through clear or
 * removeExpiredInactiveRecords. Further kills never reset an active record and the expiry sweep
 * skips it, so it stays until clear is called for that player and level.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class VillageLockdownRegistry {
    /**
     * Keyed by player UUID plus dimension, so one player has a separate record in each dimension.
     * Records are immutable and are replaced with put rather than edited.
     */
    private static final Map<LockdownKey, LockdownRecord> RECORDS = new HashMap<>();

    private VillageLockdownRegistry() {
    }

    /**
     * Returns FIRST_KILL_RECORDED both for a new record and when a stale or distant kill restarts
     * the run. A first kill is always stored inactive with count 1, whatever the required kill
     * count is.
     */
    public static KillResult recordVillagerKill(ServerLevel level, ServerPlayer player, BlockPos deathPosition) {
        long now = level.getGameTime();
        LockdownKey key = new LockdownKey(player.getUUID(), level.dimension());
        LockdownRecord record = RECORDS.get(key);

        if (record == null) {
            RECORDS.put(key, new LockdownRecord(deathPosition.immutable(), 1, now, false));
            return KillResult.FIRST_KILL_RECORDED;
        }

        if (record.active()) {
            return KillResult.ALREADY_ACTIVE;
        }

        // A kill that is within the timeout since the previous kill and within the radius of the
        // current center continues the run. Failing either check starts a fresh run centred on
        // this death. Distances are compared squared, so no square root is taken.
        long elapsed = now - record.lastKillTick();
        double distanceSquared = horizontalDistanceSquared(record.center(), deathPosition);

        if (elapsed > Config.lockdownKillTimeoutTicks() || distanceSquared > Config.lockdownRadiusSquared()) {
            RECORDS.put(key, new LockdownRecord(deathPosition.immutable(), 1, now, false));
            return KillResult.FIRST_KILL_RECORDED;
        }

        int nextKillCount = record.killCount() + 1;
        // The center moves to the integer midpoint of the old center and the new death. For
        // example, center (10,64,20) and death (15,64,31) give (12,64,25). Java division truncates
        // toward zero, so (-3+0)/2 gives -1.
        BlockPos center = averagePosition(record.center(), deathPosition);
        boolean active = nextKillCount >= Config.LOCKDOWN_KILLS_REQUIRED.get();

        RECORDS.put(key, new LockdownRecord(center, nextKillCount, now, active));

        if (active) {
            return KillResult.LOCKDOWN_STARTED;
        }

        return KillResult.KILL_RECORDED;
    }

    public static boolean isLockdownActive(ServerLevel level, ServerPlayer player) {
        LockdownRecord record = RECORDS.get(new LockdownKey(player.getUUID(), level.dimension()));
        return record != null && record.active();
    }

    public static Optional<BlockPos> getLockdownCenter(ServerLevel level, ServerPlayer player) {
        LockdownRecord record = RECORDS.get(new LockdownKey(player.getUUID(), level.dimension()));

        if (record == null || !record.active()) {
            return Optional.empty();
        }

        return Optional.of(record.center());
    }

    /**
     * Uses the exit radius from Config rather than the kill radius. Like the kill check, it
     * ignores height.
     */
    public static boolean isPlayerInsideLockdownArea(ServerLevel level, ServerPlayer player) {
        Optional<BlockPos> center = getLockdownCenter(level, player);

        if (center.isEmpty()) {
            return false;
        }

        double distanceSquared = horizontalDistanceSquared(center.get(), player.blockPosition());
        return distanceSquared <= Config.lockdownExitRadiusSquared();
    }

    public static void clear(ServerLevel level, ServerPlayer player) {
        RECORDS.remove(new LockdownKey(player.getUUID(), level.dimension()));
    }

    /**
     * Drops only inactive records in this level's dimension whose last kill is older than the
     * timeout. At that age the next kill would restart the run anyway, so removing them changes no
     * result of recordVillagerKill.
     */
    public static void removeExpiredInactiveRecords(ServerLevel level) {
        long now = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();

        RECORDS.entrySet().removeIf(entry -> {
            LockdownKey key = entry.getKey();
            LockdownRecord record = entry.getValue();

            if (!key.dimension().equals(dimension)) {
                return false;
            }

            if (record.active()) {
                return false;
            }

            return now - record.lastKillTick() > Config.lockdownKillTimeoutTicks();
        });
    }

    private static BlockPos averagePosition(BlockPos first, BlockPos second) {
        return new BlockPos(
                (first.getX() + second.getX()) / 2,
                (first.getY() + second.getY()) / 2,
                (first.getZ() + second.getZ()) / 2
        );
    }

    /**
     * Ignores Y, so a kill directly above or below the center counts as distance zero.
     */
    private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    public enum KillResult {
        FIRST_KILL_RECORDED,
        KILL_RECORDED,
        LOCKDOWN_STARTED,
        ALREADY_ACTIVE
    }

    private record LockdownKey(UUID playerId, ResourceKey<Level> dimension) {
    }

    private record LockdownRecord(BlockPos center, int killCount, long lastKillTick, boolean active) {
    }
}
