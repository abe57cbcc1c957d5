/*
 * Makes a level-two trauma villager panic again when it sees the player responsible for its
 * trauma. On each server tick the handler checks whether that player is alive, not a spectator,
 * within 12 blocks and in the villager's line of sight. Per-villager state lives only in memory,
 * in a weak map, and tracks when a panic ends so a 200-tick cooldown follows it. Checks run on one
 * tick in five, offset by entity id, so villagers are spread across ticks.
 */
package com.cyvevo.villagerpanic;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerTraumaLevelTwoRecognitionEvents {
    private static final double RECOGNITION_DISTANCE = 12.0D;
    private static final double RECOGNITION_DISTANCE_SQUARED =
            RECOGNITION_DISTANCE * RECOGNITION_DISTANCE;
    private static final long DETECTION_INTERVAL_TICKS = 5L;
    private static final long POST_PANIC_COOLDOWN_TICKS = 200L;

    /**
     * Weak keys let entries for unloaded villagers be collected. Because the state is not
     * persisted, cooldowns start over after a reload.
     */
    private static final Map<Villager, RuntimeState> RUNTIME =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VillagerTraumaLevelTwoRecognitionEvents() {
    }

    @SubscribeEvent
    public static void onVillagerTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        // Entries are removed as soon as a villager leaves scope, so a villager that returns to
        // level two starts with no cooldown.
        if (!(villager.level() instanceof ServerLevel level) || !villager.isAlive()) {
            RUNTIME.remove(villager);
            return;
        }

        if (VillagerTraumaData.getLevel(villager) != 2) {
            RUNTIME.remove(villager);
            return;
        }

        long gameTime = level.getGameTime();
        RuntimeState state = RUNTIME.computeIfAbsent(
                villager,
                ignored -> new RuntimeState()
        );

        boolean panicActive = isFullPanicActive(villager);

        // Detects a panic ending since the last tick. Math.max keeps any later cooldown that is
        // already set.
        if (state.wasPanicActive && !panicActive) {
            state.nextRecognitionTick = Math.max(
                    state.nextRecognitionTick,
                    gameTime + POST_PANIC_COOLDOWN_TICKS
            );
        }

        state.wasPanicActive = panicActive;

        if (panicActive || gameTime < state.nextRecognitionTick) {
            return;
        }

        // Example: a villager with id 7 is checked at game times 3, 8, 13 and so on, because (3 +
        // 7) % 5 is 0.
        if ((gameTime + villager.getId())
                % DETECTION_INTERVAL_TICKS != 0L) {
            return;
        }

        Optional<UUID> responsibleId =
                VillagerTraumaData.getResponsiblePlayer(villager);

        if (responsibleId.isEmpty()) {
            return;
        }

        if (!(ServerPlayerLookup.find(level, responsibleId.get())
                instanceof ServerPlayer responsiblePlayer)) {
            return;
        }

        if (!responsiblePlayer.isAlive() || responsiblePlayer.isSpectator()) {
            return;
        }

        if (villager.distanceToSqr(responsiblePlayer)
                > RECOGNITION_DISTANCE_SQUARED) {
            return;
        }

        if (!villager.hasLineOfSight(responsiblePlayer)) {
            return;
        }

        boolean started = PanicStateController.startNormalPanic(
                villager,
                responsiblePlayer.getUUID(),
                VillagerPanicData.Trigger.PLAYER_REDISCOVERED,
                gameTime
        );

        // Marks the panic at once, so if it ends before the next tick the falling-edge check still
        // applies the cooldown.
        if (started) {
            state.wasPanicActive = true;
        }
    }

    private static boolean isFullPanicActive(Villager villager) {
        return VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);
    }

    /**
     * New entries start at false and 0, so a villager that has just been tracked can be checked
     * straight away.
     */
    private static final class RuntimeState {
        private boolean wasPanicActive;
        private long nextRecognitionTick;
    }
}
