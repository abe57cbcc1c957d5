/*
 * Keeps each panicking villager's state in a static HashMap keyed by villager UUID, with immutable
 * PanicData records as values. startPanic writes a fresh record with an expiry 1800 ticks ahead
 * and a first retarget time staggered by 0 to 7 ticks. Callers read a record with get, build a
 * replacement with the with/mark methods and store it with set. Until set is called, nothing
 * changes. clear removes the entry. isHideSpotFull scans every record, so shelter use is limited
 * across all villagers.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;

public class PanicManager {
    /**
     * 1800 ticks is 90 seconds at the game's 20 ticks per second.
     */
    private static final int PANIC_DURATION_TICKS = 1800;
    private static final Map<UUID, PanicData> PANIC_DATA = new HashMap<>();

    public static void startPanic(Villager villager, BlockPos threatPos, long gameTime) {
        // floorMod keeps the delay in 0..7 even for negative hash codes, e.g. -3 gives 5, so
        // villagers panicked in the same tick retarget on different ticks.
        long initialDelay = Math.floorMod(villager.getUUID().hashCode(), 8);
        // Replaces any existing record, resetting hide spot, flee count and shock state along with
        // the new expiry.
        PANIC_DATA.put(
                villager.getUUID(),
                new PanicData(threatPos, null, HideTargetType.NONE, gameTime + PANIC_DURATION_TICKS, false, gameTime + initialDelay, 0, false, 0L, 0L, null, 0.0D));
    }

    public static boolean isPanicking(Villager villager) {
        // Presence of an entry is the only test; an entry past its expireTime still counts here
        // until something clears it.
        return PANIC_DATA.containsKey(villager.getUUID());
    }

    public static PanicData get(Villager villager) {
        return PANIC_DATA.get(villager.getUUID());
    }

    public static void set(Villager villager, PanicData data) {
        PANIC_DATA.put(villager.getUUID(), data);
    }

    public static void clear(Villager villager) {
        PANIC_DATA.remove(villager.getUUID());
    }

    /**
     * Counts records whose shelter hide spot is within squared distance 16 (under 4 blocks) of
     * pos. With two villagers sheltering 3 blocks away (9 < 16), the count is 2 and the spot is
     * full. The caller's own record is included if it already targets a nearby shelter.
     */
    public static boolean isHideSpotFull(BlockPos pos) {
        int count = 0;
        for (PanicData data : PANIC_DATA.values()) {
            if (data.hideSpot() != null
                    && data.isShelterTarget()
                    && data.hideSpot().distSqr(pos) < 16.0D) {
                count++;
            }
        }
        return count >= 2;
    }

    /**
     * NONE pairs with a null position, as HideTarget.none() and withTarget with a null target
     * show.
     */
    public enum HideTargetType {
        NONE,
        SHELTER,
        ESCAPE
    }

    public record HideTarget(BlockPos pos, HideTargetType type) {
        public static HideTarget shelter(BlockPos pos) {
            return new HideTarget(pos, HideTargetType.SHELTER);
        }

        public static HideTarget escape(BlockPos pos) {
            return new HideTarget(pos, HideTargetType.ESCAPE);
        }

        public static HideTarget none() {
            return new HideTarget(null, HideTargetType.NONE);
        }

        public boolean isShelter() {
            return type == HideTargetType.SHELTER;
        }

        public boolean isEscape() {
            return type == HideTargetType.ESCAPE;
        }
    }

    /**
     * Immutable snapshot of one villager's panic; every with/mark method returns a new record, and
     * the change takes effect only after it is passed to set.
     */
    public record PanicData(
            BlockPos threatPos,
            BlockPos hideSpot,
            HideTargetType hideTargetType,
            long expireTime,
            boolean hiding,
            long nextRetargetTime,
            int fleeCount,
            boolean shocked,
            long shockReleaseTime,
            long hideAttemptStartTime,
            BlockPos attemptedHideSpot,
            double initialHideDistance) {

        public boolean isShelterTarget() {
            return hideTargetType == HideTargetType.SHELTER;
        }

        public boolean isEscapeTarget() {
            return hideTargetType == HideTargetType.ESCAPE;
        }

        /**
         * A null target or HideTarget.none() yields a null spot with type NONE, zero attempt start
         * and zero initial distance. A real spot records gameTime as its attempt start. Hiding and
         * shocked are reset and shockReleaseTime becomes 0.
         */
        public PanicData withTarget(BlockPos newThreatPos,
                                    HideTarget newTarget,
                                    long newExpireTime,
                                    long newNextRetargetTime,
                                    int newFleeCount,
                                    long gameTime,
                                    double initialDistance) {
            BlockPos newPos = newTarget == null ? null : newTarget.pos();
            HideTargetType newType = newTarget == null ? HideTargetType.NONE : newTarget.type();
            return new PanicData(
                    newThreatPos,
                    newPos,
                    newType,
                    newExpireTime,
                    false,
                    newNextRetargetTime,
                    newFleeCount,
                    false,
                    0L,
                    newPos == null ? 0L : gameTime,
                    newPos,
                    newPos == null ? 0.0D : initialDistance);
        }

        /**
         * Keeps the current target and hide-attempt tracking but sets shocked and stops hiding. It
         * zeroes shockReleaseTime, so a release time is set separately through
         * withShockReleaseTime.
         */
        public PanicData withShocked(BlockPos newThreatPos, long newExpireTime, long newNextRetargetTime) {
            return new PanicData(
                    newThreatPos,
                    hideSpot,
                    hideTargetType,
                    newExpireTime,
                    false,
                    newNextRetargetTime,
                    fleeCount,
                    true,
                    0L,
                    hideAttemptStartTime,
                    attemptedHideSpot,
                    initialHideDistance);
        }

        /**
         * Also forces shocked to true, so calling it on a non-shocked record makes it shocked.
         */
        public PanicData withShockReleaseTime(long newShockReleaseTime) {
            return new PanicData(
                    this.threatPos,
                    this.hideSpot,
                    this.hideTargetType,
                    this.expireTime,
                    this.hiding,
                    this.nextRetargetTime,
                    this.fleeCount,
                    true,
                    newShockReleaseTime,
                    this.hideAttemptStartTime,
                    this.attemptedHideSpot,
                    this.initialHideDistance);
        }

        /**
         * Sets hiding, clears shocked and drops the attempt tracking. It keeps hideSpot and its
         * type, so isHideSpotFull still counts a villager that has reached its shelter.
         */
        public PanicData markHiding() {
            return new PanicData(
                    threatPos,
                    hideSpot,
                    hideTargetType,
                    expireTime,
                    true,
                    nextRetargetTime,
                    fleeCount,
                    false,
                    shockReleaseTime,
                    0L,
                    null,
                    0.0D);
        }
    }
}
