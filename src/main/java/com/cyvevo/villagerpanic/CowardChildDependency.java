/*
 * Runs each tick for a panicking coward baby villager. It pairs the child with an adult guardian,
 * has it catch up and bond, and then either follows a moving guardian or settles next to a
 * stationary one, hiding beside it when the guardian is sheltering. A fleeing child without a
 * guardian freezes and stares at a live, visible threatening player within 4 blocks, and stays
 * frozen until that player is more than 5 blocks away or out of sight. tick is the driver, and
 * release, onGuardianReturnedToCalm and onVillagerDeath tear down the per-child state held in
 * GuardianBondController, ChildGuardianRuntimeState and ShelterReservationRegistry. Every phase
 * change goes through setPhase or removePhase, which commit through CowardChildPhaseCommitGateway.
 */
package com.cyvevo.villagerpanic;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class CowardChildDependency {
	/**
	 * Per-child phase kept in ChildGuardianRuntimeState's phase map and shown by describe;
	 * handleStationaryGuardian also reads it to tell whether the child has just arrived from a
	 * moving-follow phase.
	 */
	enum ChildPhase {
		NONE,
		SEEKING_GUARDIAN,
		CATCHING_GUARDIAN,
		FOLLOWING_GUARDIAN,
		YIELDING_AT_DOOR,
		POSITIONING_NEAR_GUARDIAN,
		HIDING_WITH_GUARDIAN,
		WAITING_FOR_UNLOADED_GUARDIAN,
		LONE_FROZEN
	}

	/**
	 * 0.81 is 0.9 squared, so a target counts as reached when the child is within 0.9 blocks of
	 * the target block's bottom centre (x + 0.5, y, z + 0.5).
	 */
	private static final double POSITION_ARRIVAL_DISTANCE_SQUARED = 0.81D;
	/**
	 * Speed used for door yielding and for positioning near a stationary guardian; the bond
	 * approach and moving follow take their speed from their plans.
	 */
	private static final double POSITION_SPEED = 1.05D;
	/**
	 * A freeze starts only when the threat is 4 blocks away or closer (16 = 4 squared).
	 */
	private static final double LONE_FREEZE_TRIGGER_DISTANCE_SQUARED = 16.0D;
	/**
	 * A freeze ends only beyond 5 blocks (25 = 5 squared). This is wider than the trigger, so a
	 * threat hovering at 4.5 blocks (20.25) neither starts nor breaks a freeze, and the child does
	 * not flicker between the two states.
	 */
	private static final double LONE_FREEZE_RELEASE_DISTANCE_SQUARED = 25.0D;

	private CowardChildDependency() {
	}

	/**
	 * Returns true when this logic took over the child's movement this tick, and false to leave
	 * the child to other panic behaviour. The steps run in a fixed order: lost guardian, resolve
	 * and validate, wait for an unloaded guardian, search, unpaired fallback, sync, bond approach,
	 * and dispatch on the guardian's state.
	 */
	public static boolean tick(Villager child, ServerLevel level, VillagerPanicData childData, long gameTime) {
		// Any exit from the coward-child case also clears a lone freeze, so the shock visual does
		// not stay on a child this logic no longer drives.
		if (!child.isBaby() || !VillagerCourageData.isCoward(child) || !childData.isPanicking()) {
			clearLoneFreeze(child);
			return false;
		}

		UUID childId = child.getUUID();
		if (GuardianBondController.isGuardianLost(childId)) {
			return handleGuardianLostChild(child, level, childData, gameTime);
		}

		// Captured before resolving, so that an assigned guardian that resolves to null is treated
		// as unloaded rather than as never found.
		boolean hadAssignedAtEntry = GuardianBondController.hasAssignedGuardian(childId);
		Villager guardian = GuardianBondController.resolveGuardian(level, childId);
		// A resolved guardian that is no longer a valid adult is dropped. The flag is also cleared
		// so this tick does not fall into the unloaded-wait branch.
		if (guardian != null && !GuardianBondController.isValidAdult(guardian)) {
			markGuardianLost(child);
			guardian = null;
			hadAssignedAtEntry = false;
		}

		// An assigned guardian that cannot be resolved makes the child stand still, dropping its
		// targets and shelter reservation. It returns true so no other movement is applied while
		// it waits.
		if (guardian == null && hadAssignedAtEntry) {
			setPhase(child, ChildPhase.WAITING_FOR_UNLOADED_GUARDIAN, "CowardChildDependency#tick", "GUARDIAN_UNLOADED");
			childData.setChildFollowTarget(null);
			childData.clearTarget();
			ShelterReservationRegistry.release(child);
			VillagerPanicDebugRecorder.stopNavigation(child, "CowardChildDependency");
			clearLoneFreeze(child);
			return true;
		}

		// A search runs only during the child's first flight and only when canSearch allows it.
		// deferSearch is called before searching, so a failed search still waits out the delay.
		boolean initialFlight = isFleeing(childData.getState()) && !childData.hasFledBefore();
		if (guardian == null && initialFlight && !GuardianBondController.isGuardianLost(childId)
				&& GuardianBondController.canSearch(childId, gameTime)) {
			setPhase(child, ChildPhase.SEEKING_GUARDIAN, "CowardChildDependency#tick", "SEARCH_FOR_GUARDIAN");
			GuardianBondController.deferSearch(childId, gameTime);
			guardian = GuardianBondController.findBestVisibleAdult(level, child, childData);
			if (guardian != null) {
				GuardianBondController.assignGuardian(childId, guardian);
				// Any follow target left from before pairing is dropped, so the bond approach
				// starts from a clean state.
				ChildGuardianRuntimeState.removeFollowTarget(childId);
			}
		}

		if (guardian == null) {
			// Still no guardian: only the lone-freeze path is left.
			return handleUnpairedChild(child, level, childData, gameTime);
		}

		// Once a guardian exists, the freeze is cleared, the guardian is pulled into the child's
		// incident, and the child's panic state is aligned to it. The child's own flee target is
		// cleared because the guardian now drives its movement.
		clearLoneFreeze(child);
		synchronizeGuardianIncident(guardian, childData, gameTime);
		synchronizeChildState(child, guardian, childData, gameTime);
		childData.clearTarget();
		// The shelter reservation is kept only while the child is hiding.
		if (!isHiding(childData.getState())) {
			ShelterReservationRegistry.release(child);
		}

		// Until bonded, the child walks to the bond-approach target each tick. Once it is within
		// bond distance it is marked bonded and goes on to the state dispatch in the same tick.
		if (!GuardianBondController.isBonded(childId)) {
			ChildGuardianFollowPlanner.BondApproachPlan bondPlan = ChildGuardianFollowPlanner.planBondApproach(child, guardian);
			if (!bondPlan.withinBondDistance()) {
				setPhase(child, ChildPhase.CATCHING_GUARDIAN, "CowardChildDependency#tick", "CATCH_UP_TO_GUARDIAN");
				ChildGuardianRuntimeState.putFollowTarget(childId, bondPlan.target());
				childData.setChildFollowTarget(bondPlan.target());
				ChildGuardianMovementExecutor.moveTo(child, bondPlan.target(), bondPlan.speed());
				child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);
				return true;
			}

			GuardianBondController.markBonded(childId);
		}

		// A guardian with no panic data counts as CALM, which falls to the default branch and
		// follows it as if it were moving.
		PanicState guardianState = VillagerPanicRegistry.get(guardian)
				.map(VillagerPanicData::getState)
				.orElse(PanicState.CALM);
		// Hiding, retaliating and guarded states use stationary handling that requires an interior
		// spot. Shocked and cornered states are stationary without that requirement, and every
		// other state is treated as moving.
		return switch (guardianState) {
			case HIDING, LOCKDOWN_HIDING, BRAVE_HOUSE_RETALIATING, BRAVE_GUARDED, BRAVE_LOCKDOWN_HOUSE_RETALIATING,
					BRAVE_LOCKDOWN_GUARDED -> handleStationaryGuardian(child, guardian, level, childData, gameTime, true);
			case SHOCKED, LOCKDOWN_SHOCKED, CORNERED, LOCKDOWN_CORNERED ->
					handleStationaryGuardian(child, guardian, level, childData, gameTime, false);
			default -> followMovingGuardian(child, guardian, level, childData);
		};
	}

	/**
	 * Clears all dependency state for one villager: bond, freeze flag, phase entry, and the follow
	 * target in both the runtime map and the panic data. The shock visual is switched off only
	 * while the villager is still alive.
	 */
	public static void release(Villager villager) {
		UUID id = villager.getUUID();
		GuardianBondController.releaseChild(id);
		ChildGuardianRuntimeState.removeLoneFrozen(id);
		removePhase(id, villager.level().getGameTime(), "CowardChildDependency#release", "RELEASE_CHILD_DEPENDENCY");
		ChildGuardianRuntimeState.removeFollowTarget(id);
		villagerData(villager).ifPresent(data -> data.setChildFollowTarget(null));
		if (villager.isAlive()) {
			ShockVisualAttachments.setActive(villager, false);
		}
	}

	/**
	 * Babies and non-server levels are ignored. Each dependent child that is loaded and alive is
	 * sent back to calm through PanicStateController. For children that are unloaded or dead, the
	 * bond, freeze, follow target and phase are removed directly.
	 */
	public static void onGuardianReturnedToCalm(Villager guardian) {
		if (guardian.isBaby() || !(guardian.level() instanceof ServerLevel level)) {
			return;
		}

		UUID guardianId = guardian.getUUID();
		long gameTime = level.getGameTime();
		for (UUID childId : GuardianBondController.dependentChildren(guardianId)) {
			if (level.getEntity(childId) instanceof Villager child && child.isAlive() && !child.isRemoved()) {
				PanicStateController.returnToCalm(child);
			} else {
				GuardianBondController.releaseChild(childId);
				ChildGuardianRuntimeState.removeLoneFrozen(childId);
				ChildGuardianRuntimeState.removeFollowTarget(childId);
				removePhase(childId, gameTime, "CowardChildDependency#onGuardianReturnedToCalm", "GUARDIAN_INCIDENT_RESOLVED");
			}
		}
	}

	/**
	 * A dead child is fully released. For a dead adult, markGuardianDead returns the ids of its
	 * dependent children; each has its freeze and follow target dropped and its phase set to NONE
	 * rather than removed.
	 */
	public static void onVillagerDeath(Villager deadVillager) {
		if (deadVillager.isBaby()) {
			release(deadVillager);
			return;
		}

		UUID deadAdultId = deadVillager.getUUID();
		for (UUID childId : GuardianBondController.markGuardianDead(deadAdultId)) {
			ChildGuardianRuntimeState.removeLoneFrozen(childId);
			ChildGuardianRuntimeState.removeFollowTarget(childId);
			setPhase(childId, ChildPhase.NONE, deadVillager.level().getGameTime(), "CowardChildDependency#onVillagerDeath", "GUARDIAN_DIED");
		}
	}

	/**
	 * Builds a debug line such as "ChildDependency: <bond>, loneFrozen=false,
	 * phase=FOLLOWING_GUARDIAN, followTarget=(10,64,-3)". The runtime follow target is preferred,
	 * and the one in the panic data is used when it is absent.
	 */
	public static String describe(Villager villager) {
		if (!villager.isBaby()) {
			return "ChildDependency=ADULT";
		}

		UUID childId = villager.getUUID();
		BlockPos followTarget = ChildGuardianRuntimeState.getFollowTarget(childId);
		if (followTarget == null) {
			followTarget = villagerData(villager).map(VillagerPanicData::getChildFollowTarget).orElse(null);
		}
		return "ChildDependency: " + GuardianBondController.describe(childId)
				+ ", loneFrozen=" + ChildGuardianRuntimeState.isLoneFrozen(childId)
				+ ", phase=" + ChildGuardianRuntimeState.getPhase(childId)
				+ ", followTarget=" + (followTarget == null ? "NONE" : format(followTarget));
	}

	/**
	 * Does nothing unless the child has a threatening player. A child in lockdown starts lockdown
	 * on a guardian that is not yet in lockdown. A child not in lockdown starts immediate normal
	 * panic on a guardian that is not panicking, so the guardian flees along with the child.
	 */
	private static void synchronizeGuardianIncident(Villager guardian, VillagerPanicData childData, long gameTime) {
		UUID threatId = childData.getThreateningPlayer();
		if (threatId == null) {
			return;
		}

		Optional<VillagerPanicData> optionalGuardianData = VillagerPanicRegistry.get(guardian);
		boolean guardianPanicking = optionalGuardianData.map(VillagerPanicData::isPanicking).orElse(false);
		boolean guardianLockdown = optionalGuardianData.map(VillagerPanicData::isLockdownState).orElse(false);
		if (childData.isLockdownState() && !guardianLockdown) {
			PanicStateController.startLockdown(guardian, threatId, gameTime);
			return;
		}

		if (!childData.isLockdownState() && !guardianPanicking) {
			PanicStateController.startNormalPanicImmediate(
				guardian,
				threatId,
				convertGuardianTrigger(childData.getTrigger()),
				gameTime
			);
		}
	}

	/**
	 * Maps the child's trigger to the one the guardian experiences secondhand. For example, the
	 * child being ATTACKED makes the guardian WITNESSED_ATTACK, and NONE becomes NEARBY_DEATH. The
	 * enum switch has no default, so adding a Trigger constant fails to compile until it is mapped
	 * here.
	 */
	private static VillagerPanicData.Trigger convertGuardianTrigger(VillagerPanicData.Trigger childTrigger) {
		return switch (childTrigger) {
			case ATTACKED, WITNESSED_ATTACK -> VillagerPanicData.Trigger.WITNESSED_ATTACK;
			case WITNESSED_DEATH, NEARBY_DEATH -> VillagerPanicData.Trigger.NEARBY_DEATH;
			case PLAYER_REDISCOVERED -> VillagerPanicData.Trigger.PLAYER_REDISCOVERED;
			case DEBUG_TEST -> VillagerPanicData.Trigger.DEBUG_TEST;
			case LOCKDOWN -> VillagerPanicData.Trigger.LOCKDOWN;
			case NONE -> VillagerPanicData.Trigger.NEARBY_DEATH;
		};
	}

	/**
	 * Returns early when the guardian has no panic data, so nothing is synced.
	 */
	private static void synchronizeChildState(Villager child, Villager guardian, VillagerPanicData childData, long gameTime) {
		Optional<VillagerPanicData> guardianData = VillagerPanicRegistry.get(guardian);
		if (guardianData.isEmpty()) {
			return;
		}

		// guardian 更晚的 ordinary rediscovery deadline 整体传给已绑定 child。
		VillagerPanicData resolvedGuardianData = guardianData.get();
		// True when both are in ordinary panic with finite end ticks (Long.MAX_VALUE means
		// open-ended), and the guardian's PLAYER_REDISCOVERED panic is not armed and ends later.
		// For example, a child ending at 1200 and a guardian ending at 1500 qualifies.
		boolean consumedLaterOrdinaryRediscovery = childData.isPanicking() && !childData.isLockdownState()
				&& childData.getPanicEndTick() != Long.MAX_VALUE
				&& resolvedGuardianData.isPanicking() && !resolvedGuardianData.isLockdownState()
				&& resolvedGuardianData.getPanicEndTick() != Long.MAX_VALUE
				&& resolvedGuardianData.getTrigger() == VillagerPanicData.Trigger.PLAYER_REDISCOVERED
				&& !resolvedGuardianData.isRediscoveryArmed()
				&& resolvedGuardianData.getPanicEndTick() > childData.getPanicEndTick();
		// The later deadline is inherited only by a bonded child whose recorded guardian is this
		// one.
		if (GuardianBondController.isBonded(child.getUUID())
				&& GuardianBondController.guardianMatches(child.getUUID(), guardian)
				&& consumedLaterOrdinaryRediscovery) {
			PanicStateController.inheritBondedGuardianRediscoveryLifetime(childData, resolvedGuardianData);
		}

		PanicState guardianState = resolvedGuardianData.getState();
		// Guardian lockdown spreads to the child when the child has a threat to lock down against.
		// The return stops resumeFleeing from also acting this tick.
		if (resolvedGuardianData.isLockdownState() && !childData.isLockdownState() && childData.getThreateningPlayer() != null) {
			PanicStateController.startLockdown(child, childData.getThreateningPlayer(), gameTime);
			return;
		}

		// A fleeing guardian makes a non-fleeing child flee again; a guardian that stops fleeing
		// does not stop the child.
		if (isFleeing(guardianState) && !isFleeing(childData.getState())) {
			PanicStateController.resumeFleeing(child, gameTime);
		}
	}

	private static boolean followMovingGuardian(Villager child, Villager guardian, ServerLevel level, VillagerPanicData childData) {
		UUID childId = child.getUUID();
		// Yielding at a remembered door takes priority over following. The child walks to the
		// yield spot, or stops once within 0.9 blocks, and keeps watching the guardian.
		Optional<BlockPos> doorwayYieldTarget = ChildGuardianDoorwayPlanner.findYieldTarget(level, child, guardian, childData);
		if (doorwayYieldTarget.isPresent()) {
			BlockPos target = doorwayYieldTarget.get();
			setPhase(child, ChildPhase.YIELDING_AT_DOOR, "CowardChildDependency#followMovingGuardian", "YIELD_AT_REMEMBERED_DOOR");
			ChildGuardianRuntimeState.putFollowTarget(childId, target);
			childData.setChildFollowTarget(target);
			double targetDistanceSquared = child.distanceToSqr(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
			if (targetDistanceSquared <= POSITION_ARRIVAL_DISTANCE_SQUARED) {
				ChildGuardianMovementExecutor.stop(child);
			} else {
				ChildGuardianMovementExecutor.moveTo(child, target, POSITION_SPEED);
			}
			child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);
			return true;
		}

		setPhase(child, ChildPhase.FOLLOWING_GUARDIAN, "CowardChildDependency#followMovingGuardian", "FOLLOW_MOVING_GUARDIAN");
		// immutable() makes sure the stored position does not change later as the guardian moves.
		BlockPos guardianPosition = guardian.blockPosition().immutable();
		ChildGuardianRuntimeState.putFollowTarget(childId, guardianPosition);
		childData.setChildFollowTarget(guardianPosition);
		ChildGuardianFollowPlanner.FollowPlan followPlan = ChildGuardianFollowPlanner.planMovingGuardianFollow(
			level,
			child,
			guardian,
			childData,
			guardianPosition
		);
		// The planner may choose a spot other than the guardian's block. The stored target is
		// rewritten only when it differs, because the guardian's block was already stored just
		// above.
		if (!followPlan.target().equals(guardianPosition)) {
			ChildGuardianRuntimeState.putFollowTarget(childId, followPlan.target());
			childData.setChildFollowTarget(followPlan.target());
		}

		if (followPlan.action() == ChildGuardianFollowPlanner.FollowAction.STOP) {
			ChildGuardianMovementExecutor.stop(child);
		} else {
			ChildGuardianMovementExecutor.moveTo(child, followPlan.target(), followPlan.speed());
		}

		if (followPlan.lookAtGuardian()) {
			child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);
		}
		return true;
	}

	private static boolean handleStationaryGuardian(
		Villager child,
		Villager guardian,
		ServerLevel level,
		VillagerPanicData childData,
		long gameTime,
		boolean requireInterior
	) {
		// A guardian still too far away is handled as moving until the child has caught up.
		if (ChildGuardianFollowPlanner.requiresCatchUpBeforeStationaryHandoff(child, guardian)) {
			return followMovingGuardian(child, guardian, level, childData);
		}

		UUID childId = child.getUUID();
		ChildPhase currentPhase = ChildGuardianRuntimeState.getPhase(childId);
		boolean hidingWithGuardian = currentPhase == ChildPhase.HIDING_WITH_GUARDIAN;
		// True only when the previous phase was a moving one. Staying in POSITIONING_NEAR_GUARDIAN
		// or HIDING_WITH_GUARDIAN keeps the stored target.
		boolean enteringStationaryHandling = switch (currentPhase) {
			case SEEKING_GUARDIAN, CATCHING_GUARDIAN, FOLLOWING_GUARDIAN, YIELDING_AT_DOOR,
					WAITING_FOR_UNLOADED_GUARDIAN -> true;
			default -> false;
		};
		if (enteringStationaryHandling) {
			// 从移动跟随切到 guardian 停留处理时清空旧目标，避免 stale target 被静止分支继续消费。
			BlockPos staleTarget = ChildGuardianRuntimeState.getFollowTarget(childId);
			// A stale target standing on the guardian's own spot is only recorded for debugging
			// here; it is removed along with any other stale target.
			if (ChildGuardianShelterPlanner.isGuardianOccupiedTarget(staleTarget, guardian)) {
				VillagerPanicDebugRecorder.observeGuardianOccupiedTargetRejected(child, guardian, staleTarget, "STATIONARY_HANDOFF");
			}
			ChildGuardianRuntimeState.removeFollowTarget(childId);
			childData.setChildFollowTarget(null);
		}

		// A child already hiding with the guardian stays put as long as every retention check
		// still passes.
		if (hidingWithGuardian && canRetainShelteredHiding(child, guardian, level, childData)) {
			ChildGuardianMovementExecutor.stop(child);
			child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);
			return true;
		}

		// Because && binds tighter than ||, this reads as requireInterior || (safe interior && not
		// near a door). Hiding or guarded guardians are therefore trusted outright, while shocked
		// or cornered ones must prove their position.
		boolean guardianSafelyInside = requireInterior
			|| ChildGuardianShelterPlanner.isCurrentInteriorPositionSafe(level, guardian, guardian.blockPosition())
				&& !ChildGuardianDoorwayPlanner.isNearRememberedDoor(guardian.blockPosition(), guardian, childData);
		if (!hidingWithGuardian && guardianSafelyInside
				&& acceptCurrentShelteredPosition(child, guardian, level, childData, gameTime)) {
			return true;
		}

		// storedTarget keeps the pre-search value, which the short-navigation check below needs to
		// compare against.
		BlockPos storedTarget = ChildGuardianRuntimeState.getFollowTarget(childId);
		BlockPos target = storedTarget;
		// 已存目标不可用时，在 guardian 附近重新寻找可达站位。
		if (!ChildGuardianShelterPlanner.isUsableFollowTarget(level, child, guardian, childData, target, requireInterior)) {
			target = ChildGuardianShelterPlanner.findReachablePositionNearGuardian(level, child, guardian, childData, requireInterior).orElse(null);
			if (target != null) {
				ChildGuardianRuntimeState.putFollowTarget(childId, target);
			} else {
				ChildGuardianRuntimeState.removeFollowTarget(childId);
			}
		}
		childData.setChildFollowTarget(target);

		// If no usable spot exists near the guardian, the child falls back to moving follow.
		if (target == null) {
			return followMovingGuardian(child, guardian, level, childData);
		}

		setPhase(child, ChildPhase.POSITIONING_NEAR_GUARDIAN, "CowardChildDependency#handleStationaryGuardian", "POSITION_NEAR_STATIONARY_GUARDIAN");
		double distanceSquared = child.distanceToSqr(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D);
		boolean arrivedNormally = distanceSquared <= POSITION_ARRIVAL_DISTANCE_SQUARED;
		// Only plain HIDING counts here; LOCKDOWN_HIDING does not allow the short-navigation
		// shortcut.
		boolean guardianOrdinarilyHiding = VillagerPanicRegistry.get(guardian)
				.map(VillagerPanicData::getState)
				.map(state -> state == PanicState.HIDING)
				.orElse(false);
		// guardian 普通躲藏时，短路径导航完成后也可接受当前位置。
		boolean completedShortNavigation = !arrivedNormally
				&& childData.getState() == PanicState.FLEEING
				&& guardianOrdinarilyHiding
				&& ChildGuardianShelterPlanner.canAcceptCurrentPositionAfterCompletedShortNavigation(
					level,
					child,
					guardian,
					childData,
					currentPhase,
					storedTarget,
					target,
					requireInterior);
		// Not yet at the target: keep walking and return without entering hiding.
		if (!arrivedNormally && !completedShortNavigation) {
			ChildGuardianMovementExecutor.moveTo(child, target, POSITION_SPEED);
			child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);
			return true;
		}

		ChildGuardianMovementExecutor.stop(child);
		child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);

		// The child enters hiding only when the guardian is in an interior-requiring state and the
		// child is still fleeing. The child's old reservation is released first so it cannot block
		// reserving the new spot. If enterHiding fails, the new reservation is dropped again.
		if (requireInterior && isFleeing(childData.getState())) {
			ShelterReservationRegistry.release(child);
			if (ShelterReservationRegistry.reserve(child, target)) {
				if (PanicStateController.enterHiding(child, gameTime)) {
					setPhase(child, ChildPhase.HIDING_WITH_GUARDIAN, "CowardChildDependency#handleStationaryGuardian", "ARRIVED_NEAR_HIDING_GUARDIAN");
					childData.setChildFollowTarget(target);
				} else {
					ShelterReservationRegistry.release(child);
				}
			}
		}
		return true;
	}

	/**
	 * Collects every failed check instead of stopping at the first, so the debug record lists all
	 * reasons. The result is true only when the list is empty.
	 */
	private static boolean canRetainShelteredHiding(Villager child, Villager guardian, ServerLevel level, VillagerPanicData childData) {
		UUID childId = child.getUUID();
		BlockPos acceptedPosition = ChildGuardianRuntimeState.getFollowTarget(childId);
		BlockPos childPosition = child.blockPosition();
		BlockPos guardianPosition = guardian.blockPosition();
		boolean bonded = GuardianBondController.isBonded(childId);
		boolean guardianMatches = GuardianBondController.guardianMatches(childId, guardian);
		boolean guardianValid = GuardianBondController.isValidAdult(guardian);
		boolean childHidden = isHiding(childData.getState());
		// Horizontal only. The limit of 9 below allows up to 3 blocks: dx=3, dz=0 gives 9 and
		// passes, while dx=2, dz=3 gives 13 and fails.
		int guardianDistanceSquared = horizontalDistanceSquared(childPosition, guardianPosition);
		boolean acceptedStructurallySafe = acceptedPosition != null
				&& ChildGuardianShelterPlanner.isStructurallyShelteredPosition(level, acceptedPosition);
		boolean childStructurallySafe = ChildGuardianShelterPlanner.isStructurallyShelteredPosition(level, childPosition);
		boolean guardianStructurallySafe = ChildGuardianShelterPlanner.isStructurallyShelteredPosition(level, guardianPosition);
		ShelterTargetFinder.EnclosedInteriorRegionResult regions = null;
		// Enclosed-region inspection runs only when all three positions are structurally
		// sheltered. Otherwise regions stays null, the enclosure checks are skipped, and they are
		// reported as NOT_CHECKED.
		if (acceptedStructurallySafe && childStructurallySafe && guardianStructurallySafe) {
			regions = ShelterTargetFinder.inspectEnclosedInteriorRegions(
				level,
				child,
				acceptedPosition,
				childPosition,
				guardianPosition);
		}

		List<String> failures = new ArrayList<>();
		if (!bonded || !guardianMatches) {
			failures.add("BOND_MISMATCH");
		}
		if (!guardianValid) {
			failures.add("GUARDIAN_INVALID");
		}
		if (!childHidden) {
			failures.add("CHILD_STATE_NOT_HIDDEN");
		}
		if (acceptedPosition == null) {
			failures.add("ACCEPTED_SHELTER_MISSING");
		} else if (!acceptedStructurallySafe || regions != null && !regions.acceptedEnclosed()) {
			failures.add("ACCEPTED_SHELTER_INVALID");
		}
		if (guardianDistanceSquared > 9) {
			failures.add("CHILD_TOO_FAR_FROM_GUARDIAN");
		}
		if (!childStructurallySafe) {
			failures.add("CHILD_SHELTER_INVALID");
		} else if (regions != null && !regions.childSharesAcceptedRegion()) {
			failures.add("CHILD_OUTSIDE_ACCEPTED_ENCLOSURE");
		}
		if (!guardianStructurallySafe) {
			failures.add("GUARDIAN_NOT_ENCLOSED");
		} else if (regions != null && !regions.guardianSharesAcceptedRegion()) {
			failures.add("GUARDIAN_OUTSIDE_ACCEPTED_ENCLOSURE");
		}
		String firstFailure = failures.isEmpty() ? "RETAINED" : failures.getFirst();
		if (VillagerPanicDebugRecorder.isEnabled()) {
			VillagerPanicDebugRecorder.observeChildHidingRetention(
				child,
				guardian,
				acceptedPosition,
				firstFailure,
				failures.isEmpty() ? "NONE" : String.join(",", failures),
				"bonded=" + bonded
					+ ",guardianMatches=" + guardianMatches
					+ ",guardianValid=" + guardianValid
					+ ",childState=" + childData.getState()
					+ ",distanceSquared=" + guardianDistanceSquared
					+ ",acceptedStructural=" + acceptedStructurallySafe
					+ ",childStructural=" + childStructurallySafe
					+ ",guardianStructural=" + guardianStructurallySafe
					+ ",acceptedEnclosed=" + (regions == null ? "NOT_CHECKED" : regions.acceptedEnclosed())
					+ ",childEnclosed=" + (regions == null ? "NOT_CHECKED" : regions.childEnclosed())
					+ ",guardianEnclosed=" + (regions == null ? "NOT_CHECKED" : regions.guardianEnclosed())
					+ ",childSharesAcceptedRegion=" + (regions == null ? "NOT_CHECKED" : regions.childSharesAcceptedRegion())
					+ ",guardianSharesAcceptedRegion=" + (regions == null ? "NOT_CHECKED" : regions.guardianSharesAcceptedRegion()));
		}
		return failures.isEmpty();
	}

	/**
	 * Takes the child's current block as its shelter. It rejects the block if it is more than 3
	 * blocks horizontally from the guardian, near a remembered door, reserved by another villager,
	 * or not a safe interior.
	 */
	private static boolean acceptCurrentShelteredPosition(Villager child, Villager guardian, ServerLevel level, VillagerPanicData childData, long gameTime) {
		BlockPos current = child.blockPosition().immutable();
		if (horizontalDistanceSquared(current, guardian.blockPosition()) > 9
			|| ChildGuardianDoorwayPlanner.isNearRememberedDoor(current, guardian, childData)
			|| ShelterReservationRegistry.isReservedByOther(child, current)
			|| !ChildGuardianShelterPlanner.isCurrentInteriorPositionSafe(level, child, current)) {
			return false;
		}

		UUID childId = child.getUUID();
		ChildGuardianMovementExecutor.stop(child);
		child.getLookControl().setLookAt(guardian, 30.0F, 30.0F);
		ChildGuardianRuntimeState.putFollowTarget(childId, current);
		// A fleeing child must both reserve the spot and enter hiding, and the reservation is
		// undone if hiding fails. A child that is not fleeing gets the phase without a
		// reservation.
		if (isFleeing(childData.getState())) {
			ShelterReservationRegistry.release(child);
			if (!ShelterReservationRegistry.reserve(child, current)) {
				return false;
			}

			if (!PanicStateController.enterHiding(child, gameTime)) {
				ShelterReservationRegistry.release(child);
				return false;
			}
		}

		setPhase(child, ChildPhase.HIDING_WITH_GUARDIAN, "CowardChildDependency#acceptCurrentShelteredPosition", "ACCEPT_CURRENT_SHELTERED_POSITION");
		childData.setChildFollowTarget(current);
		return true;
	}

	/**
	 * Drops the active bond and every target and reservation, makes sure the child is fleeing,
	 * then lets the freeze overlay decide whether to hold it.
	 */
	private static boolean handleGuardianLostChild(Villager child, ServerLevel level, VillagerPanicData childData, long gameTime) {
		UUID childId = child.getUUID();
		GuardianBondController.clearActiveBond(childId);
		ChildGuardianRuntimeState.removeFollowTarget(childId);
		childData.setChildFollowTarget(null);
		childData.clearTarget();
		ShelterReservationRegistry.release(child);
		if (!isFleeing(childData.getState())) {
			PanicStateController.resumeFleeing(child, gameTime);
		}
		return handleLoneFreezeOverlay(child, level, childData);
	}

	/**
	 * Only a fleeing unpaired child can freeze; in any other state it is handed back to the
	 * caller.
	 */
	private static boolean handleUnpairedChild(Villager child, ServerLevel level, VillagerPanicData childData, long gameTime) {
		if (!isFleeing(childData.getState())) {
			clearLoneFreeze(child);
			return false;
		}
		return handleLoneFreezeOverlay(child, level, childData);
	}

	/**
	 * Both follow targets are cleared first, so a freeze never leaves a stale target behind.
	 */
	private static boolean handleLoneFreezeOverlay(Villager child, ServerLevel level, VillagerPanicData childData) {
		childData.setChildFollowTarget(null);
		ChildGuardianRuntimeState.removeFollowTarget(child.getUUID());
		ServerPlayer threat = childData.getThreateningPlayer() == null
			? null
			: ServerPlayerLookup.find(level, childData.getThreateningPlayer());
		// A missing, dead or spectating threat ends any freeze and resets the phase to NONE.
		if (threat == null || !threat.isAlive() || threat.isSpectator()) {
			clearLoneFreeze(child);
			setPhase(child, ChildPhase.NONE, "CowardChildDependency#handleLoneFreezeOverlay", "NO_LIVE_THREAT");
			return false;
		}

		UUID childId = child.getUUID();
		boolean frozen = ChildGuardianRuntimeState.isLoneFrozen(childId);
		double distanceSquared = child.distanceToSqr(threat);
		boolean canSeeThreat = child.hasLineOfSight(threat);
		// Already frozen: stays frozen up to 5 blocks while the threat is in sight. Not frozen:
		// freezes at 4 blocks or closer with sight. Both thresholds are inclusive.
		if (frozen) {
			if (distanceSquared > LONE_FREEZE_RELEASE_DISTANCE_SQUARED || !canSeeThreat) {
				clearLoneFreeze(child);
				setPhase(child, ChildPhase.NONE, "CowardChildDependency#handleLoneFreezeOverlay", "LONE_FREEZE_RELEASED");
				return false;
			}
			setPhase(child, ChildPhase.LONE_FROZEN, "CowardChildDependency#handleLoneFreezeOverlay", "MAINTAIN_LONE_FREEZE");
		} else if (distanceSquared > LONE_FREEZE_TRIGGER_DISTANCE_SQUARED || !canSeeThreat) {
			setPhase(child, ChildPhase.NONE, "CowardChildDependency#handleLoneFreezeOverlay", "LONE_FREEZE_NOT_TRIGGERED");
			return false;
		} else {
			ChildGuardianRuntimeState.addLoneFrozen(childId);
			setPhase(child, ChildPhase.LONE_FROZEN, "CowardChildDependency#handleLoneFreezeOverlay", "ENTER_LONE_FREEZE");
		}

		// Reached only while frozen: navigation stops, the child stares at the threat, and the
		// shock visual is shown.
		VillagerPanicDebugRecorder.stopNavigation(child, "CowardChildDependency");
		child.getLookControl().setLookAt(threat, 30.0F, 30.0F);
		ShockVisualAttachments.setActive(child, true);
		return true;
	}

	/**
	 * Drops the targets, reservation, navigation and freeze of a child whose guardian became
	 * invalid, and sets the phase to NONE.
	 */
	private static void markGuardianLost(Villager child) {
		UUID childId = child.getUUID();
		GuardianBondController.markGuardianLost(childId);
		ChildGuardianRuntimeState.removeFollowTarget(childId);
		villagerData(child).ifPresent(data -> {
			data.setChildFollowTarget(null);
			data.clearTarget();
		});
		ShelterReservationRegistry.release(child);
		VillagerPanicDebugRecorder.stopNavigation(child, "CowardChildDependency");
		setPhase(child, ChildPhase.NONE, "CowardChildDependency#markGuardianLost", "INVALID_GUARDIAN");
		clearLoneFreeze(child);
	}

	/**
	 * The visual is switched off only if a freeze flag was actually removed, so calling this every
	 * tick leaves other shock visuals alone.
	 */
	private static void clearLoneFreeze(Villager child) {
		if (ChildGuardianRuntimeState.removeLoneFrozen(child.getUUID())) {
			ShockVisualAttachments.setActive(child, false);
		}
	}

	private static void setPhase(Villager child, ChildPhase phase, String requester, String reason) {
		setPhase(child.getUUID(), phase, child.level().getGameTime(), requester, reason);
	}

	/**
	 * The request is null when the debug recorder is off, and the commit and the observe call
	 * still receive that null.
	 */
	private static void setPhase(UUID childId, ChildPhase phase, long gameTime, String requester, String reason) {
		var request = phaseRequest(childId, phase, CowardChildPhaseCommitRequest.Operation.SET, gameTime, requester, reason);
		CowardChildPhaseCommitGateway.set(
				ChildGuardianRuntimeState.phaseMap(), childId, phase, request);
		VillagerPanicDebugRecorder.observeChildPhaseCommit(request);
	}

	private static void removePhase(UUID childId, long gameTime, String requester, String reason) {
		var request = phaseRequest(childId, ChildPhase.NONE, CowardChildPhaseCommitRequest.Operation.REMOVE, gameTime, requester, reason);
		CowardChildPhaseCommitGateway.remove(
				ChildGuardianRuntimeState.phaseMap(), childId, request);
		VillagerPanicDebugRecorder.observeChildPhaseCommit(request);
	}

	/**
	 * Clears every child's phase at once for a world session reset, with a session-clear request
	 * built only when debugging.
	 */
	static void clearPhasesForWorldSessionReset(long gameTime) {
		var request = VillagerPanicDebugRecorder.isEnabled()
				? CowardChildPhaseCommitRequest.forSessionClear(
						gameTime, "WorldSessionResetSupport", "WORLD_SESSION_RESET")
				: null;
		CowardChildPhaseCommitGateway.clearAll(ChildGuardianRuntimeState.phaseMap(), request);
		VillagerPanicDebugRecorder.observeChildPhaseCommit(request);
	}

	/**
	 * Snapshots the child's bond, freeze and follow-target state alongside the requested change.
	 * It returns null when debugging is off, so the snapshot costs nothing in normal play.
	 */
	private static CowardChildPhaseCommitRequest phaseRequest(
			UUID childId, ChildPhase requestedPhase,
			CowardChildPhaseCommitRequest.Operation operation,
			long gameTime, String requester, String reason) {
		if (!VillagerPanicDebugRecorder.isEnabled()) {
			return null;
		}
		return CowardChildPhaseCommitRequest.forChild(
				childId, requestedPhase, operation, gameTime, requester, reason,
				GuardianBondController.guardianId(childId),
				GuardianBondController.isBonded(childId),
				GuardianBondController.isGuardianLost(childId),
				ChildGuardianRuntimeState.isLoneFrozen(childId),
				ChildGuardianRuntimeState.getFollowTarget(childId));
	}

	private static Optional<VillagerPanicData> villagerData(Villager villager) {
		return VillagerPanicRegistry.get(villager);
	}

	/**
	 * Counts both the normal and the lockdown variants.
	 */
	private static boolean isFleeing(PanicState state) {
		return state == PanicState.FLEEING || state == PanicState.LOCKDOWN_FLEEING;
	}

	private static boolean isHiding(PanicState state) {
		return state == PanicState.HIDING || state == PanicState.LOCKDOWN_HIDING;
	}

	/**
	 * Ignores Y and uses integer maths, so a guardian on the floor directly above or below counts
	 * as distance 0.
	 */
	private static int horizontalDistanceSquared(BlockPos first, BlockPos second) {
		int dx = first.getX() - second.getX();
		int dz = first.getZ() - second.getZ();
		return dx * dx + dz * dz;
	}

	private static String format(BlockPos pos) {
		return "(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")";
	}
}
