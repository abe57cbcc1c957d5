/*
 * Tracks which adult villager each child villager follows during a panic, keyed by the child's
 * UUID in static maps and sets shared by every level until clearForWorldSessionReset empties them.
 * A caller first checks canSearch and defers further searches with deferSearch, picks an adult
 * with findBestVisibleAdult, and records it with assignGuardian. Once the child is close enough,
 * markBonded records the bond. When a guardian dies, markGuardianDead moves each of its children
 * into the guardian-lost set, which blocks new searches until releaseChild clears every record for
 * that child.
 */
package com.cyvevo.villagerpanic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;

final class GuardianBondController {
    private static final double ADULT_SEARCH_RADIUS = 16.0D;
    private static final double ADULT_SEARCH_VERTICAL_RADIUS = 8.0D;
    private static final long ADULT_SEARCH_INTERVAL_TICKS = 5L;
    /**
     * Compared against squared distance, so a child counts as within bond distance at up to 1.5
     * blocks from its guardian.
     */
    private static final double BOND_DISTANCE_SQUARED = 2.25D;

    /**
     * Only assignGuardian adds entries; clearActiveBond, and through it markGuardianLost and
     * releaseChild, removes them.
     */
    private static final Map<UUID, UUID> GUARDIAN_BY_CHILD = new HashMap<>();
    private static final Set<UUID> BONDED_CHILDREN = new HashSet<>();
    /**
     * Membership makes canSearch return false until releaseChild removes the child.
     */
    private static final Set<UUID> GUARDIAN_LOST_CHILDREN = new HashSet<>();
    /**
     * A missing entry reads as tick 0, so a child that has never searched may search at once.
     */
    private static final Map<UUID, Long> NEXT_SEARCH_TICK = new HashMap<>();

    private GuardianBondController() {
    }

    static boolean hasAssignedGuardian(UUID childId) {
        return GUARDIAN_BY_CHILD.containsKey(childId);
    }

    static UUID guardianId(UUID childId) {
        return GUARDIAN_BY_CHILD.get(childId);
    }

    /**
     * Returns null when no guardian is recorded, when the UUID is not an entity in this level, or
     * when that entity is not a Villager; the stored mapping is left in place in every case.
     */
    static Villager resolveGuardian(ServerLevel level, UUID childId) {
        UUID guardianId = GUARDIAN_BY_CHILD.get(childId);
        if (guardianId == null) {
            return null;
        }

        Entity entity = level.getEntity(guardianId);
        return entity instanceof Villager villager ? villager : null;
    }

    static boolean isGuardianLost(UUID childId) {
        return GUARDIAN_LOST_CHILDREN.contains(childId);
    }

    static boolean isBonded(UUID childId) {
        return BONDED_CHILDREN.contains(childId);
    }

    static boolean guardianMatches(UUID childId, Villager guardian) {
        return guardian.getUUID().equals(GUARDIAN_BY_CHILD.get(childId));
    }

    static boolean isWithinBondDistance(Villager child, Villager guardian) {
        return child.distanceToSqr(guardian) <= BOND_DISTANCE_SQUARED;
    }

    static void markBonded(UUID childId) {
        BONDED_CHILDREN.add(childId);
    }

    static boolean canSearch(UUID childId, long gameTime) {
        return !GUARDIAN_LOST_CHILDREN.contains(childId)
                && gameTime >= NEXT_SEARCH_TICK.getOrDefault(childId, 0L);
    }

    static void deferSearch(UUID childId, long gameTime) {
        // With the five-tick interval, deferring at game time 100 means canSearch first returns
        // true again at 105.
        NEXT_SEARCH_TICK.put(childId, gameTime + ADULT_SEARCH_INTERVAL_TICKS);
    }

    static Villager findBestVisibleAdult(ServerLevel level, Villager child, VillagerPanicData childData) {
        AABB area = child.getBoundingBox().inflate(
                ADULT_SEARCH_RADIUS,
                ADULT_SEARCH_VERTICAL_RADIUS,
                ADULT_SEARCH_RADIUS);

        // May be null, in which case adultScore can grant only the panicking bonus and not the
        // same-threat bonus.
        UUID threat = childData.getThreateningPlayer();
        // Candidates must be in a box extending 16 blocks horizontally and 8 vertically beyond the
        // child's bounding box, be a valid adult other than the child, and be in the child's line
        // of sight; the lowest adultScore wins, or null if none qualify.
        return level.getEntitiesOfClass(
                Villager.class,
                area,
                candidate -> candidate != child
                        && isValidAdult(candidate)
                        && child.hasLineOfSight(candidate))
                .stream()
                .min(Comparator.comparingDouble(candidate -> adultScore(child, candidate, threat)))
                .orElse(null);
    }

    static boolean isValidAdult(Villager candidate) {
        return candidate.isAlive()
                && !candidate.isRemoved()
                && !candidate.isBaby()
                && VillagerTraumaData.getLevel(candidate) != 3;
    }

    static void assignGuardian(UUID childId, Villager guardian) {
        GUARDIAN_BY_CHILD.put(childId, guardian.getUUID());
        // Choosing a new guardian drops any earlier bond, so the child must come within bond
        // distance again before isBonded returns true.
        BONDED_CHILDREN.remove(childId);
    }

    static void clearActiveBond(UUID childId) {
        GUARDIAN_BY_CHILD.remove(childId);
        BONDED_CHILDREN.remove(childId);
        // The lost flag is untouched here; markGuardianLost sets it afterwards and releaseChild
        // clears it.
        NEXT_SEARCH_TICK.remove(childId);
    }

    static void markGuardianLost(UUID childId) {
        clearActiveBond(childId);
        GUARDIAN_LOST_CHILDREN.add(childId);
    }

    static void releaseChild(UUID childId) {
        clearActiveBond(childId);
        GUARDIAN_LOST_CHILDREN.remove(childId);
    }

    static List<UUID> dependentChildren(UUID guardianId) {
        // The stream is collected into a list before markGuardianDead starts removing entries, so
        // the map is not modified while it is being iterated.
        return GUARDIAN_BY_CHILD.entrySet().stream()
                .filter(entry -> entry.getValue().equals(guardianId))
                .map(Map.Entry::getKey)
                .toList();
    }

    static List<UUID> markGuardianDead(UUID guardianId) {
        List<UUID> affectedChildren = dependentChildren(guardianId);
        for (UUID childId : affectedChildren) {
            markGuardianLost(childId);
        }

        return affectedChildren;
    }

    static String describe(UUID childId) {
        UUID guardian = GUARDIAN_BY_CHILD.get(childId);
        return "guardian=" + (guardian == null ? "NONE" : guardian)
                + ", bonded=" + BONDED_CHILDREN.contains(childId)
                + ", guardianLost=" + GUARDIAN_LOST_CHILDREN.contains(childId);
    }

    static void clearForWorldSessionReset() {
        GUARDIAN_BY_CHILD.clear();
        BONDED_CHILDREN.clear();
        GUARDIAN_LOST_CHILDREN.clear();
        NEXT_SEARCH_TICK.clear();
    }

    // Lower is better: panicking adults, especially those fleeing the same player, are preferred.
    private static double adultScore(Villager child, Villager candidate, UUID threateningPlayer) {
        // Example: a panicking adult fleeing the same player at squared distance 100 scores 100 -
        // 128 - 128 = -156, beating a calm adult at squared distance 4, which scores 4.
        double score = child.distanceToSqr(candidate);
        Optional<VillagerPanicData> data = VillagerPanicRegistry.get(candidate);
        if (data.isPresent() && data.get().isPanicking()) {
            score -= 128.0D;
            if (threateningPlayer != null && threateningPlayer.equals(data.get().getThreateningPlayer())) {
                score -= 128.0D;
            }
        }
        return score;
    }
}
