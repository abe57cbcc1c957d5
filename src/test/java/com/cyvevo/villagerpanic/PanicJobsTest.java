/*
 * Runs each panic job end to end through StandInGame. A test passes console lines that build
 * blocks, join Steve, summon entities, deal damage, advance ticks and inspect, then searches the
 * one text output for sound, block, entity, trade and state lines. Entities are numbered in join
 * and summon order, with Steve as #1. stateAfter finds a report by the echoed line before it, so
 * line order matters. writeConfig has to come before StandInGame.run.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panic jobs, each run through the stand-in game from console lines. */
class PanicJobsTest {
    /**
     * A 7 by 4 by 7 stone shell over x and z 10 to 16, with its inner bottom layer cleared and a
     * two-block bed at (12,64,13) and (12,64,14). Each test adds its own door in the wall at z 10.
     */
    static final String[] HOUSE = {
            "fill 10 64 10 16 67 16 stone hollow",
            "fill 11 64 11 15 64 15 air",
            "setblock 12 64 14 red_bed[part=head,facing=south]",
            "setblock 12 64 13 red_bed[part=foot,facing=south]"};

    @TempDir
    Path gameDir;

    /**
     * Returns a new array with first's lines ahead of more's, so the house is built before the
     * test's own lines run.
     */
    static String[] lines(String[] first, String... more) {
        String[] all = new String[first.length + more.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }

    /** The state line of the nearest villager's live-state report, from the inspect reply after the given console line. */
    static String stateAfter(String out, String line) {
        // Cuts at the first echo of the line, so a line issued twice needs a longer key. A line
        // that never appears gives -1, and substring throws. The first 'Tracked=' line after the
        // cut answers the next inspect; if there is none, the result is 'none'.
        String rest = out.substring(out.indexOf("> " + line));
        return rest.lines().filter(text -> text.startsWith("Tracked=")).findFirst().orElse("none");
    }

    void writeConfig(String toml) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/villagerpanic-common.toml"), toml);
    }

    @Test
    void witnessesInSightPanicAndOneBehindAWallDoesNot() throws Exception {
        // A stone wall on x 6 stands between Steve, victim #2 and witness #3 on one side and #4 at
        // x 9.5 on the other. #2 is hit for 5 and then killed by a fall a tick later.
        String out = StandInGame.run(gameDir,
                "fill 6 64 -5 6 70 5 stone",
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 3.5",
                "summon villager 9.5 64 0.5",
                "attack Steve 2 5",
                "tick 1",
                "damage 2 30 fall",
                "tick 1",
                "tp Steve 4.5 64 5.5",
                "Steve: /villagerpanic state inspect",
                "tp Steve 9.5 64 2.5",
                "Steve: /villagerpanic state inspect");

        // Steve stands 2 blocks from #3, so its report is the nearest one.
        assertTrue(stateAfter(out, "tp Steve 4.5 64 5.5").contains("trigger=WITNESSED_DEATH"), out);
        assertTrue(stateAfter(out, "tp Steve 9.5 64 2.5").contains("Tracked=NO"), out);
    }

    @Test
    void aCreativeKillPanicsNobodyWhenTheConfigSaysSo() throws Exception {
        // Steve joins in creative and kills #2 outright; #3, about 3.6 blocks off, must stay
        // untracked.
        writeConfig("[panic]\ncreativePlayersCausePanic = false\n");
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5 creative",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 3.5",
                "attack Steve 2 30",
                "tick 2",
                "Steve: /villagerpanic state inspect");

        assertTrue(stateAfter(out, "tick 2").contains("Tracked=NO"), out);
    }

    @Test
    void aHitPanicsTheVictimAndThoseWhoSawIt() throws Exception {
        // The 5-damage hit does not kill. Each villager is then inspected from 2 blocks away.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 3.5",
                "attack Steve 2 5",
                "tp Steve 2.5 64 -1.5",
                "Steve: /villagerpanic state inspect",
                "tp Steve 4.5 64 5.5",
                "Steve: /villagerpanic state inspect");

        assertTrue(stateAfter(out, "tp Steve 2.5 64 -1.5").contains("trigger=ATTACKED"), out);
        assertTrue(stateAfter(out, "tp Steve 4.5 64 5.5").contains("trigger=WITNESSED_ATTACK"), out);
    }

    @Test
    void aGunshotKillIsHeardThroughWalls() throws Exception {
        // #3 is 38 blocks from the kill with the x 6 wall between them, yet it must report
        // NEARBY_DEATH for a bullet kill.
        String out = StandInGame.run(gameDir,
                "fill 6 64 -5 6 70 5 stone",
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 40.5 64 0.5",
                "shoot Steve 2 30 bullet",
                "tp Steve 40.5 64 2.5",
                "Steve: /villagerpanic state inspect");

        assertTrue(stateAfter(out, "tp Steve 40.5 64 2.5").contains("trigger=NEARBY_DEATH"), out);
    }

    @Test
    void aWitnessFleesIntoTheHouseOpensAndClosesItsWoodenDoorAndHides() throws Exception {
        // Witness #3 starts about 12 blocks from the oak door at (13,64,10). After 40 ticks it
        // should be navigating to a HOUSE target. 300 ticks later the door must have opened and
        // closed and the villager must be hiding.
        String out = StandInGame.run(gameDir, lines(HOUSE,
                "setblock 13 64 10 oak_door[half=lower,facing=north]",
                "setblock 13 65 10 oak_door[half=upper,facing=north]",
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 3.5",
                "summon villager 5.5 64 2.5",
                "attack Steve 2 30",
                "tick 40",
                "Steve: /villagerpanic state inspect",
                "tick 300",
                "tp Steve 13.5 64 6.5",
                "Steve: /villagerpanic state inspect",
                "block 13 64 10"));

        assertTrue(out.contains("Target=HOUSE@"), out);
        // The regex stays on one line, so phase and pathCanReach must come from the same report.
        assertTrue(Pattern.compile("phase=NAVIGATING,[^\\n]*pathCanReach=true").matcher(out).find(), out);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.open at 13 64 10"), out);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.close at 13 64 10"), out);
        assertTrue(stateAfter(out, "tp Steve 13.5 64 6.5").contains("state=HIDING"), out);
        assertTrue(out.contains("[block] 13 64 10 oak_door[facing=north,half=lower,open=false]"), out);
    }

    @Test
    void aWitnessStoppingOnABlockAnotherVillagerHoldsGivesUpThatHouse() throws Exception {
        // Stone fills the interior except two one-wide air corridors: x 13 for z 11 to 13, and x
        // 12 for z 12 to 14, with the bed in the second. The three witnesses #3 to #5 thus share
        // very few blocks to stand on.
        String out = StandInGame.run(gameDir,
                "fill 10 64 10 16 67 16 stone hollow",
                "fill 11 64 11 15 65 15 stone",
                "fill 13 64 11 13 65 13 air",
                "fill 12 64 12 12 65 14 air",
                "setblock 12 64 13 red_bed[part=head,facing=north]",
                "setblock 12 64 14 red_bed[part=foot,facing=north]",
                "setblock 13 64 10 oak_door[half=lower,facing=north]",
                "setblock 13 65 10 oak_door[half=upper,facing=north]",
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 3.5",
                "summon villager 5.5 64 2.5",
                "summon villager 6.5 64 3.5",
                "attack Steve 2 30",
                "tick 137",
                "tp 4 13.5 64 13.5",
                "tick 340",
                "entities");

        // #4 hid on (13,64,12) and was moved off it; #3, bound for (12,64,12), stops on that held
        // block and must leave rather than stand there for the rest of its panic.
        assertTrue(out.contains("[entity] #4 villager 13.50 64.00 13.55"), out);
        // No #3 line may place it at y 64 with both x and z from 10 to 16.99, which is anywhere
        // within the house footprint.
        assertFalse(Pattern.compile("\\[entity] #3 villager 1[0-6]\\.\\d+ 64\\.00 1[0-6]\\.").matcher(out).find(), out);
    }

    @Test
    void anIronDoorIsNeverOpenedAndTheReachableHouseIsTaken() throws Exception {
        // The east house, nearer to witness #3 at (5.5,64,2.5), has an iron door. Its mirror over
        // x -16 to -10 has an oak door at (-13,64,10).
        String out = StandInGame.run(gameDir, lines(HOUSE,
                "setblock 13 64 10 iron_door[half=lower,facing=north]",
                "setblock 13 65 10 iron_door[half=upper,facing=north]",
                "fill -16 64 10 -10 67 16 stone hollow",
                "fill -15 64 11 -11 64 15 air",
                "setblock -13 64 10 oak_door[half=lower,facing=north]",
                "setblock -13 65 10 oak_door[half=upper,facing=north]",
                "setblock -12 64 14 red_bed[part=head,facing=south]",
                "setblock -12 64 13 red_bed[part=foot,facing=south]",
                "join Steve 0.5 64 -6.5",
                "summon villager 0.5 64 -3.5",
                "summon villager 5.5 64 2.5",
                "attack Steve 2 30",
                "tick 460",
                "tp Steve -13.5 64 5.5",
                "Steve: /villagerpanic state inspect"));

        assertFalse(out.contains("iron_door.open"), out);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.open at -13 64 10"), out);
        assertTrue(stateAfter(out, "tp Steve -13.5 64 5.5").contains("state=HIDING"), out);
    }

    @Test
    void withNoHouseTheWitnessRunsAwayAndCalmsAfterThePanicDuration() throws Exception {
        // 5 seconds is 100 ticks at 20 ticks a second. The script runs 20 + 60 + 30 = 110 ticks,
        // so the last inspect comes after that span, with Steve over 100 blocks away for the final
        // 30.
        writeConfig("[panic]\npanicDurationSeconds = 5.0\n");
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 0.5",
                "attack Steve 2 30",
                "tick 20",
                "Steve: /villagerpanic state inspect",
                "tick 60",
                "entities",
                "tp Steve 100 64 100",
                "tick 30",
                "tp Steve 14 64 0.5",
                "Steve: /villagerpanic state inspect");

        assertTrue(out.contains("Target=ESCAPE@"), out);
        // #3 started at x 4.5 and must be at x 10 to 19 after 80 ticks.
        assertTrue(Pattern.compile("\\[entity] #3 villager 1\\d\\.").matcher(out).find(), out);
        assertTrue(stateAfter(out, "tp Steve 14 64 0.5").contains("state=CALM"), out);
    }

    @Test
    void twoKillsLockTheVillageDownAndLeavingItEndsTheLockdown() throws Exception {
        // #2 and #3 are killed five ticks apart. Distant #4 is inspected and iron golem #5 is
        // watched. Steve then goes 200 blocks east for 40 ticks before the second look.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 3.5",
                "summon villager 5.5 64 2.5",
                "summon villager 20.5 64 20.5",
                "summon iron_golem 10.5 64 0.5",
                "attack Steve 2 30",
                "tick 5",
                "attack Steve 3 30",
                "tick 5",
                "tp Steve 20.5 64 22.5",
                "Steve: /villagerpanic state inspect",
                "entities",
                "tp Steve 200.5 64 0.5",
                "tick 40",
                "tp Steve 20.5 64 22.5",
                "Steve: /villagerpanic state inspect",
                "entities");

        String during = out.substring(0, out.indexOf("> tp Steve 200.5"));
        String after = out.substring(out.indexOf("> tp Steve 200.5"));
        // The key includes the following '> tp' so that it matches the second 'tick 5'; the first
        // one is followed by the second attack.
        assertTrue(stateAfter(out, "tick 5\n> tp").contains("state=LOCKDOWN_FLEEING, trigger=LOCKDOWN, lockdown=true"), out);
        assertTrue(during.contains("panicRemaining=INFINITE"), out);
        assertTrue(during.contains("iron_golem 10.50 64.00 0.50 health 100.0 target #1"), out);
        assertTrue(stateAfter(after, "tp Steve 20.5 64 22.5").contains("state=CALM"), out);
        assertFalse(after.contains("target #1"), out);
    }

    @Test
    void aPanickingVillagerRefusesToTradeAndACalmOneTrades() throws Exception {
        // #3, a farmer about 3 blocks from the kill, is used right after it. Steve then walks to
        // #4, a farmer 60 blocks off that saw nothing, and uses it.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 2.5 farmer",
                "summon villager 60.5 64 0.5 farmer",
                "attack Steve 2 30",
                "use Steve 3",
                "tp Steve 58.5 64 0.5",
                "use Steve 4");

        assertTrue(out.contains("[actionbar Steve] This villager is too scared to trade."), out);
        assertFalse(out.contains("[trade open Steve] villager #3"), out);
        assertTrue(out.contains("[trade open Steve] villager #4"), out);
    }

    @Test
    void aPanickingVillagerIsSilentButForHurtSounds() throws Exception {
        // A wall on x 30 hides #4 at x 40.5 from the kill of #2. Two ticks later Steve hits
        // witness #3 for 1, and then 600 ticks run.
        String out = StandInGame.run(gameDir,
                "fill 30 64 -5 30 70 5 stone",
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 4.5 64 2.5",
                "summon villager 40.5 64 0.5",
                "attack Steve 2 30",
                "tick 2",
                "attack Steve 3 1",
                "tick 600");

        // The hurt sound is reported at #3's block (4,64,2), while ambient sounds are reported by
        // entity number.
        assertTrue(out.contains("[sound] minecraft:entity.villager.hurt at 4 64 2"), out);
        assertFalse(out.contains("villager.ambient at #3"), out);
        assertTrue(out.contains("villager.ambient at #4"), out);
    }
}
