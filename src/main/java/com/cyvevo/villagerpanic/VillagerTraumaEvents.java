/*
 * Turns player-caused harm to villagers into trauma records, spreads lockdown trauma to villagers
 * when a player under an active lockdown stands outside its area, advances each villager's trauma
 * timers, and registers an operator command that sets, clears or inspects the nearest villager's
 * trauma. Every handler skips client-side levels and returns early when no player can be blamed or
 * a creative player is excluded by config. Periodic work adds the entity id to the game time
 * before the modulo so that entities spread their updates across ticks. All trauma and lockdown
 * state lives in VillagerTraumaData and VillageLockdownRegistry, and this class holds only
 * constants.
 */
package com.cyvevo.villagerpanic;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Comparator;
import java.util.List;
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
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerTraumaEvents {
    /**
     * Timer updates run once per 20 ticks for each villager; a villager with id 7 updates when
     * gameTime is 13, 33, 53 and so on, because 13 + 7 = 20.
     */
    private static final int TIMER_UPDATE_INTERVAL_TICKS = 20;
    /**
     * Lockdown spreading is checked once per 20 ticks for each player, staggered by player id in
     * the same way.
     */
    private static final long LOCKDOWN_CHECK_INTERVAL_TICKS = 20L;
    /**
     * Half-width of the cube around the command user's bounding box; it matches the "16 blocks" in
     * the failure messages.
     */
    private static final double COMMAND_TARGET_RADIUS = 16.0D;

    private VillagerTraumaEvents() {
    }

    @SubscribeEvent
    public static void onVillagerDamaged(LivingDamageEvent.Post event) {
        // The new damage is the amount after reductions, so hits that end at zero damage never
        // record trauma.
        if (!(event.getEntity() instanceof Villager villager)
                || !(villager.level() instanceof ServerLevel level)
                || !villager.isAlive()
                || event.getNewDamage() <= 0.0F) {
            return;
        }

        // Damage only blames the player who is the immediate source, while deaths go through
        // resolveResponsiblePlayer with the villager and level as well.
        Optional<ServerPlayer> maybePlayer = ThreateningPlayerResolver.resolveImmediatePlayer(event.getSource());
        if (maybePlayer.isEmpty()) {
            return;
        }

        ServerPlayer player = maybePlayer.get();
        if (!Config.CREATIVE_PLAYERS_CAUSE_PANIC.get() && player.isCreative()) {
            return;
        }

        // This Post event reads health after the damage has been applied, so a villager with 20
        // max health counts as seriously hurt once it is left at 10 or less.
        boolean wasSeriouslyHurt = villager.getHealth() <= villager.getMaxHealth() * 0.5F;
        VillagerTraumaData.recordPlayerHurt(
                villager,
                player.getUUID(),
                level.getGameTime(),
                wasSeriouslyHurt
        );
    }

    @SubscribeEvent
    public static void onVillagerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Villager deadVillager)
                || !(deadVillager.level() instanceof ServerLevel level)) {
            return;
        }

        Optional<ServerPlayer> maybePlayer = ThreateningPlayerResolver.resolveResponsiblePlayer(
                deadVillager,
                event.getSource(),
                level
        );
        if (maybePlayer.isEmpty()) {
            return;
        }

        ServerPlayer player = maybePlayer.get();
        if (!Config.CREATIVE_PLAYERS_CAUSE_PANIC.get() && player.isCreative()) {
            return;
        }

        BlockPos deathPosition = deadVillager.blockPosition();
        long gameTime = level.getGameTime();
        // AABB(BlockPos) is the one-block cube, and inflating it adds the radius on every side, so
        // the box reaches half a block past the radius horizontally and a full block above the
        // vertical range.
        AABB area = new AABB(deathPosition).inflate(
                Config.DEATH_WITNESS_RADIUS.get(),
                Config.DEATH_WITNESS_VERTICAL_RANGE.get(),
                Config.DEATH_WITNESS_RADIUS.get()
        );

        // The predicate excludes the dead villager itself, which can still be alive or present in
        // the level while its death event is handled.
        List<Villager> witnesses = level.getEntitiesOfClass(
                Villager.class,
                area,
                villager -> villager.isAlive() && villager != deadVillager
        );

        for (Villager witness : witnesses) {
            // The box query matches any villager whose hitbox touches the box, so this check
            // measures each villager's position from the block's bottom centre instead; with a
            // radius of 8, a villager 8.4 blocks away on x is inside the box but rejected here.
            double dx = Math.abs(witness.getX() - (deathPosition.getX() + 0.5D));
            double dy = Math.abs(witness.getY() - deathPosition.getY());
            double dz = Math.abs(witness.getZ() - (deathPosition.getZ() + 0.5D));

            boolean inRange = dx <= Config.DEATH_WITNESS_RADIUS.get()
                    && dz <= Config.DEATH_WITNESS_RADIUS.get()
                    && dy <= Config.DEATH_WITNESS_VERTICAL_RANGE.get();
            // The short-circuit means the line-of-sight raycast runs only for villagers in range
            // and only when the config requires sight.
            boolean canSeeBody = inRange && (!Config.REQUIRE_DEATH_LINE_OF_SIGHT.get() || witness.hasLineOfSight(deadVillager));

            if (!canSeeBody) {
                continue;
            }

            VillagerTraumaData.recordMurderWitness(witness, player.getUUID(), gameTime);
        }
    }
    /**
     * Runs before each player tick; when the player has an active lockdown but stands outside its
     * area, every living villager in the lockdown box around its centre is given level-one trauma
     * tied to that player.
     */
    @SubscribeEvent
    public static void onPlayerTickBeforeLockdownCleanup(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        long gameTime = level.getGameTime();
        if (((gameTime + player.getId()) % LOCKDOWN_CHECK_INTERVAL_TICKS) != 0L) {
            return;
        }

        // Nothing happens when no lockdown is active or when the player is still inside the
        // lockdown area.
        if (!VillageLockdownRegistry.isLockdownActive(level, player)
                || VillageLockdownRegistry.isPlayerInsideLockdownArea(level, player)) {
            return;
        }

        // A lockdown can be reported active without a known centre, and in that case no villagers
        // are affected.
        Optional<BlockPos> maybeCenter = VillageLockdownRegistry.getLockdownCenter(level, player);
        if (maybeCenter.isEmpty()) {
            return;
        }

        AABB area = new AABB(maybeCenter.get()).inflate(
                Config.LOCKDOWN_RADIUS.get(),
                Config.LOCKDOWN_VERTICAL_RANGE.get(),
                Config.LOCKDOWN_RADIUS.get()
        );

        List<Villager> villagers = level.getEntitiesOfClass(
                Villager.class,
                area,
                LivingEntity::isAlive
        );

        for (Villager villager : villagers) {
            // This repeats on every 20-tick check for as long as the player stays outside the
            // area.
            VillagerTraumaData.applyLockdownLevelOne(villager, player.getUUID(), gameTime);
        }
    }

    @SubscribeEvent
    public static void onVillagerTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)
                || !(villager.level() instanceof ServerLevel level)
                || !villager.isAlive()) {
            return;
        }

        long gameTime = level.getGameTime();
        if (((gameTime + villager.getId()) % TIMER_UPDATE_INTERVAL_TICKS) != 0L) {
            return;
        }

        VillagerTraumaData.tick(villager, gameTime);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Builds /villagerpanic trauma set <1-3> | clear | inspect, which needs permission level 2
        // and a player executor because every subcommand acts on the villager nearest that player;
        // each subcommand returns 1 on success and 0 when no villager is found.
        event.getDispatcher().register(
                Commands.literal("villagerpanic")
                        .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                        .then(Commands.literal("trauma")
                                .then(Commands.literal("set")
                                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 3))
                                                .executes(context -> setLevel(context.getSource(), IntegerArgumentType.getInteger(context, "level")))))
                                .then(Commands.literal("clear")
                                        .executes(context -> clear(context.getSource())))
                                .then(Commands.literal("inspect")
                                        .executes(context -> inspect(context.getSource()))))
        );
    }

    private static int setLevel(CommandSourceStack source, int level) {
        Optional<Target> maybeTarget = findNearestVillager(source);
        if (maybeTarget.isEmpty()) {
            source.sendFailure(Component.literal("No living villager found within 16 blocks."));
            return 0;
        }

        Target target = maybeTarget.get();
        // The command user is recorded as the responsible player, stamped with the current game
        // time.
        VillagerTraumaData.debugSetLevel(target.villager(), level, target.player().getUUID(), target.level().getGameTime());
        source.sendSuccess(() -> Component.literal("Set nearest villager to " + VillagerTraumaData.describe(target.villager())), false);
        return 1;
    }

    private static int clear(CommandSourceStack source) {
        Optional<Target> maybeTarget = findNearestVillager(source);
        if (maybeTarget.isEmpty()) {
            source.sendFailure(Component.literal("No living villager found within 16 blocks."));
            return 0;
        }

        VillagerTraumaData.clear(maybeTarget.get().villager());
        source.sendSuccess(() -> Component.literal("Cleared trauma data from the nearest villager."), false);
        return 1;
    }

    private static int inspect(CommandSourceStack source) {
        Optional<Target> maybeTarget = findNearestVillager(source);
        if (maybeTarget.isEmpty()) {
            source.sendFailure(Component.literal("No living villager found within 16 blocks."));
            return 0;
        }

        Villager villager = maybeTarget.get().villager();
        source.sendSuccess(() -> Component.literal(VillagerTraumaData.describe(villager)), false);
        return 1;
    }

    /**
     * Returns empty when the source has no player or the player is not in a server level;
     * otherwise it picks the living villager with the smallest squared distance, and because the
     * search area is a cube, corner villagers up to about 27.7 blocks away can still be chosen.
     */
    private static Optional<Target> findNearestVillager(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            return Optional.empty();
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return Optional.empty();
        }

        AABB area = player.getBoundingBox().inflate(COMMAND_TARGET_RADIUS);
        List<Villager> villagers = level.getEntitiesOfClass(Villager.class, area, LivingEntity::isAlive);

        return villagers.stream()
                .min(Comparator.comparingDouble(villager -> player.distanceToSqr(villager)))
                .map(villager -> new Target(player, level, villager));
    }

    /**
     * Carries the player and level together with the chosen villager, so callers can read the UUID
     * and game time without repeating the lookup.
     */
    private record Target(ServerPlayer player, ServerLevel level, Villager villager) {
    }
}
