/*
 * Drives villager panic from server-side game events. Villagers get a priority-0 escape goal when
 * they join, and panicking villagers refuse trades and lose most vanilla villager sounds.
 * Per-villager records are released when villagers leave the level or die. A player-caused death
 * either starts or reinforces that player's village lockdown, tracked by VillageLockdownRegistry,
 * or panics nearby villagers that saw the death or heard a loud gunshot. While a lockdown is
 * active, a staggered player tick reapplies it to villagers and iron golems around its center, and
 * ends it when the player leaves the area.
 */
package com.cyvevo.villagerpanic;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class VillagerPanicRewriteEvents {

    private static final boolean ENABLE_DEBUG_STICK = false;
    private static final boolean SHOW_DEBUG_MESSAGES = false;

    /**
     * Period of the lockdown check in onPlayerTick; at 20 ticks per second, each player is checked
     * about once a second.
     */
    private static final long LOCKDOWN_CHECK_INTERVAL_TICKS = 20L;

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Runs for every joining entity before any filter, so it is reached for non-villagers and
        // client levels too.
        WorldSessionResetSupport.ensureFromLevel(event.getLevel());

        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel)) {
            return;
        }

        // GoalSelector treats the lowest priority number as the most urgent, so 0 ranks this goal
        // above higher-numbered ones.
        villager.goalSelector.addGoal(0, new RewriteEscapeGoal(villager));
    }

    @SubscribeEvent
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        // Drops the villager from all three registries so no dependency, shelter reservation or
        // panic record outlives the entity.
        CowardChildDependency.release(villager);
        ShelterReservationRegistry.release(villager);
        VillagerPanicRegistry.remove(villager);
    }

    /**
     * LOW priority makes this run after normal-priority handlers of the same post-tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onVillagerTickPost(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel) || !villager.isAlive()) {
            return;
        }

        PanicBrainMovementGuard.afterVillagerTick(villager);
    }

    @SubscribeEvent
    public void onVillagerInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager villager)) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel)) {
            return;
        }

        player.getItemInHand(event.getHand()).is(Items.STICK);

        // A villager with no panic record counts as calm.
        boolean panicking = VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);

        if (panicking) {
            // Cancelling with FAIL stops the interaction. The true flag puts the message on the
            // action bar instead of in chat.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            player.displayClientMessage(
                    Component.literal("This villager is too scared to trade."),
                    true);
        }
    }

    @SubscribeEvent
    public void onVillagerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Villager deadVillager)) {
            return;
        }

        if (!(deadVillager.level() instanceof ServerLevel level)) {
            return;
        }

        // Runs before the player lookup, so child dependencies are settled for every server-side
        // villager death, including ones with no responsible player.
        CowardChildDependency.onVillagerDeath(deadVillager);

        Optional<ServerPlayer> optionalThreateningPlayer =
                ThreateningPlayerResolver.resolveResponsiblePlayer(deadVillager, event.getSource(), level);

        // With no responsible player, nothing else happens here, and cleanupDeadVillager is not
        // called on this path.
        if (optionalThreateningPlayer.isEmpty()) {
            return;
        }

        ServerPlayer threateningPlayer = optionalThreateningPlayer.get();

        // Creative kills cause no panic unless the config allows it, but the dead villager's
        // records are still released.
        if (!Config.CREATIVE_PLAYERS_CAUSE_PANIC.get() && threateningPlayer.isCreative()) {
            cleanupDeadVillager(deadVillager);
            return;
        }

        boolean loudGunshot = Config.ENABLE_GUNSHOT_HEARING.get()
                && ThreateningPlayerResolver.isLoudGunshot(event.getSource());

        BlockPos deathPosition = deadVillager.blockPosition();
        // Read once, so every villager and golem affected by this death gets the same game time.
        long gameTime = level.getGameTime();

        // The kill result picks one of three branches: starting a lockdown, reinforcing an active
        // one, or a plain witness panic for any other result.
        VillageLockdownRegistry.KillResult killResult =
                VillageLockdownRegistry.recordVillagerKill(level, threateningPlayer, deathPosition);

        if (killResult == VillageLockdownRegistry.KillResult.LOCKDOWN_STARTED) {
            // Falls back to the death position when no center is stored for the player.
            BlockPos lockdownCenter = VillageLockdownRegistry
                    .getLockdownCenter(level, threateningPlayer)
                    .orElse(deathPosition);

            maintainVillageLockdown(level, threateningPlayer, lockdownCenter, gameTime);

            cleanupDeadVillager(deadVillager);
            return;
        }

        if (killResult == VillageLockdownRegistry.KillResult.ALREADY_ACTIVE) {
            Optional<BlockPos> optionalCenter =
                    VillageLockdownRegistry.getLockdownCenter(level, threateningPlayer);

            // With no stored center, nothing is reapplied, and only the dead villager's cleanup
            // runs.
            optionalCenter.ifPresent(center ->
                    maintainVillageLockdown(level, threateningPlayer, center, gameTime));

            cleanupDeadVillager(deadVillager);
            return;
        }

        triggerWitnessPanic(level, threateningPlayer, deadVillager, deathPosition, gameTime, loudGunshot);
        cleanupDeadVillager(deadVillager);
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        long gameTime = level.getGameTime();

        // Adding the entity id staggers players across the 20-tick cycle. For example, a player
        // with id 7 is checked when gameTime % 20 == 13, at ticks 13, 33, 53 and so on.
        if ((gameTime + player.getId()) % LOCKDOWN_CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        // Expired records are pruned on each player's check, before this player's lockdown is
        // looked up.
        VillageLockdownRegistry.removeExpiredInactiveRecords(level);

        if (!VillageLockdownRegistry.isLockdownActive(level, player)) {
            return;
        }

        Optional<BlockPos> optionalCenter =
                VillageLockdownRegistry.getLockdownCenter(level, player);

        if (optionalCenter.isEmpty()) {
            return;
        }

        BlockPos lockdownCenter = optionalCenter.get();

        // Leaving the area ends the lockdown. Villagers and golems around the center read above
        // are calmed, and then the player's lockdown record is dropped.
        if (!VillageLockdownRegistry.isPlayerInsideLockdownArea(level, player)) {
            endVillageLockdown(level, player, lockdownCenter);
            VillageLockdownRegistry.clear(level, player);
            return;
        }

        // Still inside, so the lockdown is reapplied, catching villagers and golems that entered
        // the area since the last check.
        maintainVillageLockdown(level, player, lockdownCenter, gameTime);
    }

    /**
     * Locks down living villagers in the area against the player and turns iron golems on them.
     * new AABB(BlockPos) is the one-block box, so a radius of 32 gives a box 65 blocks wide around
     * the center block.
     */
    private void maintainVillageLockdown(
            ServerLevel level,
            ServerPlayer threateningPlayer,
            BlockPos lockdownCenter,
            long gameTime) {
        double responseRadius = Config.lockdownExitRadius();
        AABB lockdownArea = new AABB(lockdownCenter).inflate(
                responseRadius,
                Config.LOCKDOWN_VERTICAL_RANGE.get(),
                responseRadius);

        for (Villager villager : level.getEntitiesOfClass(Villager.class, lockdownArea, LivingEntity::isAlive)) {
            boolean alreadyInLockdown = VillagerPanicRegistry.get(villager)
                    .map(VillagerPanicData::isLockdownState)
                    .orElse(false);

            // Skipped so startLockdown runs once per villager rather than on every check.
            if (alreadyInLockdown) {
                continue;
            }

            PanicStateController.startLockdown(villager, threateningPlayer.getUUID(), gameTime);
        }

        // Golems are re-angered on every call, restarting their persistent anger timer each time
        // the lockdown is maintained.
        for (IronGolem golem : level.getEntitiesOfClass(IronGolem.class, lockdownArea, LivingEntity::isAlive)) {
            golem.setPersistentAngerTarget(threateningPlayer.getUUID());
            golem.startPersistentAngerTimer();
            golem.setTarget(threateningPlayer);
        }
    }

    /**
     * Uses Config's separate cleanup radius and vertical range rather than the exit radius used by
     * maintainVillageLockdown.
     */
    private void endVillageLockdown(ServerLevel level, ServerPlayer threateningPlayer, BlockPos lockdownCenter) {
        AABB cleanupArea = new AABB(lockdownCenter).inflate(
                Config.lockdownCleanupRadius(),
                Config.lockdownCleanupVerticalRange(),
                Config.lockdownCleanupRadius());

        for (Villager villager : level.getEntitiesOfClass(Villager.class, cleanupArea, LivingEntity::isAlive)) {
            Optional<VillagerPanicData> optionalData = VillagerPanicRegistry.get(villager);

            if (optionalData.isEmpty()) {
                continue;
            }

            VillagerPanicData data = optionalData.get();

            if (!data.isLockdownState()) {
                continue;
            }

            // Only lockdowns caused by this player end here; villagers locked down by another
            // player are left alone.
            if (!Objects.equals(data.getThreateningPlayer(), threateningPlayer.getUUID())) {
                continue;
            }

            PanicStateController.returnToCalm(villager);
        }

        for (IronGolem golem : level.getEntitiesOfClass(IronGolem.class, cleanupArea, LivingEntity::isAlive)) {
            boolean angryAtThisPlayer = Objects.equals(golem.getPersistentAngerTarget(), threateningPlayer.getUUID());
            boolean targetingThisPlayer = golem.getTarget() == threateningPlayer;

            // A golem is calmed if it is angry at or currently targeting this player. Target,
            // anger target and remaining anger time are all cleared.
            if (!angryAtThisPlayer && !targetingThisPlayer) {
                continue;
            }

            golem.setTarget(null);
            golem.setPersistentAngerTarget(null);
            golem.setRemainingPersistentAngerTime(0);
        }
    }

    private void triggerWitnessPanic(
            ServerLevel level,
            ServerPlayer threateningPlayer,
            Villager deadVillager,
            BlockPos deathPosition,
            long gameTime,
            boolean loudGunshot) {
        AABB visualWitnessArea = new AABB(deathPosition).inflate(
                Config.DEATH_WITNESS_RADIUS.get(),
                Config.DEATH_WITNESS_VERTICAL_RANGE.get(),
                Config.DEATH_WITNESS_RADIUS.get());

        // The LinkedHashSet merges the visual and hearing queries without duplicates while keeping
        // query order.
        Set<Villager> potentialWitnesses = new LinkedHashSet<>(
                level.getEntitiesOfClass(Villager.class, visualWitnessArea,
                        villager -> villager.isAlive() && villager != deadVillager));

        // The hearing box is built around the shooter's bounding box, not the death spot.
        if (loudGunshot) {
            AABB gunshotHearingArea = threateningPlayer.getBoundingBox().inflate(
                    Config.GUNSHOT_HEARING_RADIUS.get(),
                    Config.GUNSHOT_HEARING_VERTICAL_RANGE.get(),
                    Config.GUNSHOT_HEARING_RADIUS.get());

            potentialWitnesses.addAll(
                    level.getEntitiesOfClass(Villager.class, gunshotHearingArea,
                            villager -> villager.isAlive() && villager != deadVillager));
        }

        // Box queries return villagers whose bounding boxes merely intersect the area, so each
        // candidate is rechecked by its position. The death point is the block's horizontal center
        // at floor height. For example, with a death block at x=10 and radius 8, the center is
        // 10.5: a witness at x=18.4 is 7.9 away and passes, while one at 18.6 is 8.1 away and
        // fails.
        for (Villager witness : potentialWitnesses) {
            double deathDifferenceX = Math.abs(witness.getX() - (deathPosition.getX() + 0.5D));
            double deathDifferenceY = Math.abs(witness.getY() - deathPosition.getY());
            double deathDifferenceZ = Math.abs(witness.getZ() - (deathPosition.getZ() + 0.5D));

            boolean insideVisualWitnessArea =
                    deathDifferenceX <= Config.DEATH_WITNESS_RADIUS.get()
                            && deathDifferenceZ <= Config.DEATH_WITNESS_RADIUS.get()
                            && deathDifferenceY <= Config.DEATH_WITNESS_VERTICAL_RANGE.get();

            // Line of sight to the body is needed only when the config requires it.
            boolean witnessedDeath = insideVisualWitnessArea
                    && (!Config.REQUIRE_DEATH_LINE_OF_SIGHT.get() || witness.hasLineOfSight(deadVillager));

            double shooterDifferenceX = Math.abs(witness.getX() - threateningPlayer.getX());
            double shooterDifferenceY = Math.abs(witness.getY() - threateningPlayer.getY());
            double shooterDifferenceZ = Math.abs(witness.getZ() - threateningPlayer.getZ());

            boolean heardGunshot = loudGunshot
                    && shooterDifferenceX <= Config.GUNSHOT_HEARING_RADIUS.get()
                    && shooterDifferenceZ <= Config.GUNSHOT_HEARING_RADIUS.get()
                    && shooterDifferenceY <= Config.GUNSHOT_HEARING_VERTICAL_RANGE.get();

            if (!witnessedDeath && !heardGunshot) {
                continue;
            }

            // Sight wins over hearing: a villager that both saw and heard gets WITNESSED_DEATH, so
            // NEARBY_DEATH means it only heard the shot.
            VillagerPanicData.Trigger trigger = witnessedDeath
                    ? VillagerPanicData.Trigger.WITNESSED_DEATH
                    : VillagerPanicData.Trigger.NEARBY_DEATH;

            PanicStateController.startNormalPanic(
                    witness,
                    threateningPlayer.getUUID(),
                    trigger,
                    gameTime);
        }
    }

    /**
     * Releases the shelter reservation and panic record; child dependencies were already handled
     * at the start of onVillagerDeath.
     */
    private void cleanupDeadVillager(Villager deadVillager) {
        ShelterReservationRegistry.release(deadVillager);
        VillagerPanicRegistry.remove(deadVillager);
    }

    @SubscribeEvent
    public void onPanickingVillagerEntitySound(PlayLevelSoundEvent.AtEntity event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        // Dropped only when this villager is panicking and the sound passes the filter.
        if (shouldSuppressVillagerSound(villager, event.getSound())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPanickingVillagerPositionSound(PlayLevelSoundEvent.AtPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Holder<SoundEvent> soundHolder = event.getSound();

        // The cheap sound filter runs first, so unrelated sounds never trigger the entity search.
        if (!isSuppressibleVillagerSound(soundHolder)) {
            return;
        }

        Vec3 soundPosition = event.getPosition();

        // A box 2 blocks wide and 3 tall, spanning 1 block below to 2 above the sound point, so a
        // panicking villager at the spot matches even though the sound has no attached entity.
        AABB soundArea = new AABB(
                soundPosition.x - 1.0D,
                soundPosition.y - 1.0D,
                soundPosition.z - 1.0D,
                soundPosition.x + 1.0D,
                soundPosition.y + 2.0D,
                soundPosition.z + 1.0D);

        boolean panickingVillagerAtSound = !level.getEntitiesOfClass(Villager.class, soundArea,
                villager -> villager.isAlive() && isPanicking(villager)).isEmpty();

        if (panickingVillagerAtSound) {
            event.setCanceled(true);
        }
    }

    private boolean shouldSuppressVillagerSound(Villager villager, Holder<SoundEvent> soundHolder) {
        return isPanicking(villager) && isSuppressibleVillagerSound(soundHolder);
    }

    private boolean isPanicking(Villager villager) {
        return VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);
    }

    /**
     * True only for sounds registered under the minecraft namespace whose path starts with
     * entity.villager., such as entity.villager.ambient. Null, unregistered or other-namespace
     * sounds return false.
     */
    private boolean isSuppressibleVillagerSound(Holder<SoundEvent> soundHolder) {
        if (soundHolder == null) {
            return false;
        }

        SoundEvent sound = soundHolder.value();

        if (sound == SoundEvents.VILLAGER_HURT
                || sound == SoundEvents.VILLAGER_DEATH
                || sound == SoundEvents.VILLAGER_NO) {
            return false;
        }

        // getKey gives null for a sound absent from the registry, which counts as not
        // suppressible.
        ResourceLocation soundId = BuiltInRegistries.SOUND_EVENT.getKey(sound);

        if (soundId == null || !soundId.getNamespace().equals("minecraft")) {
            return false;
        }

        String path = soundId.getPath();

        // Hurt, death and "no" grunts still play,
        // but other villager sounds should be silent while panicking.
        return path.startsWith("entity.villager.");
    }
}
