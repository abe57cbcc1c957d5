/*
 * Runs every server tick for each living villager at trauma level 3 and drives it through the
 * stage that VillagerTraumaLevelThreeEpisodeData reports: dormant (frozen in a saved pose with AI
 * off), roaming (random walks leashed to an episode center), seeking shelter (pathing to an
 * enclosed house corner, opening wooden doors on the way) and shaking (frozen again with shock
 * visuals on, closing the door it used). Stage changes happen only through the episode data's
 * start and finish calls, which this class makes when a tick threshold is reached or the villager
 * arrives. The NoAI flag is shared state: setManagedNoAi saves the villager's own value in
 * persistent data on first use, and restoreAfterLevelThree puts it back once the level is no
 * longer 3. Corner search scores every block near the nearest home POIs using cheap block tests
 * and runs pathfinding only on the best-scored ones.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Subscribes the static tick handler to the game event bus for the villagerpanic mod; the class
 * has no mutable fields and a private constructor, so all state lives on the villager.
 */
@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerTraumaLevelThreeBehaviorEvents {
    /**
     * Persistent-data marker meaning this class has taken over the villager's NoAI flag and must
     * restore it later.
     */
    private static final String NO_AI_MANAGED_KEY =
            "villagerpanic_ptsd_level3_no_ai_managed";
    /**
     * The NoAI value the villager had before the first takeover; read back by
     * restoreAfterLevelThree.
     */
    private static final String ORIGINAL_NO_AI_KEY =
            "villagerpanic_ptsd_level3_original_no_ai";

    private static final float FORWARD_PITCH = 0.0F;
    /**
     * Pitch in degrees; a positive pitch tilts the head downward, used when the saved pose is
     * DOWN.
     */
    private static final float DOWN_PITCH = 50.0F;

    /**
     * Horizontal and vertical reach handed to LandRandomPos when sampling roam destinations.
     */
    private static final int ROAM_HORIZONTAL_RADIUS = 22;
    private static final int ROAM_VERTICAL_RADIUS = 7;
    private static final int ROAM_TARGET_ATTEMPTS = 14;
    /**
     * Retarget delay is MIN plus nextInt(VARIANCE), so 18 to 50 ticks, because nextInt(33) yields
     * 0 to 32.
     */
    private static final int ROAM_RETARGET_MIN_TICKS = 18;
    private static final int ROAM_RETARGET_VARIANCE_TICKS = 33;
    private static final double ROAM_SPEED = 1.35D;
    /**
     * Leash from the episode center measured horizontally only; compared against squared distance,
     * so 576 means 24 blocks.
     */
    private static final double ROAM_MAX_DISTANCE_SQUARED = 24.0D * 24.0D;

    /**
     * Home POIs are searched within 96 blocks, and only the nearest 32 are used as anchors.
     */
    private static final int SHELTER_SEARCH_RADIUS = 96;
    private static final int MAX_HOME_ANCHORS = 32;
    /**
     * Each anchor is scanned over x and z from -5 to 5 and y from -2 to 2, that is 11 by 5 by 11 =
     * 605 positions, before deduplication.
     */
    private static final int CORNER_HORIZONTAL_SCAN = 5;
    private static final int CORNER_VERTICAL_SCAN = 2;
    /**
     * Caps how many top-scored corners get a full pathfinding call.
     */
    private static final int MAX_CORNER_PATH_CHECKS = 60;
    private static final double SEEK_SPEED = 1.35D;
    /**
     * Squared arrival radius: 0.78 blocks, about 0.608 squared.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 0.78D * 0.78D;
    /**
     * A corner needs its nearest door farther than 1.75 blocks; a door straight two blocks away
     * (distSqr 4) passes, one at offset (1, 1, 1) (distSqr 3) fails.
     */
    private static final double MIN_DOOR_CLEARANCE_SQUARED = 1.75D * 1.75D;
    private static final int DOOR_SCAN_RADIUS = 8;
    /**
     * Also serves as the vertical half-range of the door scans and the horizontal half-range of
     * the door-opening scan.
     */
    private static final int DOOR_OPEN_RADIUS = 2;
    /**
     * Half-width of the box in which another villager counts as standing on a target block.
     */
    private static final double TARGET_OCCUPANCY_RADIUS = 0.85D;

    /**
     * Flood fill limits: the region must stay within 7 blocks of the start on x and z and hold
     * between 3 and 160 cells.
     */
    private static final int INTERIOR_FLOOD_RADIUS = 8;
    private static final int INTERIOR_MIN_CELLS = 3;
    private static final int INTERIOR_MAX_CELLS = 160;

    private VillagerTraumaLevelThreeBehaviorEvents() {
    }

    @SubscribeEvent
    public static void onVillagerTick(EntityTickEvent.Post event) {
        // Only villagers are handled; any other entity returns at once.
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        // Runs only on the server side and only for living villagers.
        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive()) {
            return;
        }

        // Any villager not at level 3 gets its NoAI flag handed back; restoreAfterLevelThree
        // returns at once when nothing was taken over, so this is cheap on every tick.
        if (VillagerTraumaData.getLevel(villager) != 3) {
            restoreAfterLevelThree(villager);
            return;
        }

        long currentTick = level.getGameTime();
        // Called every tick before the stage is read, so the switch below sees the episode data
        // after this call.
        VillagerTraumaLevelThreeEpisodeData.ensureScheduled(villager, currentTick);

        // If the ordinary panic system reports this villager as panicking, it is sent back to calm
        // so level-three behavior wins.
        boolean levelThreePriority = VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);
        if (levelThreePriority) {
            PanicStateController.returnToCalm(villager);
        }

        // Stages not listed fall into the empty default and are left alone.
        switch (VillagerTraumaLevelThreeEpisodeData.getStage(villager)) {
            case DORMANT -> enforceDormant(villager, level, currentTick);
            case ROAMING -> enforceRoaming(villager, level, currentTick);
            case SEEKING_SHELTER -> enforceSeeking(villager, level, currentTick);
            case SHAKING -> enforceShaking(villager, level, currentTick);
            default -> {
            }
        }
    }

    /**
     * Holds the villager frozen each tick (AI off, no visuals, no motion, fixed pose) and starts a
     * roaming episode once the scheduled tick arrives, unless the episode data reports the
     * villager outside its safe radius.
     */
    private static void enforceDormant(
            Villager villager,
            ServerLevel level,
            long currentTick
    ) {
        setManagedNoAi(villager, true);
        ShockVisualAttachments.setActive(villager, false);
        stopHorizontalMovement(villager);
        applySavedPose(villager);
        VillagerTraumaLevelThreeEpisodeData.updateRelocationState(
                villager,
                level,
                currentTick
        );

        // While outside the safe radius the schedule check is skipped, so no episode starts there
        // however late the tick is.
        if (VillagerTraumaLevelThreeEpisodeData.isOutsideSafeRadius(villager)) {
            return;
        }

        if (currentTick >= VillagerTraumaLevelThreeEpisodeData.getNextEpisodeTick(villager)) {
            VillagerTraumaLevelThreeEpisodeData.startRoaming(villager, currentTick);
            // AI is switched back on in the same tick so the navigation set by chooseNewRoamTarget
            // is actually followed, since a NoAI mob runs no AI step.
            setManagedNoAi(villager, false);
            chooseNewRoamTarget(villager, currentTick);
        }
    }

    /**
     * Keeps AI on and wanders until the stage end tick, then stops navigation and hands over to
     * shelter seeking; enforceSeeking takes over from the next tick.
     */
    private static void enforceRoaming(
            Villager villager,
            ServerLevel level,
            long currentTick
    ) {
        setManagedNoAi(villager, false);
        ShockVisualAttachments.setActive(villager, false);

        if (currentTick >= VillagerTraumaLevelThreeEpisodeData.getStageEndTick(villager)) {
            VillagerPanicDebugRecorder.stopNavigation(
                    villager,
                    "VillagerTraumaLevelThreeBehaviorEvents"
            );
            VillagerTraumaLevelThreeEpisodeData.startSeeking(villager, currentTick);
            return;
        }

        // With no stored episode center the villager's own block becomes the center, so the leash
        // distance is 0 and cannot be exceeded on that tick.
        BlockPos center = VillagerTraumaLevelThreeEpisodeData.getEpisodeCenter(villager)
                .orElse(villager.blockPosition());

        double distanceFromCenterSquared = horizontalDistanceSquared(
                villager.position(),
                Vec3.atCenterOf(center)
        );

        // Past the leash the villager walks back to the center. The retarget timer is pushed 20
        // ticks out so that, once back within range, the homeward walk goes on until it finishes
        // or that time passes instead of being replaced at once.
        if (distanceFromCenterSquared > ROAM_MAX_DISTANCE_SQUARED) {
            moveTowardBlock(villager, center, ROAM_SPEED);
            VillagerTraumaLevelThreeEpisodeData.setNextRoamTargetTick(
                    villager,
                    currentTick + 20L
            );
            return;
        }

        // A new destination is picked when the current path is finished or the retarget timer has
        // run out, whichever comes first.
        boolean needsNewTarget = villager.getNavigation().isDone()
                || currentTick >= VillagerTraumaLevelThreeEpisodeData
                .getNextRoamTargetTick(villager);

        if (needsNewTarget) {
            chooseNewRoamTarget(villager, currentTick);
        }
    }

    /**
     * Samples up to 14 random land positions and keeps the reachable one with the highest score,
     * which is the squared distance from the villager plus up to 20 of random jitter, so farther
     * spots usually win. Example: spots at distSqr 100 and 110.25, so the nearer wins only if its
     * jitter beats the other's by more than 10.25. With no survivor the villager heads for the
     * center instead.
     */
    private static void chooseNewRoamTarget(Villager villager, long currentTick) {
        BlockPos center = VillagerTraumaLevelThreeEpisodeData.getEpisodeCenter(villager)
                .orElse(villager.blockPosition());

        Vec3 bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (int attempt = 0; attempt < ROAM_TARGET_ATTEMPTS; attempt++) {
            Vec3 candidate = LandRandomPos.getPos(
                    villager,
                    ROAM_HORIZONTAL_RADIUS,
                    ROAM_VERTICAL_RADIUS
            );

            // LandRandomPos can return null when it finds no valid land position.
            if (candidate == null) {
                continue;
            }

            if (horizontalDistanceSquared(candidate, Vec3.atCenterOf(center))
                    > ROAM_MAX_DISTANCE_SQUARED) {
                continue;
            }

            // Rejects spots closer than 3 blocks in full 3D distance (distSqr below 9), which
            // would barely move the villager.
            if (candidate.distanceToSqr(villager.position()) < 3.0D * 3.0D) {
                continue;
            }

            BlockPos candidateBlock = BlockPos.containing(candidate);
            // Each surviving candidate costs one pathfinding call, so a single retarget can run up
            // to 14 of them; accuracy 1 accepts ending within one block.
            Path path = villager.getNavigation().createPath(candidateBlock, 1);

            if (path == null || !path.canReach()) {
                continue;
            }

            double score = candidate.distanceToSqr(villager.position())
                    + villager.getRandom().nextDouble() * 20.0D;

            if (score > bestScore) {
                bestScore = score;
                bestTarget = candidate;
            }
        }

        if (bestTarget != null) {
            VillagerPanicDebugRecorder.moveTo(
                    villager,
                    "VillagerTraumaLevelThreeBehaviorEvents",
                    bestTarget.x,
                    bestTarget.y,
                    bestTarget.z,
                    ROAM_SPEED
            );
        } else {
            moveTowardBlock(villager, center, ROAM_SPEED);
        }

        // The timer is reset whether or not a target was found, so a failed search is retried
        // after 18 to 50 ticks unless the path finishes sooner.
        VillagerTraumaLevelThreeEpisodeData.setNextRoamTargetTick(
                villager,
                currentTick
                        + ROAM_RETARGET_MIN_TICKS
                        + villager.getRandom().nextInt(ROAM_RETARGET_VARIANCE_TICKS)
        );
    }

    /**
     * Each tick opens any wooden door within reach, picks or checks a retreat corner, walks to it
     * and settles into shaking when centered on it; when the stage end tick is reached on a tick
     * that did not return early, the villager settles where it stands.
     */
    private static void enforceSeeking(
            Villager villager,
            ServerLevel level,
            long currentTick
    ) {
        setManagedNoAi(villager, false);
        ShockVisualAttachments.setActive(villager, false);

        // Lets the ground pathfinder route through doors; the door opening itself is done just
        // below.
        if (villager.getNavigation() instanceof GroundPathNavigation groundNavigation) {
            groundNavigation.setCanOpenDoors(true);
        }

        openNearbyWoodenDoor(level, villager);

        // A stored retreat target is reused; otherwise one is resolved and stored so later ticks
        // skip the costly search.
        Optional<BlockPos> optionalTarget =
                VillagerTraumaLevelThreeEpisodeData.getRetreatTarget(villager);
        if (optionalTarget.isEmpty()) {
            optionalTarget = resolveRetreatCorner(level, villager);
            optionalTarget.ifPresent(foundCorner -> VillagerTraumaLevelThreeEpisodeData
                    .setRetreatTarget(villager, foundCorner));
        }

        if (optionalTarget.isPresent()) {
            BlockPos target = optionalTarget.get();

            // The target is checked again every tick, because the room may be changed or another
            // villager may step onto it while this one walks there.
            if (!isDeepInteriorCorner(level, villager, target)
                    || isTargetOccupied(level, villager, target)) {
                abandonRetreatTarget(villager, target);
                return;
            }

            double arrivalDistanceSquared = villager.position().distanceToSqr(
                    Vec3.atBottomCenterOf(target)
            );
            // Arrival needs all of: within 0.78 blocks of the bottom center, the same block column
            // in x and z, and at most 1.25 blocks of height difference.
            boolean centeredOnTarget = arrivalDistanceSquared <= ARRIVAL_DISTANCE_SQUARED
                    && villager.blockPosition().getX() == target.getX()
                    && villager.blockPosition().getZ() == target.getZ()
                    && Math.abs(villager.getY() - target.getY()) <= 1.25D;

            if (centeredOnTarget) {
                // The last argument is true only here, on real arrival, asking the episode data to
                // set up the safe area around this corner.
                settleIntoShaking(villager, currentTick, target, true);
                return;
            }

            // The episode data judges from the shrinking distance whether the walk is still
            // getting somewhere; false means the target is dropped and marked failed.
            boolean stillProgressing = VillagerTraumaLevelThreeEpisodeData
                    .updateSeekingProgress(villager, arrivalDistanceSquared, currentTick);
            if (!stillProgressing) {
                abandonRetreatTarget(villager, target);
                return;
            }

            // Paths are refreshed when idle, or once every 10 ticks on a slot set by the entity
            // id, so villagers do not all pathfind on the same tick.
            if (villager.getNavigation().isDone()
                    || currentTick % 10L == villager.getId() % 10L) {
                moveTowardBlock(villager, target, SEEK_SPEED);
            }
        }

        // This timeout is reached only on ticks that did not return above, and it settles on the
        // current block with no safe area set up.
        if (currentTick >= VillagerTraumaLevelThreeEpisodeData.getStageEndTick(villager)) {
            settleIntoShaking(villager, currentTick, villager.blockPosition(), false);
        }
    }

    /**
     * Stops the walk and records the target as failed; findNearestReachableHouseCorner then skips
     * every candidate within 3 blocks (distSqr 9) of it.
     */
    private static void abandonRetreatTarget(Villager villager, BlockPos target) {
        VillagerPanicDebugRecorder.stopNavigation(
                villager,
                "VillagerTraumaLevelThreeBehaviorEvents"
        );
        VillagerTraumaLevelThreeEpisodeData.markFailedRetreatTarget(villager, target);
    }

    /**
     * The order matters: movement stops first, the current yaw is stored as the fixed yaw, the
     * stage switches, and only then is AI turned off and the pose applied, so applySavedPose reads
     * the yaw just stored and the villager keeps its facing.
     */
    private static void settleIntoShaking(
            Villager villager,
            long currentTick,
            BlockPos corner,
            boolean establishSafeArea
    ) {
        VillagerPanicDebugRecorder.stopNavigation(
                villager,
                "VillagerTraumaLevelThreeBehaviorEvents"
        );
        stopHorizontalMovement(villager);

        float finalYaw = villager.getYRot();
        VillagerTraumaData.updateLevelThreeFixedYaw(villager, finalYaw);

        VillagerTraumaLevelThreeEpisodeData.startShaking(
                villager,
                currentTick,
                corner,
                establishSafeArea
        );

        setManagedNoAi(villager, true);
        applySavedPose(villager);
    }

    /**
     * Re-freezes the villager every tick with visuals on and tries to close the door it used; at
     * the stage end it finishes the episode, turns visuals off and reapplies the pose. AI stays
     * off here.
     */
    private static void enforceShaking(
            Villager villager,
            ServerLevel level,
            long currentTick
    ) {
        setManagedNoAi(villager, true);
        VillagerPanicDebugRecorder.stopNavigation(
                villager,
                "VillagerTraumaLevelThreeBehaviorEvents"
        );
        stopHorizontalMovement(villager);
        applySavedPose(villager);
        ShockVisualAttachments.setActive(villager, true);

        tryCloseUsedDoor(level, villager);

        if (currentTick >= VillagerTraumaLevelThreeEpisodeData.getStageEndTick(villager)) {
            VillagerTraumaLevelThreeEpisodeData.finishEpisode(villager, currentTick);
            ShockVisualAttachments.setActive(villager, false);
            applySavedPose(villager);
        }
    }

    /**
     * Reuses the saved safe corner only if it is in the current dimension, still a deep interior
     * corner, unoccupied and reachable, with pathfinding checked last as the most costly test;
     * otherwise the saved safe area is dropped and a fresh search runs.
     */
    private static Optional<BlockPos> resolveRetreatCorner(
            ServerLevel level,
            Villager villager
    ) {
        Optional<BlockPos> savedCorner =
                VillagerTraumaLevelThreeEpisodeData.getSafeCorner(villager);
        if (savedCorner.isPresent()
                && VillagerTraumaLevelThreeEpisodeData
                .isSafeCornerInCurrentDimension(villager, level)
                && isDeepInteriorCorner(level, villager, savedCorner.get())
                && !isTargetOccupied(level, villager, savedCorner.get())
                && canPathTo(villager, savedCorner.get())) {
            return savedCorner;
        }

        if (savedCorner.isPresent()) {
            VillagerTraumaLevelThreeEpisodeData.invalidateSafeArea(villager);
        }

        return findNearestReachableHouseCorner(level, villager);
    }

    /**
     * Scores every unchecked block near each home anchor, keeps those that pass all shelter tests,
     * sorts them best first and returns the first reachable one among the top 60. Returns empty
     * when there are no anchors, no candidates or no reachable candidate.
     */
    private static Optional<BlockPos> findNearestReachableHouseCorner(
            ServerLevel level,
            Villager villager
    ) {
        BlockPos origin = villager.blockPosition();
        List<BlockPos> anchors = collectShelterAnchors(level, origin);
        Set<BlockPos> occupiedCorners =
                collectOccupiedLevelThreeCorners(level, villager, origin);
        Optional<BlockPos> failedTarget =
                VillagerTraumaLevelThreeEpisodeData.getFailedRetreatTarget(villager);
        List<CornerCandidate> candidates = new ArrayList<>();
        // Scan boxes of nearby anchors overlap; this set makes each block get evaluated only once.
        Set<BlockPos> checked = new HashSet<>();

        for (int anchorIndex = 0; anchorIndex < anchors.size(); anchorIndex++) {
            BlockPos anchor = anchors.get(anchorIndex);
            // collectShelterAnchors returns at most MAX_HOME_ANCHORS entries, so every index
            // passes this test and each candidate gets the same 600 bonus.
            boolean preferredHome = anchorIndex < Math.min(
                    MAX_HOME_ANCHORS,
                    anchors.size()
            );

            for (int yOffset = -CORNER_VERTICAL_SCAN;
                    yOffset <= CORNER_VERTICAL_SCAN;
                    yOffset++) {
                for (int xOffset = -CORNER_HORIZONTAL_SCAN;
                        xOffset <= CORNER_HORIZONTAL_SCAN;
                        xOffset++) {
                    for (int zOffset = -CORNER_HORIZONTAL_SCAN;
                            zOffset <= CORNER_HORIZONTAL_SCAN;
                            zOffset++) {
                        BlockPos candidate = anchor.offset(xOffset, yOffset, zOffset)
                                .immutable();
                        if (!checked.add(candidate)) {
                            continue;
                        }

                        // Any block within distSqr 4 of another level-three villager's safe corner
                        // is skipped, so two villagers do not crowd one corner.
                        boolean occupiedByAnotherLevelThree = occupiedCorners.stream()
                                .anyMatch(occupied -> occupied.distSqr(candidate) <= 4.0D);
                        // The tests run cheapest first: set lookups, then an entity query, then
                        // the full interior check with its flood fill and door scan.
                        if (occupiedByAnotherLevelThree
                                || failedTarget.map(failed -> failed.distSqr(candidate) <= 9.0D)
                                        .orElse(false)
                                || isTargetOccupied(level, villager, candidate)
                                || !isDeepInteriorCorner(level, villager, candidate)) {
                            continue;
                        }

                        // The wall count adds 900 per full wall beside the block, so a
                        // three-walled nook outranks a two-walled corner.
                        int wallMask = horizontalWallMask(level, candidate);
                        int wallCount = Integer.bitCount(wallMask);
                        boolean trueCorner = hasOrthogonalWalls(wallMask);
                        if (!trueCorner) {
                            continue;
                        }

                        double doorDepth = nearestDoorDistanceSquared(
                                level,
                                candidate,
                                DOOR_SCAN_RADIUS
                        );
                        // Example: 2 walls, preferred, nearest door at distSqr 9, 3 blocks from
                        // the anchor, 10 from the villager gives 5000 + 1800 + 600 + 315 - 27 -
                        // 100 = 7588. Door depth is capped at 64, so no door in range (infinity)
                        // also adds 2240.
                        double score = 5000.0D
                                + wallCount * 900.0D
                                + (preferredHome ? 600.0D : 0.0D)
                                + Math.min(doorDepth, 64.0D)
                                        * 35.0D
                                - candidate.distSqr(anchor) * 3.0D
                                - candidate.distSqr(origin);

                        candidates.add(new CornerCandidate(candidate, score));
                    }
                }
            }
        }

        // Sorted by score, highest first, so the limited path checks go to the best corners.
        candidates.sort(Comparator.comparingDouble(CornerCandidate::score).reversed());

        int pathChecks = 0;
        for (CornerCandidate candidate : candidates) {
            // The post-increment lets exactly 60 candidates be tried before stopping.
            if (pathChecks++ >= MAX_CORNER_PATH_CHECKS) {
                break;
            }

            if (canPathTo(villager, candidate.position())) {
                return Optional.of(candidate.position());
            }
        }

        return Optional.empty();
    }

    /**
     * Home POIs within 96 blocks, claimed or not, sorted by squared distance from the origin and
     * cut to the nearest 32 as immutable positions.
     */
    private static List<BlockPos> collectShelterAnchors(
            ServerLevel level,
            BlockPos origin
    ) {
        return level.getPoiManager()
                .findAll(
                        poiType -> poiType.is(PoiTypes.HOME),
                        position -> true,
                        origin,
                        SHELTER_SEARCH_RADIUS,
                        PoiManager.Occupancy.ANY
                )
                .sorted(Comparator.comparingDouble(origin::distSqr))
                .limit(MAX_HOME_ANCHORS)
                .map(BlockPos::immutable)
                .toList();
    }

    /**
     * Collects the saved safe corners of other living level-three villagers in a box 96 blocks out
     * horizontally and 32 vertically around the origin.
     */
    private static Set<BlockPos> collectOccupiedLevelThreeCorners(
            ServerLevel level,
            Villager requestingVillager,
            BlockPos origin
    ) {
        Set<BlockPos> occupied = new HashSet<>();
        AABB area = new AABB(origin).inflate(SHELTER_SEARCH_RADIUS, 32.0D, SHELTER_SEARCH_RADIUS);
        List<Villager> villagers = level.getEntitiesOfClass(
                Villager.class,
                area,
                candidate -> candidate != requestingVillager
                        && candidate.isAlive()
                        && VillagerTraumaData.getLevel(candidate) == 3
        );
        for (Villager villager : villagers) {
            VillagerTraumaLevelThreeEpisodeData.getSafeCorner(villager)
                    .ifPresent(occupied::add);
        }
        return occupied;
    }

    /**
     * A standing spot needs a loaded chunk, no sky view, a HouseSelector shelter verdict, a floor
     * block with collision, and room for the villager's own bounding box centered on the block.
     */
    private static boolean isUsableStandingPosition(
            ServerLevel level,
            Villager villager,
            BlockPos position
    ) {
        if (!level.hasChunkAt(position)
                || level.canSeeSky(position)
                || !HouseSelector.isActualShelter(level, villager, position)) {
            return false;
        }

        BlockState floor = level.getBlockState(position.below());
        if (floor.getCollisionShape(level, position.below()).isEmpty()) {
            return false;
        }

        // The box uses the villager's real width and height, so a smaller villager fits where a
        // larger one might not.
        double halfWidth = villager.getBbWidth() * 0.5D;
        Vec3 center = Vec3.atBottomCenterOf(position);
        AABB standingBox = new AABB(
                center.x - halfWidth,
                position.getY(),
                center.z - halfWidth,
                center.x + halfWidth,
                position.getY() + villager.getBbHeight(),
                center.z + halfWidth
        );

        return level.noBlockCollision(villager, standingBox);
    }

    /**
     * Tests run from cheapest to most costly: standing spot, two walls at right angles, enclosed
     * room flood fill, then a door scan over 17 by 5 by 17 blocks.
     */
    private static boolean isDeepInteriorCorner(
            ServerLevel level,
            Villager villager,
            BlockPos position
    ) {
        if (!isUsableStandingPosition(level, villager, position)) {
            return false;
        }

        int wallMask = horizontalWallMask(level, position);
        if (!hasOrthogonalWalls(wallMask)) {
            return false;
        }

        if (!isBoundedEnclosedInterior(level, position)) {
            return false;
        }

        return nearestDoorDistanceSquared(level, position, DOOR_SCAN_RADIUS)
                > MIN_DOOR_CLEARANCE_SQUARED;
    }

    /**
     * Breadth-first fill over walkable cells at the start's height. It fails if any reached cell
     * sees the sky, lies 8 or more blocks from the start on x or z, or the region grows past 160
     * cells, and succeeds only with at least 3 cells. Door cells count as non-walkable, so a room
     * closed off by its doors counts as bounded.
     */
    private static boolean isBoundedEnclosedInterior(ServerLevel level, BlockPos start) {
        if (!isInteriorFloorCell(level, start)) {
            return false;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        BlockPos immutableStart = start.immutable();

        queue.add(immutableStart);
        visited.add(immutableStart);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();

            if (level.canSeeSky(current)) {
                return false;
            }

            int dx = Math.abs(current.getX() - start.getX());
            int dz = Math.abs(current.getZ() - start.getZ());
            if (dx >= INTERIOR_FLOOD_RADIUS || dz >= INTERIOR_FLOOD_RADIUS) {
                return false;
            }

            // The size is checked on dequeue; if the queue empties, the last dequeue added
            // nothing, so a true result always means at most 160 cells.
            if (visited.size() > INTERIOR_MAX_CELLS) {
                return false;
            }

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.relative(direction).immutable();
                if (visited.contains(next) || !isInteriorFloorCell(level, next)) {
                    continue;
                }

                visited.add(next);
                queue.addLast(next);
            }
        }

        return visited.size() >= INTERIOR_MIN_CELLS;
    }

    /**
     * A walkable cell has loaded terrain, no door at feet or head height, empty collision at both,
     * and a colliding block underneath.
     */
    private static boolean isInteriorFloorCell(
            ServerLevel level,
            BlockPos position
    ) {
        if (!level.hasChunkAt(position)) {
            return false;
        }

        BlockState feet = level.getBlockState(position);
        BlockState head = level.getBlockState(position.above());
        if (feet.getBlock() instanceof DoorBlock || head.getBlock() instanceof DoorBlock) {
            return false;
        }

        if (!feet.getCollisionShape(level, position).isEmpty()
                || !head.getCollisionShape(level, position.above()).isEmpty()) {
            return false;
        }

        BlockPos floorPosition = position.below();
        return !level.getBlockState(floorPosition)
                .getCollisionShape(level, floorPosition)
                .isEmpty();
    }

    /**
     * Looks for any other living villager in a 1.7-wide box centered on the block, from 0.25 below
     * its base to 2.25 above.
     */
    private static boolean isTargetOccupied(
            ServerLevel level,
            Villager requestingVillager,
            BlockPos target
    ) {
        Vec3 center = Vec3.atBottomCenterOf(target);
        AABB area = new AABB(
                center.x - TARGET_OCCUPANCY_RADIUS, target.getY() - 0.25D,
                center.z - TARGET_OCCUPANCY_RADIUS,
                center.x + TARGET_OCCUPANCY_RADIUS, target.getY() + 2.25D,
                center.z + TARGET_OCCUPANCY_RADIUS
        );
        return !level.getEntitiesOfClass(
                Villager.class,
                area,
                villager -> villager != requestingVillager && villager.isAlive()
        ).isEmpty();
    }

    /**
     * Scans plus or minus radius horizontally and plus or minus 2 vertically, measuring to each
     * door's lower half; returns positive infinity when no door is found.
     */
    private static double nearestDoorDistanceSquared(
            ServerLevel level,
            BlockPos position,
            int radius
    ) {
        double nearest = Double.POSITIVE_INFINITY;

        for (BlockPos mutable : BlockPos.betweenClosed(
                position.offset(-radius, -DOOR_OPEN_RADIUS, -radius),
                position.offset(radius, DOOR_OPEN_RADIUS, radius)
        )) {
            BlockState state = level.getBlockState(mutable);
            if (!(state.getBlock() instanceof DoorBlock)) {
                continue;
            }

            // Both halves of a door map to the lower half, so one door gives one distance.
            BlockPos door = normalizeDoorPosition(mutable, state);
            nearest = Math.min(nearest, door.distSqr(position));
        }

        return nearest;
    }

    /**
     * Finds the nearest wooden door within a 5 by 4 by 5 box (y from -1 to +2) and, if its
     * lower-half center is within 3 blocks, records it as the used door and opens it when closed.
     * The record is updated even for an already open door, so it can be closed later.
     */
    private static void openNearbyWoodenDoor(ServerLevel level, Villager villager) {
        BlockPos center = villager.blockPosition();
        BlockPos nearestDoor = null;
        BlockState nearestState = null;
        DoorBlock nearestBlock = null;
        double nearestDistance = Double.POSITIVE_INFINITY;

        for (BlockPos mutable : BlockPos.betweenClosed(
                center.offset(-DOOR_OPEN_RADIUS, -1, -DOOR_OPEN_RADIUS),
                center.offset(DOOR_OPEN_RADIUS, DOOR_OPEN_RADIUS, DOOR_OPEN_RADIUS)
        )) {
            BlockState scannedState = level.getBlockState(mutable);
            // isWoodenDoor leaves out doors that the vanilla check does not treat as wooden, such
            // as iron ones.
            if (!(scannedState.getBlock() instanceof DoorBlock)
                    || !DoorBlock.isWoodenDoor(scannedState)) {
                continue;
            }

            BlockPos doorPosition = normalizeDoorPosition(mutable, scannedState);
            // The state is re-read at the lower half because the open flag is set through that
            // position; a lower half that is not a door is skipped.
            BlockState doorState = level.getBlockState(doorPosition);
            if (!(doorState.getBlock() instanceof DoorBlock doorBlock)) {
                continue;
            }

            double distance = villager.distanceToSqr(Vec3.atCenterOf(doorPosition));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestDoor = doorPosition;
                nearestState = doorState;
                nearestBlock = doorBlock;
            }
        }

        if (nearestDoor == null || nearestState == null || nearestBlock == null
                || nearestDistance > 3.0D * 3.0D) {
            return;
        }

        VillagerTraumaLevelThreeEpisodeData.setUsedDoor(villager, nearestDoor);
        if (!nearestBlock.isOpen(nearestState)) {
            nearestBlock.setOpen(villager, level, nearestState, nearestDoor, true);
        }
    }

    /**
     * Closes the recorded door once nobody is in it: the record is cleared if the block is no
     * longer an open wooden door, and closing waits while this villager stands in the doorway or
     * any other living villager is within 1.5 blocks of it.
     */
    private static void tryCloseUsedDoor(ServerLevel level, Villager villager) {
        Optional<BlockPos> optionalDoor =
                VillagerTraumaLevelThreeEpisodeData.getUsedDoor(villager);
        if (optionalDoor.isEmpty()) {
            return;
        }

        BlockPos doorPosition = optionalDoor.get();
        BlockState doorState = level.getBlockState(doorPosition);
        if (!(doorState.getBlock() instanceof DoorBlock doorBlock)
                || !DoorBlock.isWoodenDoor(doorState)
                || !doorBlock.isOpen(doorState)) {
            VillagerTraumaLevelThreeEpisodeData.clearUsedDoor(villager);
            return;
        }

        // Extends the lower-half block upward by one so the box covers both halves of the door.
        AABB doorway = new AABB(doorPosition).expandTowards(0.0D, 1.0D, 0.0D);
        if (villager.getBoundingBox().intersects(doorway)) {
            return;
        }

        boolean anotherVillagerUsingDoor = !level.getEntitiesOfClass(
                Villager.class,
                doorway.inflate(1.5D),
                other -> other != villager && other.isAlive()
        ).isEmpty();
        if (anotherVillagerUsingDoor) {
            return;
        }

        doorBlock.setOpen(villager, level, doorState, doorPosition, false);
        VillagerTraumaLevelThreeEpisodeData.clearUsedDoor(villager);
    }

    /**
     * Maps an upper door half to the block below. The immutable copy matters because betweenClosed
     * hands out one reused mutable position, and openNearbyWoodenDoor keeps the result past the
     * loop.
     */
    private static BlockPos normalizeDoorPosition(
            BlockPos position,
            BlockState state
    ) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                        == DoubleBlockHalf.UPPER) {
            return position.below();
        }
        return position.immutable();
    }

    /**
     * Bits 0 to 3 stand for north, east, south and west; a bit is set when both the feet-level and
     * head-level neighbors on that side are full collision cubes. Example: solid walls north and
     * east give 0b0011. Partial shapes such as doors or slabs do not count.
     */
    private static int horizontalWallMask(
            ServerLevel level,
            BlockPos position
    ) {
        int mask = 0;
        Direction[] directions = {
                Direction.NORTH,
                Direction.EAST,
                Direction.SOUTH,
                Direction.WEST
        };

        for (int index = 0; index < directions.length; index++) {
            Direction direction = directions[index];
            BlockPos feetSide = position.relative(direction);
            BlockPos headSide = feetSide.above();
            BlockState feetState = level.getBlockState(feetSide);
            BlockState headState = level.getBlockState(headSide);

            boolean fullWallAtFeet = feetState.isCollisionShapeFullBlock(level, feetSide);
            boolean fullWallAtHead = headState.isCollisionShapeFullBlock(level, headSide);

            if (fullWallAtFeet && fullWallAtHead) {
                mask |= 1 << index;
            }
        }

        return mask;
    }

    /**
     * True when two neighboring bits in the cyclic north, east, south, west order are both set,
     * that is, two walls meet at a right angle. Example: 0b1001 (west and north) passes, while
     * 0b0101 (north and south, a corridor) fails.
     */
    private static boolean hasOrthogonalWalls(int mask) {
        return ((mask & 0b0001) != 0 && (mask & 0b0010) != 0)
                || ((mask & 0b0010) != 0 && (mask & 0b0100) != 0)
                || ((mask & 0b0100) != 0 && (mask & 0b1000) != 0)
                || ((mask & 0b1000) != 0 && (mask & 0b0001) != 0);
    }

    /**
     * One full pathfinding call; the path must actually reach within one block of the position,
     * not merely end near it.
     */
    private static boolean canPathTo(Villager villager, BlockPos position) {
        Path path = villager.getNavigation().createPath(position, 1);
        return path != null && path.canReach();
    }

    /**
     * Aims at the bottom center of the block.
     */
    private static void moveTowardBlock(
            Villager villager,
            BlockPos target,
            double speed
    ) {
        VillagerPanicDebugRecorder.moveTo(
                villager,
                "VillagerTraumaLevelThreeBehaviorEvents",
                target.getX() + 0.5D,
                target.getY(),
                target.getZ() + 0.5D,
                speed
        );
    }

    /**
     * The first call saves the villager's own NoAI value and sets the managed marker; later calls
     * leave the saved value alone, so it survives any number of toggles. The flag is written only
     * when it changes.
     */
    private static void setManagedNoAi(Villager villager, boolean noAi) {
        CompoundTag data = villager.getPersistentData();
        if (!data.getBoolean(NO_AI_MANAGED_KEY)) {
            data.putBoolean(ORIGINAL_NO_AI_KEY, villager.isNoAi());
            data.putBoolean(NO_AI_MANAGED_KEY, true);
        }

        if (villager.isNoAi() != noAi) {
            villager.setNoAi(noAi);
        }
    }

    /**
     * Stops navigation, zeroes movement speed and, only when there is horizontal motion, asks the
     * recorder to hold it while passing on the current vertical velocity.
     */
    private static void stopHorizontalMovement(Villager villager) {
        VillagerPanicDebugRecorder.stopNavigation(
                villager,
                "VillagerTraumaLevelThreeBehaviorEvents"
        );
        VillagerPanicDebugRecorder.setMovementSpeed(
                villager,
                "VillagerTraumaLevelThreeBehaviorEvents",
                0.0F
        );

        Vec3 movement = villager.getDeltaMovement();
        if (movement.x != 0.0D || movement.z != 0.0D) {
            VillagerPanicDebugRecorder.holdHorizontalMovement(
                    villager,
                    "VillagerTraumaLevelThreeBehaviorEvents",
                    movement.y
            );
        }
    }

    /**
     * Writes the saved yaw (wrapped to -180..180) into body, head and view rotation, and the pitch
     * from the saved pose. The previous-tick fields get the same values, so rendering has nothing
     * to interpolate and the villager does not visibly turn.
     */
    private static void applySavedPose(Villager villager) {
        float fixedYaw = Mth.wrapDegrees(
                VillagerTraumaData.getLevelThreeFixedYaw(villager)
        );
        float fixedPitch =
                VillagerTraumaData.getLevelThreePose(villager)
                        == VillagerTraumaData.LevelThreePose.DOWN
                ? DOWN_PITCH
                : FORWARD_PITCH;

        villager.setYRot(fixedYaw);
        villager.yRotO = fixedYaw;
        villager.setYBodyRot(fixedYaw);
        villager.yBodyRotO = fixedYaw;
        villager.setYHeadRot(fixedYaw);
        villager.yHeadRotO = fixedYaw;
        villager.setXRot(fixedPitch);
        villager.xRotO = fixedPitch;
    }

    /**
     * Ignores y, so height differences do not count toward the roaming leash.
     */
    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }

    /**
     * Public so other code can hand back control. Does nothing unless this class took over NoAI;
     * removing both keys lets the next level-three stay capture a fresh original value.
     */
    public static void restoreAfterLevelThree(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        if (!data.getBoolean(NO_AI_MANAGED_KEY)) {
            return;
        }

        villager.setNoAi(data.getBoolean(ORIGINAL_NO_AI_KEY));
        data.remove(NO_AI_MANAGED_KEY);
        data.remove(ORIGINAL_NO_AI_KEY);
    }

    /**
     * A scored block position; the score only orders candidates before the path checks.
     */
    private record CornerCandidate(
            BlockPos position,
            double score
    ) {
    }
}
