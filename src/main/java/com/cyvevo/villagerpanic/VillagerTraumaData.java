/*
 * Keeps a villager's trauma state as keys in its persistent data tag and moves it between levels 0
 * and 3. Level 1 and level 2 each set a level, a responsible player and a countdown, and tick
 * drains that countdown only while the villager is not panicking: level 2 drops to level 1, and
 * level 1 clears. Records of the last player hurt and the last witnessed murderer are kept for 600
 * ticks. When a serious hurt and a witnessed murder by the same player fall inside that window,
 * level 3 starts; it has no countdown and hands off to the level three episode data. Other hurts
 * and witnesses either refresh level 2 or mark a pending level 2 in the courage data, which tick
 * then passes on for activation.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;

public final class VillagerTraumaData {
    /**
     * At the 20 ticks per second implied by the 600-tick, 30-second window, level 1 lasts 20
     * minutes of non-panicking time and level 2 lasts 40 minutes.
     */
    public static final long LEVEL_ONE_DURATION_TICKS = 24000L;
    public static final long LEVEL_TWO_DURATION_TICKS = 48000L;
    /**
     * The window includes both ends: an incident exactly 600 ticks old still counts.
     */
    public static final long LEVEL_THREE_INCIDENT_WINDOW_TICKS = 600L; // 30 seconds.

    /**
     * Every key carries the mod prefix because it shares the villager's persistent data tag with
     * other code; clear removes all twelve keys.
     */
    private static final String LEVEL_KEY = "villagerpanic_trauma_level";
    private static final String RESPONSIBLE_PLAYER_KEY = "villagerpanic_trauma_responsible_player";
    private static final String REMAINING_TICKS_KEY = "villagerpanic_trauma_remaining_ticks";
    private static final String LAST_UPDATE_TICK_KEY = "villagerpanic_trauma_last_update_tick";
    private static final String LEVEL_ONE_REACTION_KEY = "villagerpanic_trauma_level1_reaction";
    private static final String LEVEL_THREE_POSE_KEY = "villagerpanic_trauma_level3_pose";
    private static final String LEVEL_THREE_FIXED_YAW_KEY = "villagerpanic_trauma_level3_fixed_yaw";
    private static final String LAST_HURT_PLAYER_KEY = "villagerpanic_trauma_last_hurt_player";
    private static final String LAST_HURT_TICK_KEY = "villagerpanic_trauma_last_hurt_tick";
    private static final String LAST_HURT_SEVERE_KEY = "villagerpanic_trauma_last_hurt_severe";
    private static final String LAST_WITNESSED_MURDERER_KEY = "villagerpanic_trauma_last_witnessed_murderer";
    private static final String LAST_WITNESSED_MURDERER_TICK_KEY =
            "villagerpanic_trauma_last_witnessed_murder_tick";

    private VillagerTraumaData() {
    }

    public enum LevelOneReaction {
        NONE(0),
        WATCHFUL(1),
        AVOIDANT(2);

        private final int id;

        LevelOneReaction(int id) {
            this.id = id;
        }

        public int id() {
            return this.id;
        }

        /**
         * A missing key reads as 0, so a villager that never got a reaction, or one with an
         * unknown stored id, maps to NONE.
         */
        public static LevelOneReaction fromId(int id) {
            return switch (id) {
                case 1 -> WATCHFUL;
                case 2 -> AVOIDANT;
                default -> NONE;
            };
        }
    }

    public enum LevelThreePose {
        NONE(0),
        FORWARD(1),
        DOWN(2);

        private final int id;

        LevelThreePose(int id) {
            this.id = id;
        }

        public int id() {
            return this.id;
        }

        /**
         * Same mapping as the level one reaction: 0, missing or unknown ids give NONE.
         */
        public static LevelThreePose fromId(int id) {
            return switch (id) {
                case 1 -> FORWARD;
                case 2 -> DOWN;
                default -> NONE;
            };
        }
    }

    /**
     * Never lowers a villager at level 2 or 3. At level 0 or 1 it restarts the full 24000-tick
     * countdown and takes the new responsible player.
     */
    public static void applyLockdownLevelOne(Villager villager, UUID responsiblePlayer, long currentTick) {
        int currentLevel = getLevel(villager);

        if (currentLevel >= 2) {
            return;
        }

        CompoundTag data = villager.getPersistentData();
        data.putInt(LEVEL_KEY, 1);
        data.putUUID(RESPONSIBLE_PLAYER_KEY, responsiblePlayer);
        data.putLong(REMAINING_TICKS_KEY, LEVEL_ONE_DURATION_TICKS);
        data.putLong(LAST_UPDATE_TICK_KEY, currentTick);

        // The reaction is rolled again only when entering from level 0, or when level 1 has no
        // stored reaction, so repeated calls at level 1 keep the villager's existing reaction.
        if (currentLevel != 1 || getLevelOneReaction(villager) == LevelOneReaction.NONE) {
            data.putInt(LEVEL_ONE_REACTION_KEY, randomLevelOneReaction(villager).id());
        }

        // Drops any leftover level three pose and yaw so they cannot be read at level 1.
        clearLevelThreePose(data);
    }

    /**
     * Records a direct player attack. Every incoming hit is stored so that being
     * seriously hurt by a player and witnessing that same player murder within
     * the incident window can escalate to Level 3.
     */
    public static void recordPlayerHurt(Villager villager, UUID responsiblePlayer, long currentTick, boolean seriouslyInjured) {
        // After an escalation to level 3, applyLevelThree has already cleared the pending level 2;
        // returning here stops it from being marked again.
        if (recordPlayerHurtForPending(villager, responsiblePlayer, currentTick, seriouslyInjured)) {
            return;
        }

        // At level 2 or above, a hit restarts the 48000-tick countdown and reassigns blame (level
        // 3 is left unchanged by applyLevelTwo). Below that, level 2 is only marked as pending in
        // the courage data and is activated later through tick.
        if (getLevel(villager) >= 2) {
            applyLevelTwo(villager, responsiblePlayer, currentTick);
        } else {
            VillagerCourageData.markPendingLevelTwo(villager, responsiblePlayer);
        }
    }

    /**
     * Always overwrites the last-hurt record, even for light hits, so a light hit replaces an
     * earlier severe one. Returns true only when it escalated to level 3; for example, a murder
     * witnessed at tick 1000 and a severe hit by the same player at tick 1500 give 500 ≤ 600,
     * which means level 3.
     */
    public static boolean recordPlayerHurtForPending(Villager villager, UUID responsiblePlayer, long currentTick, boolean seriouslyInjured) {
        CompoundTag data = villager.getPersistentData();
        data.putUUID(LAST_HURT_PLAYER_KEY, responsiblePlayer);
        data.putLong(LAST_HURT_TICK_KEY, currentTick);
        data.putBoolean(LAST_HURT_SEVERE_KEY, seriouslyInjured);

        if (seriouslyInjured && hasMatchingRecentMurderWitness(data, responsiblePlayer, currentTick)) {
            applyLevelThree(villager, responsiblePlayer, currentTick);
            return true;
        }

        return false;
    }

    /**
     * Records that this villager witnessed the given player commit a murder.
     */
    public static void recordMurderWitness(Villager villager, UUID murderer, long currentTick) {
        if (recordMurderWitnessForPending(villager, murderer, currentTick)) {
            return;
        }

        if (getLevel(villager) >= 2) {
            applyLevelTwo(villager, murderer, currentTick);
        } else {
            VillagerCourageData.markPendingLevelTwo(villager, murderer);
        }
    }

    /**
     * Mirrors the hurt path. It overwrites the last murderer and checks the stored hurt record
     * instead, which must be flagged severe.
     */
    public static boolean recordMurderWitnessForPending(Villager villager, UUID murderer, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        data.putUUID(LAST_WITNESSED_MURDERER_KEY, murderer);
        data.putLong(LAST_WITNESSED_MURDERER_TICK_KEY, currentTick);

        // Example: a severe hurt at tick 2000 and a witnessed murder at tick 2601 are 601 ticks
        // apart, which is outside the window, so no escalation.
        if (hasMatchingRecentSeriousInjury(data, murderer, currentTick)) {
            applyLevelThree(villager, murderer, currentTick);
            return true;
        }

        return false;
    }

    public static void tick(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        // Order matters. Stale incident records are removed before anything else, and pending
        // level 2 may be activated before the level is read, so a newly activated level 2 starts
        // counting on this same tick.
        removeExpiredIncidentMemory(data, currentTick);
        VillagerCourageData.activatePendingLevelTwoIfCalm(villager, currentTick);

        int level = getLevel(villager);

        // Level 0 has nothing to count down, and level 3 never wears off.
        if (level < 1 || level >= 3) {
            return;
        }

        // With no stored stamp, elapsed time comes out as 0, so nothing is taken off the countdown
        // this tick.
        long lastUpdateTick = data.contains(LAST_UPDATE_TICK_KEY)
                ? data.getLong(LAST_UPDATE_TICK_KEY)
                : currentTick;

        // The stamp is written before the panic check, so time spent panicking is skipped rather
        // than subtracted on the next calm tick.
        data.putLong(LAST_UPDATE_TICK_KEY, currentTick);

        boolean panicking = VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);

        // Time spent panicking does not count towards recovery.
        if (panicking) {
            return;
        }

        // If the clock goes backwards, elapsed time is clamped to 0. Example: 100 ticks remaining,
        // last update at 1000, now 1040, so 60 remain; with only 30 remaining the result is 0 and
        // the level ends.
        long elapsedTicks = Math.max(0L, currentTick - lastUpdateTick);
        long remainingTicks = Math.max(0L, data.getLong(REMAINING_TICKS_KEY) - elapsedTicks);

        // A missing countdown key reads as 0, so a level 1 or 2 villager without a countdown ends
        // on its first calm tick.
        if (remainingTicks > 0L) {
            data.putLong(REMAINING_TICKS_KEY, remainingTicks);
            return;
        }

        // Level 2 steps down to a fresh level 1 instead of clearing straight to 0.
        if (level == 2) {
            downgradeLevelTwoToLevelOne(villager, currentTick);
        } else {
            clear(villager);
        }
    }

    /**
     * Clears first so that the apply guards (level one refuses level 2 and above, level two
     * refuses level 3) do not block setting a lower level. For a bad level, the state is already
     * cleared before the exception is thrown.
     */
    public static void debugSetLevel(Villager villager, int level, UUID responsiblePlayer, long currentTick) {
        clear(villager);

        switch (level) {
            case 1 -> applyLockdownLevelOne(villager, responsiblePlayer, currentTick);
            case 2 -> applyLevelTwo(villager, responsiblePlayer, currentTick);
            case 3 -> {
                applyLevelThree(villager, responsiblePlayer, currentTick);

                // Schedule the first episode shortly after the level is set.
                VillagerTraumaLevelThreeEpisodeData.scheduleNextEpisode(villager, currentTick + 100L);
            }
            default -> throw new IllegalArgumentException("Trauma level must be 1, 2, or 3.");
        }
    }

    /**
     * Resets the linked pending, episode and level three behaviour state before removing the keys,
     * then returns the villager to calm.
     */
    public static void clear(Villager villager) {
        VillagerCourageData.clearPendingLevelTwo(villager);
        VillagerTraumaLevelThreeEpisodeData.clear(villager);
        VillagerTraumaLevelThreeBehaviorEvents.restoreAfterLevelThree(villager);

        CompoundTag data = villager.getPersistentData();
        data.remove(LEVEL_KEY);
        data.remove(RESPONSIBLE_PLAYER_KEY);
        data.remove(REMAINING_TICKS_KEY);
        data.remove(LAST_UPDATE_TICK_KEY);
        data.remove(LEVEL_ONE_REACTION_KEY);
        clearLevelThreePose(data);
        data.remove(LAST_HURT_PLAYER_KEY);
        data.remove(LAST_HURT_TICK_KEY);
        data.remove(LAST_HURT_SEVERE_KEY);
        data.remove(LAST_WITNESSED_MURDERER_KEY);
        data.remove(LAST_WITNESSED_MURDERER_TICK_KEY);

        PanicStateController.returnToCalm(villager);
    }

    public static int getLevel(Villager villager) {
        // A missing key gives 0, and stored values outside 0..3 are clamped into range.
        return Mth.clamp(villager.getPersistentData().getInt(LEVEL_KEY), 0, 3);
    }

    public static boolean isAtLeast(Villager villager, int requiredLevel) {
        return getLevel(villager) >= requiredLevel;
    }

    public static Optional<UUID> getResponsiblePlayer(Villager villager) {
        CompoundTag data = villager.getPersistentData();

        if (!data.hasUUID(RESPONSIBLE_PLAYER_KEY)) {
            return Optional.empty();
        }

        return Optional.of(data.getUUID(RESPONSIBLE_PLAYER_KEY));
    }

    public static long getRemainingTicks(Villager villager) {
        // Negative stored values are reported as 0.
        return Math.max(0L, villager.getPersistentData().getLong(REMAINING_TICKS_KEY));
    }

    public static LevelOneReaction getLevelOneReaction(Villager villager) {
        return LevelOneReaction.fromId(villager.getPersistentData().getInt(LEVEL_ONE_REACTION_KEY));
    }

    public static LevelThreePose getLevelThreePose(Villager villager) {
        return LevelThreePose.fromId(villager.getPersistentData().getInt(LEVEL_THREE_POSE_KEY));
    }

    public static float getLevelThreeFixedYaw(Villager villager) {
        return villager.getPersistentData().getFloat(LEVEL_THREE_FIXED_YAW_KEY);
    }

    /**
     * Builds a one-line summary of this villager's trauma state.
     */
    public static String describe(Villager villager) {
        // The detail depends on the level. Level 0 shows only the responsible player and the
        // pending flag.
        int level = getLevel(villager);
        String responsible = getResponsiblePlayer(villager)
                .map(UUID::toString)
                .orElse("none");

        StringBuilder description = new StringBuilder()
                .append("PTSD level ")
                .append(level)
                .append(", responsible player=")
                .append(responsible);

        if (level == 1) {
            description
                    .append(", reaction=")
                    .append(getLevelOneReaction(villager))
                    .append(", remaining=")
                    .append(getRemainingTicks(villager))
                    .append(" ticks");
        } else if (level == 2) {
            description
                    .append(", remaining=")
                    .append(getRemainingTicks(villager))
                    .append(" ticks");
        } else if (level == 3) {
            description
                    .append(", pose=")
                    .append(getLevelThreePose(villager))
                    .append(", fixedYaw=")
                    .append(String.format("%.1f", getLevelThreeFixedYaw(villager)))
                    .append(", ")
                    .append(VillagerTraumaLevelThreeEpisodeData.describe(villager));
        }

        // The pending level 2 flag is reported at every level, including level 0.
        if (VillagerCourageData.hasPendingLevelTwo(villager)) {
            description
                    .append(", pending Level 2=YES, pending player=")
                    .append(VillagerCourageData.getPendingLevelTwoPlayer(villager).map(UUID::toString).orElse("unknown"));
        } else {
            description.append(", pending Level 2=NO");
        }

        return description.toString();
    }


    /**
     * Public route into applyLevelTwo for a delayed activation, so it keeps the same rule of
     * leaving level 3 untouched.
     */
    public static void activateDelayedLevelTwo(Villager villager, UUID responsiblePlayer, long currentTick) {
        applyLevelTwo(villager, responsiblePlayer, currentTick);
    }

    /**
     * Resets the countdown to 48000 even when the villager is already at level 2. A stored level
     * one reaction is kept; the downgrade to level 1 rolls a new one later.
     */
    private static void applyLevelTwo(Villager villager, UUID responsiblePlayer, long currentTick) {
        if (getLevel(villager) >= 3) {
            return;
        }

        CompoundTag data = villager.getPersistentData();
        data.putInt(LEVEL_KEY, 2);
        data.putUUID(RESPONSIBLE_PLAYER_KEY, responsiblePlayer);
        data.putLong(REMAINING_TICKS_KEY, LEVEL_TWO_DURATION_TICKS);
        data.putLong(LAST_UPDATE_TICK_KEY, currentTick);
        clearLevelThreePose(data);
    }

    private static void applyLevelThree(Villager villager, UUID responsiblePlayer, long currentTick) {
        // Pending level 2 is cleared before the level 3 check, so even a repeat call at level 3
        // drops it.
        VillagerCourageData.clearPendingLevelTwo(villager);

        CompoundTag data = villager.getPersistentData();

        // A repeat call at level 3 keeps the first responsible player, pose and yaw.
        if (getLevel(villager) == 3) {
            return;
        }

        data.putInt(LEVEL_KEY, 3);
        data.putUUID(RESPONSIBLE_PLAYER_KEY, responsiblePlayer);

        // Level 3 does not "wear off" over time.
        data.remove(REMAINING_TICKS_KEY);
        // With the countdown keys removed, tick's level check stops any countdown, and the
        // reaction no longer applies.
        data.remove(LAST_UPDATE_TICK_KEY);
        data.remove(LEVEL_ONE_REACTION_KEY);

        // Pick the first Level 3 pose immediately.
        LevelThreePose initialPose = villager.getRandom().nextBoolean()
                ? LevelThreePose.FORWARD
                : LevelThreePose.DOWN;

        data.putInt(LEVEL_THREE_POSE_KEY, initialPose.id());

        // Remember the current facing as the fixed movement direction.
        data.putFloat(LEVEL_THREE_FIXED_YAW_KEY, Mth.wrapDegrees(villager.getYRot()));

        // Leave any active panic state.
        PanicStateController.returnToCalm(villager);

        // Start the Level 3 cycle immediately.
        VillagerTraumaLevelThreeEpisodeData.initialize(villager, currentTick);
    }

    /**
     * Updates the stored Level 3 fixed yaw, wrapped to the -180..180 degree range.
     */
    public static void updateLevelThreeFixedYaw(Villager villager, float yaw) {
        // Example: a yaw of 270 is stored as -90.
        villager.getPersistentData().putFloat(LEVEL_THREE_FIXED_YAW_KEY, Mth.wrapDegrees(yaw));
    }

    /**
     * The responsible player is left as it was; only the level, the countdown, the stamp and the
     * reaction change.
     */
    private static void downgradeLevelTwoToLevelOne(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();

        data.putInt(LEVEL_KEY, 1);
        data.putLong(REMAINING_TICKS_KEY, LEVEL_ONE_DURATION_TICKS);
        data.putLong(LAST_UPDATE_TICK_KEY, currentTick);
        data.putInt(LEVEL_ONE_REACTION_KEY, randomLevelOneReaction(villager).id());
        clearLevelThreePose(data);
    }

    private static LevelOneReaction randomLevelOneReaction(Villager villager) {
        // The courage type sets the chance of WATCHFUL over AVOIDANT. For example, a STEADY
        // villager rolling 0.7 gets AVOIDANT, because 0.7 is not below 0.60.
        double watchfulChance = switch (VillagerCourageData.getOrAssign(villager)) {
            case COWARD -> 0.25D;
            case STEADY -> 0.60D;
            case BRAVE -> 0.85D;
        };

        return villager.getRandom().nextDouble() < watchfulChance
                ? LevelOneReaction.WATCHFUL
                : LevelOneReaction.AVOIDANT;
    }

    /**
     * Both the murderer and its tick must be present; having only one of them never matches.
     */
    private static boolean hasMatchingRecentMurderWitness(CompoundTag data, UUID hurtingPlayer, long currentTick) {
        if (!data.hasUUID(LAST_WITNESSED_MURDERER_KEY) || !data.contains(LAST_WITNESSED_MURDERER_TICK_KEY)) {
            return false;
        }

        return hurtingPlayer.equals(data.getUUID(LAST_WITNESSED_MURDERER_KEY))
                && isWithinIncidentWindow(currentTick, data.getLong(LAST_WITNESSED_MURDERER_TICK_KEY));
    }

    private static boolean hasMatchingRecentSeriousInjury(CompoundTag data, UUID murderer, long currentTick) {
        // A stored hurt that is light, or missing a player or tick, never matches a murder.
        if (!data.getBoolean(LAST_HURT_SEVERE_KEY)
                || !data.hasUUID(LAST_HURT_PLAYER_KEY)
                || !data.contains(LAST_HURT_TICK_KEY)) {
            return false;
        }

        return murderer.equals(data.getUUID(LAST_HURT_PLAYER_KEY))
                && isWithinIncidentWindow(currentTick, data.getLong(LAST_HURT_TICK_KEY));
    }

    /**
     * Example: an incident at tick 1000 matches up to tick 1600 and fails at 1601. A negative
     * difference, meaning an incident stamped after the current tick, is also rejected.
     */
    private static boolean isWithinIncidentWindow(long currentTick, long incidentTick) {
        long elapsed = currentTick - incidentTick;
        return elapsed >= 0L && elapsed <= LEVEL_THREE_INCIDENT_WINDOW_TICKS;
    }

    /**
     * Uses the same inclusive limit as isWithinIncidentWindow, so a record is removed only once it
     * can no longer match. A record with a future tick is kept.
     */
    private static void removeExpiredIncidentMemory(CompoundTag data, long currentTick) {
        if (data.contains(LAST_HURT_TICK_KEY) && currentTick - data.getLong(LAST_HURT_TICK_KEY) > LEVEL_THREE_INCIDENT_WINDOW_TICKS) {
            data.remove(LAST_HURT_PLAYER_KEY);
            data.remove(LAST_HURT_TICK_KEY);
            data.remove(LAST_HURT_SEVERE_KEY);
        }

        if (data.contains(LAST_WITNESSED_MURDERER_TICK_KEY)
                && currentTick - data.getLong(LAST_WITNESSED_MURDERER_TICK_KEY) > LEVEL_THREE_INCIDENT_WINDOW_TICKS) {
            data.remove(LAST_WITNESSED_MURDERER_KEY);
            data.remove(LAST_WITNESSED_MURDERER_TICK_KEY);
        }
    }

    /**
     * Pose and yaw are always removed together, since level three reads them as a pair.
     */
    private static void clearLevelThreePose(CompoundTag data) {
        data.remove(LEVEL_THREE_POSE_KEY);
        data.remove(LEVEL_THREE_FIXED_YAW_KEY);
    }
}
