/*
 * Decides how a panicking villager reacts when its threatening player is detected again.
 * updateRearm re-arms rediscovery once the player has gone undetected for 40 ticks after last
 * being seen. tryHandle checks each villager only on every fifth tick. On an armed encounter it
 * extends the panic, then either sends brave, low-trauma villagers to house retaliation or picks a
 * shocked, cornered or escape response. Detection needs the player alive, not spectating, within 8
 * blocks and visible by line of sight or one of four block rays. Each consumed encounter disarms
 * rediscovery and plays a sound. Escape movement is delegated to the injected EscapeExecutor.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class RediscoveryController {
    /**
     * 64 is 8 blocks squared, compared with distanceToSqr.
     */
    static final double DETECTION_DISTANCE_SQUARED = 64.0D;
    /**
     * Adding the villager's entity ID to the game time spreads checks so villagers are not all
     * evaluated on the same tick.
     */
    private static final long CHECK_INTERVAL_TICKS = 5L;
    private static final long REARM_TICKS = 40L;
    /**
     * Shock starts one block closer than the release distance, so a player standing near the
     * boundary does not flip the villager in and out of shock.
     */
    private static final double SHOCK_ENTRY_HYSTERESIS_BLOCKS = 1.0D;
    private static final int DOOR_SEARCH_HORIZONTAL_RADIUS = 3;
    private static final int DOOR_SEARCH_VERTICAL_RADIUS = 2;

    private final Villager villager;
    private final EscapeExecutor escapeExecutor;

    RediscoveryController(Villager villager, EscapeExecutor escapeExecutor) {
        this.villager = villager;
        this.escapeExecutor = escapeExecutor;
    }

    /**
     * While the threat is detected, only the time is recorded. Re-arming needs a recorded time and
     * at least REARM_TICKS since it. For example, last seen at 100, nothing happens at 139 (39
     * ticks), and it arms at 140. A recorded time of 0 is treated as never seen, so the villager
     * stays disarmed.
     */
    void updateRearm(ServerLevel level, VillagerPanicData data, long gameTime) {
        if (data.isRediscoveryArmed()) {
            return;
        }

        ServerPlayer threateningPlayer = findThreateningPlayer(level, data);
        if (isThreatPresent(level, threateningPlayer)) {
            data.recordRediscoveryThreatPresent(gameTime);
            return;
        }

        long lastThreatPresentTick = data.getRediscoveryLastThreatPresentTick();
        if (lastThreatPresentTick == 0L || gameTime - lastThreatPresentTick < REARM_TICKS) {
            return;
        }

        data.armRediscovery();
    }

    boolean tryHandle(ServerLevel level, VillagerPanicData data, long gameTime) {
        // For example, entity ID 7 at game time 103 gives 110 % 5 == 0, so the check runs; at 104
        // it is skipped.
        if ((gameTime + this.villager.getId()) % CHECK_INTERVAL_TICKS != 0L) {
            return false;
        }

        ServerPlayer threateningPlayer = findThreateningPlayer(level, data);
        if (!data.isRediscoveryArmed() || !isThreatPresent(level, threateningPlayer)) {
            return false;
        }

        double threatDistanceSquared = this.villager.distanceToSqr(threateningPlayer);
        // The returned count is used by chooseResponse, where cowards always freeze from the
        // second rediscovery on.
        int rediscoveryNumber = data.incrementRediscoveryCount();
        data.setTrigger(VillagerPanicData.Trigger.PLAYER_REDISCOVERED);
        // Each detected encounter restarts the panic for the full configured duration from now.
        data.setPanicEndTick(gameTime + Config.panicDurationTicks());
        data.recordProgress(this.villager.getX(), this.villager.getY(), this.villager.getZ(), gameTime);
        // Brave villagers with trauma below 2 skip response selection. The encounter is consumed
        // only if retaliation starts; otherwise false is returned and rediscovery stays armed for
        // a later check.
        if (VillagerCourageData.isBrave(this.villager) && VillagerTraumaData.getLevel(this.villager) < 2) {
            boolean retaliating = PanicStateController.enterBraveHouseRetaliation(this.villager, gameTime);
            if (retaliating) {
                consumeEncounter(data, gameTime);
            }
            return retaliating;
        }

        // Any shelter reservation and current target are dropped before a new response is chosen.
        ShelterReservationRegistry.release(this.villager);

        data.clearTarget();
        // A door is searched for only when none is stored; the search centers on the player, not
        // the villager.
        if (data.getUsedDoor() == null) {
            findNearestWoodenDoor(level, threateningPlayer).ifPresent(data::setUsedDoor);
        }

        RediscoveryResponse response = chooseResponse(data, threateningPlayer, rediscoveryNumber, threatDistanceSquared);
        boolean encounterConsumed = applyResponse(level, data, threateningPlayer, gameTime, response);
        if (encounterConsumed) {
            consumeEncounter(data, gameTime);
        }
        return encounterConsumed;
    }

    /**
     * A per-player debug override, when not RANDOM, decides the response alone. The RANDOM arm of
     * the switch cannot run but is needed because the switch expression must cover every constant.
     */
    RediscoveryResponse chooseResponse(VillagerPanicData data,
                                       ServerPlayer threateningPlayer,
                                       int rediscoveryNumber,
                                       double threatDistanceSquared) {
        RediscoveryDebugOverrides.Mode forcedMode = RediscoveryDebugOverrides.get(threateningPlayer.getUUID());
        if (forcedMode != RediscoveryDebugOverrides.Mode.RANDOM) {
            return switch (forcedMode) {
                case SHOCKED -> RediscoveryResponse.SHOCKED;
                case CORNERED -> RediscoveryResponse.CORNERED;
                case ESCAPE -> RediscoveryResponse.ESCAPE;
                case RANDOM -> RediscoveryResponse.NONE;
            };
        }

        boolean shouldFreeze;
        // Cowards with trauma below 2 freeze on the second or later rediscovery, or on a coin flip
        // before that. Others freeze only if they have fled before and a roll falls under
        // Config.FREEZE_CHANCE.
        if (VillagerCourageData.isCoward(villager) && VillagerTraumaData.getLevel(villager) < 2) {
            shouldFreeze = rediscoveryNumber >= 2 || villager.getRandom().nextBoolean();
        } else {
            shouldFreeze = data.hasFledBefore()
                && villager.getRandom().nextDouble() < Config.FREEZE_CHANCE.get();
        }

        // Freezing becomes shock only after an earlier flight and within the entry distance. With
        // a release distance squared of 25, entry is 4 blocks (16). A player at 4.5 blocks (20.25)
        // gives no shock, and the choice falls through to the doorway test.
        if (shouldFreeze
                && data.hasFledBefore()
                && threatDistanceSquared <= shockEntryDistanceSquared()) {
            return RediscoveryResponse.SHOCKED;
        }

        if (isPlayerBlockingUsedDoorway(data, threateningPlayer)) {
            return RediscoveryResponse.CORNERED;
        }

        return RediscoveryResponse.ESCAPE;
    }

    /**
     * Null when no player ID is stored; otherwise whatever ServerPlayerLookup.find returns.
     */
    ServerPlayer findThreateningPlayer(ServerLevel level, VillagerPanicData data) {
        UUID playerId = data.getThreateningPlayer();
        return playerId == null ? null : ServerPlayerLookup.find(level, playerId);
    }

    /**
     * Cheap checks come first so the ray casts in canDetectThreat run only for a living,
     * non-spectating player within 8 blocks.
     */
    boolean isThreatPresent(ServerLevel level, ServerPlayer threateningPlayer) {
        return threateningPlayer != null
                && threateningPlayer.isAlive()
                && !threateningPlayer.isSpectator()
                && this.villager.distanceToSqr(threateningPlayer) <= DETECTION_DISTANCE_SQUARED
                && canDetectThreat(level, threateningPlayer);
    }

    /**
     * The built-in line-of-sight test is tried first. Failing that, four eye, chest (65% of
     * height) and lower-body (30%) ray pairs are cast, and any one that reaches its end without
     * hitting a block counts.
     */
    boolean canDetectThreat(ServerLevel level, ServerPlayer threateningPlayer) {
        if (this.villager.hasLineOfSight(threateningPlayer)) {
            return true;
        }

        Vec3 villagerEye = this.villager.getEyePosition();
        Vec3 villagerChest = this.villager.position().add(0.0D, this.villager.getBbHeight() * 0.65D, 0.0D);
        Vec3 playerEye = threateningPlayer.getEyePosition();
        Vec3 playerChest = threateningPlayer.position().add(0.0D, threateningPlayer.getBbHeight() * 0.65D, 0.0D);
        Vec3 playerLowerBody = threateningPlayer.position().add(0.0D, threateningPlayer.getBbHeight() * 0.30D, 0.0D);

        return hasClearVisibilityRay(level, villagerEye, playerEye)
                || hasClearVisibilityRay(level, villagerEye, playerChest)
                || hasClearVisibilityRay(level, villagerChest, playerChest)
                || hasClearVisibilityRay(level, villagerChest, playerLowerBody);
    }

    /**
     * Scans a 7x5x7 box of 245 positions around the player for wooden doors. Each door is scored
     * by the sum of squared distances from the player and from the villager to its center, and the
     * lowest score wins. On ties the first scanned door is kept.
     */
    Optional<BlockPos> findNearestWoodenDoor(ServerLevel level, ServerPlayer threateningPlayer) {
        BlockPos center = threateningPlayer.blockPosition();
        BlockPos bestDoor = null;
        double bestScore = Double.POSITIVE_INFINITY;

        for (BlockPos mutablePosition : BlockPos.betweenClosed(
                center.offset(-DOOR_SEARCH_HORIZONTAL_RADIUS, -DOOR_SEARCH_VERTICAL_RADIUS, -DOOR_SEARCH_HORIZONTAL_RADIUS),
                center.offset(DOOR_SEARCH_HORIZONTAL_RADIUS, DOOR_SEARCH_VERTICAL_RADIUS, DOOR_SEARCH_HORIZONTAL_RADIUS))) {
            // betweenClosed reuses one mutable position, so a copy is needed before it can be
            // stored as bestDoor.
            BlockPos scannedPosition = mutablePosition.immutable();
            BlockState scannedState = level.getBlockState(scannedPosition);
            if (!(scannedState.getBlock() instanceof DoorBlock) || !DoorBlock.isWoodenDoor(scannedState)) {
                continue;
            }

            // Upper halves map to the block below, so both halves of one door give the same
            // position.
            BlockPos doorPosition = normalizeDoorPosition(scannedPosition, scannedState);
            double score = threateningPlayer.distanceToSqr(doorPosition.getX() + 0.5D, doorPosition.getY() + 0.5D, doorPosition.getZ() + 0.5D)
                + this.villager.distanceToSqr(doorPosition.getX() + 0.5D, doorPosition.getY() + 0.5D, doorPosition.getZ() + 0.5D);
            if (score < bestScore) {
                bestScore = score;
                bestDoor = doorPosition;
            }
        }

        return Optional.ofNullable(bestDoor);
    }

    boolean isPlayerBlockingUsedDoorway(VillagerPanicData data, ServerPlayer threateningPlayer) {
        return DoubleDoorSupport.isPlayerBlockingDoorway(this.villager.level(), data.getUsedDoor(), threateningPlayer);
    }

    /**
     * Cornered and escape first require resumeFleeing to succeed; if it fails, the encounter is
     * not consumed and rediscovery stays armed.
     */
    private boolean applyResponse(ServerLevel level,
                                  VillagerPanicData data,
                                  ServerPlayer threateningPlayer,
                                  long gameTime,
                                  RediscoveryResponse response) {
        return switch (response) {
            case NONE -> false;
            case SHOCKED -> PanicStateController.enterShock(this.villager, gameTime);
            case CORNERED -> {
                boolean resumed = PanicStateController.resumeFleeing(this.villager, gameTime);
                if (!resumed) {
                    yield false;
                }
                PanicStateController.enterCornered(this.villager, gameTime);
                yield true;
            }
            case ESCAPE -> {
                boolean resumed = PanicStateController.resumeFleeing(this.villager, gameTime);
                if (!resumed) {
                    yield false;
                }
                this.escapeExecutor.attempt(level, data, threateningPlayer, gameTime);
                yield true;
            }
        };
    }

    /**
     * Disarming with the current time starts the absence tracking that updateRearm later relies
     * on.
     */
    private void consumeEncounter(VillagerPanicData data, long gameTime) {
        data.disarmRediscovery(gameTime);
        this.villager.playSound(SoundEvents.VILLAGER_NO, 1.0F, 1.15F);
    }

    /**
     * The entry distance never goes below 0.5 blocks; a release distance of 1.2 would give 0.2,
     * raised to 0.5 and squared to 0.25.
     */
    private static double shockEntryDistanceSquared() {
        double releaseDistance = Math.sqrt(Config.freezeReleaseDistanceSquared());
        double entryDistance = Math.max(0.5D, releaseDistance - SHOCK_ENTRY_HYSTERESIS_BLOCKS);
        return entryDistance * entryDistance;
    }

    private static BlockPos normalizeDoorPosition(BlockPos position, BlockState state) {
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return position.below();
        }
        return position;
    }

    /**
     * Only block collision shapes stop the ray and fluids are ignored; a MISS means nothing solid
     * lies between the two points.
     */
    private boolean hasClearVisibilityRay(ServerLevel level, Vec3 start, Vec3 end) {
        HitResult result = level.clip(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            this.villager));
        return result.getType() == HitResult.Type.MISS;
    }

    @FunctionalInterface
    interface EscapeExecutor {
        boolean attempt(ServerLevel level, VillagerPanicData data, ServerPlayer threateningPlayer, long gameTime);
    }
}
