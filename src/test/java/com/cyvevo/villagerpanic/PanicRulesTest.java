/*
 * Pins down the thresholds behind the panic jobs by running one script under the default config
 * and under configs that change a single setting. It then reads the nearest villager's state the
 * way PanicJobsTest does. Two further tests work on a StandInGame level directly, one for registry
 * bookkeeping and one for sound cancelling through the NeoForge event bus.
 */
package com.cyvevo.villagerpanic;

import static com.cyvevo.villagerpanic.PanicJobsTest.stateAfter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the panic jobs rest on: witness range and sight, attribution, kill counting, the exit radius. */
class PanicRulesTest {
    @TempDir
    Path gameDir;

    /**
     * Each call writes its config into a new folder under gameDir, so two runs in one test never
     * share a config. An empty toml writes an empty file.
     */
    String run(String toml, String... lines) throws Exception {
        Path dir = Files.createTempDirectory(gameDir, "game");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/villagerpanic-common.toml"), toml);
        return StandInGame.run(dir, lines);
    }

    @Test
    void deathWitnessesAreCountedPerAxisFromTheBlockCentreWithinTheRanges() throws Exception {
        // #2 dies at (2.5,64,0.5). #3 is 23.9 blocks off along x and must panic, while #4 is 24.6
        // off along z and must not. #5, on stone at y 75, is 12 blocks up and must panic, while
        // #6, 13 up, must not.
        String out = run("",
                "join Steve 0.5 64 -3.5",
                "summon villager 2.5 64 0.5",
                "summon villager 26.4 64 0.5",
                "summon villager 2.5 64 25.1",
                "summon villager 5.1 76 0.5",
                "summon villager 8.1 77 0.5",
                "setblock 5 75 0 stone",
                "setblock 8 76 0 stone",
                "attack Steve 2 30",
                "tp Steve 26.4 64 -1.5",
                "Steve: /villagerpanic state inspect",
                "tp Steve 2.5 64 27.1",
                "Steve: /villagerpanic state inspect",
                "tp Steve 5.1 76 -1.5",
                "Steve: /villagerpanic state inspect",
                "tp Steve 8.1 77 -1.5",
                "Steve: /villagerpanic state inspect");

        assertTrue(stateAfter(out, "tp Steve 26.4").contains("trigger=WITNESSED_DEATH"), out);
        assertTrue(stateAfter(out, "tp Steve 2.5 64 27.1").contains("Tracked=NO"), out);
        assertTrue(stateAfter(out, "tp Steve 5.1").contains("trigger=WITNESSED_DEATH"), out);
        assertTrue(stateAfter(out, "tp Steve 8.1").contains("Tracked=NO"), out);
    }

    @Test
    void aDelayedDeathIsChargedToTheLastAttackerOnlyWithinTheAttributionWindow() throws Exception {
        // Steve hits #2 for 5, 200 ticks pass, and then a fall kills it while #3 watches from 20
        // blocks away. By default the death still counts. A 2-second window (40 ticks) has already
        // lapsed by then, so nobody panics.
        String[] lines = {
                "join Steve 0.5 64 -3.5",
                "summon villager 2.5 64 0.5",
                "summon villager 22.5 64 0.5",
                "attack Steve 2 5",
                "tick 200",
                "damage 2 30 fall",
                "tp Steve 22.5 64 -1.5",
                "Steve: /villagerpanic state inspect"};

        assertTrue(stateAfter(run("", lines), "tp Steve").contains("trigger=WITNESSED_DEATH"));
        assertTrue(stateAfter(run("[attribution]\nindirectAttributionSeconds = 2.0\n", lines), "tp Steve")
                .contains("Tracked=NO"));
    }

    @Test
    void lockdownNeedsEnoughKillsCloseInTimeAndPlace() throws Exception {
        // There are two kills, 38 blocks and 30 ticks apart, and #5 is inspected nearby. Each
        // altered config breaks one condition: a 1-second timeout (20 ticks) is shorter than the
        // gap, an 8-block radius is smaller than the spacing, and 3 required kills is more than
        // the two made.
        String[] lines = {
                "join Steve 0.5 64 -3.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 0.5",
                "summon villager 40.5 64 0.5",
                "summon villager 30.5 64 8.5",
                "attack Steve 2 30",
                "tick 30",
                "tp Steve 40.5 64 -3.5",
                "attack Steve 4 30",
                "tp Steve 30.5 64 6.5",
                "Steve: /villagerpanic state inspect"};

        assertTrue(stateAfter(run("", lines), "tp Steve 30.5").contains("state=LOCKDOWN_FLEEING"));
        assertTrue(stateAfter(run("[lockdown]\nkillSequenceTimeoutSeconds = 1.0\n", lines), "tp Steve 30.5")
                .contains("lockdown=false"));
        assertTrue(stateAfter(run("[lockdown]\nlockdownRadius = 8.0\n", lines), "tp Steve 30.5")
                .contains("lockdown=false"));
        assertTrue(stateAfter(run("[lockdown]\nkillsRequired = 3\n", lines), "tp Steve 30.5")
                .contains("lockdown=false"));
    }

    @Test
    void theLockdownEndsOnlyBeyondTheExitRadius() throws Exception {
        // After two kills Steve waits 40 ticks at x 108.5, then at x 118.5. #4 is teleported back
        // each time so that the inspect 2 blocks away reads it. Lockdown must hold at the first
        // spot and end at the second.
        String out = run("",
                "join Steve 0.5 64 -3.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 0.5",
                "summon villager 8.5 64 8.5",
                "attack Steve 2 30",
                "attack Steve 3 30",
                "tp Steve 108.5 64 0.5",
                "tick 40",
                "tp 4 8.5 64 8.5",
                "tp Steve 8.5 64 6.5",
                "Steve: /villagerpanic state inspect",
                "tp Steve 118.5 64 0.5",
                "tick 40",
                "tp 4 8.5 64 8.5",
                "tp Steve 8.5 64 6.5",
                "Steve: /villagerpanic state inspect");

        assertTrue(stateAfter(out, "tp Steve 108.5").contains("lockdown=true"), out);
        assertTrue(stateAfter(out, "tp Steve 118.5").contains("state=CALM, trigger=NONE, lockdown=false"), out);
    }

    @Test
    void joiningLeavingAndANewGameKeepTheRecordsInStep() {
        ServerLevel level = StandInGame.level(gameDir);
        Villager leaving = new Villager(level);
        Villager staying = new Villager(level);
        level.addFreshEntity(leaving);
        level.addFreshEntity(staying);
        VillagerPanicRegistry.getOrCreate(leaving);
        VillagerPanicRegistry.getOrCreate(staying);

        // getOrCreate also attaches a RewriteEscapeGoal to the villager's goal selector.
        assertTrue(staying.goalSelector.getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof RewriteEscapeGoal));
        // Removing one villager from the level drops only its own record.
        level.removeEntity(leaving);
        assertFalse(VillagerPanicRegistry.isTracked(leaving));
        assertTrue(VillagerPanicRegistry.isTracked(staying));

        // A fresh level starts with no records, even though the old level's staying villager was
        // tracked and a new villager has just been added.
        ServerLevel nextLevel = StandInGame.level(gameDir);
        nextLevel.addFreshEntity(new Villager(nextLevel));
        assertEquals(0, VillagerPanicRegistry.getTrackedCount());
    }

    @Test
    void positionalVillagerSoundsAtAPanickingVillagerAreCancelledButHurtSoundsAreNot() {
        ServerLevel level = StandInGame.level(gameDir);
        Villager villager = new Villager(level);
        villager.setPos(0.5, 64, 0.5);
        level.addFreshEntity(villager);
        VillagerPanicRegistry.getOrCreate(villager).enterState(PanicState.FLEEING, 0L);
        Vec3 at = new Vec3(0.5, 64, 0.5);

        // post returns the event, so isCanceled shows what the handlers decided for the ambient
        // sound at the panicking villager's position. The hurt sound at the same spot must not be
        // cancelled.
        assertTrue(NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(
                level, at, Holder.direct(SoundEvents.VILLAGER_AMBIENT))).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(
                level, at, Holder.direct(SoundEvents.VILLAGER_HURT))).isCanceled());
    }
}
