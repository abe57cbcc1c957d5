/*
 * Tracks village lockdowns that turn repeated villager kills by a player into a sustained panic.
 * Each lockdown is keyed by a dimension and a fixed center. recordVillagerKill finds or creates a
 * lockdown within the 80-block radius of the death and counts the kill. On the second kill it
 * panics the area's villagers and points iron golems at the killer. tick then drops a lockdown
 * whose stored killer is not found, is in another dimension or is outside the radius. Otherwise,
 * every 20 ticks, it wakes sleeping villagers, re-panics calm ones and re-targets golems. All
 * lockdowns share one static list.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LockdownManager {
    /**
     * Used as a radius against squared distances, so every range test compares with 80 * 80 =
     * 6400.
     */
    private static final int VILLAGE_RADIUS = 80;
    /**
     * With a value of 2, the first kill in an area only creates the lockdown and counts it, and
     * the second kill activates it.
     */
    private static final int LOCKDOWN_KILL_REQUIREMENT = 2;
    private static final int MAINTENANCE_INTERVAL_TICKS = 20;
    /**
     * One list shared across every level; each entry carries its own dimension so tick and the
     * lookups can filter by it.
     */
    private static final List<VillageLockdown> LOCKDOWNS = new ArrayList<>();

    /**
     * Kills are counted per area, not per player: a kill near an existing lockdown is added to
     * that lockdown whoever the killer is.
     */
    public static void recordVillagerKill(ServerLevel level, BlockPos deathPos, ServerPlayer killer, long gameTime) {
        VillageLockdown lockdown = findOrCreateLockdown(level, deathPos, killer.getUUID());
        lockdown.killCount++;
        // The active flag makes triggerLockdown run once per lockdown; a third or later kill only
        // raises the count.
        if (lockdown.killCount >= LOCKDOWN_KILL_REQUIREMENT && !lockdown.active) {
            lockdown.active = true;
            triggerLockdown(level, lockdown, deathPos, killer, gameTime);
        }
    }

    /**
     * True if the villager's dimension matches any active lockdown and its block position is
     * within the squared radius of that lockdown's center; inactive lockdowns are ignored.
     */
    public static boolean isVillagerInActiveLockdown(Villager villager) {
        ResourceKey<Level> villagerDimension = villager.level().dimension();
        for (VillageLockdown lockdown : LOCKDOWNS) {
            if (!lockdown.active || !lockdown.dimension.equals(villagerDimension)) {
                continue;
            }
            if (VillageArea.horizontalDistanceSqr(villager.blockPosition(), lockdown.center) <= VILLAGE_RADIUS * VILLAGE_RADIUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles only the lockdowns whose dimension matches this level, so it is meant to be called
     * for each level in turn.
     */
    public static void tick(ServerLevel level) {
        long gameTime = level.getGameTime();
        Iterator<VillageLockdown> iterator = LOCKDOWNS.iterator();
        while (iterator.hasNext()) {
            VillageLockdown lockdown = iterator.next();
            if (!lockdown.dimension.equals(level.dimension()) || !lockdown.active) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(lockdown.killerUUID);
            // The lockdown ends as soon as the stored killer's UUID gives no player from the
            // server list, or that player has left the dimension or the radius.
            if (player == null
                    || !player.level().dimension().equals(lockdown.dimension)
                    || VillageArea.horizontalDistanceSqr(player.blockPosition(), lockdown.center) > VILLAGE_RADIUS * VILLAGE_RADIUS) {
                clearLockdown(level, lockdown);
                // Removal goes through the iterator because the list is being walked; removing
                // from the list directly here would throw ConcurrentModificationException.
                iterator.remove();
                continue;
            }

            // Maintenance is throttled: after a pass at time T the next one runs at T + 20 or
            // later.
            if (gameTime < lockdown.nextMaintenanceTime) {
                continue;
            }

            lockdown.nextMaintenanceTime = gameTime + MAINTENANCE_INTERVAL_TICKS;
            AABB area = VillageArea.horizontalArea(level, lockdown.center, VILLAGE_RADIUS);
            for (Villager villager : level.getEntitiesOfClass(Villager.class, area)) {
                if (villager.isSleeping()) {
                    villager.stopSleeping();
                }
                // Only villagers without an entry get a new panic, because startPanic replaces the
                // whole record and would reset hide targets and timers of villagers already
                // panicking.
                if (!PanicManager.isPanicking(villager)) {
                    PanicManager.startPanic(villager, player.blockPosition(), level.getGameTime());
                }
            }
            for (IronGolem golem : level.getEntitiesOfClass(IronGolem.class, area)) {
                // Reference comparison avoids calling setTarget again on golems already aimed at
                // this player.
                if (golem.getTarget() != player) {
                    golem.setTarget(player);
                }
            }
        }
    }

    /**
     * The first matching lockdown in list order wins; a new one is centered on the death position,
     * and that center never moves afterward.
     */
    private static VillageLockdown findOrCreateLockdown(ServerLevel level, BlockPos deathPos, UUID killerUUID) {
        ResourceKey<Level> dimension = level.dimension();
        for (VillageLockdown lockdown : LOCKDOWNS) {
            if (lockdown.dimension.equals(dimension)
                    && VillageArea.horizontalDistanceSqr(deathPos, lockdown.center) <= VILLAGE_RADIUS * VILLAGE_RADIUS) {
                return lockdown;
            }
        }
        VillageLockdown lockdown = new VillageLockdown(dimension, deathPos, killerUUID);
        LOCKDOWNS.add(lockdown);
        return lockdown;
    }

    /**
     * Unlike the maintenance pass, this panics every villager in the area unconditionally,
     * replacing any existing panic record, and uses the death position as the threat.
     */
    private static void triggerLockdown(
            ServerLevel level,
            VillageLockdown lockdown,
            BlockPos threatPos,
            ServerPlayer killer,
            long gameTime) {
        AABB area = VillageArea.horizontalArea(level, lockdown.center, VILLAGE_RADIUS);
        for (Villager villager : level.getEntitiesOfClass(Villager.class, area)) {
            PanicManager.startPanic(villager, threatPos, gameTime);
        }
        for (IronGolem golem : level.getEntitiesOfClass(IronGolem.class, area)) {
            if (golem.getTarget() != killer) {
                golem.setTarget(killer);
            }
        }
        // The first maintenance pass falls 20 ticks after activation; before then, tick only
        // checks whether the lockdown should end.
        lockdown.nextMaintenanceTime = gameTime + MAINTENANCE_INTERVAL_TICKS;
    }

    /**
     * Only villagers inside the area box at this moment have their panic entries removed;
     * villagers outside it keep theirs.
     */
    private static void clearLockdown(ServerLevel level, VillageLockdown lockdown) {
        AABB area = VillageArea.horizontalArea(level, lockdown.center, VILLAGE_RADIUS);
        for (Villager villager : level.getEntitiesOfClass(Villager.class, area)) {
            PanicManager.clear(villager);
        }
    }

    /**
     * Mutable state of one tracked area: kill count, activation flag and next maintenance tick,
     * plus the immutable dimension, center and first killer's UUID.
     */
    private static class VillageLockdown {
        private final ResourceKey<Level> dimension;
        private final BlockPos center;
        private final UUID killerUUID;
        private int killCount = 0;
        private boolean active = false;
        private long nextMaintenanceTime = 0L;

        private VillageLockdown(ResourceKey<Level> dimension, BlockPos center, UUID killerUUID) {
            this.dimension = dimension;
            this.center = center;
            this.killerUUID = killerUUID;
        }
    }
}
