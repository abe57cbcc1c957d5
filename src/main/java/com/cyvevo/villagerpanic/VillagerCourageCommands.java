/*
 * Registers operator-only commands that act on the living villager nearest the calling player. One
 * command reads or overwrites the villager's courage type, and another prints a multi-line dump of
 * its panic, shelter, threat and movement state. Each handler finds its target through
 * findNearestVillager, replies with success or failure text, and returns 1 or 0 as the command
 * result. The format helpers turn null positions, unset ticks and endless durations into readable
 * markers.
 */
package com.cyvevo.villagerpanic;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Debug commands for inspecting and setting villager courage and inspecting panic state.
 */
@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerCourageCommands {
    /**
     * Half-extent of the cube searched around the player's bounding box. The failure messages
     * quote the same distance as text.
     */
    private static final double COMMAND_TARGET_RADIUS = 16.0D;

    private VillagerCourageCommands() {
    }

    /**
     * Builds the command tree villagerpanic courage inspect, villagerpanic courage set
     * coward|steady|brave, and villagerpanic state inspect. The root requirement of permission
     * level 2 and a player source applies to every branch.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("villagerpanic")
                .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("courage")
                        .then(Commands.literal("inspect")
                                .executes(context -> inspect(context.getSource())))
                        .then(Commands.literal("set")
                                .then(Commands.literal("coward")
                                        .executes(context -> set(context.getSource(), VillagerCourageData.CourageType.COWARD)))
                                .then(Commands.literal("steady")
                                        .executes(context -> set(context.getSource(), VillagerCourageData.CourageType.STEADY)))
                                .then(Commands.literal("brave")
                                        .executes(context -> set(context.getSource(), VillagerCourageData.CourageType.BRAVE)))))
                .then(Commands.literal("state")
                        .then(Commands.literal("inspect")
                                .executes(context -> inspectState(context.getSource())))));
    }

    private static int inspect(CommandSourceStack source) {
        Optional<Villager> target = findNearestVillager(source);
        if (target.isEmpty()) {
            source.sendFailure(Component.literal("No living villager found within 16 blocks."));
            return 0;
        }

        Villager villager = target.get();
        // Passing false keeps the reply from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(VillagerCourageData.describe(villager)), false);
        return 1;
    }

    private static int inspectState(CommandSourceStack source) {
        Optional<Villager> target = findNearestVillager(source);
        if (target.isEmpty()) {
            source.sendFailure(Component.literal("No living villager found within 16 blocks."));
            return 0;
        }

        Villager villager = target.get();
        // The report needs the level's game time, because every age and remaining-time field is
        // measured against it.
        if (!(villager.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.literal("Nearest villager is not in a server level."));
            return 0;
        }

        String report = describeLiveState(villager, level.getGameTime());
        source.sendSuccess(() -> Component.literal(report), false);
        return 1;
    }

    private static String describeLiveState(Villager villager, long gameTime) {
        // An empty result means the villager has no panic record.
        Optional<VillagerPanicData> optionalData = VillagerPanicRegistry.get(villager);
        StringBuilder report = new StringBuilder();

        report.append("Villager Panic live state")
                .append("\nUUID=").append(villager.getUUID())
                .append(", baby=").append(villager.isBaby())
                .append(", courage=").append(VillagerCourageData.getOrAssign(villager))
                .append(", trauma=").append(VillagerTraumaData.getLevel(villager));

        // Without a panic record there is no target, shelter, threat or counter to show, so the
        // untracked report has only the header, movement and child lines.
        if (optionalData.isEmpty()) {
            report.append("\nTracked=NO, authoritative state=CALM")
                    .append("\nMovement: navigationDone=").append(villager.getNavigation().isDone())
                    .append(", shockVisual=").append(ShockVisualAttachments.isActive(villager))
                    .append(", position=").append(formatPosition(villager));
            report.append("\n").append(describeChildDependency(villager));
            return report.toString();
        }

        VillagerPanicData data = optionalData.get();
        PanicState state = data.getState();

        report.append("\nTracked=YES, state=").append(state)
                .append(", trigger=").append(data.getTrigger())
                .append(", lockdown=").append(data.isLockdownState());

        report.append("\nTarget=").append(formatTarget(data.getTargetType(), data.getTarget()))
                .append(", distance=").append(formatDistanceToTarget(villager, data.getTarget()))
                .append(", usedDoor=").append(formatBlockPos(data.getUsedDoor()))
                .append(", cornerRetreat=").append(formatBlockPos(data.getCorneredRetreatTarget()));

        report.append("\nShelter: phase=").append(data.getShelterPhase())
                .append(", original=").append(formatBlockPos(data.getOriginalShelterTarget()))
                .append(", recoveryAttempt=").append(data.getShelterRecoveryAttempt())
                .append(", pathCanReach=").append(data.isShelterPathCanReach())
                .append(", rejected=").append(formatBlockPos(data.getActiveRejectedShelter(gameTime)))
                .append(", actualMovementAge=").append(formatAgeTicks(data.getLastActualMovementTick(), gameTime));

        // Each tick field is shown relative to the current game time. For example, a panic end
        // tick of 1200 at game time 1000 prints 200t.
        report.append("\nThreat=").append(data.getThreateningPlayer() == null ? "NONE" : data.getThreateningPlayer())
                .append(", panicRemaining=").append(formatRemainingTicks(data.getPanicEndTick(), gameTime))
                .append(", stateAge=").append(formatAgeTicks(data.getStateStartTick(), gameTime))
                .append(", lastProgressAge=").append(formatAgeTicks(data.getLastProgressTick(), gameTime));

        report.append("\nCounters: retries=").append(data.getRetryCount())
                .append(", rediscoveries=").append(data.getRediscoveryCount())
                .append(", eggCooldown=").append(Math.max(0L, data.getNextEggThrowTick() - gameTime)).append("t")
                .append(", hasFledBefore=").append(data.hasFledBefore());

        report.append("\nMovement: navigationDone=").append(villager.getNavigation().isDone())
                .append(", shockState=").append(state == PanicState.SHOCKED || state == PanicState.LOCKDOWN_SHOCKED)
                .append(", shockVisual=").append(ShockVisualAttachments.isActive(villager))
                .append(", position=").append(formatPosition(villager));

        report.append("\n").append(describeChildDependency(villager));
        return report.toString();
    }

    private static String formatTarget(VillagerPanicData.TargetType targetType, BlockPos target) {
        if (target == null) {
            return targetType + "@NONE";
        }
        return targetType + "@" + formatBlockPos(target);
    }

    private static String formatBlockPos(BlockPos pos) {
        if (pos == null) {
            return "NONE";
        }
        return "(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")";
    }

    private static String formatPosition(Villager villager) {
        return String.format(Locale.ROOT, "(%.2f,%.2f,%.2f)",
                villager.getX(), villager.getY(), villager.getZ());
    }

    private static String formatDistanceToTarget(Villager villager, BlockPos target) {
        if (target == null) {
            return "N/A";
        }

        // Measures to the horizontal center of the target block at its bottom face. For example, a
        // villager at (3.5,64,0.5) and a target at (3,64,4) give 4.00 blocks.
        double distanceSquared = villager.distanceToSqr(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
        // Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
        return String.format(Locale.ROOT, "%.2f blocks", Math.sqrt(distanceSquared));
    }

    private static String formatRemainingTicks(long endTick, long gameTime) {
        // Long.MAX_VALUE marks a panic with no end. Any end tick already passed prints 0t.
        if (endTick == Long.MAX_VALUE) {
            return "INFINITE";
        }
        return Math.max(0L, endTick - gameTime) + "t";
    }

    private static String formatAgeTicks(long recordedTick, long gameTime) {
        // A recorded tick of zero or below reads as NEVER, so an event stamped at game tick 0 is
        // also reported as NEVER.
        if (recordedTick <= 0L) {
            return "NEVER";
        }
        return Math.max(0L, gameTime - recordedTick) + "t";
    }

    private static String describeChildDependency(Villager villager) {
        return CowardChildDependency.describe(villager);
    }

    /**
     * Writes the chosen courage type, then echoes the villager's description so the change shows
     * in the reply.
     */
    private static int set(CommandSourceStack source, VillagerCourageData.CourageType courageType) {
        Optional<Villager> target = findNearestVillager(source);
        if (target.isEmpty()) {
            source.sendFailure(Component.literal("No living villager found within 16 blocks."));
            return 0;
        }

        Villager villager = target.get();
        VillagerCourageData.set(villager, courageType);
        source.sendSuccess(() -> Component.literal(VillagerCourageData.describe(villager)), false);
        return 1;
    }

    /**
     * getPlayerOrException throws for sources that are not players. The exception is turned into
     * an empty result, which callers report as no villager found.
     */
    private static Optional<Villager> findNearestVillager(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            return Optional.empty();
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        // The search box is a cube around the player, so a villager can be picked up to about 16
        // blocks out on each axis and farther on a diagonal. Among the living villagers found, the
        // one with the smallest squared distance to the player is chosen.
        AABB searchArea = player.getBoundingBox().inflate(COMMAND_TARGET_RADIUS);
        return level.getEntitiesOfClass(Villager.class, searchArea, LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr));
    }
}
