/*
 * Runs the per-tick behaviour of one villager while it is in a steady or brave panic state, and
 * moves it to the next state when its courage runs out. handle picks a routine from the current
 * state, and each routine asks the rediscovery controller for the threatening player. The routines
 * then face, approach, back away from or attack that player, or hand the villager to
 * PanicStateController for the next state. The threatLostSinceTick value in the panic data is a
 * lost-sight timer shared by the two retaliation routines, where 0 means sight is not lost. After
 * the villager leaves a state toward fleeing, targetSearchScheduler is given the game time.
 */
package com.cyvevo.villagerpanic;

import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;

final class CourageBehaviorController {
    /**
     * A steady villager stares for at most 20 ticks before its assessment ends.
     */
    private static final long STEADY_STARE_TICKS = 20L;
    /**
     * The threat may stay out of sight this many ticks before a brave villager gives up.
     */
    private static final long BRAVE_LOST_SIGHT_TICKS = 60L;
    /**
     * Guarding lasts 300 ticks after the state starts before the villager returns to hiding.
     */
    private static final long BRAVE_GUARDED_TICKS = 20L * 15L;
    /**
     * Radii are kept squared so they can be compared with squared distances without taking a
     * square root; this is a 16-block horizontal leash around the incident origin.
     */
    private static final double BRAVE_INCIDENT_RADIUS_SQUARED = 16.0D * 16.0D;
    private static final double BRAVE_THROW_MAX_DISTANCE_SQUARED = 12.0D * 12.0D;

    /**
     * Approach beyond 9 blocks and back away inside 4 blocks; between the two the villager holds
     * its ground, so it does not swing back and forth at one distance.
     */
    private static final double BRAVE_APPROACH_DISTANCE_SQUARED = 9.0D * 9.0D;
    private static final double BRAVE_BACK_AWAY_DISTANCE_SQUARED = 4.0D * 4.0D;
    private static final double BRAVE_APPROACH_SPEED = 1.05D;
    private static final double BRAVE_BACK_AWAY_SPEED = 1.10D;

    private final Villager villager;
    private final RediscoveryController rediscoveryController;
    private final LongConsumer targetSearchScheduler;
    private final Consumer<ServerPlayer> threatFacingAction;

    CourageBehaviorController(Villager villager, RediscoveryController rediscoveryController, LongConsumer targetSearchScheduler, Consumer<ServerPlayer> threatFacingAction) {
        this.villager = villager;
        this.rediscoveryController = rediscoveryController;
        this.targetSearchScheduler = targetSearchScheduler;
        this.threatFacingAction = threatFacingAction;
    }

    /**
     * Returns true only for the steady and brave states it drives, so the caller handles every
     * other state itself.
     */
    boolean handle(ServerLevel level, VillagerPanicData data, long gameTime) {
        return switch (data.getState()) {
            case STEADY_STARTLED -> {
                this.handleSteadyStartle(level, data, gameTime);
                yield true;
            }
            case BRAVE_RETALIATING -> {
                this.handleBraveImmediateRetaliation(level, data, gameTime);
                yield true;
            }
            case BRAVE_HOUSE_RETALIATING, BRAVE_LOCKDOWN_HOUSE_RETALIATING -> {
                this.handleBraveHouseRetaliation(level, data, gameTime);
                yield true;
            }
            case BRAVE_GUARDED, BRAVE_LOCKDOWN_GUARDED -> {
                this.handleBraveGuarded(level, data, gameTime);
                yield true;
            }
            default -> false;
        };
    }

    /**
     * The villager stands still for the whole stare and faces the threat if one is found.
     */
    private void handleSteadyStartle(ServerLevel level, VillagerPanicData data, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "CourageBehaviorController");
        ServerPlayer threatPlayer = this.rediscoveryController.findThreateningPlayer(level, data);
        if (threatPlayer != null && threatPlayer.isAlive() && !threatPlayer.isSpectator()) {
            this.threatFacingAction.accept(threatPlayer);
            // The value 16.0 is 4 blocks squared, so a live player within 4 blocks ends the stare
            // at once instead of waiting out the timer.
            if (this.villager.distanceToSqr(threatPlayer) <= 16.0D) {
                PanicStateController.finishSteadyAssessment(this.villager, gameTime);
                this.targetSearchScheduler.accept(gameTime);
                return;
            }
        }
        // With the state starting at tick 100, ticks up to 119 return here and the assessment ends
        // at tick 120.
        if (gameTime - data.getStateStartTick() < STEADY_STARE_TICKS) {
            return;
        }
        PanicStateController.finishSteadyAssessment(this.villager, gameTime);
        this.targetSearchScheduler.accept(gameTime);
    }

    private void handleBraveImmediateRetaliation(ServerLevel level, VillagerPanicData data, long gameTime) {
        ServerPlayer threatPlayer = this.rediscoveryController.findThreateningPlayer(level, data);
        // A trauma level of 2 or more outweighs courage, so the villager flees instead of
        // fighting.
        if (threatPlayer == null
                || !threatPlayer.isAlive()
                || threatPlayer.isSpectator()
                || VillagerTraumaData.getLevel(this.villager) >= 2) {
            this.finishBraveImmediateAndFlee(gameTime);
            return;
        }
        BlockPos anchor = data.getIncidentOrigin();
        // On the first tick with no incident origin, the villager's own block is stored, so every
        // later tick measures the leash from that same point.
        if (anchor == null) {
            anchor = this.villager.blockPosition();
            data.setIncidentOrigin(anchor);
        }
        Vec3 anchorCenter = Vec3.atCenterOf(anchor);
        // Only horizontal distance counts, so height alone never breaks the leash; a player 10 and
        // 13 blocks off on X and Z gives 100+169=269, which is more than 256, so the villager
        // flees.
        if (CourageBehaviorController.horizontalDistanceSquared(threatPlayer.position(), anchorCenter) > BRAVE_INCIDENT_RADIUS_SQUARED
                || CourageBehaviorController.horizontalDistanceSquared(this.villager.position(), anchorCenter) > BRAVE_INCIDENT_RADIUS_SQUARED) {
            this.finishBraveImmediateAndFlee(gameTime);
            return;
        }
        boolean canSeePlayer = this.rediscoveryController.canDetectThreat(level, threatPlayer);
        if (!canSeePlayer) {
            // The first tick without sight stamps the timer; later ticks keep that start. With
            // sight lost at tick 500, the villager flees at tick 560.
            if (data.getThreatLostSinceTick() == 0L) {
                data.setThreatLostSinceTick(gameTime);
            }
            if (gameTime - data.getThreatLostSinceTick() >= BRAVE_LOST_SIGHT_TICKS) {
                this.finishBraveImmediateAndFlee(gameTime);
                return;
            }
            // While the player is out of sight, the villager keeps walking toward them so it may
            // see them again.
            VillagerPanicDebugRecorder.moveTo(this.villager, "CourageBehaviorController", threatPlayer, BRAVE_APPROACH_SPEED);
            return;
        }
        // Seeing the player again resets the lost-sight timer.
        data.setThreatLostSinceTick(0L);
        this.threatFacingAction.accept(threatPlayer);
        double distanceSquared = this.villager.distanceToSqr(threatPlayer);
        // At 10 blocks the squared distance is 100, which is more than 81, so the villager
        // approaches; at 3 blocks it is 9, less than 16, so it backs away; at 6 blocks it is 36,
        // so it stops.
        if (distanceSquared > BRAVE_APPROACH_DISTANCE_SQUARED) {
            VillagerPanicDebugRecorder.moveTo(this.villager, "CourageBehaviorController", threatPlayer, BRAVE_APPROACH_SPEED);
        } else if (distanceSquared < BRAVE_BACK_AWAY_DISTANCE_SQUARED) {
            this.moveAwayFromPlayer(threatPlayer);
        } else {
            VillagerPanicDebugRecorder.stopNavigation(this.villager, "CourageBehaviorController");
        }
        // The 12-block attack range is wider than the 9-block approach range, so the villager can
        // attack while it is still closing in.
        if (distanceSquared <= BRAVE_THROW_MAX_DISTANCE_SQUARED) {
            BraveCombatSupport.attack(level, this.villager, threatPlayer, data, gameTime);
        }
    }

    /**
     * A target search is scheduled only when PanicStateController reports that the move to fleeing
     * took place.
     */
    private void finishBraveImmediateAndFlee(long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "CourageBehaviorController");
        if (PanicStateController.finishBraveImmediateToFlee(this.villager, gameTime)) {
            this.targetSearchScheduler.accept(gameTime);
        }
    }

    /**
     * In a house the villager never moves: it attacks only a live player it can detect within
     * detection distance. After 60 ticks without that, it switches to guarding.
     */
    private void handleBraveHouseRetaliation(ServerLevel level, VillagerPanicData data, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "CourageBehaviorController");
        ServerPlayer threatPlayer = this.rediscoveryController.findThreateningPlayer(level, data);
        boolean sawThreat = threatPlayer != null && threatPlayer.isAlive() && !threatPlayer.isSpectator() && this.villager.distanceToSqr(threatPlayer) <= RediscoveryController.DETECTION_DISTANCE_SQUARED && this.rediscoveryController.canDetectThreat(level, threatPlayer);
        if (!sawThreat) {
            if (data.getThreatLostSinceTick() == 0L) {
                data.setThreatLostSinceTick(gameTime);
            }
            if (gameTime - data.getThreatLostSinceTick() >= BRAVE_LOST_SIGHT_TICKS) {
                PanicStateController.enterBraveGuarded(this.villager, gameTime);
            }
            return;
        }
        data.setThreatLostSinceTick(0L);
        this.threatFacingAction.accept(threatPlayer);
        BraveCombatSupport.attack(level, this.villager, threatPlayer, data, gameTime);
    }

    /**
     * A guarding villager stands still. Detecting the threat sends it back to house retaliation,
     * and 300 ticks from the state start send it back to hiding.
     */
    private void handleBraveGuarded(ServerLevel level, VillagerPanicData data, long gameTime) {
        VillagerPanicDebugRecorder.stopNavigation(this.villager, "CourageBehaviorController");
        ServerPlayer threatPlayer = this.rediscoveryController.findThreateningPlayer(level, data);
        boolean sawThreat = threatPlayer != null
                && threatPlayer.isAlive()
                && !threatPlayer.isSpectator()
                && this.villager.distanceToSqr(threatPlayer) <= RediscoveryController.DETECTION_DISTANCE_SQUARED
                && this.rediscoveryController.canDetectThreat(level, threatPlayer);
        if (sawThreat) {
            PanicStateController.enterBraveHouseRetaliation(this.villager, gameTime);
            return;
        }
        if (gameTime - data.getStateStartTick() >= BRAVE_GUARDED_TICKS) {
            PanicStateController.returnBraveGuardedToHiding(this.villager, gameTime);
        }
    }

    /**
     * Picks a point 4 blocks from the villager, directly away from the player on the horizontal
     * plane, and walks there slightly faster than the approach speed.
     */
    private void moveAwayFromPlayer(ServerPlayer player) {
        Vec3 away = this.villager.position().subtract(player.position());
        // Fall back to a fixed direction when standing on top of the player
        if (away.lengthSqr() < 0.001D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Dropping the Y part keeps the back-away point at the villager's own height before the
        // direction is scaled to 4 blocks.
        away = new Vec3(away.x, 0.0D, away.z).normalize();
        Vec3 target = this.villager.position().add(away.scale(4.0D));
        VillagerPanicDebugRecorder.moveTo(this.villager, "CourageBehaviorController", target.x, target.y, target.z, BRAVE_BACK_AWAY_SPEED);
    }

    /**
     * Squared distance on X and Z only; Y is ignored.
     */
    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }
}
