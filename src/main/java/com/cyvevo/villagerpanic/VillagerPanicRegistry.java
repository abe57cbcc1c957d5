/*
 * Holds panic records in one static map keyed by villager UUID, creating each record on first
 * request with getOrCreate. Records stay until remove or clear is called, across every level. The
 * public reset forwards the committed reset request to VillagerPanicDebugRecorder; the
 * package-private overload returns it so callers can do the same.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.npc.Villager;

public final class VillagerPanicRegistry {
    /**
     * A plain HashMap shared by every caller, with no synchronisation.
     */
    private static final Map<UUID, VillagerPanicData> DATA = new HashMap<>();

    private VillagerPanicRegistry() {
    }

    public static VillagerPanicData getOrCreate(Villager villager) {
        // The constructor runs only on first lookup, so the INITIALIZE commit and its game time
        // come from the villager's first request.
        return DATA.computeIfAbsent(villager.getUUID(), ignored -> new VillagerPanicData(villager));
    }

    public static Optional<VillagerPanicData> get(Villager villager) {
        return get(villager.getUUID());
    }

    public static Optional<VillagerPanicData> get(UUID villagerId) {
        return Optional.ofNullable(DATA.get(villagerId));
    }

    public static boolean isTracked(Villager villager) {
        return DATA.containsKey(villager.getUUID());
    }

    public static void reset(Villager villager) {
        PanicStateCommitRequest request =
                reset(villager, "VillagerPanicRegistry", "DIRECT_RESET");
        VillagerPanicDebugRecorder.observeStateCommit(request);
    }

    /**
     * For an untracked villager this first creates a record, which commits INITIALIZE, and then
     * commits the CALM reset with the given requester and reason.
     */
    static PanicStateCommitRequest reset(
            Villager villager,
            String requester,
            String reason
    ) {
        VillagerPanicData data = getOrCreate(villager);
        PanicStateCommitRequest request = PanicStateCommitRequest.forVillager(
                villager,
                PanicState.CALM,
                villager.level().getGameTime(),
                requester,
                reason
        );
        return data.reset(request);
    }

    public static void remove(Villager villager) {
        remove(villager.getUUID());
    }

    public static void remove(UUID villagerId) {
        DATA.remove(villagerId);
    }

    public static void clear() {
        DATA.clear();
    }

    public static int getTrackedCount() {
        return DATA.size();
    }
}
