/*
 * Connects panic behaviour to game events. When a villager joins a server level it gets a
 * VillagerHideGoal, and when it leaves its PanicManager state is cleared. After each server tick,
 * LockdownManager runs for every loaded level. A villager's death records player kills, makes
 * nearby villagers panic and sets iron golems on the killer. Trading with a panicking villager is
 * blocked. The handlers are instance methods without a static subscriber annotation, so NeoForge
 * calls them only on an instance registered on the event bus.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class VillagerPanicEvents {

    /**
     * Horizontal radius around a death for choosing villagers and golems; HIDDEN_REPANIC_RADIUS is
     * compared squared, as 144.
     */
    private static final int PANIC_RADIUS = 80;
    private static final int HIDDEN_REPANIC_RADIUS = 12;

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel)) {
            return;
        }

        // Priority 0 is the highest in a GoalSelector, so the hide goal wins over the villager's
        // other goals.
        villager.goalSelector.addGoal(0, new VillagerHideGoal(villager));
    }

    @SubscribeEvent
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        // No level-side check here, so the panic state is cleared whichever side the villager
        // leaves.
        PanicManager.clear(villager);
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            LockdownManager.tick(level);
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

        // The killer may be null or not a player; only player killers are recorded for lockdown
        // and attacked by golems.
        Entity killer = event.getSource().getEntity();
        if (killer instanceof ServerPlayer killerPlayer) {
            LockdownManager.recordVillagerKill(
                    level,
                    deadVillager.blockPosition(),
                    killerPlayer,
                    level.getGameTime()
            );
        }

        AABB area = VillageArea.horizontalArea(
                level,
                deadVillager.blockPosition(),
                PANIC_RADIUS
        );

        for (Villager villager : level.getEntitiesOfClass(Villager.class, area)) {
            // The dead villager can still be in the world during the death event, so it is skipped
            // explicitly.
            if (villager == deadVillager) {
                continue;
            }

            // Hidden villagers only re-panic when the death happened close by
            if (PanicManager.isPanicking(villager)) {
                PanicManager.PanicData data = PanicManager.get(villager);

                // Only hiding villagers are filtered by distance. A hiding villager 10 blocks away
                // (100 ≤ 144) panics again, but one 13 blocks away (169 > 144) stays hidden. Calm
                // villagers and panicking villagers that are not hiding always have panic started
                // or restarted.
                if (data != null && data.hiding()) {
                    double horizontalDistanceToDeath = VillageArea.horizontalDistanceSqr(
                            villager.blockPosition(),
                            deadVillager.blockPosition()
                    );

                    if (horizontalDistanceToDeath > HIDDEN_REPANIC_RADIUS * HIDDEN_REPANIC_RADIUS) {
                        continue;
                    }
                }
            }

            PanicManager.startPanic(
                    villager,
                    deadVillager.blockPosition(),
                    level.getGameTime()
            );
        }

        if (killer instanceof ServerPlayer killerPlayer) {
            // The golems are searched in the same 80-block area used for villagers.
            for (IronGolem golem : level.getEntitiesOfClass(IronGolem.class, area)) {
                golem.setTarget(killerPlayer);
            }
        }
    }

    @SubscribeEvent
    public void onVillagerInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager villager)) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (!PanicManager.isPanicking(villager)) {
            return;
        }

        // Cancelling with FAIL stops the trade screen from opening, and true sends the message to
        // the action bar rather than the chat.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.displayClientMessage(
                Component.literal("This villager is too scared to trade."),
                true
        );
    }
}
