/*
 * Locks down villagers whose trauma level is 2 or higher. Player interactions with them are
 * cancelled, and a per-tick server handler keeps them silent, awake, out of trades and with frozen
 * trade usage counts. At exactly level 2 with no active panic, the handler also halves their
 * movement speed. Once the level drops below 2, the tick handler runs an undo step for each
 * restriction, so the state kept in the villager's persistent data (the original silence flag and
 * the uses snapshot) exists only while the restriction applies.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerTraumaLevelTwoRestrictionsEvents {
    /**
     * A fixed id lets the modifier be found and removed by id, and lets the code check whether it
     * is already applied so it is never stacked.
     */
    private static final ResourceLocation LEVEL_TWO_SLOWDOWN_ID =
            ResourceLocation.fromNamespaceAndPath("villagerpanic", "ptsd_level_two_slowdown");

    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final speed by (1 + -0.5), so a villager with a speed of
     * 0.5 moves at 0.25.
     */
    private static final AttributeModifier LEVEL_TWO_SLOWDOWN = new AttributeModifier(
            LEVEL_TWO_SLOWDOWN_ID,
            -0.50D,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
    );

    /**
     * These keys live in the villager's persistent data: one marks that silence is under this
     * code's control, one keeps the silent flag from before it took over, and one holds the frozen
     * uses counts.
     */
    private static final String SILENCE_MANAGED_KEY = "villagerpanic_ptsd_level2_silence_managed";
    private static final String ORIGINAL_SILENT_KEY = "villagerpanic_ptsd_level2_original_silent";
    private static final String OFFER_USES_SNAPSHOT_KEY = "villagerpanic_ptsd_level2_offer_uses";

    private VillagerTraumaLevelTwoRestrictionsEvents() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Villager villager)) {
            return;
        }

        if (!VillagerTraumaData.isAtLeast(villager, 2)) {
            return;
        }

        // Setting FAIL as the result together with cancelling stops the normal villager
        // interaction, so no trade screen can open from this event.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getTarget() instanceof Villager villager)) {
            return;
        }

        if (!VillagerTraumaData.isAtLeast(villager, 2)) {
            return;
        }

        // The position-specific interact event is cancelled the same way, so neither interact path
        // reaches a restricted villager.
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onVillagerTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        // Only living villagers on the server side are changed, so attributes, persistent data and
        // trade state are never touched on the client or on dead entities.
        if (!(villager.level() instanceof ServerLevel) || !villager.isAlive()) {
            return;
        }

        int traumaLevel = VillagerTraumaData.getLevel(villager);

        // Every branch runs on every tick, so each helper checks the current state first and does
        // nothing when its work is already done.
        if (traumaLevel >= 2) {
            // Half speed applies only at exactly level 2 with no full panic running; at level 3 or
            // higher, or while panicking, the modifier is removed instead.
            if (traumaLevel == 2 && !isFullPanicActive(villager)) {
                applyHalfSpeed(villager);
            } else {
                removeHalfSpeed(villager);
            }

            enforceSilence(villager);
            preventExistingSleep(villager);
            closeExistingTrade(villager);
            preserveOfferUses(villager);
        } else {
            // Below level 2, all undo steps run each tick; each one returns early or changes
            // nothing when there is nothing to undo.
            removeHalfSpeed(villager);
            restoreSilence(villager);
            clearOfferUsesSnapshot(villager);
        }
    }

    private static boolean isFullPanicActive(Villager villager) {
        // A villager with no registry entry counts as not panicking.
        return VillagerPanicRegistry.get(villager)
                .map(VillagerPanicData::isPanicking)
                .orElse(false);
    }

    private static void applyHalfSpeed(Villager villager) {
        AttributeInstance movementSpeed = villager.getAttribute(Attributes.MOVEMENT_SPEED);

        if (movementSpeed == null) {
            return;
        }

        // The id check keeps the modifier from being added again on every tick; a transient
        // modifier is not written to the saved entity.
        if (!movementSpeed.hasModifier(LEVEL_TWO_SLOWDOWN_ID)) {
            movementSpeed.addTransientModifier(LEVEL_TWO_SLOWDOWN);
        }
    }

    private static void removeHalfSpeed(Villager villager) {
        AttributeInstance movementSpeed = villager.getAttribute(Attributes.MOVEMENT_SPEED);

        if (movementSpeed == null) {
            return;
        }

        movementSpeed.removeModifier(LEVEL_TWO_SLOWDOWN_ID);
    }

    private static void enforceSilence(Villager villager) {
        CompoundTag data = villager.getPersistentData();

        // The original flag is captured only on the first restricted tick, so later ticks, when
        // the villager is already silenced, cannot overwrite it with true.
        if (!data.getBoolean(SILENCE_MANAGED_KEY)) {
            data.putBoolean(ORIGINAL_SILENT_KEY, villager.isSilent());
            data.putBoolean(SILENCE_MANAGED_KEY, true);
        }

        if (!villager.isSilent()) {
            villager.setSilent(true);
        }
    }

    private static void restoreSilence(Villager villager) {
        CompoundTag data = villager.getPersistentData();

        if (!data.getBoolean(SILENCE_MANAGED_KEY)) {
            return;
        }

        // Restores the recorded flag, so a villager that was silent before level 2 stays silent;
        // both keys are then removed so that a later level-2 episode records the flag again.
        boolean originallySilent = data.getBoolean(ORIGINAL_SILENT_KEY);

        if (villager.isSilent() != originallySilent) {
            villager.setSilent(originallySilent);
        }

        data.remove(SILENCE_MANAGED_KEY);
        data.remove(ORIGINAL_SILENT_KEY);
    }

    private static void preventExistingSleep(Villager villager) {
        if (villager.isSleeping()) {
            villager.stopSleeping();
        }
    }

    private static void closeExistingTrade(Villager villager) {
        Player tradingPlayer = villager.getTradingPlayer();

        if (tradingPlayer == null) {
            return;
        }

        // Only a ServerPlayer is asked to close its open screen, but the trading link is cleared
        // for any player type.
        if (tradingPlayer instanceof ServerPlayer serverPlayer) {
            serverPlayer.closeContainer();
        }

        villager.setTradingPlayer(null);
    }

    /**
     * Pins every offer's uses count to the snapshot stored in persistent data, so neither trading
     * nor restocking changes it while level 2 lasts. A new snapshot is taken when none exists or
     * when the number of offers has changed.
     */
    private static void preserveOfferUses(Villager villager) {
        CompoundTag data = villager.getPersistentData();
        MerchantOffers offers = villager.getOffers();

        // On the first restricted tick, the current counts are stored and nothing is adjusted.
        if (!data.contains(OFFER_USES_SNAPSHOT_KEY)) {
            data.putIntArray(OFFER_USES_SNAPSHOT_KEY, snapshotOfferUses(offers));
            return;
        }

        int[] snapshot = data.getIntArray(OFFER_USES_SNAPSHOT_KEY);

        // If offers were added or removed, the indexes no longer match, so the snapshot is taken
        // again and nothing is adjusted this tick; for example, 3 stored counts against 4 offers
        // gives a fresh 4-entry snapshot.
        if (snapshot.length != offers.size()) {
            data.putIntArray(OFFER_USES_SNAPSHOT_KEY, snapshotOfferUses(offers));
            return;
        }

        for (int i = 0; i < snapshot.length; i++) {
            MerchantOffer offer = offers.get(i);
            // Negative stored values are treated as 0.
            int requiredUses = Math.max(0, snapshot[i]);

            if (offer.getUses() == requiredUses) {
                continue;
            }

            // Uses are rebuilt by resetting to zero and then incrementing requiredUses times; with
            // a snapshot of 3 and a current value of 5, the reset gives 0 and three increments
            // give 3.
            offer.resetUses();

            for (int use = 0; use < requiredUses; use++) {
                offer.increaseUses();
            }
        }
    }

    private static int[] snapshotOfferUses(MerchantOffers offers) {
        int[] result = new int[offers.size()];

        for (int i = 0; i < offers.size(); i++) {
            result[i] = offers.get(i).getUses();
        }

        return result;
    }

    /**
     * Dropping the snapshot once the level falls below 2 means the next level-2 episode freezes
     * the counts as they stand at that point.
     */
    private static void clearOfferUsesSnapshot(Villager villager) {
        villager.getPersistentData().remove(OFFER_USES_SNAPSHOT_KEY);
    }
}
