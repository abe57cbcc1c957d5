/*
 * Checks the trauma rules by calling the mod's static data and event methods directly on villagers
 * that are never added to the level. Each test takes a fresh level from StandInGame.level, which
 * constructs the mod only once per JVM. The data methods take the current game tick as an
 * argument, while the level-three episode test moves the level's own clock with timeTo before
 * calling the tick handler by hand.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trauma rules, called in this JVM on stand-in villagers that are not ticked by the level. */
class TraumaRulesTest {
    @TempDir
    Path configDir;

    ServerLevel level;
    /**
     * Random ids for two different players, so only equality between them matters.
     */
    final UUID steve = UUID.randomUUID();
    final UUID alex = UUID.randomUUID();

    @BeforeEach
    void startLevel() {
        level = StandInGame.level(configDir);
    }

    /**
     * Each call makes a new villager at the same spot; none of them is added to the level.
     */
    Villager villager() {
        Villager villager = new Villager(level);
        villager.setPos(0.5, 64, 0.5);
        return villager;
    }

    void panic(Villager villager) {
        // Puts the villager's panic data into FLEEING, the not-calm state the trauma rules wait
        // out; VillagerPanicRegistry.reset is what the tests use to calm it again.
        VillagerPanicRegistry.getOrCreate(villager).enterState(PanicState.FLEEING, level.getGameTime());
    }

    /** Lets game time pass up to the tick given; the villagers are not in the level, so only the clock moves. */
    void timeTo(long tick) {
        // Ticks the level one step at a time, so the target tick is reached exactly, never passed.
        while (level.getGameTime() < tick) {
            level.tick();
        }
    }

    @Test
    void hurtWaitsForCalmAndASevereHurtWithAWitnessedMurderBySamePlayerInTheWindowGivesLevelThree() {
        Villager hurt = villager();
        // A mild hurt at tick 10 only records a pending level 2.
        VillagerTraumaData.recordPlayerHurt(hurt, steve, 10, false);
        assertEquals(0, VillagerTraumaData.getLevel(hurt));
        assertTrue(VillagerCourageData.hasPendingLevelTwo(hurt));
        panic(hurt);
        // At tick 20 the villager is still fleeing, so nothing is granted.
        VillagerTraumaData.tick(hurt, 20);
        assertEquals(0, VillagerTraumaData.getLevel(hurt));
        VillagerPanicRegistry.reset(hurt);
        // Once calm, the next tick turns the pending level into level 2 and clears it.
        VillagerTraumaData.tick(hurt, 40);
        assertEquals(2, VillagerTraumaData.getLevel(hurt));
        assertFalse(VillagerCourageData.hasPendingLevelTwo(hurt));

        Villager hurtFirst = villager();
        // A severe hurt and a murder witness by the same player 600 ticks apart give level 3 in
        // either order; 701 below, 601 ticks after the hurt, is already outside the window.
        VillagerTraumaData.recordPlayerHurt(hurtFirst, steve, 100, true);
        VillagerTraumaData.recordMurderWitness(hurtFirst, steve, 700);
        Villager witnessFirst = villager();
        VillagerTraumaData.recordMurderWitness(witnessFirst, steve, 100);
        VillagerTraumaData.recordPlayerHurt(witnessFirst, steve, 700, true);
        assertEquals(3, VillagerTraumaData.getLevel(hurtFirst));
        assertEquals(3, VillagerTraumaData.getLevel(witnessFirst));
        assertFalse(VillagerCourageData.hasPendingLevelTwo(witnessFirst));

        // Each of these misses level 3 and keeps a pending level 2: the murderer is another
        // player, the witness comes one tick too late, or a mild hit by the same player lands
        // between the two events.
        Villager otherPlayer = villager();
        VillagerTraumaData.recordPlayerHurt(otherPlayer, steve, 100, true);
        VillagerTraumaData.recordMurderWitness(otherPlayer, alex, 200);
        Villager tooLate = villager();
        VillagerTraumaData.recordPlayerHurt(tooLate, steve, 100, true);
        VillagerTraumaData.recordMurderWitness(tooLate, steve, 701);
        Villager mildHitBetween = villager();
        VillagerTraumaData.recordPlayerHurt(mildHitBetween, steve, 100, true);
        VillagerTraumaData.recordPlayerHurt(mildHitBetween, steve, 150, false);
        VillagerTraumaData.recordMurderWitness(mildHitBetween, steve, 200);
        for (Villager villager : new Villager[] {otherPlayer, tooLate, mildHitBetween}) {
            assertEquals(0, VillagerTraumaData.getLevel(villager));
            assertTrue(VillagerCourageData.hasPendingLevelTwo(villager));
        }

        // Neither a lockdown nor a mild hurt by another player lowers a higher level or changes
        // who is responsible.
        VillagerTraumaData.applyLockdownLevelOne(hurt, alex, 50);
        VillagerTraumaData.recordPlayerHurt(hurtFirst, alex, 800, false);
        VillagerTraumaData.applyLockdownLevelOne(hurtFirst, alex, 800);
        assertEquals(2, VillagerTraumaData.getLevel(hurt));
        assertEquals(Optional.of(steve), VillagerTraumaData.getResponsiblePlayer(hurt));
        assertEquals(3, VillagerTraumaData.getLevel(hurtFirst));
        assertEquals(Optional.of(steve), VillagerTraumaData.getResponsiblePlayer(hurtFirst));
    }

    @Test
    void aWatchfulVillagerStartsWatchingWithinTenBlocksAndLetsGoBeyondFourteen() {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(steve, "Steve"));
        level.getServer().getPlayerList().addPlayer(player);
        Villager villager = villager();
        // debugSetLevel is called again until the reaction comes out WATCHFUL.
        while (VillagerTraumaData.getLevelOneReaction(villager) != VillagerTraumaData.LevelOneReaction.WATCHFUL) {
            VillagerTraumaData.debugSetLevel(villager, 1, steve, 0);
        }
        EntityTickEvent.Post tick = new EntityTickEvent.Post(villager);
        StringBuilder watched = new StringBuilder();
        // Each step places the player along x, starts a walk toward z 20.5 and runs one level-one
        // tick; a path the handler stopped counts as watch. 12 blocks starts nothing, 8 starts
        // watching, 12 keeps it and 15 lets go.
        for (double distance : new double[] {12, 8, 12, 15}) {
            player.setPos(0.5 + distance, 64, 0.5);
            villager.getNavigation().moveTo(0.5, 64, 20.5, 0.5);
            VillagerTraumaLevelOneBehaviorEvents.onVillagerTick(tick);
            watched.append(villager.getNavigation().isDone() ? "watch " : "free ");
        }
        assertEquals("free watch watch free ", watched.toString());
    }

    @Test
    void levelsTwoAndOneCountDownOnlyWhileCalmAndLevelThreeNever() {
        Villager villager = villager();
        VillagerTraumaData.debugSetLevel(villager, 2, steve, 0);
        // tick takes the game time; from level 2 set at 0, 1000 elapsed ticks leave 48000 - 1000 =
        // 47000.
        VillagerTraumaData.tick(villager, 1000);
        assertEquals(47000, VillagerTraumaData.getRemainingTicks(villager));
        panic(villager);
        // The 4000 ticks spent panicking are not counted.
        VillagerTraumaData.tick(villager, 5000);
        assertEquals(47000, VillagerTraumaData.getRemainingTicks(villager));
        VillagerPanicRegistry.reset(villager);
        // From 5000, 46999 calm ticks leave 1 remaining; at 52000 the 47000 run out and level 1
        // begins with 24000, ending at 76000.
        VillagerTraumaData.tick(villager, 51999);
        assertEquals(2, VillagerTraumaData.getLevel(villager));
        VillagerTraumaData.tick(villager, 52000);
        assertEquals(1, VillagerTraumaData.getLevel(villager));
        assertEquals(24000, VillagerTraumaData.getRemainingTicks(villager));
        VillagerTraumaData.tick(villager, 76000);
        assertEquals(0, VillagerTraumaData.getLevel(villager));

        Villager levelThree = villager();
        VillagerTraumaData.debugSetLevel(levelThree, 3, steve, 0);
        // Level 3 has no countdown.
        VillagerTraumaData.tick(levelThree, 1_000_000);
        assertEquals(3, VillagerTraumaData.getLevel(levelThree));
    }

    @Test
    void aLevelThreeEpisodeCancelsPanicAndRunsFrozenRoamingSeekingShakingFrozen() {
        Villager villager = villager();
        VillagerTraumaData.debugSetLevel(villager, 3, steve, 0);
        panic(villager);
        EntityTickEvent.Post tick = new EntityTickEvent.Post(villager);
        // The first level-three tick cancels the panic and freezes the villager with no AI.
        VillagerTraumaLevelThreeBehaviorEvents.onVillagerTick(tick);
        assertFalse(VillagerPanicRegistry.get(villager).map(VillagerPanicData::isPanicking).orElse(false));
        assertTrue(villager.isNoAi());

        // With the level set at 0, the stages change at 100, 700, 1900 and 3700, each seen on the
        // handler call after the clock reaches it.
        timeTo(100);
        VillagerTraumaLevelThreeBehaviorEvents.onVillagerTick(tick);
        assertEquals(VillagerTraumaLevelThreeEpisodeData.Stage.ROAMING, VillagerTraumaLevelThreeEpisodeData.getStage(villager));
        // Roaming gives the AI back; shaking, below, takes it away again.
        assertFalse(villager.isNoAi());
        timeTo(700);
        VillagerTraumaLevelThreeBehaviorEvents.onVillagerTick(tick);
        assertEquals("episodeStage=SEEKING_SHELTER, stageEnd=1900", VillagerTraumaLevelThreeEpisodeData.describe(villager));
        timeTo(1900);
        VillagerTraumaLevelThreeBehaviorEvents.onVillagerTick(tick);
        assertEquals("episodeStage=SHAKING, stageEnd=3700", VillagerTraumaLevelThreeEpisodeData.describe(villager));
        assertTrue(villager.isNoAi());
        timeTo(3700);
        VillagerTraumaLevelThreeBehaviorEvents.onVillagerTick(tick);
        long next = VillagerTraumaLevelThreeEpisodeData.getNextEpisodeTick(villager);
        assertEquals(VillagerTraumaLevelThreeEpisodeData.Stage.DORMANT, VillagerTraumaLevelThreeEpisodeData.getStage(villager));
        // The dormant gap is 18000 to 30000 ticks after the episode ends.
        assertTrue(next >= 3700 + 18000 && next <= 3700 + 30000, "next episode at " + next);

        // Clearing the trauma lets the next tick restore the AI.
        VillagerTraumaData.clear(villager);
        VillagerTraumaLevelThreeBehaviorEvents.onVillagerTick(tick);
        assertFalse(villager.isNoAi());
    }

    @Test
    void theShakingCornerOutlivesTheEpisodeUntilTheVillagerStaysAwayTwoHundredTicks() {
        Villager villager = villager();
        VillagerTraumaData.debugSetLevel(villager, 3, steve, 0);
        BlockPos corner = new BlockPos(15, 64, 15);
        // Shaking starts at 10 and the episode finishes at 1810, yet the corner stays.
        VillagerTraumaLevelThreeEpisodeData.startShaking(villager, 10, corner, true);
        VillagerTraumaLevelThreeEpisodeData.finishEpisode(villager, 1810);
        assertEquals(Optional.of(corner), VillagerTraumaLevelThreeEpisodeData.getSafeCorner(villager));

        // 33.5 blocks from the corner on z; the first update at 2000 starts the away count, 2199
        // is 199 ticks in and keeps the corner, 2200 reaches 200 and drops it.
        villager.setPos(15.5, 64, 48.5);
        VillagerTraumaLevelThreeEpisodeData.updateRelocationState(villager, level, 2000);
        VillagerTraumaLevelThreeEpisodeData.updateRelocationState(villager, level, 2199);
        assertEquals(Optional.of(corner), VillagerTraumaLevelThreeEpisodeData.getSafeCorner(villager));
        VillagerTraumaLevelThreeEpisodeData.updateRelocationState(villager, level, 2200);
        assertEquals(Optional.empty(), VillagerTraumaLevelThreeEpisodeData.getSafeCorner(villager));
    }

    @Test
    void levelTwoHalvesSpeedOnlyWhenCalmKeepsTradeUsesAndRefusesTheTrade() {
        Villager villager = villager();
        // A farmer gets offers; two uses are put on the first one.
        villager.setVillagerData(villager.getVillagerData().setProfession(VillagerProfession.byName("farmer")));
        MerchantOffer offer = villager.getOffers().get(0);
        offer.increaseUses();
        offer.increaseUses();
        EntityTickEvent.Post tick = new EntityTickEvent.Post(villager);
        VillagerTraumaData.debugSetLevel(villager, 2, steve, 0);
        VillagerTraumaLevelTwoRestrictionsEvents.onVillagerTick(tick);
        // Calm level 2 gives 0.25, half of the 0.5 seen below while panicking, and makes the
        // villager silent.
        assertEquals(0.25, villager.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);
        assertTrue(villager.isSilent());

        offer.resetUses();
        // The next tick puts the uses reset above back to 2.
        VillagerTraumaLevelTwoRestrictionsEvents.onVillagerTick(tick);
        assertEquals(2, offer.getUses());
        panic(villager);
        VillagerTraumaLevelTwoRestrictionsEvents.onVillagerTick(tick);
        assertEquals(0.5, villager.getAttribute(Attributes.MOVEMENT_SPEED).getValue(), 1e-9);

        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(steve, "Steve"));
        PlayerInteractEvent.EntityInteract interact = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, villager);
        // Interacting with a level 2 villager is cancelled with FAIL.
        VillagerTraumaLevelTwoRestrictionsEvents.onEntityInteract(interact);
        assertTrue(interact.isCanceled());
        assertEquals(InteractionResult.FAIL, interact.getCancellationResult());

        VillagerTraumaData.clear(villager);
        // After clear, one tick lets the restrictions go; a reset then stays at 0 and the villager
        // is no longer silent.
        VillagerTraumaLevelTwoRestrictionsEvents.onVillagerTick(tick);
        offer.resetUses();
        VillagerTraumaLevelTwoRestrictionsEvents.onVillagerTick(tick);
        assertEquals(0, offer.getUses());
        assertFalse(villager.isSilent());
    }
}
