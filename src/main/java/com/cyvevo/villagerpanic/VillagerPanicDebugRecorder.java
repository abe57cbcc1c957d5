/*
 * Records a debug session of villager panic behaviour for one player: the toggle command opens a
 * text event log and a JSON-lines trace under the game directory's logs/villagerpanic-debug
 * folder. On each post-tick of a living villager within 96 blocks of that player in the same
 * level, it builds a snapshot from panic data, navigation, brain memories and nearby blocks,
 * writes it as one trace line, and compares it with the villager's previous snapshot to emit
 * change and anomaly events. Movement, speed, jump and state or phase commit calls from other code
 * pass through this class, which stores the latest request per villager in static maps so the next
 * snapshot can include it. All state is static and shared, and start must open the writers before
 * anything is written. Stopping closes the writers, then zips the event log and every trace part
 * into one archive.
 */
package com.cyvevo.villagerpanic;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Listens on the event bus for villager ticks, owner ticks, logout and server shutdown. Every
 * member is static, and the private constructor means the class is never instantiated, so at most
 * one session exists at a time.
 */
@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerPanicDebugRecorder {
    private static final double WATCH_RADIUS = 96.0D;
    /**
     * Compared against distanceToSqr so no square root is taken each tick; 96 * 96 = 9216 square
     * blocks.
     */
    private static final double WATCH_RADIUS_SQUARED = WATCH_RADIUS * WATCH_RADIUS;
    /**
     * Length of one trace part in game ticks; at 20 ticks per second, 6000 ticks start a new part
     * file about every five minutes of game time.
     */
    private static final long TRACE_ROTATE_TICKS = 6000L;
    private static final long HUD_INTERVAL_TICKS = 20L;
    private static final long FLUSH_INTERVAL_TICKS = 20L;
    /**
     * The anomaly checks test stationaryTicks for equality with this value, not for
     * greater-or-equal, so a stall is reported once on its 40th still tick and not again until the
     * villager moves.
     */
    private static final long STATIONARY_ANOMALY_TICKS = 40L;
    private static final long DOORWAY_STATIONARY_TICKS = 20L;
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, compared against totalBytes after each sample is
     * written.
     */
    private static final long MAX_TOTAL_BYTES = 250L * 1024L * 1024L;
    /**
     * Second-resolution wall-clock stamp shared by every file of one session, so the event log,
     * trace parts and zip carry the same prefix.
     */
    private static final DateTimeFormatter SESSION_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * Last snapshot per villager; when there is none, the next snapshot only emits WATCH_START and
     * skips every comparison.
     */
    private static final Map<UUID, VillagerSample> PREVIOUS = new HashMap<>();
    /**
     * Latest navigation or stop request per villager, replaced on every call, so its age and
     * physical result describe the most recent request.
     */
    private static final Map<UUID, NavigationRequest> LAST_CUSTOM_REQUEST = new HashMap<>();
    /**
     * Direct-control calls grouped per villager for a single game tick; a call on a new tick
     * replaces the whole group.
     */
    private static final Map<UUID, DirectControlObservation> LAST_DIRECT_CONTROL = new HashMap<>();
    private static final Map<UUID, StateTransitionObservation> LAST_STATE_TRANSITION = new HashMap<>();
    private static final Map<UUID, ChildPhaseCommitObservation> LAST_CHILD_PHASE_COMMIT = new HashMap<>();
    private static final Map<UUID, ChildHidingRetentionObservation> LAST_CHILD_HIDING_RETENTION = new HashMap<>();
    /**
     * Cached block and interior checks per villager, reused for up to four ticks after they are
     * computed.
     */
    private static final Map<UUID, EnvironmentProbe> LAST_ENVIRONMENT = new HashMap<>();

    /**
     * Gates sampling and every observe method; it is set only after both writers are open and
     * cleared in stop before the writers close.
     */
    private static boolean enabled;
    /**
     * UUID of the player whose position sets the watch centre; null outside a session.
     */
    private static UUID ownerId;
    private static String ownerName = "unknown";
    private static long sessionStartTick;
    /**
     * Game tick at which the open trace part began; rotation compares against it.
     */
    private static long currentTraceStartTick;
    private static long lastFlushTick;
    /**
     * One-based part number, written with at least two digits in the trace file name.
     */
    private static int tracePart;
    /**
     * Sum of the UTF-8 length of every written line plus one byte per line break, used for the HUD
     * and the size limit.
     */
    private static long totalBytes;
    /**
     * Running count of anomaly events, shown on the HUD and in SESSION_STOP.
     */
    private static long anomalyCount;
    /**
     * Number of distinct villagers sampled during the last completed 20-tick second; the HUD shows
     * this value, not the count still being gathered.
     */
    private static int watchedLastSecond;
    /**
     * Villagers sampled during the current second; its size moves to watchedLastSecond when the
     * second changes.
     */
    private static final Set<UUID> WATCHED_THIS_SECOND = new HashSet<>();
    private static long watchedSecond;
    private static String sessionStamp;
    private static Path debugDirectory;
    private static Path eventPath;
    private static Path tracePath;
    private static Path bundlePath;
    /**
     * Every trace part opened this session, in order, so the bundle can include parts that were
     * already rotated out.
     */
    private static final List<Path> TRACE_PATHS = new ArrayList<>();
    /**
     * Both writers are null while no session is open; writeEvent and writeTrace return early on a
     * null writer instead of failing.
     */
    private static BufferedWriter eventWriter;
    private static BufferedWriter traceWriter;

    private VillagerPanicDebugRecorder() {
    }

    /**
     * Command handler that starts a session for the calling player or stops the running one,
     * returning 1 on success and 0 on failure. Only a player can run it, and whichever player runs
     * it while recording is on stops the session and receives the saved-bundle message.
     */
    public static int toggle(CommandSourceStack source) {
        final ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("The debug recorder must be toggled by a player."));
            return 0;
        }

        if (enabled) {
            stop("manual toggle", player);
            return 1;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("The debug recorder requires a server level."));
            return 0;
        }

        // If opening files or writing SESSION_START fails, the flags and writers are reset so no
        // partly opened session stays active; enabled may already be true at that point because
        // start sets it before its first write.
        try {
            start(player, level.getGameTime());
        } catch (IOException exception) {
            enabled = false;
            ownerId = null;
            closeWriters();
            VillagerPanic.LOGGER.error("Could not start Villager Panic debug recorder", exception);
            source.sendFailure(Component.literal("Could not create the Villager Panic debug log files."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                "Villager Panic debug ON — automatically watching all villagers within 96 blocks. "
                        + "Run /vpdebug again to stop and save."), false);
        return 1;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Logs only finished commits; a PENDING result returns without storing or writing anything, so
     * the later final result is the one recorded.
     */
    static void observeStateCommit(PanicStateCommitRequest request) {
        if (!enabled || request == null || request.villagerId() == null
                || request.commitResult() == PanicStateCommitRequest.CommitResult.PENDING) {
            return;
        }
        safelyObserveStateTransition(
                request.villagerId(), request.previousState(), request.requestedState(),
                request.appliedState(), request.gameTime(), request.requester(),
                request.reason(), request.trigger(), request.lockdownBefore(),
                request.lockdownAfter(), request.commitResult().name());
    }

    /**
     * Reports a transition attempt that did not go through a commit request; previous and applied
     * state both come from the current data, and lockdown before and after are the same value, so
     * it is always written as STATE_TRANSITION_ATTEMPT unless deduplicated.
     */
    static void observeStateTransitionAttempt(
            Villager villager,
            VillagerPanicData data,
            PanicState requestedState,
            long gameTime,
            String requester,
            String reason,
            String commitResult) {
        if (!enabled) {
            return;
        }
        PanicState appliedState = data.getState();
        boolean lockdown = data.isLockdownState();
        safelyObserveStateTransition(
                villager.getUUID(),
                appliedState,
                requestedState,
                appliedState,
                gameTime,
                requester,
                reason,
                data.getTrigger(),
                lockdown,
                lockdown,
                commitResult);
    }

    /**
     * Stores the observation before deciding whether to log it, so the next snapshot shows the
     * latest attempt even when no event line is written. An unchanged state that repeats the
     * stored attempt field for field is dropped; for example, the same refused request on ticks
     * 300, 301 and 302 writes one line. A state change is always written as STATE_COMMIT.
     */
    private static void safelyObserveStateTransition(
            UUID villagerId,
            PanicState previousState,
            PanicState requestedState,
            PanicState appliedState,
            long gameTime,
            String requester,
            String reason,
            VillagerPanicData.Trigger trigger,
            boolean lockdownBefore,
            boolean lockdownAfter,
            String commitResult) {
        try {
            StateTransitionObservation observation = new StateTransitionObservation(
                    villagerId, previousState, requestedState, appliedState, gameTime,
                    requester, reason, trigger, lockdownBefore, lockdownAfter, commitResult);
            StateTransitionObservation previous = LAST_STATE_TRANSITION.put(
                    villagerId, observation);
            boolean stateChanged = previousState != appliedState;
            if (!stateChanged && previous != null && observation.sameAttempt(previous)) {
                return;
            }
            writeEvent(
                    stateChanged ? "STATE_COMMIT" : "STATE_TRANSITION_ATTEMPT",
                    null,
                    transitionDetails(observation));
        } catch (IOException | RuntimeException exception) {
            // The logger call itself is wrapped so that a failure while reporting is also
            // swallowed.
            try {
                VillagerPanic.LOGGER.error(
                        "Could not observe state transition for villager {}", villagerId,
                        exception);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Logs finished child phase commits; PENDING results are ignored, as for state commits.
     */
    static void observeChildPhaseCommit(CowardChildPhaseCommitRequest request) {
        if (!enabled || request == null
                || request.commitResult() == CowardChildPhaseCommitRequest.CommitResult.PENDING) {
            return;
        }
        try {
            ChildPhaseCommitObservation observation = new ChildPhaseCommitObservation(
                    request.childId(), request.previousPhase(), request.requestedPhase(),
                    request.appliedPhase(), request.operation().name(), request.gameTime(),
                    request.requester(), request.reason(), request.guardianId(),
                    request.bonded(), request.guardianLost(), request.loneFrozen(),
                    request.followTarget(), request.previousEntryPresent(),
                    request.appliedEntryPresent(), request.affectedEntryCount(),
                    request.commitResult().name());
            // A CLEAR_ALL operation empties the per-child map instead of storing an entry, and
            // counts as a commit only when at least one entry was removed; otherwise it is logged
            // as an attempt.
            if (request.operation() == CowardChildPhaseCommitRequest.Operation.CLEAR_ALL) {
                LAST_CHILD_PHASE_COMMIT.clear();
                writeEvent(request.affectedEntryCount() > 0 ? "CHILD_PHASE_COMMIT"
                        : "CHILD_PHASE_COMMIT_ATTEMPT", null,
                        childPhaseCommitDetails(observation));
                return;
            }
            ChildPhaseCommitObservation previous = LAST_CHILD_PHASE_COMMIT.put(
                    request.childId(), observation);
            // A commit changed storage when an entry appeared or disappeared or its phase changed;
            // an unchanged result that repeats the stored attempt is dropped, like state
            // transitions.
            boolean storageChanged = request.previousEntryPresent() != request.appliedEntryPresent()
                    || request.previousPhase() != request.appliedPhase();
            if (!storageChanged && previous != null && observation.sameAttempt(previous)) {
                return;
            }
            writeEvent(storageChanged ? "CHILD_PHASE_COMMIT" : "CHILD_PHASE_COMMIT_ATTEMPT",
                    null, childPhaseCommitDetails(observation));
        } catch (IOException | RuntimeException exception) {
            try {
                VillagerPanic.LOGGER.error("Could not observe child phase commit for child {}",
                        request.childId(), exception);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Records each retention check for a hiding child but logs only failures. The observation is
     * stored either way, so the trace shows the latest RETAINED or REJECTED result.
     */
    static void observeChildHidingRetention(
            Villager child,
            Villager guardian,
            BlockPos acceptedPosition,
            String firstFailure,
            String failedPredicates,
            String predicateDetails) {
        if (!enabled) {
            return;
        }
        try {
            long gameTime = child.level().getGameTime();
            ChildHidingRetentionObservation observation = new ChildHidingRetentionObservation(
                    child.getUUID(), guardian.getUUID(), gameTime, firstFailure, failedPredicates,
                    predicateDetails, acceptedPosition == null ? null : acceptedPosition.immutable(),
                    child.blockPosition().immutable(), guardian.blockPosition().immutable());
            ChildHidingRetentionObservation previous = LAST_CHILD_HIDING_RETENTION.put(
                    child.getUUID(), observation);
            // A failure is logged when it is the first for this child, follows a RETAINED result,
            // names a different first failure, or comes more than one tick after the last check.
            // For example, the same failure at ticks 100, 101 and 102 writes only the line for
            // 100; the same failure again at tick 105 is written.
            if (!"RETAINED".equals(firstFailure) && (previous == null
                    || "RETAINED".equals(previous.firstFailure)
                    || !firstFailure.equals(previous.firstFailure)
                    || gameTime - previous.gameTime > 1L)) {
                writeEvent("CHILD_HIDING_RETENTION_FAILURE", null,
                        childHidingRetentionDetails(observation));
            }
        } catch (IOException | RuntimeException exception) {
            try {
                VillagerPanic.LOGGER.error("Could not observe hidden-child retention for {}",
                        child.getUUID(), exception);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Writes one event per call with no deduplication; null arguments or a disabled recorder make
     * it a no-op.
     */
    static void observeGuardianOccupiedTargetRejected(
            Villager child,
            Villager guardian,
            BlockPos target,
            String reason) {
        if (!enabled || child == null || guardian == null || target == null) {
            return;
        }
        try {
            writeEvent("GUARDIAN_OCCUPIED_TARGET_REJECTED", null,
                    "tick=" + child.level().getGameTime()
                            + " child=" + child.getUUID()
                            + " guardian=" + guardian.getUUID()
                            + " target=(" + target.getX() + "," + target.getY() + ","
                            + target.getZ() + ")"
                            + " guardianBlock=(" + guardian.blockPosition().getX() + ","
                            + guardian.blockPosition().getY() + ","
                            + guardian.blockPosition().getZ() + ")"
                            + " reason=" + reason);
        } catch (IOException | RuntimeException exception) {
            try {
                VillagerPanic.LOGGER.error(
                        "Could not observe occupied guardian target for child {}",
                        child.getUUID(), exception);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Records the request before the movement runs, so MOVE_REQUEST lands in the log ahead of any
     * effects. The coordinates are floored to a block, so x = -0.5 is recorded as -1. The gateway
     * is called whether recording is on or off. The request object returned here is the same one
     * stored in LAST_CUSTOM_REQUEST, so setting its result here is visible to the next snapshot.
     */
    public static boolean moveTo(
            Villager villager, String owner, double x, double y, double z, double speed) {
        NavigationRequest observedRequest = recordMoveRequest(
                villager,
                owner,
                new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)),
                speed,
                "COORDINATES");
        boolean physicalResult = VillagerMovementGateway.moveTo(villager, x, y, z, speed);
        if (observedRequest != null) {
            observedRequest.physicalResult = physicalResult ? "RETURNED_TRUE" : "RETURNED_FALSE";
        }
        return physicalResult;
    }

    /**
     * The recorded target is the entity's block position at call time, and the kind carries the
     * entity UUID, so following a different entity counts as a changed request.
     */
    public static boolean moveTo(
            Villager villager, String owner, Entity target, double speed) {
        NavigationRequest observedRequest = recordMoveRequest(
                villager,
                owner,
                target == null ? null : target.blockPosition(),
                speed,
                target == null ? "ENTITY:NONE" : "ENTITY:" + target.getUUID());
        boolean physicalResult = VillagerMovementGateway.moveTo(villager, target, speed);
        if (observedRequest != null) {
            observedRequest.physicalResult = physicalResult ? "RETURNED_TRUE" : "RETURNED_FALSE";
        }
        return physicalResult;
    }

    /**
     * Recorded as a STOP request with no target; the result is COMPLETED because the stop call
     * returns nothing.
     */
    public static void stopNavigation(Villager villager, String owner) {
        NavigationRequest observedRequest = recordStopRequest(villager, owner);
        VillagerMovementGateway.stop(villager);
        if (observedRequest != null) {
            observedRequest.physicalResult = "COMPLETED";
        }
    }

    /**
     * Logged twice: as a navigation-style request with ":MOVE_CONTROL" appended to the owner,
     * which feeds the movement-owner inference, and as a direct-control entry, which is only
     * created while recording is on.
     */
    static void moveControlTo(
            Villager villager, String owner, double x, double y, double z, double speed) {
        NavigationRequest observedRequest = observeMoveControlRequest(
                villager, owner, x, y, z, speed);
        DirectControlRequest directControl = enabled
                ? safelyObserveDirectControl(
                        villager, owner, "MOVE_CONTROL", "MOVE_CONTROL",
                        coordinateDetails(x, y, z), speed)
                : null;
        VillagerMovementGateway.setMoveControlWantedPosition(villager, x, y, z, speed);
        if (observedRequest != null) {
            observedRequest.physicalResult = "COMPLETED";
        }
        if (directControl != null) {
            directControl.physicalResult = "COMPLETED";
        }
    }

    /**
     * Records a SET_SPEED direct-control entry; the speed goes into both the details text and the
     * numeric speed field.
     */
    static void setMovementSpeed(Villager villager, String owner, float speed) {
        DirectControlRequest directControl = enabled
                ? safelyObserveDirectControl(
                        villager, owner, "SET_SPEED", "ENTITY_SPEED",
                        "speed=" + speed, speed)
                : null;
        VillagerMovementGateway.setMobSpeed(villager, speed);
        if (directControl != null) {
            directControl.physicalResult = "COMPLETED";
        }
    }

    /**
     * Zeroes horizontal velocity and keeps only the given vertical velocity; the recorded speed is
     * 0.0 because no movement speed applies.
     */
    static void holdHorizontalMovement(Villager villager, String owner, double verticalVelocity) {
        DirectControlRequest directControl = enabled
                ? safelyObserveDirectControl(
                        villager, owner, "HORIZONTAL_HOLD", "DELTA_MOVEMENT",
                        "requestedDelta=(0.0," + verticalVelocity + ",0.0)", 0.0)
                : null;
        VillagerMovementGateway.setDeltaMovement(
                villager, 0.0, verticalVelocity, 0.0);
        if (directControl != null) {
            directControl.physicalResult = "COMPLETED";
        }
    }

    /**
     * Records the jump as a direct-control entry before passing it to the gateway.
     */
    static void requestJump(Villager villager, String owner) {
        DirectControlRequest directControl = enabled
                ? safelyObserveDirectControl(
                        villager, owner, "JUMP", "JUMP_CONTROL", "requested=true", 0.0)
                : null;
        VillagerMovementGateway.requestJump(villager);
        if (directControl != null) {
            directControl.physicalResult = "COMPLETED";
        }
    }

    /**
     * LOWEST priority makes this run after higher-priority listeners of the post-tick event, so
     * the snapshot reflects changes they made this tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onVillagerTick(EntityTickEvent.Post event) {
        if (!enabled || !(event.getEntity() instanceof Villager villager)
                || !(villager.level() instanceof ServerLevel level)) {
            return;
        }
        // Death drops every per-villager entry so the maps do not keep dead villagers; if the same
        // UUID is sampled again it starts with WATCH_START.
        if (!villager.isAlive()) {
            PREVIOUS.remove(villager.getUUID());
            LAST_CUSTOM_REQUEST.remove(villager.getUUID());
            LAST_DIRECT_CONTROL.remove(villager.getUUID());
            LAST_STATE_TRANSITION.remove(villager.getUUID());
            LAST_CHILD_PHASE_COMMIT.remove(villager.getUUID());
            LAST_CHILD_HIDING_RETENTION.remove(villager.getUUID());
            LAST_ENVIRONMENT.remove(villager.getUUID());
            return;
        }

        // Villagers outside the radius, in another level, or ticking while the owner is offline
        // are skipped. Their map entries are kept, so when one comes back in range it is compared
        // against its last in-range snapshot rather than starting again with WATCH_START.
        ServerPlayer owner = resolveOwner(level);
        if (owner == null || owner.level() != level
                || villager.distanceToSqr(owner) > WATCH_RADIUS_SQUARED) {
            return;
        }

        long gameTime = level.getGameTime();
        updateWatchedCount(gameTime, villager.getUUID());

        // The order matters: rotation runs first so this line goes to the new part. Events are
        // detected before PREVIOUS is replaced, so the comparison uses the older snapshot.
        // detectEvents fills stationaryTicks and previousTarget before toJson serialises them.
        try {
            rotateTraceIfNeeded(gameTime);
            VillagerSample sample = sample(villager, level, owner, gameTime);
            VillagerSample previous = PREVIOUS.get(villager.getUUID());
            detectEvents(villager, sample, previous, gameTime);
            PREVIOUS.put(villager.getUUID(), sample);
            writeTrace(sample.toJson());
            // Flushing is timed by one shared tick counter, not per villager, so all watched
            // villagers together cause at most one flush per 20 ticks.
            if (gameTime - lastFlushTick >= FLUSH_INTERVAL_TICKS) {
                flushWriters();
                lastFlushTick = gameTime;
            }
            // The limit is checked after the line is written, so the total can pass 250 MB by one
            // sample before the session stops.
            if (totalBytes >= MAX_TOTAL_BYTES) {
                stop("250 MB safety limit reached", owner);
            }
        } catch (Exception exception) {
            VillagerPanic.LOGGER.error("Villager Panic debug recorder failed while sampling {}",
                    villager.getUUID(), exception);
            stop("recorder error", owner);
        }
    }

    /**
     * Shows a status line above the owner's hotbar when the game time is a multiple of 20.
     * Megabytes use integer division, so 1,572,864 bytes show as 1 MB.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOwnerTick(PlayerTickEvent.Post event) {
        if (!enabled || !(event.getEntity() instanceof ServerPlayer player)
                || !player.getUUID().equals(ownerId)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        long gameTime = level.getGameTime();
        if (gameTime % HUD_INTERVAL_TICKS != 0L) {
            return;
        }
        long megabytes = totalBytes / (1024L * 1024L);
        player.displayClientMessage(Component.literal(
                "VP DEBUG ON | Villagers: " + watchedLastSecond
                        + " | Anomalies: " + anomalyCount
                        + " | " + megabytes + " MB"), true);
    }

    /**
     * Logout stops recording with no player to message, so the result appears only in the server
     * log.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (enabled && event.getEntity() instanceof ServerPlayer player && player.getUUID().equals(ownerId)) {
            stop("debug owner logged out", null);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (enabled) {
            stop("server stopping", null);
        }
    }

    /**
     * Closes any leftover writers and keeps enabled false while files open, so observers and ticks
     * do nothing until setup finishes. Every counter and map is reset so nothing carries over from
     * an earlier session. The files are created with TRUNCATE_EXISTING, so a restart within the
     * same second overwrites files with that stamp.
     */
    private static void start(ServerPlayer player, long gameTime) throws IOException {
        closeWriters();
        enabled = false;
        ownerId = player.getUUID();
        ownerName = player.getGameProfile().getName();
        sessionStartTick = gameTime;
        currentTraceStartTick = gameTime;
        lastFlushTick = gameTime;
        tracePart = 1;
        totalBytes = 0L;
        anomalyCount = 0L;
        watchedLastSecond = 0;
        WATCHED_THIS_SECOND.clear();
        // Uses the same 20-tick bucket as updateWatchedCount, so the first sample does not publish
        // an empty count at once.
        watchedSecond = gameTime / 20L;
        PREVIOUS.clear();
        LAST_CUSTOM_REQUEST.clear();
        LAST_DIRECT_CONTROL.clear();
        LAST_STATE_TRANSITION.clear();
        LAST_CHILD_PHASE_COMMIT.clear();
        LAST_CHILD_HIDING_RETENTION.clear();
        LAST_ENVIRONMENT.clear();
        TRACE_PATHS.clear();
        bundlePath = null;
        sessionStamp = LocalDateTime.now().format(SESSION_FORMAT);

        debugDirectory = FMLPaths.GAMEDIR.get().resolve("logs").resolve("villagerpanic-debug");
        Files.createDirectories(debugDirectory);
        eventPath = debugDirectory.resolve("vp-events-" + sessionStamp + ".log");
        openEventWriter();
        openTraceWriter();
        // Set only after both writers exist; writeEvent checks the writer, not this flag, so
        // SESSION_START can be written.
        enabled = true;
        writeEvent("SESSION_START", null, "owner=" + ownerName
                + " ownerUUID=" + ownerId + " radius=" + WATCH_RADIUS
                + " version=1.0.4");
    }

    /**
     * Returns at once when no session is open and no writer is left, so repeated or late stop
     * calls do nothing. Failures while writing SESSION_STOP are ignored so the recorder still
     * shuts down. The writers close before zipping so the bundle contains flushed, complete files.
     */
    private static void stop(String reason, ServerPlayer explicitPlayer) {
        if (!enabled && eventWriter == null && traceWriter == null) {
            return;
        }
        try {
            writeEvent("SESSION_STOP", null, "reason=" + reason
                    + " anomalies=" + anomalyCount + " bytes=" + totalBytes);
            flushWriters();
        } catch (Exception exception) {
            // Stopping must not preserve the enabled state after a logging failure.
        }
        enabled = false;
        closeWriters();
        try {
            bundlePath = createBundle();
        } catch (IOException exception) {
            VillagerPanic.LOGGER.error("Could not create Villager Panic debug bundle", exception);
        }
        // If the zip could not be made, the message points at the event log instead.
        if (explicitPlayer != null) {
            explicitPlayer.sendSystemMessage(Component.literal(
                    "Villager Panic debug OFF — saved one upload bundle:\n"
                            + relativePath(bundlePath == null ? eventPath : bundlePath)));
        }
        VillagerPanic.LOGGER.info(
                "Villager Panic debug stopped: {}. Bundle: {}, event log: {}, last trace: {}",
                reason, bundlePath, eventPath, tracePath);
        // TRACE_PATHS is kept here and cleared at the next start.
        ownerId = null;
        PREVIOUS.clear();
        LAST_CUSTOM_REQUEST.clear();
        LAST_DIRECT_CONTROL.clear();
        LAST_STATE_TRANSITION.clear();
        LAST_CHILD_PHASE_COMMIT.clear();
        LAST_CHILD_HIDING_RETENTION.clear();
        LAST_ENVIRONMENT.clear();
        WATCHED_THIS_SECOND.clear();
    }

    /**
     * Looks the owner up in the server player list by UUID each time; it returns null while the
     * owner is offline, which makes every villager tick skip.
     */
    private static ServerPlayer resolveOwner(ServerLevel level) {
        if (ownerId == null || level.getServer() == null) {
            return null;
        }
        return level.getServer().getPlayerList().getPlayer(ownerId);
    }

    /**
     * Buckets game time into 20-tick seconds; on the first sample of a new second the set size for
     * the previous one is published. For example, ticks 40 to 59 fall in second 2, and at tick 60
     * the villagers gathered so far become the HUD count. A second in which no villager is sampled
     * publishes nothing, so the old count stays.
     */
    private static void updateWatchedCount(long gameTime, UUID villagerId) {
        long second = gameTime / 20L;
        if (second != watchedSecond) {
            watchedLastSecond = WATCHED_THIS_SECOND.size();
            WATCHED_THIS_SECOND.clear();
            watchedSecond = second;
        }
        WATCHED_THIS_SECOND.add(villagerId);
    }

    /**
     * A part covers TRACE_ROTATE_TICKS or more: with a part started at tick 1000, the first sample
     * at tick 7000 or later closes it and opens part two, then records the rotation in the event
     * log.
     */
    private static void rotateTraceIfNeeded(long gameTime) throws IOException {
        if (gameTime - currentTraceStartTick < TRACE_ROTATE_TICKS) {
            return;
        }
        if (traceWriter != null) {
            traceWriter.flush();
            traceWriter.close();
        }
        tracePart++;
        currentTraceStartTick = gameTime;
        openTraceWriter();
        writeEvent("TRACE_ROTATE", null, "part=" + tracePart);
    }

    private static void openEventWriter() throws IOException {
        eventWriter = Files.newBufferedWriter(
                eventPath, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    /**
     * Locale.ROOT keeps ASCII digits in the name; part 1 becomes "part01", while parts from 100
     * upward simply widen to three digits.
     */
    private static void openTraceWriter() throws IOException {
        tracePath = debugDirectory.resolve("vp-trace-" + sessionStamp
                + "-part" + String.format(Locale.ROOT, "%02d", tracePart) + ".jsonl");
        TRACE_PATHS.add(tracePath);
        traceWriter = Files.newBufferedWriter(
                tracePath, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    /**
     * Gathers one snapshot of a villager. Panic fields fall back to CALM, NONE, zero or -1 when
     * the registry has no data, and reflective reads return placeholder text instead of throwing.
     * The latest custom request, direct-control group, state transition and child phase commit
     * come from the static maps, so calls routed through this class earlier in the tick appear
     * here.
     */
    private static VillagerSample sample(
            Villager villager, ServerLevel level, ServerPlayer owner, long gameTime) {
        Optional<VillagerPanicData> optionalData = VillagerPanicRegistry.get(villager);
        VillagerPanicData data = optionalData.orElse(null);
        Vec3 movement = villager.getDeltaMovement();
        net.minecraft.world.level.pathfinder.Path path = villager.getNavigation().getPath();
        NavigationRequest request = LAST_CUSTOM_REQUEST.get(villager.getUUID());
        DirectControlObservation directControl = LAST_DIRECT_CONTROL.get(villager.getUUID());
        StateTransitionObservation stateTransition = LAST_STATE_TRANSITION.get(
                villager.getUUID());
        ChildPhaseCommitObservation childPhaseCommit = LAST_CHILD_PHASE_COMMIT.get(
                villager.getUUID());
        // Cached for a few ticks, because the interior checks are more costly than the other
        // reads.
        EnvironmentProbe environment = environmentProbe(villager, level, data, gameTime);
        String runningGoals = runningGoals(villager);
        // The activity string feeds both movement-owner inference and the workstation anomaly; it
        // is "UNAVAILABLE" when the method cannot be called.
        String activeActivity = invokeString(villager.getBrain(), "getActiveNonCoreActivity");
        String walkTarget = memory(villager, MemoryModuleType.WALK_TARGET);
        String jobSite = memory(villager, MemoryModuleType.JOB_SITE);
        String home = memory(villager, MemoryModuleType.HOME);
        String meetingPoint = memory(villager, MemoryModuleType.MEETING_POINT);
        String lookTarget = memory(villager, MemoryModuleType.LOOK_TARGET);
        // Inferred from the recent custom request and brain memories, not read from the entity, so
        // it is a best guess of who is steering the villager.
        String movementOwner = inferMovementOwner(data, request, gameTime, activeActivity,
                walkTarget, jobSite, home, meetingPoint);

        // realTime is the wall-clock instant, while tick is game time; the ages passed below count
        // ticks back from this sample's game time.
        return new VillagerSample(
                Instant.now().toString(),
                gameTime,
                villager.getUUID(),
                villager.getName().getString(),
                String.valueOf(villager.getVillagerData().getProfession()),
                villager.isBaby(),
                level.dimension().toString(),
                villager.getX(),
                villager.getY(),
                villager.getZ(),
                movement.x,
                movement.y,
                movement.z,
                villager.onGround(),
                readBooleanField(villager, "horizontalCollision"),
                readBooleanField(villager, "verticalCollision"),
                optionalData.isPresent(),
                data == null ? PanicState.CALM.name() : data.getState().name(),
                data == null ? "NONE"
                        : data.getTrigger().name(),
                data != null && data.isLockdownState(),
                data == null ? "NONE" : data.getTargetType().name(),
                data == null ? null : data.getTarget(),
                data == null ? "NONE" : data.getShelterPhase().name(),
                data == null ? null : data.getOriginalShelterTarget(),
                data == null ? 0 : data.getShelterRecoveryAttempt(),
                data != null && data.isShelterPathCanReach(),
                data == null ? null : data.getActiveRejectedShelter(gameTime),
                data == null ? null : data.getUsedDoor(),
                data == null ? null : data.getCorneredRetreatTarget(),
                data == null ? 0 : data.getRetryCount(),
                data == null ? 0 : data.getRediscoveryCount(),
                data == null ? -1L : age(gameTime, data.getStateStartTick()),
                data == null ? -1L : age(gameTime, data.getLastProgressTick()),
                data == null ? -1L : age(gameTime, data.getLastActualMovementTick()),
                data != null && data.hasFledBefore(),
                villager.getNavigation().isDone(),
                pathValue(path, "getTarget"),
                pathNextNode(path),
                pathInt(path, "getNextNodeIndex"),
                pathInt(path, "getNodeCount"),
                pathValue(path, "canReach"),
                movementOwner,
                runningGoals,
                request == null ? "NONE" : request.owner,
                request == null ? null : request.target,
                request == null ? 0.0D : request.speed,
                request == null ? -1L : age(gameTime, request.tick),
                request == null ? "NONE" : request.kind,
                request == null ? "NONE" : request.physicalResult,
                directControl,
                stateTransition,
                childPhaseCommit,
                activeActivity,
                walkTarget,
                lookTarget,
                jobSite,
                home,
                meetingPoint,
                environment.safeInterior,
                environment.enclosedInterior,
                environment.currentBlockState,
                environment.headBlockState,
                environment.doorState,
                age(gameTime, environment.tick),
                CowardChildDependency.describe(villager),
                villager.distanceTo(owner),
                villager.hasLineOfSight(owner));
    }

    /**
     * Compares the new snapshot with the previous one and writes change events and anomalies. A
     * villager's first snapshot only logs WATCH_START, so its stationary counter stays 0 and no
     * anomaly check runs until the second sample.
     */
    private static void detectEvents(
            Villager villager, VillagerSample sample, VillagerSample previous, long gameTime)
            throws IOException {
        if (previous == null) {
            writeEvent("WATCH_START", sample, "movementOwner=" + sample.movementOwner);
            return;
        }

        if (!sample.state.equals(previous.state)) {
            // Skips STATE_CHANGE when a transition observation already describes reaching this
            // state, so one change is not logged twice.
            if (!stateTransitionAlreadyReported(sample, previous)) {
                writeEvent("STATE_CHANGE", sample, previous.state + " -> " + sample.state
                        + " trigger=" + sample.trigger);
            }
            // Flags a villager in a protected pre-lockdown state that a lockdown trigger moves
            // straight into LOCKDOWN_FLEEING.
            if (isPreLockdownProtectedPhase(previous.state)
                    && "LOCKDOWN_FLEEING".equals(sample.state)
                    && "LOCKDOWN".equals(sample.trigger)) {
                anomaly("ANOMALY_HIDDEN_EJECTED_BY_LOCKDOWN", sample,
                        previous.state + " -> " + sample.state);
            }
        }
        if (!same(sample.target, previous.target) || !sample.targetType.equals(previous.targetType)) {
            writeEvent("TARGET_CHANGE", sample, previous.targetType + "@"
                    + pos(previous.target) + " -> " + sample.targetType + "@" + pos(sample.target));
        }
        if (!sample.shelterPhase.equals(previous.shelterPhase)) {
            writeEvent("SHELTER_PHASE_CHANGE", sample, previous.shelterPhase
                    + " -> " + sample.shelterPhase);
        }
        if (!sample.childDependency.equals(previous.childDependency)) {
            writeEvent("CHILD_DEPENDENCY_CHANGE", sample, previous.childDependency
                    + " -> " + sample.childDependency);
        }
        if (!sample.movementOwner.equals(previous.movementOwner)) {
            writeEvent("MOVEMENT_OWNER_CHANGE", sample, previous.movementOwner + " -> "
                    + sample.movementOwner);
        }
        if (!sample.walkTarget.equals(previous.walkTarget)) {
            writeEvent("BRAIN_WALK_TARGET_CHANGE", sample, previous.walkTarget + " -> "
                    + sample.walkTarget);
        }
        if (!sample.activeActivity.equals(previous.activeActivity)) {
            writeEvent("BRAIN_ACTIVITY_CHANGE", sample,
                    previous.activeActivity + " -> " + sample.activeActivity);
        }

        // 0.0004 is 0.02 blocks squared, so a villager that moves less than 0.02 blocks between
        // samples adds one to the still count and any larger move resets it to 0.
        double movedSqr = distanceSquared(sample, previous);
        long stationaryTicks = movedSqr < 0.0004D ? previous.stationaryTicks + 1L : 0L;
        sample.stationaryTicks = stationaryTicks;
        boolean panicState = !PanicState.CALM.name().equals(sample.state);

        // A CUSTOM_STOP owner only lasts two ticks after the stop, so this catches a panicking
        // villager whose movement owner flips from a stop request to a job-site walk target on the
        // next sample.
        boolean justStoppedWork = previous.movementOwner.startsWith("CUSTOM_STOP:");
        if (panicState && justStoppedWork
                && sample.movementOwner.startsWith("VANILLA_BRAIN:JOB_SITE")) {
            anomaly("ANOMALY_STOP_WORK_OWNERSHIP_FLIP", sample,
                    previous.movementOwner + " -> " + sample.movementOwner
                            + " walkTarget=" + sample.walkTarget);
        }
        // A path that stays at node 0 or 1 of more than one node for 40 still samples while
        // navigation is still running counts as stalled at its start; a pathIndex of -1 means no
        // path and is excluded.
        if (panicState && stationaryTicks == STATIONARY_ANOMALY_TICKS
                && !sample.navigationDone && sample.pathIndex >= 0 && sample.pathIndex <= 1
                && sample.pathNodes > 1) {
            anomaly("ANOMALY_PATH_STALLED_AT_START", sample, "node=" + sample.pathIndex
                    + "/" + sample.pathNodes + " next=" + sample.pathNextNode
                    + " target=" + sample.pathTarget);
        }
        // Stationary means 40 still samples while panicking, with navigation finished or no target
        // at all.
        if (panicState && stationaryTicks == STATIONARY_ANOMALY_TICKS
                && (sample.navigationDone || sample.target == null)) {
            anomaly("ANOMALY_STATIONARY", sample, "stationaryTicks=" + stationaryTicks
                    + " navigationDone=" + sample.navigationDone + " target=" + pos(sample.target));
        }
        // Fires only on a new retry count that is a multiple of 10, so counts 10, 20 and 30 each
        // log once rather than once per tick.
        if (panicState && sample.target == null && sample.navigationDone
                && sample.retryCount >= 10 && sample.retryCount != previous.retryCount
                && sample.retryCount % 10 == 0) {
            anomaly("ANOMALY_NO_TARGET_WHILE_FLEEING", sample, "retryCount=" + sample.retryCount);
        }
        // Unlike the checks above, this one does not require a panic state; it needs at least 20
        // retries, a count that just rose to a multiple of 10, and no movement in this sample.
        if (sample.retryCount >= 20 && sample.retryCount > previous.retryCount
                && movedSqr < 0.0004D && sample.retryCount % 10 == 0) {
            anomaly("ANOMALY_RETRY_LOOP", sample, "retryCount=" + sample.retryCount
                    + " stationaryTicks=" + stationaryTicks);
        }
        // 0.04 is 0.2 blocks squared, so a hiding-type state that moves more than 0.2 blocks in
        // one sample under vanilla control is flagged.
        if (isHiding(sample.state) && movedSqr > 0.04D && !sample.navigationDone
                && sample.movementOwner.startsWith("VANILLA")) {
            anomaly("ANOMALY_HIDING_BUT_MOVING", sample,
                    "movedSqr=" + format(movedSqr) + " owner=" + sample.movementOwner);
        }
        // Requires the job site or walk target to have changed since the last sample, so a
        // villager that keeps its work target logs this once rather than every tick.
        if (panicState && sample.activeActivity.toUpperCase(Locale.ROOT).contains("WORK")
                && !"NONE".equals(sample.jobSite) && !"NONE".equals(sample.walkTarget)
                && sample.movementOwner.startsWith("VANILLA")
                && (!previous.jobSite.equals(sample.jobSite)
                || !previous.walkTarget.equals(sample.walkTarget))) {
            anomaly("ANOMALY_WORKSTATION_DURING_PANIC", sample,
                    "jobSite=" + sample.jobSite + " walkTarget=" + sample.walkTarget);
        }
        // 16 is 4 blocks squared, measured horizontally from the door block's centre. For example,
        // a villager at x = 10.5, z = 3.5 and a door at (10, y, 7) gives dx = 0 and dz = -4,
        // exactly 16, so it counts once it has been still for exactly 20 samples.
        if (sample.usedDoor != null && horizontalDistanceSquared(sample, sample.usedDoor) <= 16.0D
                && stationaryTicks == DOORWAY_STATIONARY_TICKS && panicState) {
            anomaly("ANOMALY_DOORWAY_CONGESTION", sample,
                    "door=" + pos(sample.usedDoor) + " stationaryTicks=" + stationaryTicks);
        }
        // The phases are matched as substrings of the text from CowardChildDependency.describe, so
        // this depends on that text containing "phase=" followed by the phase name.
        if (previous.childDependency.contains("phase=HIDING_WITH_GUARDIAN")
                && sample.childDependency.contains("phase=POSITIONING_NEAR_GUARDIAN")) {
            anomaly("ANOMALY_CHILD_PHASE_REGRESSION", sample,
                    previous.childDependency + " -> " + sample.childDependency);
        }
        if (previous.target != null && sample.target != null
                && !same(previous.target, sample.target)
                && previous.previousTarget != null
                && same(previous.previousTarget, sample.target)) {
            anomaly("ANOMALY_TARGET_FLIP", sample, pos(previous.previousTarget)
                    + " -> " + pos(previous.target) + " -> " + pos(sample.target));
        }
        // Saved after the flip check so the next sample can test for an A -> B -> A target
        // pattern. It is carried over while the target stays the same, so targets (1,2,3), then
        // (4,5,6) for any number of samples, then (1,2,3) again raise ANOMALY_TARGET_FLIP.
        sample.previousTarget = same(previous.target, sample.target) ? previous.previousTarget : previous.target;
    }

    /**
     * True when the stored transition happened at or after the previous sample's tick and its
     * applied state is the state now sampled. For example, a commit at tick 500 to FLEEING, with
     * the previous sample also at 500 and the new state FLEEING, counts as already reported.
     */
    private static boolean stateTransitionAlreadyReported(
            VillagerSample sample, VillagerSample previous) {
        StateTransitionObservation transition = sample.stateTransition;
        return transition != null
                && transition.gameTime >= previous.tick
                && stateName(transition.appliedState).equals(sample.state);
    }

    /**
     * Every anomaly also adds to the count shown on the HUD and in SESSION_STOP.
     */
    private static void anomaly(String type, VillagerSample sample, String details)
            throws IOException {
        anomalyCount++;
        writeEvent(type, sample, details);
    }

    /**
     * Records a move-control request without performing it, for callers that set the move control
     * themselves.
     */
    public static void recordMoveControlRequest(
            Villager villager, String owner, double x, double y, double z, double speed) {
        observeMoveControlRequest(villager, owner, x, y, z, speed);
    }

    /**
     * Appends ":MOVE_CONTROL" to the owner and floors the coordinates to a block before passing
     * them to recordMoveRequest.
     */
    private static NavigationRequest observeMoveControlRequest(
            Villager villager, String owner, double x, double y, double z, double speed) {
        return recordMoveRequest(
                villager,
                owner + ":MOVE_CONTROL",
                new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)),
                speed,
                "MOVE_CONTROL");
    }

    /**
     * The raw doubles are kept unrounded so the exact requested point appears in the trace.
     */
    private static String coordinateDetails(double x, double y, double z) {
        return "target=(" + x + "," + y + "," + z + ")";
    }

    /**
     * Returns the name of the first stack frame outside this class, which is the calling method in
     * the code that asked for the movement. When recording is off the stack is not walked and
     * "disabled" is returned.
     */
    private static String callerMethod() {
        if (!enabled) {
            return "disabled";
        }
        return StackWalker.getInstance().walk(frames -> frames
                .filter(frame -> !frame.getClassName().equals(
                        VillagerPanicDebugRecorder.class.getName()))
                .findFirst()
                .map(StackWalker.StackFrame::getMethodName)
                .orElse("unknown"));
    }

    /**
     * Adds a direct-control entry to this tick's group for the villager. requestCount counts calls
     * of the same operation within one game tick; for example, three SET_SPEED calls in tick 1200
     * leave one entry with count 3 holding the last call's details. A failure is reported and null
     * is returned, so the caller still performs the movement.
     */
    private static DirectControlRequest safelyObserveDirectControl(
            Villager villager, String owner, String operation, String executionRoute,
            String details, double speed) {
        try {
            DirectControlObservation observation = directControlObservation(villager);
            if (observation == null) {
                return null;
            }
            DirectControlRequest previous = observation.requests.get(operation);
            DirectControlRequest request = new DirectControlRequest(
                    owner + "#" + callerMethod(), executionRoute, details, speed,
                    previous == null ? 1 : previous.requestCount + 1, "NOT_REPORTED");
            observation.requests.put(operation, request);
            return request;
        } catch (RuntimeException exception) {
            reportDirectControlObservationFailure(villager, operation, exception);
            return null;
        }
    }

    /**
     * Returns this tick's group for the villager, replacing the stored group when it belongs to an
     * earlier tick. A snapshot can therefore show a group from an older tick, and its age field
     * says how old.
     */
    private static DirectControlObservation directControlObservation(Villager villager) {
        if (!enabled || !(villager.level() instanceof ServerLevel level)) {
            return null;
        }
        long gameTime = level.getGameTime();
        DirectControlObservation observation = LAST_DIRECT_CONTROL.get(villager.getUUID());
        if (observation == null || observation.tick != gameTime) {
            observation = new DirectControlObservation(gameTime);
            LAST_DIRECT_CONTROL.put(villager.getUUID(), observation);
        }
        return observation;
    }

    private static void reportDirectControlObservationFailure(
            Villager villager, String operation, RuntimeException exception) {
        try {
            VillagerPanic.LOGGER.error(
                    "Could not observe {} request for villager {}",
                    operation, villager.getUUID(), exception);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Always stores the new request so its age and result stay current, but writes MOVE_REQUEST
     * only when the owner, target block, kind or panic state differs from the stored request.
     * Speed is not compared, so repeating a move to (4,64,9) at a new speed each tick writes one
     * line. A write failure is logged and the request is still returned.
     */
    private static NavigationRequest recordMoveRequest(
            Villager villager, String owner, BlockPos target, double speed, String kind) {
        if (!enabled || !(villager.level() instanceof ServerLevel level)) {
            return null;
        }

        long gameTime = level.getGameTime();
        String resolvedOwner = owner + "#" + callerMethod();
        String state = panicState(villager);
        NavigationRequest previous = LAST_CUSTOM_REQUEST.get(villager.getUUID());
        NavigationRequest request = new NavigationRequest(resolvedOwner,
                target == null ? null : target.immutable(), speed, gameTime, kind, state,
                "NOT_REPORTED");
        LAST_CUSTOM_REQUEST.put(villager.getUUID(), request);
        boolean changed = previous == null
                || !previous.owner.equals(resolvedOwner)
                || !same(previous.target, request.target)
                || !previous.kind.equals(kind)
                || !previous.state.equals(state);
        if (!changed) {
            return request;
        }
        try {
            writeEvent("MOVE_REQUEST", null, "tick=" + gameTime
                    + " villager=" + villager.getUUID()
                    + " owner=" + resolvedOwner
                    + " kind=" + kind
                    + " target=" + pos(target)
                    + " speed=" + format(speed)
                    + " state=" + state);
        } catch (IOException exception) {
            VillagerPanic.LOGGER.error("Could not write MOVE_REQUEST", exception);
        }
        return request;
    }

    /**
     * Same rule as move requests, except the target is not compared, so repeated stops by the same
     * owner in the same state log once.
     */
    private static NavigationRequest recordStopRequest(Villager villager, String owner) {
        if (!enabled || !(villager.level() instanceof ServerLevel level)) {
            return null;
        }

        long gameTime = level.getGameTime();
        String resolvedOwner = owner + "#" + callerMethod();
        String state = panicState(villager);
        NavigationRequest previous = LAST_CUSTOM_REQUEST.get(villager.getUUID());
        NavigationRequest request = new NavigationRequest(resolvedOwner, null, 0.0D, gameTime,
                "STOP", state, "NOT_REPORTED");
        LAST_CUSTOM_REQUEST.put(villager.getUUID(), request);
        boolean changed = previous == null
                || !previous.owner.equals(resolvedOwner)
                || !"STOP".equals(previous.kind)
                || !previous.state.equals(state);
        if (!changed) {
            return request;
        }
        try {
            writeEvent("STOP_REQUEST", null, "tick=" + gameTime
                    + " villager=" + villager.getUUID()
                    + " owner=" + resolvedOwner
                    + " state=" + state);
        } catch (IOException exception) {
            VillagerPanic.LOGGER.error("Could not write STOP_REQUEST", exception);
        }
        return request;
    }

    /**
     * Picks the likely movement owner in order: a custom request no more than two ticks old, then
     * a brain walk target labelled by activity keyword, then a panic state with no recent request,
     * then vanilla or idle. For example, a request at tick 100 still counts at tick 102 but not at
     * 103. The keyword checks run WORK, then REST, then MEET, so an activity name containing more
     * than one uses the first match.
     */
    private static String inferMovementOwner(
            VillagerPanicData data,
            NavigationRequest request,
            long gameTime,
            String activity,
            String walkTarget,
            String jobSite,
            String home,
            String meetingPoint) {
        if (request != null && gameTime - request.tick <= 2L) {
            return ("STOP".equals(request.kind) ? "CUSTOM_STOP:" : "CUSTOM:") + request.owner;
        }
        if (!"NONE".equals(walkTarget)) {
            String normalized = activity.toUpperCase(Locale.ROOT);
            if (normalized.contains("WORK")) {
                return "VANILLA_BRAIN:JOB_SITE:" + activity;
            }
            if (normalized.contains("REST")) {
                return "VANILLA_BRAIN:HOME:" + activity;
            }
            if (normalized.contains("MEET")) {
                return "VANILLA_BRAIN:MEETING_POINT:" + activity;
            }
            return "VANILLA_BRAIN:" + activity;
        }
        if (data != null && data.isPanicking()) {
            return "PANIC_STATE_NO_RECENT_REQUEST";
        }
        return "VANILLA_OR_IDLE:" + activity;
    }

    /**
     * Villagers with no registry entry report CALM.
     */
    private static String panicState(Villager villager) {
        return VillagerPanicRegistry.get(villager)
                .map(data -> data.getState().name())
                .orElse(PanicState.CALM.name());
    }

    /**
     * Reuses a probe computed fewer than five ticks earlier: one made at tick 100 serves ticks 101
     * to 104 and is rebuilt at 105. The interior checks run only while panicking, and an exception
     * from them is stored as "ERROR:" plus its class name in both fields instead of ending the
     * sample. The door state reads the villager's used door, or "NONE" when there is none.
     */
    private static EnvironmentProbe environmentProbe(
            Villager villager, ServerLevel level, VillagerPanicData data, long gameTime) {
        UUID id = villager.getUUID();
        EnvironmentProbe cached = LAST_ENVIRONMENT.get(id);
        if (cached != null && gameTime - cached.tick < 5L) {
            return cached;
        }

        BlockPos current = villager.blockPosition();
        BlockPos door = data == null ? null : data.getUsedDoor();
        String safe = "NOT_PANICKING";
        String enclosed = "NOT_PANICKING";
        if (data != null && data.isPanicking()) {
            try {
                safe = Boolean.toString(ShelterTargetFinder.isSafeInteriorPosition(
                        level, villager, current));
                enclosed = Boolean.toString(ShelterTargetFinder.isEnclosedInterior(
                        level, villager, current));
            } catch (Exception exception) {
                safe = "ERROR:" + exception.getClass().getSimpleName();
                enclosed = safe;
            }
        }
        EnvironmentProbe probe = new EnvironmentProbe(safe, enclosed,
                level.getBlockState(current).toString(),
                level.getBlockState(current.above()).toString(),
                door == null ? "NONE" : level.getBlockState(door).toString(), gameTime);
        LAST_ENVIRONMENT.put(id, probe);
        return probe;
    }

    /**
     * Reads the goal selector through reflection. It tries a method that returns the running goals
     * as a stream first, then falls back to scanning available goals and asking each whether it is
     * running. Both routes stop at 32 names joined with "|". If neither method returns a usable
     * value, the result is "UNAVAILABLE" or the raw result's text.
     */
    private static String runningGoals(Villager villager) {
        Object selector = readField(villager, "goalSelector");
        if (selector == null) {
            return "UNAVAILABLE";
        }
        Object result = invokeDeclared(selector, "getRunningGoals");
        if (result instanceof Stream<?> stream) {
            // The try-with-resources closes the stream returned by the reflective call once its
            // names are collected.
            try (Stream<?> ignored = stream) {
                String goals = stream
                        .limit(32)
                        .map(VillagerPanicDebugRecorder::goalName)
                        .collect(Collectors.joining("|"));
                return goals.isEmpty() ? "NONE" : goals;
            }
        }
        Object available = invokeDeclared(selector, "getAvailableGoals");
        if (available instanceof Iterable<?> iterable) {
            List<String> goals = new ArrayList<>();
            for (Object wrappedGoal : iterable) {
                if (goals.size() >= 32) {
                    break;
                }
                Object running = invokeDeclared(wrappedGoal, "isRunning");
                if (Boolean.TRUE.equals(running)) {
                    goals.add(goalName(wrappedGoal));
                }
            }
            return goals.isEmpty() ? "NONE" : String.join("|", goals);
        }
        return result == null ? "UNAVAILABLE" : result.toString();
    }

    /**
     * Uses the inner goal's class name when getGoal is reachable, otherwise the class name of the
     * object passed in.
     */
    private static String goalName(Object wrappedGoal) {
        if (wrappedGoal == null) {
            return "NONE";
        }
        Object goal = invokeDeclared(wrappedGoal, "getGoal");
        return goal == null ? wrappedGoal.getClass().getSimpleName()
                : goal.getClass().getSimpleName();
    }

    /**
     * Searches the runtime class and then each superclass for a declared no-argument method with
     * the given name, making it accessible. Any reflective failure, including an exception thrown
     * inside the method, moves the search to the superclass, and null comes back when every level
     * fails.
     */
    private static Object invokeDeclared(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Walks up the class hierarchy the same way; the first class that declares the field wins, so
     * a subclass field hides a superclass field of the same name.
     */
    private static Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (ReflectiveOperationException ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns "NONE" for an absent memory and "ERROR:" plus the exception class name when the
     * brain refuses the memory type.
     */
    private static String memory(Villager villager, MemoryModuleType<?> type) {
        try {
            Optional<?> value = villager.getBrain().getMemory(type);
            return stableMemoryValue(value.orElse(null));
        } catch (Exception exception) {
            return "ERROR:" + exception.getClass().getSimpleName();
        }
    }

    /**
     * WalkTarget values are detected by simple class name and rebuilt from the tracked position,
     * speed and close-enough distance. The block position is preferred, with the exact position as
     * fallback. This keeps the text equal between ticks when the target has not changed, so the
     * walk-target change event fires only on real changes.
     */
    private static String stableMemoryValue(Object memoryValue) {
        if (memoryValue == null) {
            return "NONE";
        }
        if ("WalkTarget".equals(memoryValue.getClass().getSimpleName())) {
            Object tracker = invokeDeclared(memoryValue, "getTarget");
            Object speed = invokeDeclared(memoryValue, "getSpeedModifier");
            Object closeEnough = invokeDeclared(memoryValue, "getCloseEnoughDist");
            Object blockPosition = invokeDeclared(tracker, "currentBlockPosition");
            if (blockPosition == null) {
                blockPosition = invokeDeclared(tracker, "currentPosition");
            }
            return "WalkTarget{target=" + stableObject(blockPosition)
                    + ",speed=" + stableObject(speed)
                    + ",close=" + stableObject(closeEnough) + "}";
        }
        return stableObject(memoryValue);
    }

    /**
     * Replaces a default identity string, where the text before '@' contains the full class name,
     * with the simple class name. Without this, identity hashes that differ would trigger change
     * events on every tick.
     */
    private static String stableObject(Object value) {
        if (value == null) {
            return "NONE";
        }
        String text = value.toString();
        int identityMarker = text.indexOf('@');
        if (identityMarker > 0 && text.substring(0, identityMarker)
                .contains(value.getClass().getName())) {
            return value.getClass().getSimpleName();
        }
        return text;
    }

    /**
     * A missing field or one that is not a Boolean reads as false.
     */
    private static boolean readBooleanField(Object target, String fieldName) {
        Object value = readField(target, fieldName);
        return value instanceof Boolean bool && bool;
    }

    /**
     * Unlike invokeDeclared, this uses getMethod, so only public methods, inherited ones included,
     * are found; any failure becomes "UNAVAILABLE" and a null return becomes "NONE".
     */
    private static String invokeString(Object target, String methodName) {
        if (target == null) {
            return "NONE";
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value == null ? "NONE" : value.toString();
        } catch (Exception exception) {
            return "UNAVAILABLE";
        }
    }

    /**
     * Tries getNextNodePos first and falls back to getNextNode only when that call is unavailable.
     */
    private static String pathNextNode(net.minecraft.world.level.pathfinder.Path path) {
        if (path == null) {
            return "NONE";
        }
        String value = pathValue(path, "getNextNodePos");
        if (!"UNAVAILABLE".equals(value)) {
            return value;
        }
        return pathValue(path, "getNextNode");
    }

    private static String pathValue(net.minecraft.world.level.pathfinder.Path path, String methodName) {
        if (path == null) {
            return "NONE";
        }
        return invokeString(path, methodName);
    }

    /**
     * Returns -1 for no path, a failed call or a non-numeric result; detectEvents relies on -1 to
     * skip its path-stall check.
     */
    private static int pathInt(net.minecraft.world.level.pathfinder.Path path, String methodName) {
        if (path == null) {
            return -1;
        }
        try {
            Method method = path.getClass().getMethod(methodName);
            Object value = method.invoke(path);
            return value instanceof Number number ? number.intValue() : -1;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Counts the UTF-8 length of the line plus one byte for the line break toward the size limit.
     */
    private static void writeTrace(String line) throws IOException {
        if (!enabled || traceWriter == null) {
            return;
        }
        traceWriter.write(line);
        traceWriter.newLine();
        totalBytes += line.getBytes(StandardCharsets.UTF_8).length + 1L;
    }

    /**
     * Gated only on the writer being open, not on enabled, so stop can still write SESSION_STOP.
     * Each line is an ISO instant, the bracketed type, a summary of the sample when one is given,
     * then the details. Line breaks in text are replaced with spaces so each event stays on one
     * line.
     */
    private static void writeEvent(String type, VillagerSample sample, String details)
            throws IOException {
        if (eventWriter == null) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(Instant.now()).append(" [").append(type).append("] ");
        if (sample != null) {
            line.append("tick=").append(sample.tick)
                    .append(" villager=").append(sample.uuid)
                    .append(" name=").append(singleLine(sample.name))
                    .append(" pos=").append(formatPosition(sample))
                    .append(" state=").append(sample.state)
                    .append(" shelter=").append(sample.shelterPhase)
                    .append(" navDone=").append(sample.navigationDone)
                    .append(" owner=").append(sample.movementOwner)
                    .append(" retries=").append(sample.retryCount)
                    .append(" ");
        }
        line.append(details == null ? "" : singleLine(details));
        String text = line.toString();
        eventWriter.write(text);
        eventWriter.newLine();
        totalBytes += text.getBytes(StandardCharsets.UTF_8).length + 1L;
    }

    private static void flushWriters() throws IOException {
        if (eventWriter != null) {
            eventWriter.flush();
        }
        if (traceWriter != null) {
            traceWriter.flush();
        }
    }

    /**
     * The two closes are wrapped separately so a failure on the event writer still closes the
     * trace writer, and both fields are nulled even when a close fails.
     */
    private static void closeWriters() {
        try {
            if (eventWriter != null) {
                eventWriter.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (traceWriter != null) {
                traceWriter.close();
            }
        } catch (IOException ignored) {
        }
        eventWriter = null;
        traceWriter = null;
    }

    /**
     * A tick of zero or less means the value was never set and yields -1; a tick later than
     * gameTime is clamped to 0. For example, gameTime 500 with tick 480 gives 20.
     */
    private static long age(long gameTime, long tick) {
        return tick <= 0L ? -1L : Math.max(0L, gameTime - tick);
    }

    private static double distanceSquared(VillagerSample first, VillagerSample second) {
        double dx = first.x - second.x;
        double dy = first.y - second.y;
        double dz = first.z - second.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Measures from the block's centre by adding 0.5 to its X and Z, ignoring height.
     */
    private static double horizontalDistanceSquared(VillagerSample sample, BlockPos pos) {
        double dx = sample.x - (pos.getX() + 0.5D);
        double dz = sample.z - (pos.getZ() + 0.5D);
        return dx * dx + dz * dz;
    }

    /**
     * Compares state names as strings because snapshots store the enum name, not the enum.
     */
    private static boolean isHiding(String state) {
        return "HIDING".equals(state)
                || "LOCKDOWN_HIDING".equals(state)
                || "SHOCKED".equals(state)
                || "LOCKDOWN_SHOCKED".equals(state)
                || "CORNERED".equals(state)
                || "LOCKDOWN_CORNERED".equals(state);
    }

    private static boolean isPreLockdownProtectedPhase(String state) {
        return "HIDING".equals(state)
                || "SHOCKED".equals(state)
                || "CORNERED".equals(state)
                || "BRAVE_HOUSE_RETALIATING".equals(state)
                || "BRAVE_GUARDED".equals(state);
    }

    /**
     * Treats two nulls as equal and a null against a position as different.
     */
    private static boolean same(BlockPos first, BlockPos second) {
        return first == second || first != null && first.equals(second);
    }

    /**
     * Returns null when no session directory or stamp exists. The archive overwrites any earlier
     * zip with the same stamp and holds the event log first, then every trace part in the order it
     * was opened; files that no longer exist are skipped.
     */
    private static Path createBundle() throws IOException {
        if (debugDirectory == null || sessionStamp == null) {
            return null;
        }
        Path zipPath = debugDirectory.resolve("vp-debug-" + sessionStamp + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipPath,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE), StandardCharsets.UTF_8)) {
            addToZip(zip, eventPath);
            for (Path path : TRACE_PATHS) {
                addToZip(zip, path);
            }
        }
        return zipPath;
    }

    /**
     * Entries are named by file name only, so the archive has a flat layout.
     */
    private static void addToZip(ZipOutputStream zip, Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            return;
        }
        zip.putNextEntry(new ZipEntry(path.getFileName().toString()));
        Files.copy(path, zip);
        zip.closeEntry();
    }

    /**
     * Shows the path relative to the game directory when possible and falls back to the full path
     * when relativize throws.
     */
    private static String relativePath(Path path) {
        if (path == null) {
            return "unknown";
        }
        try {
            return FMLPaths.GAMEDIR.get().relativize(path).toString();
        } catch (Exception ignored) {
            return path.toString();
        }
    }

    private static String pos(BlockPos pos) {
        if (pos == null) {
            return "NONE";
        }
        return "(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")";
    }

    private static String formatPosition(VillagerSample sample) {
        return "(" + format(sample.x) + "," + format(sample.y) + "," + format(sample.z) + ")";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale; 1.23456 becomes
     * "1.235".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String singleLine(String value) {
        return value == null ? "NONE" : value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * The backslash is escaped first so the backslashes added for quotes and line breaks are not
     * doubled; only backslash, double quote, line feed and carriage return are escaped.
     */
    private static String json(String value) {
        if (value == null) {
            return "null";
        }
        return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r") + "\"";
    }

    private static String blockJson(BlockPos pos) {
        return pos == null ? "null" : "{\"x\":" + pos.getX()
                + ",\"y\":" + pos.getY() + ",\"z\":" + pos.getZ() + "}";
    }

    private static String transitionDetails(StateTransitionObservation observation) {
        return "tick=" + observation.gameTime
                + " villager=" + observation.villagerId
                + " requester=" + observation.requester
                + " reason=" + observation.reason
                + " previous=" + stateName(observation.previousState)
                + " requested=" + stateName(observation.requestedState)
                + " applied=" + stateName(observation.appliedState)
                + " trigger=" + triggerName(observation.trigger)
                + " lockdownBefore=" + observation.lockdownBefore
                + " lockdownAfter=" + observation.lockdownAfter
                + " commitResult=" + observation.commitResult;
    }

    /**
     * The age is measured against the sample's tick, so it shows how many ticks before this sample
     * the transition was observed.
     */
    private static String stateTransitionJson(
            StateTransitionObservation observation, long gameTime) {
        if (observation == null) {
            return "null";
        }
        return "{\"age\":" + age(gameTime, observation.gameTime)
                + ",\"gameTime\":" + observation.gameTime
                + ",\"villager\":" + json(observation.villagerId.toString())
                + ",\"requester\":" + json(observation.requester)
                + ",\"reason\":" + json(observation.reason)
                + ",\"previousState\":" + json(stateName(observation.previousState))
                + ",\"requestedState\":" + json(stateName(observation.requestedState))
                + ",\"appliedState\":" + json(stateName(observation.appliedState))
                + ",\"trigger\":" + json(triggerName(observation.trigger))
                + ",\"lockdownBefore\":" + observation.lockdownBefore
                + ",\"lockdownAfter\":" + observation.lockdownAfter
                + ",\"commitResult\":" + json(observation.commitResult)
                + "}";
    }

    private static String childPhaseCommitDetails(
            ChildPhaseCommitObservation observation) {
        return "tick=" + observation.gameTime
                + " child=" + (observation.childId == null ? "NONE" : observation.childId)
                + " operation=" + observation.operation
                + " requester=" + observation.requester
                + " reason=" + observation.reason
                + " previous=" + childPhaseName(observation.previousPhase)
                + " previousEntryPresent=" + observation.previousEntryPresent
                + " requested=" + childPhaseName(observation.requestedPhase)
                + " applied=" + childPhaseName(observation.appliedPhase)
                + " appliedEntryPresent=" + observation.appliedEntryPresent
                + " guardian=" + (observation.guardianId == null ? "NONE" : observation.guardianId)
                + " bonded=" + observation.bonded
                + " guardianLost=" + observation.guardianLost
                + " loneFrozen=" + observation.loneFrozen
                + " followTarget=" + pos(observation.followTarget)
                + " affectedEntryCount=" + observation.affectedEntryCount
                + " commitResult=" + observation.commitResult;
    }

    private static String childPhaseCommitJson(
            ChildPhaseCommitObservation observation, long gameTime) {
        if (observation == null) {
            return "null";
        }
        return "{\"age\":" + age(gameTime, observation.gameTime)
                + ",\"gameTime\":" + observation.gameTime
                + ",\"child\":" + (observation.childId == null
                        ? "null" : json(observation.childId.toString()))
                + ",\"operation\":" + json(observation.operation)
                + ",\"requester\":" + json(observation.requester)
                + ",\"reason\":" + json(observation.reason)
                + ",\"previousPhase\":" + json(childPhaseName(observation.previousPhase))
                + ",\"previousEntryPresent\":" + observation.previousEntryPresent
                + ",\"requestedPhase\":" + json(childPhaseName(observation.requestedPhase))
                + ",\"appliedPhase\":" + json(childPhaseName(observation.appliedPhase))
                + ",\"appliedEntryPresent\":" + observation.appliedEntryPresent
                + ",\"guardian\":" + (observation.guardianId == null
                        ? "null" : json(observation.guardianId.toString()))
                + ",\"bonded\":" + observation.bonded
                + ",\"guardianLost\":" + observation.guardianLost
                + ",\"loneFrozen\":" + observation.loneFrozen
                + ",\"followTarget\":" + blockJson(observation.followTarget)
                + ",\"affectedEntryCount\":" + observation.affectedEntryCount
                + ",\"commitResult\":" + json(observation.commitResult)
                + "}";
    }

    private static String childHidingRetentionDetails(
            ChildHidingRetentionObservation observation) {
        return "tick=" + observation.gameTime
                + " child=" + observation.childId
                + " guardian=" + observation.guardianId
                + " firstFailure=" + observation.firstFailure
                + " failedPredicates=" + observation.failedPredicates
                + " acceptedPosition=" + pos(observation.acceptedPosition)
                + " childPosition=" + pos(observation.childPosition)
                + " guardianPosition=" + pos(observation.guardianPosition)
                + " details=" + observation.predicateDetails;
    }

    /**
     * The result is RETAINED when the first failure text is "RETAINED" and REJECTED otherwise.
     */
    private static String childHidingRetentionJson(
            ChildHidingRetentionObservation observation, long gameTime) {
        if (observation == null) {
            return "null";
        }
        return "{\"age\":" + age(gameTime, observation.gameTime)
                + ",\"gameTime\":" + observation.gameTime
                + ",\"result\":" + json("RETAINED".equals(observation.firstFailure)
                        ? "RETAINED" : "REJECTED")
                + ",\"firstFailure\":" + json(observation.firstFailure)
                + ",\"failedPredicates\":" + json(observation.failedPredicates)
                + ",\"acceptedPosition\":" + blockJson(observation.acceptedPosition)
                + ",\"childPosition\":" + blockJson(observation.childPosition)
                + ",\"guardianPosition\":" + blockJson(observation.guardianPosition)
                + ",\"guardian\":" + json(observation.guardianId.toString())
                + ",\"details\":" + json(observation.predicateDetails)
                + "}";
    }

    private static String childPhaseName(CowardChildDependency.ChildPhase phase) {
        return phase == null ? "NONE" : phase.name();
    }

    private static String stateName(PanicState state) {
        return state == null ? "NONE" : state.name();
    }

    private static String triggerName(VillagerPanicData.Trigger trigger) {
        return trigger == null ? "NONE" : trigger.name();
    }

    /**
     * Writes one JSON object per operation recorded in the group, in the order the operations were
     * first requested that tick, since the map keeps insertion order.
     */
    private static String directControlJson(
            DirectControlObservation observation, long gameTime) {
        if (observation == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder("{\"age\":")
                .append(age(gameTime, observation.tick))
                .append(",\"operations\":{");
        boolean first = true;
        for (Map.Entry<String, DirectControlRequest> entry : observation.requests.entrySet()) {
            if (!first) {
                result.append(',');
            }
            first = false;
            DirectControlRequest request = entry.getValue();
            result.append(json(entry.getKey()))
                    .append(":{\"route\":").append(json(request.executionRoute))
                    .append(",\"owner\":").append(json(request.owner))
                    .append(",\"requestCount\":").append(request.requestCount)
                    .append(",\"details\":").append(json(request.details))
                    .append(",\"speed\":").append(request.speed)
                    .append(",\"physicalResult\":").append(json(request.physicalResult))
                    .append('}');
        }
        return result.append("}}").toString();
    }

    /**
     * Move-control requests report the MOVE_CONTROL route, and every other kind, including STOP
     * and entity moves, reports NAVIGATION; "NONE" means no request was recorded.
     */
    private static String customExecutionRoute(String requestKind) {
        if ("NONE".equals(requestKind)) {
            return "NONE";
        }
        return "MOVE_CONTROL".equals(requestKind) ? "MOVE_CONTROL" : "NAVIGATION";
    }

    private record StateTransitionObservation(
            UUID villagerId,
            PanicState previousState,
            PanicState requestedState,
            PanicState appliedState,
            long gameTime,
            String requester,
            String reason,
            VillagerPanicData.Trigger trigger,
            boolean lockdownBefore,
            boolean lockdownAfter,
            String commitResult) {
        /**
         * Compares every field except villagerId and gameTime, so the same attempt repeated on a
         * later tick counts as a duplicate.
         */
        private boolean sameAttempt(StateTransitionObservation other) {
            return previousState == other.previousState
                    && requestedState == other.requestedState
                    && appliedState == other.appliedState
                    && Objects.equals(requester, other.requester)
                    && Objects.equals(reason, other.reason)
                    && trigger == other.trigger
                    && lockdownBefore == other.lockdownBefore
                    && lockdownAfter == other.lockdownAfter
                    && Objects.equals(commitResult, other.commitResult);
        }
    }

    private record ChildPhaseCommitObservation(
            UUID childId,
            CowardChildDependency.ChildPhase previousPhase,
            CowardChildDependency.ChildPhase requestedPhase,
            CowardChildDependency.ChildPhase appliedPhase,
            String operation,
            long gameTime,
            String requester,
            String reason,
            UUID guardianId,
            boolean bonded,
            boolean guardianLost,
            boolean loneFrozen,
            BlockPos followTarget,
            boolean previousEntryPresent,
            boolean appliedEntryPresent,
            int affectedEntryCount,
            String commitResult) {
        /**
         * Compares every field except childId, gameTime and followTarget, so a change of follow
         * target on its own does not cause a new log line.
         */
        private boolean sameAttempt(ChildPhaseCommitObservation other) {
            return previousPhase == other.previousPhase
                    && requestedPhase == other.requestedPhase
                    && appliedPhase == other.appliedPhase
                    && Objects.equals(operation, other.operation)
                    && Objects.equals(requester, other.requester)
                    && Objects.equals(reason, other.reason)
                    && Objects.equals(guardianId, other.guardianId)
                    && bonded == other.bonded
                    && guardianLost == other.guardianLost
                    && loneFrozen == other.loneFrozen
                    && previousEntryPresent == other.previousEntryPresent
                    && appliedEntryPresent == other.appliedEntryPresent
                    && affectedEntryCount == other.affectedEntryCount
                    && Objects.equals(commitResult, other.commitResult);
        }
    }

    /**
     * The caller stores immutable copies of the positions, so later changes to the entities do not
     * alter what was recorded.
     */
    private record ChildHidingRetentionObservation(
            UUID childId,
            UUID guardianId,
            long gameTime,
            String firstFailure,
            String failedPredicates,
            String predicateDetails,
            BlockPos acceptedPosition,
            BlockPos childPosition,
            BlockPos guardianPosition) {
    }

    /**
     * The tick is when the probe was computed; it drives the five-tick cache and the
     * environmentProbeAge in the trace.
     */
    private record EnvironmentProbe(
            String safeInterior,
            String enclosedInterior,
            String currentBlockState,
            String headBlockState,
            String doorState,
            long tick) {
    }

    /**
     * physicalResult stays "NOT_REPORTED" until the wrapping method finishes its gateway call.
     * Because the same instance sits in LAST_CUSTOM_REQUEST, that update appears in later
     * snapshots.
     */
    private static final class NavigationRequest {
        private final String owner;
        private final BlockPos target;
        private final double speed;
        private final long tick;
        private final String kind;
        private final String state;
        private String physicalResult;

        private NavigationRequest(
                String owner,
                BlockPos target,
                double speed,
                long tick,
                String kind,
                String state,
                String physicalResult) {
            this.owner = owner;
            this.target = target;
            this.speed = speed;
            this.tick = tick;
            this.kind = kind;
            this.state = state;
            this.physicalResult = physicalResult;
        }
    }

    /**
     * One group per villager per game tick, keyed by operation name.
     */
    private static final class DirectControlObservation {
        private final long tick;
        private final Map<String, DirectControlRequest> requests = new LinkedHashMap<>();

        private DirectControlObservation(long tick) {
            this.tick = tick;
        }
    }

    /**
     * physicalResult changes from "NOT_REPORTED" to "COMPLETED" after the gateway call returns.
     */
    private static final class DirectControlRequest {
        private final String owner;
        private final String executionRoute;
        private final String details;
        private final double speed;
        private final int requestCount;
        private String physicalResult;

        private DirectControlRequest(
                String owner,
                String executionRoute,
                String details,
                double speed,
                int requestCount,
                String physicalResult) {
            this.owner = owner;
            this.executionRoute = executionRoute;
            this.details = details;
            this.speed = speed;
            this.requestCount = requestCount;
            this.physicalResult = physicalResult;
        }
    }

    /**
     * Snapshot of one villager at one tick. Every field is fixed at construction except
     * stationaryTicks and previousTarget, which detectEvents fills in after comparing with the
     * previous snapshot.
     */
    private static final class VillagerSample {
        private final String realTime;
        private final long tick;
        private final UUID uuid;
        private final String name;
        private final String profession;
        private final boolean baby;
        private final String dimension;
        private final double x;
        private final double y;
        private final double z;
        private final double vx;
        private final double vy;
        private final double vz;
        private final boolean onGround;
        private final boolean horizontalCollision;
        private final boolean verticalCollision;
        private final boolean tracked;
        private final String state;
        private final String trigger;
        private final boolean lockdown;
        private final String targetType;
        private final BlockPos target;
        private final String shelterPhase;
        private final BlockPos originalShelter;
        private final int recoveryAttempt;
        private final boolean pathCanReach;
        private final BlockPos rejectedTarget;
        private final BlockPos usedDoor;
        private final BlockPos cornerRetreat;
        private final int retryCount;
        private final int rediscoveryCount;
        private final long stateAge;
        private final long progressAge;
        private final long actualMovementAge;
        private final boolean hasFledBefore;
        private final boolean navigationDone;
        private final String pathTarget;
        private final String pathNextNode;
        private final int pathIndex;
        private final int pathNodes;
        private final String pathReachable;
        private final String movementOwner;
        private final String runningGoals;
        private final String customOwner;
        private final BlockPos customTarget;
        private final double customSpeed;
        private final long customRequestAge;
        private final String customRequestKind;
        private final String customPhysicalResult;
        private final DirectControlObservation directControl;
        private final StateTransitionObservation stateTransition;
        private final ChildPhaseCommitObservation childPhaseCommit;
        private final String activeActivity;
        private final String walkTarget;
        private final String lookTarget;
        private final String jobSite;
        private final String home;
        private final String meetingPoint;
        private final String safeInterior;
        private final String enclosedInterior;
        private final String currentBlockState;
        private final String headBlockState;
        private final String doorState;
        private final long environmentProbeAge;
        private final String childDependency;
        private final double ownerDistance;
        private final boolean ownerVisible;
        /**
         * Consecutive samples with almost no movement, carried forward from the previous snapshot.
         */
        private long stationaryTicks;
        /**
         * Last different target before the current one, kept so an A -> B -> A pattern can be
         * detected.
         */
        private BlockPos previousTarget;

        private VillagerSample(
                String realTime,
                long tick,
                UUID uuid,
                String name,
                String profession,
                boolean baby,
                String dimension,
                double x,
                double y,
                double z,
                double vx,
                double vy,
                double vz,
                boolean onGround,
                boolean horizontalCollision,
                boolean verticalCollision,
                boolean tracked,
                String state,
                String trigger,
                boolean lockdown,
                String targetType,
                BlockPos target,
                String shelterPhase,
                BlockPos originalShelter,
                int recoveryAttempt,
                boolean pathCanReach,
                BlockPos rejectedTarget,
                BlockPos usedDoor,
                BlockPos cornerRetreat,
                int retryCount,
                int rediscoveryCount,
                long stateAge,
                long progressAge,
                long actualMovementAge,
                boolean hasFledBefore,
                boolean navigationDone,
                String pathTarget,
                String pathNextNode,
                int pathIndex,
                int pathNodes,
                String pathReachable,
                String movementOwner,
                String runningGoals,
                String customOwner,
                BlockPos customTarget,
                double customSpeed,
                long customRequestAge,
                String customRequestKind,
                String customPhysicalResult,
                DirectControlObservation directControl,
                StateTransitionObservation stateTransition,
                ChildPhaseCommitObservation childPhaseCommit,
                String activeActivity,
                String walkTarget,
                String lookTarget,
                String jobSite,
                String home,
                String meetingPoint,
                String safeInterior,
                String enclosedInterior,
                String currentBlockState,
                String headBlockState,
                String doorState,
                long environmentProbeAge,
                String childDependency,
                double ownerDistance,
                boolean ownerVisible) {
            this.realTime = realTime;
            this.tick = tick;
            this.uuid = uuid;
            this.name = name;
            this.profession = profession;
            this.baby = baby;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.onGround = onGround;
            this.horizontalCollision = horizontalCollision;
            this.verticalCollision = verticalCollision;
            this.tracked = tracked;
            this.state = state;
            this.trigger = trigger;
            this.lockdown = lockdown;
            this.targetType = targetType;
            this.target = target;
            this.shelterPhase = shelterPhase;
            this.originalShelter = originalShelter;
            this.recoveryAttempt = recoveryAttempt;
            this.pathCanReach = pathCanReach;
            this.rejectedTarget = rejectedTarget;
            this.usedDoor = usedDoor;
            this.cornerRetreat = cornerRetreat;
            this.retryCount = retryCount;
            this.rediscoveryCount = rediscoveryCount;
            this.stateAge = stateAge;
            this.progressAge = progressAge;
            this.actualMovementAge = actualMovementAge;
            this.hasFledBefore = hasFledBefore;
            this.navigationDone = navigationDone;
            this.pathTarget = pathTarget;
            this.pathNextNode = pathNextNode;
            this.pathIndex = pathIndex;
            this.pathNodes = pathNodes;
            this.pathReachable = pathReachable;
            this.movementOwner = movementOwner;
            this.runningGoals = runningGoals;
            this.customOwner = customOwner;
            this.customTarget = customTarget;
            this.customSpeed = customSpeed;
            this.customRequestAge = customRequestAge;
            this.customRequestKind = customRequestKind;
            this.customPhysicalResult = customPhysicalResult;
            this.directControl = directControl;
            this.stateTransition = stateTransition;
            this.childPhaseCommit = childPhaseCommit;
            this.activeActivity = activeActivity;
            this.walkTarget = walkTarget;
            this.lookTarget = lookTarget;
            this.jobSite = jobSite;
            this.home = home;
            this.meetingPoint = meetingPoint;
            this.safeInterior = safeInterior;
            this.enclosedInterior = enclosedInterior;
            this.currentBlockState = currentBlockState;
            this.headBlockState = headBlockState;
            this.doorState = doorState;
            this.environmentProbeAge = environmentProbeAge;
            this.childDependency = childDependency;
            this.ownerDistance = ownerDistance;
            this.ownerVisible = ownerVisible;
        }

        /**
         * Builds one JSON object on a single line in fixed field order. The hiding-retention entry
         * is read from the map when this runs rather than stored in the snapshot, and the custom
         * execution route is derived from the request kind.
         */
        private String toJson() {
            return "{\"realTime\":" + json(realTime)
                    + ",\"tick\":" + tick
                    + ",\"uuid\":" + json(uuid.toString())
                    + ",\"name\":" + json(name)
                    + ",\"profession\":" + json(profession)
                    + ",\"baby\":" + baby
                    + ",\"dimension\":" + json(dimension)
                    + ",\"position\":{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}"
                    + ",\"velocity\":{\"x\":" + vx + ",\"y\":" + vy + ",\"z\":" + vz + "}"
                    + ",\"onGround\":" + onGround
                    + ",\"horizontalCollision\":" + horizontalCollision
                    + ",\"verticalCollision\":" + verticalCollision
                    + ",\"tracked\":" + tracked
                    + ",\"state\":" + json(state)
                    + ",\"trigger\":" + json(trigger)
                    + ",\"lockdown\":" + lockdown
                    + ",\"targetType\":" + json(targetType)
                    + ",\"target\":" + blockJson(target)
                    + ",\"shelterPhase\":" + json(shelterPhase)
                    + ",\"originalShelter\":" + blockJson(originalShelter)
                    + ",\"recoveryAttempt\":" + recoveryAttempt
                    + ",\"pathCanReach\":" + pathCanReach
                    + ",\"rejectedTarget\":" + blockJson(rejectedTarget)
                    + ",\"usedDoor\":" + blockJson(usedDoor)
                    + ",\"cornerRetreat\":" + blockJson(cornerRetreat)
                    + ",\"retryCount\":" + retryCount
                    + ",\"rediscoveryCount\":" + rediscoveryCount
                    + ",\"stateAge\":" + stateAge
                    + ",\"progressAge\":" + progressAge
                    + ",\"actualMovementAge\":" + actualMovementAge
                    + ",\"hasFledBefore\":" + hasFledBefore
                    + ",\"navigationDone\":" + navigationDone
                    + ",\"pathTarget\":" + json(pathTarget)
                    + ",\"pathNextNode\":" + json(pathNextNode)
                    + ",\"pathIndex\":" + pathIndex
                    + ",\"pathNodes\":" + pathNodes
                    + ",\"pathReachable\":" + json(pathReachable)
                    + ",\"movementOwner\":" + json(movementOwner)
                    + ",\"runningGoals\":" + json(runningGoals)
                    + ",\"customOwner\":" + json(customOwner)
                    + ",\"customTarget\":" + blockJson(customTarget)
                    + ",\"customSpeed\":" + customSpeed
                    + ",\"customRequestAge\":" + customRequestAge
                    + ",\"customRequestKind\":" + json(customRequestKind)
                    + ",\"customExecutionRoute\":" + json(customExecutionRoute(customRequestKind))
                    + ",\"customPhysicalResult\":" + json(customPhysicalResult)
                    + ",\"directControl\":" + directControlJson(directControl, tick)
                    + ",\"transition\":" + stateTransitionJson(stateTransition, tick)
                    + ",\"childPhaseCommit\":" + childPhaseCommitJson(childPhaseCommit, tick)
                    + ",\"childHidingRetention\":" + childHidingRetentionJson(
                            LAST_CHILD_HIDING_RETENTION.get(uuid), tick)
                    + ",\"brainActivity\":" + json(activeActivity)
                    + ",\"walkTarget\":" + json(walkTarget)
                    + ",\"lookTarget\":" + json(lookTarget)
                    + ",\"jobSite\":" + json(jobSite)
                    + ",\"home\":" + json(home)
                    + ",\"meetingPoint\":" + json(meetingPoint)
                    + ",\"safeInterior\":" + json(safeInterior)
                    + ",\"enclosedInterior\":" + json(enclosedInterior)
                    + ",\"currentBlockState\":" + json(currentBlockState)
                    + ",\"headBlockState\":" + json(headBlockState)
                    + ",\"doorState\":" + json(doorState)
                    + ",\"environmentProbeAge\":" + environmentProbeAge
                    + ",\"childDependency\":" + json(childDependency)
                    + ",\"debugOwnerDistance\":" + ownerDistance
                    + ",\"debugOwnerVisible\":" + ownerVisible
                    + ",\"stationaryTicks\":" + stationaryTicks
                    + "}";
        }
    }
}
