/*
 * Keeps a one-to-one pairing of shelter positions and villager UUIDs in two maps updated together.
 * Each villager holds at most one position and each position at most one villager.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;

public final class ShelterReservationRegistry {
    private static final Map<BlockPos, UUID> POSITION_TO_VILLAGER = new HashMap<>();
    private static final Map<UUID, BlockPos> VILLAGER_TO_POSITION = new HashMap<>();

    private ShelterReservationRegistry() {
    }

    /**
     * Fails if another villager owns the position; re-reserving one's own position succeeds. An
     * immutable key keeps later edits to a mutable position from corrupting the map.
     */
    public static boolean reserve(Villager villager, BlockPos position) {
        UUID villagerId = villager.getUUID();
        BlockPos immutablePosition = position.immutable();
        UUID currentOwner = POSITION_TO_VILLAGER.get(immutablePosition);
        if (currentOwner != null && !currentOwner.equals(villagerId)) {
            return false;
        }

        // Frees the villager's previous position before taking the new one.
        release(villagerId);
        POSITION_TO_VILLAGER.put(immutablePosition, villagerId);
        VILLAGER_TO_POSITION.put(villagerId, immutablePosition);
        return true;
    }

    public static boolean isReservedByOther(Villager villager, BlockPos position) {
        UUID owner = POSITION_TO_VILLAGER.get(position);
        return owner != null && !owner.equals(villager.getUUID());
    }

    public static Optional<BlockPos> getReservation(Villager villager) {
        return Optional.ofNullable(VILLAGER_TO_POSITION.get(villager.getUUID()));
    }

    public static void release(Villager villager) {
        release(villager.getUUID());
    }

    public static void release(UUID villagerId) {
        BlockPos reservedPosition = VILLAGER_TO_POSITION.remove(villagerId);
        if (reservedPosition == null) {
            return;
        }
        // Removes the position only if it still maps to this villager.
        POSITION_TO_VILLAGER.remove(reservedPosition, villagerId);
    }

    public static void clear() {
        POSITION_TO_VILLAGER.clear();
        VILLAGER_TO_POSITION.clear();
    }

    public static int getReservationCount() {
        return POSITION_TO_VILLAGER.size();
    }

    /**
     * Counts reservations within a horizontal circle and a vertical band. Example: radius 3,
     * vertical 1, offset (2,1,2) gives 8 <= 9 and 1 <= 1, so it is counted.
     */
    public static int countReservationsNear(BlockPos center, int horizontalRadius, int verticalRadius) {
        int horizontalRadiusSquared = horizontalRadius * horizontalRadius;
        int count = 0;
        for (BlockPos reservedPosition : POSITION_TO_VILLAGER.keySet()) {
            int differenceX = reservedPosition.getX() - center.getX();
            int differenceY = Math.abs(reservedPosition.getY() - center.getY());
            int differenceZ = reservedPosition.getZ() - center.getZ();
            int horizontalDistanceSquared = differenceX * differenceX + differenceZ * differenceZ;
            if (horizontalDistanceSquared <= horizontalRadiusSquared && differenceY <= verticalRadius) {
                count++;
            }
        }
        return count;
    }
}
