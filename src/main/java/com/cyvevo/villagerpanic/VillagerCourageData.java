/*
 * Keeps each villager's courage type and a pending delayed level-two trauma marker in the entity's
 * persistent tag. getOrAssign reads the stored courage type, or rolls and saves one on first use,
 * and adult nitwits are forced to COWARD on every read or write. markPendingLevelTwo records the
 * responsible player's UUID. activatePendingLevelTwoIfCalm later turns that marker into real
 * trauma through VillagerTraumaData, but only once the villager has no active panic entry.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;

/**
 * Stored personality and delayed trauma state for villagers.
 * Persistent data keeps this working across chunk unloads and restarts.
 */
public final class VillagerCourageData {
    /**
     * COURAGE_KEY holds a CourageType id (1 to 3); the two pending keys are always written and
     * removed as a pair.
     */
    private static final String COURAGE_KEY = "villagerpanic_courage_type";
    private static final String PENDING_LEVEL_TWO_KEY = "villagerpanic_pending_level_two";
    private static final String PENDING_LEVEL_TWO_PLAYER_KEY = "villagerpanic_pending_level_two_player";

    private VillagerCourageData() {}

    /**
     * Only the numeric id is persisted, so the ids must stay stable for saved villagers to keep
     * their type.
     */
    public enum CourageType {
        COWARD(1),
        STEADY(2),
        BRAVE(3);

        private final int id;

        CourageType(int id) {
            this.id = id;
        }

        public int id() {
            return this.id;
        }

        /**
         * Any id other than 1 or 3, including unexpected stored values, falls back to STEADY.
         */
        public static CourageType fromId(int id) {
            return switch (id) {
                case 1 -> COWARD;
                case 3 -> BRAVE;
                default -> STEADY;
            };
        }
    }

    /**
     * The nitwit check runs before the stored lookup, so an adult nitwit always comes back COWARD
     * and overwrites whatever was saved. Babies skip this check, so a nitwit baby keeps its rolled
     * type until it grows up.
     */
    public static CourageType getOrAssign(Villager villager) {
        CompoundTag data = villager.getPersistentData();

        if (!villager.isBaby() && villager.getVillagerData().getProfession() == VillagerProfession.NITWIT) {
            data.putInt(COURAGE_KEY, CourageType.COWARD.id());
            return CourageType.COWARD;
        }

        if (data.contains(COURAGE_KEY)) {
            return CourageType.fromId(data.getInt(COURAGE_KEY));
        }

        // Adults split 30/50/20 across COWARD/STEADY/BRAVE; for example, a roll of 0.25 gives
        // COWARD, 0.55 gives STEADY and 0.85 gives BRAVE. Babies are 90% COWARD and 10% BRAVE, and
        // never STEADY.
        double roll = villager.getRandom().nextDouble();
        CourageType assigned;

        if (villager.isBaby()) {
            assigned = roll < 0.90D ? CourageType.COWARD : CourageType.BRAVE;
        } else if (roll < 0.30D) {
            assigned = CourageType.COWARD;
        } else if (roll < 0.80D) {
            assigned = CourageType.STEADY;
        } else {
            assigned = CourageType.BRAVE;
        }

        // Saving the roll makes every later call return the same type, so a baby keeps its
        // childhood roll as an adult unless it becomes a nitwit.
        data.putInt(COURAGE_KEY, assigned.id());
        return assigned;
    }

    public static void set(Villager villager, CourageType courageType) {
        CourageType resolved = courageType;

        // The same nitwit rule as in getOrAssign, so a caller cannot make an adult nitwit anything
        // but COWARD.
        if (!villager.isBaby() && villager.getVillagerData().getProfession() == VillagerProfession.NITWIT) {
            resolved = CourageType.COWARD;
        }

        villager.getPersistentData().putInt(COURAGE_KEY, resolved.id());
    }

    /**
     * Both checks go through getOrAssign, so the first query may roll and store a courage type as
     * a side effect.
     */
    public static boolean isCoward(Villager villager) {
        return getOrAssign(villager) == CourageType.COWARD;
    }

    public static boolean isBrave(Villager villager) {
        return getOrAssign(villager) == CourageType.BRAVE;
    }

    public static void markPendingLevelTwo(Villager villager, UUID responsiblePlayer) {
        // A villager already at trauma level 2 or higher never gets a pending marker; a repeat
        // call below that level replaces the stored player.
        if (VillagerTraumaData.getLevel(villager) >= 2) {
            return;
        }

        CompoundTag data = villager.getPersistentData();
        data.putBoolean(PENDING_LEVEL_TWO_KEY, true);
        data.putUUID(PENDING_LEVEL_TWO_PLAYER_KEY, responsiblePlayer);
    }

    public static boolean hasPendingLevelTwo(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        // The marker counts only when both the flag and the UUID are present.
        return data.getBoolean(PENDING_LEVEL_TWO_KEY) && data.hasUUID(PENDING_LEVEL_TWO_PLAYER_KEY);
    }

    public static Optional<UUID> getPendingLevelTwoPlayer(Villager villager) {
        CompoundTag data = villager.getPersistentData();

        if (!hasPendingLevelTwo(villager)) {
            return Optional.empty();
        }

        return Optional.of(data.getUUID(PENDING_LEVEL_TWO_PLAYER_KEY));
    }

    /**
     * The order matters: level 2 or higher drops the marker, and an active panic defers it while
     * keeping it stored for a later call. The marker is cleared before activation so the same
     * incident cannot trigger twice.
     */
    public static void activatePendingLevelTwoIfCalm(Villager villager, long currentTick) {
        if (!hasPendingLevelTwo(villager)) {
            return;
        }

        if (VillagerTraumaData.getLevel(villager) >= 2) {
            clearPendingLevelTwo(villager);
            return;
        }

        boolean activeIncident = VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);

        if (activeIncident) {
            return;
        }

        UUID responsiblePlayer = getPendingLevelTwoPlayer(villager).orElse(null);

        if (responsiblePlayer == null) {
            clearPendingLevelTwo(villager);
            return;
        }

        clearPendingLevelTwo(villager);
        VillagerTraumaData.activateDelayedLevelTwo(villager, responsiblePlayer, currentTick);
    }

    public static void clearPendingLevelTwo(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        data.remove(PENDING_LEVEL_TWO_KEY);
        data.remove(PENDING_LEVEL_TWO_PLAYER_KEY);
    }

    /**
     * Builds a debug line; because it calls getOrAssign it can assign and save a courage type when
     * none exists yet.
     */
    public static String describe(Villager villager) {
        Optional<UUID> pendingPlayer = getPendingLevelTwoPlayer(villager);

        if (pendingPlayer.isPresent()) {
            return "Courage=" + getOrAssign(villager)
                    + ", pending Level 2=YES, responsible player=" + pendingPlayer.get();
        }

        return "Courage=" + getOrAssign(villager)
                + ", pending Level 2=NO";
    }
}
