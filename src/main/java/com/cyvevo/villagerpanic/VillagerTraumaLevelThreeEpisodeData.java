/*
 * Keeps a villager's level-three trauma episode in its persistent NBT tag, so the state survives
 * saving and reloading. The episode is a cycle of stages: DORMANT, then ROAMING, then
 * SEEKING_SHELTER, then SHAKING, then back to DORMANT. Each start method writes the new stage and
 * its end tick, and it drops the keys left over from the stage before. A safe corner, tied to a
 * dimension id, is kept apart from the episode keys. finishEpisode leaves the safe corner in
 * place, while initialize, clear, invalidateSafeArea and updateRelocationState can drop it.
 * startShaking is the only method here that turns the shock visuals on.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public final class VillagerTraumaLevelThreeEpisodeData {
    /**
     * Game ticks, at 20 per second: roaming lasts 30 s, seeking times out after 60 s, and shaking
     * lasts 90 s.
     */
    public static final long ROAM_DURATION_TICKS = 600L;
    public static final long SEEK_TIMEOUT_TICKS = 1200L;
    public static final long SHAKING_DURATION_TICKS = 1800L;

    private static final long MIN_EPISODE_DELAY_TICKS = 18000L;
    /**
     * nextInt excludes its bound, so adding this to the minimum gives a delay from 18000 to 30000
     * ticks inclusive.
     */
    private static final int EPISODE_DELAY_VARIANCE_TICKS = 12001;
    /**
     * Every key is stored in the villager's shared persistent tag, so each one carries the mod
     * prefix.
     */
    private static final String STAGE_KEY = "villagerpanic_ptsd_level3_episode_stage";
    private static final String NEXT_EPISODE_TICK_KEY = "villagerpanic_ptsd_level3_next_episode_tick";
    private static final String STAGE_END_TICK_KEY = "villagerpanic_ptsd_level3_stage_end_tick";
    private static final String EPISODE_CENTER_KEY = "villagerpanic_ptsd_level3_episode_center";
    private static final String RETREAT_TARGET_KEY = "villagerpanic_ptsd_level3_retreat_target";
    private static final String NEXT_ROAM_TARGET_TICK_KEY = "villagerpanic_ptsd_level3_next_roam_target_tick";
    private static final String USED_DOOR_KEY = "villagerpanic_ptsd_level3_used_door";
    private static final String FAILED_RETREAT_TARGET_KEY = "villagerpanic_ptsd_level3_failed_retreat_target";
    private static final String SEEK_LAST_DISTANCE_KEY = "villagerpanic_ptsd_level3_seek_last_distance";
    private static final String SEEK_LAST_PROGRESS_TICK_KEY = "villagerpanic_ptsd_level3_seek_last_progress_tick";
    private static final String SAFE_CORNER_KEY = "villagerpanic_ptsd_level3_safe_corner";
    private static final String SAFE_DIMENSION_KEY = "villagerpanic_ptsd_level3_safe_dimension";
    private static final String OUTSIDE_SAFE_RADIUS_SINCE_KEY = "villagerpanic_ptsd_level3_outside_safe_radius_since";

    private VillagerTraumaLevelThreeEpisodeData() {
    }

    /**
     * Each id is the integer stored under STAGE_KEY, so renumbering a stage would make saved
     * villagers load in the wrong stage.
     */
    public enum Stage {
        DORMANT(0),
        ROAMING(1),
        SEEKING_SHELTER(2),
        SHAKING(3);

        private final int id;

        Stage(int id) {
            this.id = id;
        }

        public int id() {
            return this.id;
        }

        /**
         * Any unknown id, and 0, maps to DORMANT. A villager whose tag has no stage key reads 0
         * from getInt, so it also counts as dormant.
         */
        public static Stage fromId(int id) {
            return switch (id) {
                case 1 -> ROAMING;
                case 2 -> SEEKING_SHELTER;
                case 3 -> SHAKING;
                default -> DORMANT;
            };
        }
    }

    /**
     * Fully resets the villager: it becomes dormant with a new random delay, and all episode and
     * safe-area keys are wiped.
     */
    public static void initialize(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        data.putInt(STAGE_KEY, Stage.DORMANT.id());
        data.putLong(NEXT_EPISODE_TICK_KEY, currentTick + randomEpisodeDelay(villager));
        clearTransientEpisodeData(data);
        clearSafeArea(data);
        ShockVisualAttachments.setActive(villager, false);
    }

    /**
     * Removes the stage and schedule keys entirely rather than writing DORMANT. A later
     * ensureScheduled call would recreate them.
     */
    public static void clear(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        data.remove(STAGE_KEY);
        data.remove(NEXT_EPISODE_TICK_KEY);
        clearTransientEpisodeData(data);
        clearSafeArea(data);
        ShockVisualAttachments.setActive(villager, false);
    }

    public static Stage getStage(Villager villager) {
        return Stage.fromId(villager.getPersistentData().getInt(STAGE_KEY));
    }

    /**
     * Only fills in missing keys, so repeated calls never push back an existing schedule. It
     * schedules only while dormant, because active stages remove the next-episode key and
     * finishEpisode writes a fresh one.
     */
    public static void ensureScheduled(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        if (!data.contains(STAGE_KEY)) {
            data.putInt(STAGE_KEY, Stage.DORMANT.id());
        }
        if (!data.contains(NEXT_EPISODE_TICK_KEY) && getStage(villager) == Stage.DORMANT) {
            data.putLong(NEXT_EPISODE_TICK_KEY, currentTick + randomEpisodeDelay(villager));
        }
    }

    /**
     * Returns 0 when no episode is scheduled, as getLong does for a missing key.
     */
    public static long getNextEpisodeTick(Villager villager) {
        return villager.getPersistentData().getLong(NEXT_EPISODE_TICK_KEY);
    }

    public static void scheduleNextEpisode(Villager villager, long episodeTick) {
        villager.getPersistentData().putLong(NEXT_EPISODE_TICK_KEY, episodeTick);
    }

    public static long getStageEndTick(Villager villager) {
        return villager.getPersistentData().getLong(STAGE_END_TICK_KEY);
    }

    /**
     * Remembers the block where the episode began. The next roam target tick is set to now, so a
     * target is due at once. The next-episode key is removed because finishEpisode will schedule
     * the next episode.
     */
    public static void startRoaming(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        data.putInt(STAGE_KEY, Stage.ROAMING.id());
        data.putLong(STAGE_END_TICK_KEY, currentTick + ROAM_DURATION_TICKS);
        data.putLong(EPISODE_CENTER_KEY, villager.blockPosition().asLong());
        data.putLong(NEXT_ROAM_TARGET_TICK_KEY, currentTick);
        data.remove(RETREAT_TARGET_KEY);
        data.remove(NEXT_EPISODE_TICK_KEY);
        data.remove(OUTSIDE_SAFE_RADIUS_SINCE_KEY);
        ShockVisualAttachments.setActive(villager, false);
    }

    /**
     * Resets the door, the failed target and the progress tracking so each seek starts fresh. The
     * episode centre is kept.
     */
    public static void startSeeking(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        data.putInt(STAGE_KEY, Stage.SEEKING_SHELTER.id());
        data.putLong(STAGE_END_TICK_KEY, currentTick + SEEK_TIMEOUT_TICKS);
        data.remove(RETREAT_TARGET_KEY);
        data.remove(NEXT_ROAM_TARGET_TICK_KEY);
        data.remove(USED_DOOR_KEY);
        data.remove(FAILED_RETREAT_TARGET_KEY);
        data.remove(SEEK_LAST_DISTANCE_KEY);
        data.remove(SEEK_LAST_PROGRESS_TICK_KEY);
        ShockVisualAttachments.setActive(villager, false);
    }

    /**
     * The corner is stored only when establishSafeArea is true and the villager is on a server
     * level; otherwise any earlier safe corner stays. The door, failed-target and progress keys
     * remain until finishEpisode.
     */
    public static void startShaking(Villager villager, long currentTick, BlockPos corner, boolean establishSafeArea) {
        CompoundTag data = villager.getPersistentData();
        data.putInt(STAGE_KEY, Stage.SHAKING.id());
        data.putLong(STAGE_END_TICK_KEY, currentTick + SHAKING_DURATION_TICKS);
        data.remove(RETREAT_TARGET_KEY);
        data.remove(NEXT_ROAM_TARGET_TICK_KEY);
        if (establishSafeArea && villager.level() instanceof ServerLevel serverLevel) {
            setSafeCorner(villager, serverLevel, corner);
        }
        ShockVisualAttachments.setActive(villager, true);
    }

    /**
     * Unlike initialize, this keeps the safe corner, so it carries over into later episodes.
     */
    public static void finishEpisode(Villager villager, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        data.putInt(STAGE_KEY, Stage.DORMANT.id());
        data.putLong(NEXT_EPISODE_TICK_KEY, currentTick + randomEpisodeDelay(villager));
        clearTransientEpisodeData(data);
        ShockVisualAttachments.setActive(villager, false);
    }

    public static Optional<BlockPos> getEpisodeCenter(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        return data.contains(EPISODE_CENTER_KEY)
                ? Optional.of(BlockPos.of(data.getLong(EPISODE_CENTER_KEY)))
                : Optional.empty();
    }

    public static Optional<BlockPos> getRetreatTarget(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        return data.contains(RETREAT_TARGET_KEY)
                ? Optional.of(BlockPos.of(data.getLong(RETREAT_TARGET_KEY)))
                : Optional.empty();
    }

    /**
     * Does not reset the progress keys; clearRetreatTarget is the call that does.
     */
    public static void setRetreatTarget(Villager villager, BlockPos target) {
        villager.getPersistentData().putLong(RETREAT_TARGET_KEY, target.asLong());
    }

    public static void clearRetreatTarget(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        data.remove(RETREAT_TARGET_KEY);
        data.remove(SEEK_LAST_DISTANCE_KEY);
        data.remove(SEEK_LAST_PROGRESS_TICK_KEY);
    }

    public static Optional<BlockPos> getFailedRetreatTarget(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        return data.contains(FAILED_RETREAT_TARGET_KEY)
                ? Optional.of(BlockPos.of(data.getLong(FAILED_RETREAT_TARGET_KEY)))
                : Optional.empty();
    }

    /**
     * Only one failed target is remembered, so a new one overwrites the old. The current target
     * and its progress data are dropped together.
     */
    public static void markFailedRetreatTarget(Villager villager, BlockPos target) {
        CompoundTag data = villager.getPersistentData();
        data.putLong(FAILED_RETREAT_TARGET_KEY, target.asLong());
        clearRetreatTarget(villager);
    }

    public static Optional<BlockPos> getUsedDoor(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        return data.contains(USED_DOOR_KEY)
                ? Optional.of(BlockPos.of(data.getLong(USED_DOOR_KEY)))
                : Optional.empty();
    }

    public static void setUsedDoor(Villager villager, BlockPos doorPosition) {
        villager.getPersistentData().putLong(USED_DOOR_KEY, doorPosition.asLong());
    }

    public static void clearUsedDoor(Villager villager) {
        villager.getPersistentData().remove(USED_DOOR_KEY);
    }

    /**
     * The first call after a reset seeds the baseline and returns true. Later calls count as
     * progress only when the squared distance falls by more than 0.25; otherwise they return true
     * while fewer than 60 ticks have passed since the last progress. Example: with a baseline of
     * 100.0 at tick 1000, a call with 99.8 at tick 1050 gives 100.05, which is not below 100, and
     * 50 is under 60, so it returns true. The same call at tick 1060 returns false. A value of
     * 99.7 at any tick resets the baseline.
     */
    public static boolean updateSeekingProgress(Villager villager, double distanceSquared, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        if (!data.contains(SEEK_LAST_DISTANCE_KEY) || !data.contains(SEEK_LAST_PROGRESS_TICK_KEY)) {
            data.putDouble(SEEK_LAST_DISTANCE_KEY, distanceSquared);
            data.putLong(SEEK_LAST_PROGRESS_TICK_KEY, currentTick);
            return true;
        }

        double previousDistance = data.getDouble(SEEK_LAST_DISTANCE_KEY);
        if (distanceSquared + 0.25D < previousDistance) {
            data.putDouble(SEEK_LAST_DISTANCE_KEY, distanceSquared);
            data.putLong(SEEK_LAST_PROGRESS_TICK_KEY, currentTick);
            return true;
        }

        long lastProgressTick = data.getLong(SEEK_LAST_PROGRESS_TICK_KEY);
        return currentTick - lastProgressTick < 60L;
    }

    /**
     * Reads 0 when unset, which any positive current tick has already passed.
     */
    public static long getNextRoamTargetTick(Villager villager) {
        return villager.getPersistentData().getLong(NEXT_ROAM_TARGET_TICK_KEY);
    }

    public static void setNextRoamTargetTick(Villager villager, long tick) {
        villager.getPersistentData().putLong(NEXT_ROAM_TARGET_TICK_KEY, tick);
    }

    public static Optional<BlockPos> getSafeCorner(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        return data.contains(SAFE_CORNER_KEY)
                ? Optional.of(BlockPos.of(data.getLong(SAFE_CORNER_KEY)))
                : Optional.empty();
    }

    /**
     * The corner is stored as a packed long from an immutable copy, together with the dimension
     * id. The outside-radius timer is reset, because the villager is now measured against the new
     * corner.
     */
    public static void setSafeCorner(Villager villager, ServerLevel level, BlockPos corner) {
        CompoundTag data = villager.getPersistentData();
        data.putLong(SAFE_CORNER_KEY, corner.immutable().asLong());
        data.putString(SAFE_DIMENSION_KEY, dimensionId(level.dimension()));
        data.remove(OUTSIDE_SAFE_RADIUS_SINCE_KEY);
    }

    /**
     * Returns false unless both keys exist and the stored dimension string matches the level's
     * dimension exactly.
     */
    public static boolean isSafeCornerInCurrentDimension(Villager villager, ServerLevel level) {
        CompoundTag data = villager.getPersistentData();
        return data.contains(SAFE_CORNER_KEY)
                && data.contains(SAFE_DIMENSION_KEY)
                && data.getString(SAFE_DIMENSION_KEY).equals(dimensionId(level.dimension()));
    }

    /**
     * Drops the safe area at once on a dimension change, or after the villager has stayed more
     * than 32 blocks away horizontally (1024 is 32 squared) for 200 ticks. The first call outside
     * starts the timer, and any call back inside resets it. Example: a villager outside from tick
     * 5000 loses its corner on the first call at tick 5200 or later. The timer only moves forward
     * when this method is called.
     */
    public static void updateRelocationState(Villager villager, ServerLevel level, long currentTick) {
        CompoundTag data = villager.getPersistentData();
        Optional<BlockPos> optionalCorner = getSafeCorner(villager);
        if (optionalCorner.isEmpty()) {
            data.remove(OUTSIDE_SAFE_RADIUS_SINCE_KEY);
            return;
        }

        if (!isSafeCornerInCurrentDimension(villager, level)) {
            clearSafeArea(data);
            return;
        }

        BlockPos corner = optionalCorner.get();
        double horizontalDistanceSquared = horizontalDistanceSquared(villager.blockPosition(), corner);
        if (horizontalDistanceSquared <= 1024.0D) {
            data.remove(OUTSIDE_SAFE_RADIUS_SINCE_KEY);
            return;
        }

        if (!data.contains(OUTSIDE_SAFE_RADIUS_SINCE_KEY)) {
            data.putLong(OUTSIDE_SAFE_RADIUS_SINCE_KEY, currentTick);
            return;
        }

        long outsideSince = data.getLong(OUTSIDE_SAFE_RADIUS_SINCE_KEY);
        if (currentTick - outsideSince >= 200L) {
            clearSafeArea(data);
        }
    }

    public static void invalidateSafeArea(Villager villager) {
        clearSafeArea(villager.getPersistentData());
    }

    /**
     * Uses the same 32-block horizontal limit but does not check the dimension.
     */
    public static boolean isOutsideSafeRadius(Villager villager) {
        Optional<BlockPos> optionalCorner = getSafeCorner(villager);
        if (optionalCorner.isEmpty()) {
            return false;
        }
        return horizontalDistanceSquared(villager.blockPosition(), optionalCorner.get())
                > 1024.0D;
    }

    /**
     * Gives the next-episode tick while dormant and the stage end tick otherwise, then adds the
     * safe corner if there is one.
     */
    public static String describe(Villager villager) {
        StringBuilder result = new StringBuilder()
                .append("episodeStage=").append(getStage(villager));
        if (getStage(villager) == Stage.DORMANT) {
            result.append(", nextEpisode=").append(getNextEpisodeTick(villager));
        } else {
            result.append(", stageEnd=").append(getStageEndTick(villager));
        }
        getSafeCorner(villager).ifPresent(corner -> result.append(", safeCorner=").append(corner.toShortString()));
        return result.toString();
    }

    private static long randomEpisodeDelay(Villager villager) {
        return MIN_EPISODE_DELAY_TICKS + villager.getRandom().nextInt(EPISODE_DELAY_VARIANCE_TICKS);
    }

    /**
     * Gives the dimension's resource location as a namespace:path string, which is the form
     * compared in isSafeCornerInCurrentDimension.
     */
    private static String dimensionId(ResourceKey<Level> dimension) {
        return dimension.location().toString();
    }

    /**
     * Ignores Y, so a villager directly above or below the corner counts as inside. The squares
     * are computed in double.
     */
    private static double horizontalDistanceSquared(BlockPos first, BlockPos second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }

    /**
     * Clears everything except the stage, the next-episode tick and the safe-area keys.
     */
    private static void clearTransientEpisodeData(CompoundTag data) {
        data.remove(STAGE_END_TICK_KEY);
        data.remove(EPISODE_CENTER_KEY);
        data.remove(RETREAT_TARGET_KEY);
        data.remove(NEXT_ROAM_TARGET_TICK_KEY);
        data.remove(USED_DOOR_KEY);
        data.remove(FAILED_RETREAT_TARGET_KEY);
        data.remove(SEEK_LAST_DISTANCE_KEY);
        data.remove(SEEK_LAST_PROGRESS_TICK_KEY);
    }

    private static void clearSafeArea(CompoundTag data) {
        data.remove(SAFE_CORNER_KEY);
        data.remove(SAFE_DIMENSION_KEY);
        data.remove(OUTSIDE_SAFE_RADIUS_SINCE_KEY);
    }
}
