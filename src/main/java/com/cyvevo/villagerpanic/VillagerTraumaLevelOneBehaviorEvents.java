/*
 * Drives per-tick movement for villagers at trauma level one toward their responsible player: a
 * watchful villager stands still and turns to face a nearby visible player, and an avoidant one
 * runs a short way off when the player is close and approaching, sprinting or very near.
 * onVillagerTick checks on every tick that the villager is server-side, alive, at level one, not
 * in full panic, and has a living, non-spectating responsible player online, and it drops the
 * villager's runtime state when any check fails. That state sits in a synchronized WeakHashMap
 * keyed by the entity, so entries go away once a villager is garbage-collected. Movement orders go
 * through VillagerPanicDebugRecorder, tagged with this class's name.
 */
package com.cyvevo.villagerpanic;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerTraumaLevelOneBehaviorEvents {
    /**
     * Watching starts within 10 blocks but ends only past 14, so a player hovering near 10 blocks
     * does not toggle watching on and off; distances are compared squared, as 100 and 196.
     */
    private static final double WATCH_START_DISTANCE = 10.0D;
    private static final double WATCH_RELEASE_DISTANCE = 14.0D;
    /**
     * This handler runs every tick, so watching ends on the 61st straight tick without line of
     * sight.
     */
    private static final int WATCH_LOS_GRACE_TICKS = 60;

    /**
     * Avoidance starts only within 6 blocks, and a player within 3 blocks, or one who is
     * sprinting, makes the villager retreat at sprint speed.
     */
    private static final double AVOID_START_DISTANCE = 6.0D;
    private static final double AVOID_URGENT_DISTANCE = 3.0D;
    /**
     * Retreat targets are accepted only between 5 and 8 blocks from the villager, compared squared
     * as 25 and 64.
     */
    private static final double AVOID_MIN_RETREAT_DISTANCE = 5.0D;
    private static final double AVOID_MAX_RETREAT_DISTANCE = 8.0D;
    private static final int AVOID_SEARCH_ATTEMPTS = 14;
    private static final int AVOID_VERTICAL_RANGE = 4;
    /**
     * A retreat is given up after 80 ticks, and a finished retreat blocks new ones for the
     * following 60 ticks.
     */
    private static final int AVOID_MAX_ACTIVE_TICKS = 80;
    private static final int AVOID_COOLDOWN_TICKS = 60;
    private static final double AVOID_WALK_SPEED = 0.7D;
    private static final double AVOID_SPRINT_SPEED = 1.0D;

    private static final Map<Villager, RuntimeState> RUNTIME = Collections.synchronizedMap(new WeakHashMap<>());

    private VillagerTraumaLevelOneBehaviorEvents() {
    }

    @SubscribeEvent
    public static void onVillagerTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive()) {
            RUNTIME.remove(villager);
            return;
        }

        // Any trauma level other than 1 drops the runtime state, which also resets pitch if the
        // villager was watching.
        if (VillagerTraumaData.getLevel(villager) != 1) {
            releaseBehavior(villager);
            return;
        }

        // Full panic takes precedence over level one behaviour.
        if (isFullPanicActive(villager)) {
            releaseBehavior(villager);
            return;
        }

        Optional<UUID> threatening = VillagerTraumaData.getResponsiblePlayer(villager);
        if (threatening.isEmpty()) {
            releaseBehavior(villager);
            return;
        }

        // The responsible UUID must resolve to a ServerPlayer in this level, so offline players or
        // players in another dimension release the behaviour.
        if (!(ServerPlayerLookup.find(level, threatening.get()) instanceof ServerPlayer threatPlayer)
                || !threatPlayer.isAlive() || threatPlayer.isSpectator()) {
            releaseBehavior(villager);
            return;
        }

        // State is created only after every check has passed, so villagers without an active
        // threat never get a map entry.
        RuntimeState state = RUNTIME.computeIfAbsent(villager, key -> new RuntimeState());
        switch (VillagerTraumaData.getLevelOneReaction(villager)) {
            case WATCHFUL -> tickWatchful(villager, threatPlayer, state);
            case AVOIDANT -> tickAvoidant(level, villager, threatPlayer, state);
            default -> releaseBehavior(villager);
        }
    }

    /**
     * Here distance holds the squared distance; watching starts only when the player is within 10
     * blocks and visible, and starting clears any pending retreat without adding a cooldown.
     */
    private static void tickWatchful(Villager villager, ServerPlayer player, RuntimeState state) {
        double distance = villager.distanceToSqr(player);
        boolean canSee = villager.hasLineOfSight(player);

        if (!state.watchActive) {
            if (distance > WATCH_START_DISTANCE * WATCH_START_DISTANCE || !canSee) {
                return;
            }

            state.watchActive = true;
            state.lostSightTicks = 0;
            cancelAvoidance(state);
        }

        if (distance > WATCH_RELEASE_DISTANCE * WATCH_RELEASE_DISTANCE) {
            stopWatching(villager, state);
            return;
        }

        if (canSee) {
            state.lostSightTicks = 0;
        } else {
            state.lostSightTicks++;
            if (state.lostSightTicks > WATCH_LOS_GRACE_TICKS) {
                stopWatching(villager, state);
                return;
            }
        }

        // Navigation is stopped and horizontal motion held on each active tick, with the current
        // vertical velocity passed through, so the villager stays in place while still falling
        // normally.
        VillagerPanicDebugRecorder.stopNavigation(villager, "VillagerTraumaLevelOneBehaviorEvents");

        VillagerPanicDebugRecorder.holdHorizontalMovement(villager, "VillagerTraumaLevelOneBehaviorEvents", villager.getDeltaMovement().y);

        facePlayer(villager, player);
    }

    private static void tickAvoidant(
            ServerLevel level,
            Villager villager,
            ServerPlayer player,
            RuntimeState state
    ) {
        // Switching from watchful to avoidant ends the watch and levels the villager's pitch.
        if (state.watchActive) {
            stopWatching(villager, state);
        }

        long gameTime = level.getGameTime();
        // Unlike tickWatchful, this distance is the real, non-squared distance in blocks.
        double distance = villager.distanceTo(player);
        boolean canSee = villager.hasLineOfSight(player);

        if (state.avoidTarget != null) {
            // The villager has arrived once it is within 1.5 blocks of the bottom centre of the
            // target block.
            boolean arrived = villager.position().distanceToSqr(Vec3.atBottomCenterOf(state.avoidTarget)) <= 1.5D * 1.5D;

            // Keep running while the player is visible or still close, even if behind the villager.
            boolean stillNeedsToRun = canSee || distance <= AVOID_START_DISTANCE;

            if (arrived || gameTime >= state.avoidEndTick || !stillNeedsToRun) {
                finishAvoidance(villager, state, gameTime);
                state.lastPlayerDistance = distance;
                return;
            }

            // The move order is re-issued each tick so that the villager keeps heading for the
            // same target.
            VillagerPanicDebugRecorder.moveTo(
                    villager,
                    "VillagerTraumaLevelOneBehaviorEvents",
                    state.avoidTarget.getX() + 0.5D,
                    state.avoidTarget.getY(),
                    state.avoidTarget.getZ() + 0.5D,
                    state.avoidSpeed
            );
            state.lastPlayerDistance = distance;
            return;
        }

        // Every return path stores lastPlayerDistance, so the approach test below compares against
        // the previous tick's reading.
        if (!canSee || distance > AVOID_START_DISTANCE || gameTime < state.avoidCooldownUntil) {
            state.lastPlayerDistance = distance;
            return;
        }

        // Also avoid a player who is advancing toward the villager.
        boolean approaching = state.lastPlayerDistance < Double.POSITIVE_INFINITY
                && distance < state.lastPlayerDistance - 0.015D;
        boolean urgent = distance <= AVOID_URGENT_DISTANCE || player.isSprinting();
        if (!urgent && !approaching) {
            state.lastPlayerDistance = distance;
            return;
        }

        Optional<BlockPos> target = findShortRetreatTarget(villager, player);
        if (target.isEmpty()) {
            // When no reachable retreat is found, the search is retried after 20 ticks rather than
            // on every tick.
            state.avoidCooldownUntil = gameTime + 20L;
            state.lastPlayerDistance = distance;
            return;
        }

        state.avoidTarget = target.get();
        state.avoidEndTick = gameTime + AVOID_MAX_ACTIVE_TICKS;
        state.avoidSpeed = urgent ? AVOID_SPRINT_SPEED : AVOID_WALK_SPEED;
        state.watchActive = false;
        state.lostSightTicks = 0;

        VillagerPanicDebugRecorder.moveTo(
                villager,
                "VillagerTraumaLevelOneBehaviorEvents",
                state.avoidTarget.getX() + 0.5D,
                state.avoidTarget.getY(),
                state.avoidTarget.getZ() + 0.5D,
                state.avoidSpeed
        );
        state.lastPlayerDistance = distance;
    }

    /**
     * Samples up to 14 land positions pointing away from the player, within 8 blocks horizontally
     * and 4 vertically, and keeps those 5 to 8 blocks from the villager that have a path which can
     * reach them; it returns the one farthest from the player, or empty if no sample qualifies.
     */
    private static Optional<BlockPos> findShortRetreatTarget(Villager villager, ServerPlayer player) {
        Vec3 awayFrom = player.position();
        BlockPos bestTarget = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double minDistanceSquared = AVOID_MIN_RETREAT_DISTANCE * AVOID_MIN_RETREAT_DISTANCE;
        double maxDistanceSquared = AVOID_MAX_RETREAT_DISTANCE * AVOID_MAX_RETREAT_DISTANCE;

        for (int attempt = 0; attempt < AVOID_SEARCH_ATTEMPTS; attempt++) {
            Vec3 target = LandRandomPos.getPosAway(
                    villager,
                    (int) Math.ceil(AVOID_MAX_RETREAT_DISTANCE),
                    AVOID_VERTICAL_RANGE,
                    awayFrom
            );
            if (target == null) {
                continue;
            }

            double distanceFromVillager = target.distanceToSqr(villager.position());
            if (distanceFromVillager < minDistanceSquared || distanceFromVillager > maxDistanceSquared) {
                continue;
            }

            BlockPos candidate = BlockPos.containing(target);
            Path path = villager.getNavigation().createPath(candidate, 1);
            if (path == null || !path.canReach()) {
                continue;
            }

            double score = target.distanceToSqr(player.position());
            if (score > bestScore) {
                bestScore = score;
                // The candidate is stored as an immutable copy because it is kept in RuntimeState
                // across ticks.
                bestTarget = candidate.immutable();
            }
        }

        return Optional.ofNullable(bestTarget);
    }

    /**
     * atan2 measures the angle from +X, and subtracting 90 turns it into the game's yaw, where 0
     * faces +Z; a player straight along +Z gives atan2 = 90 and yaw 0. The body eases 35% of the
     * way toward that yaw on each call while the head snaps to it, and pitch is the negated
     * elevation angle clamped to ±45, so a player above the villager makes it look up.
     */
    private static void facePlayer(Villager villager, ServerPlayer player) {
        double dx = player.getX() - villager.getX();
        double dy = player.getEyeY() - villager.getEyeY();
        double dz = player.getZ() - villager.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        float targetYaw = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float targetPitch = (float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI));

        float currentYaw = villager.getYRot();
        float smoothedYaw = Mth.rotLerp(0.35F, currentYaw, targetYaw);
        villager.setYRot(smoothedYaw);
        villager.setYBodyRot(smoothedYaw);
        villager.setYHeadRot(targetYaw);
        villager.setXRot(Mth.clamp(targetPitch, -45.0F, 45.0F));
    }

    /**
     * A villager with no panic registry entry counts as not panicking.
     */
    private static boolean isFullPanicActive(Villager villager) {
        return VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);
    }

    /**
     * Ends a retreat by stopping navigation and starting the 60-tick cooldown, whereas
     * cancelAvoidance only clears the target fields.
     */
    private static void finishAvoidance(Villager villager, RuntimeState state, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(villager, "VillagerTraumaLevelOneBehaviorEvents");
        state.avoidTarget = null;
        state.avoidEndTick = 0L;
        state.avoidSpeed = 0.0D;
        state.avoidCooldownUntil = gameTime + AVOID_COOLDOWN_TICKS;
    }

    private static void cancelAvoidance(RuntimeState state) {
        state.avoidTarget = null;
        state.avoidEndTick = 0L;
        state.avoidSpeed = 0.0D;
    }

    private static void stopWatching(Villager villager, RuntimeState state) {
        state.watchActive = false;
        state.lostSightTicks = 0;
        villager.setXRot(0.0F);
    }

    /**
     * Removing the entry makes the next qualifying tick start from fresh state; only pitch is
     * reset, and only when the villager was watching.
     */
    private static void releaseBehavior(Villager villager) {
        RuntimeState state = RUNTIME.remove(villager);
        if (state == null) {
            return;
        }

        if (state.watchActive) {
            villager.setXRot(0.0F);
        }
    }

    private static final class RuntimeState {
        private boolean watchActive;
        private int lostSightTicks;
        private BlockPos avoidTarget;
        private long avoidEndTick;
        private long avoidCooldownUntil;
        private double avoidSpeed;
        /**
         * Infinity means no earlier reading exists, so the approach test cannot pass.
         */
        private double lastPlayerDistance = Double.POSITIVE_INFINITY;
    }
}
