/*
 * Drives the mod end to end through StandInGame.run: each test feeds console lines that join a
 * player, summon villagers, attack, teleport, tick the clock and issue /villagerpanic commands,
 * then searches the printed output. The first villager summoned is entity #2 and later ones count
 * up, as the attack and tp lines address them. The output echoes each input as a "> " line before
 * what it caused, so several checks tie a reply to the command that produced it.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trauma jobs, through the stand-in game as the start command runs it. */
class TraumaJobsTest {
    @TempDir
    Path gameDir;

    /** The "[entity] #ID villager X Y Z" lines of one villager, in the order printed. */
    static List<String> positions(String out, int id) {
        // The prefix ends in a space so id 2 does not also take #20; what is kept lies between it
        // and " health", such as "5.50 64.00 0.50".
        return out.lines().filter(line -> line.startsWith("[entity] #" + id + " villager "))
                .map(line -> line.split(" health")[0].substring(("[entity] #" + id + " villager ").length())).toList();
    }

    /**
     * Horizontal distance only, skipping the height: "8.50 64.00 0.50" against 5.5, 0.5 gives
     * hypot(3, 0) = 3.0.
     */
    static double distance(String position, double x, double z) {
        String[] parts = position.split(" ");
        return Math.hypot(Double.parseDouble(parts[0]) - x, Double.parseDouble(parts[2]) - z);
    }

    @Test
    void traumaCommandsActOnTheNearestVillagerBesideTheCourageBranch() throws Exception {
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "Steve: /villagerpanic trauma set 1",
                "Steve: /villagerpanic trauma set 2",
                "Steve: /villagerpanic trauma set 3",
                "Steve: /villagerpanic trauma inspect",
                "Steve: /villagerpanic trauma set 4",
                "Steve: /villagerpanic trauma clear",
                "Steve: /villagerpanic trauma inspect",
                "Steve: /villagerpanic courage inspect",
                "/villagerpanic trauma inspect",
                "tp Steve 100.5 64 100.5",
                "Steve: /villagerpanic trauma set 2",
                "Steve: /villagerpanic trauma clear",
                "Steve: /villagerpanic trauma inspect");

        // Each set reply carries its level's full countdown: 24000 ticks for level 1, 48000 for
        // level 2.
        assertTrue(out.matches("(?s).*\\[reply Steve] Set nearest villager to PTSD level 1, responsible player=[-0-9a-f]+, "
                + "reaction=(WATCHFUL|AVOIDANT), remaining=24000 ticks, pending Level 2=NO\n.*"), out);
        assertTrue(out.matches("(?s).*\\[reply Steve] Set nearest villager to PTSD level 2, [^\n]*, remaining=48000 ticks, pending Level 2=NO\n.*"), out);
        // Level 3 shows episode fields instead, dormant with the first episode due at 100.
        assertTrue(out.matches("(?s).*\\[reply Steve] PTSD level 3, [^\n]*, pose=(FORWARD|DOWN), fixedYaw=[-0-9.]+, "
                + "episodeStage=DORMANT, nextEpisode=100, pending Level 2=NO\n.*"), out);
        // The argument's range check refuses 4 before the command runs.
        assertTrue(out.contains("[failure Steve] Integer must not be more than 3, found 4"), out);
        // The echoed input between the two replies ties the level 0 reading to the inspect right
        // after clear.
        assertTrue(out.contains("[reply Steve] Cleared trauma data from the nearest villager.\n"
                + "> Steve: /villagerpanic trauma inspect\n[reply Steve] PTSD level 0, responsible player=none, pending Level 2=NO"), out);
        assertTrue(out.matches("(?s).*\\[reply Steve] Courage=(COWARD|STEADY|BRAVE), pending Level 2=NO.*"), out);
        assertTrue(out.contains("> /villagerpanic trauma inspect\n[failure] Unknown or incomplete command"), out);
        // About 140 blocks from the villager, set, clear and inspect each fail; the piece count
        // minus one counts the occurrences.
        assertEquals(3, out.split("\\[failure Steve] No living villager found within 16 blocks\\.", -1).length - 1, out);
    }

    @Test
    void hurtMurderAndLockdownGiveTheirLevels() throws Exception {
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "attack Steve 2 2",
                "Steve: /villagerpanic trauma inspect",
                "tick 2000",
                "tp 2 2.5 64 0.5",
                "Steve: /villagerpanic trauma inspect",
                "tp 2 -200 64 0",
                "tp Steve 200.5 64 0.5",
                "summon villager 202.5 64 0.5",
                "summon villager 203.5 64 2.5",
                "summon villager 201.5 64 3.5",
                "attack Steve 3 10",
                "attack Steve 4 30",
                "Steve: /villagerpanic trauma inspect",
                "tp 3 300 64 0",
                "Steve: /villagerpanic trauma inspect");
        // In a second run #2 and #3 are killed while #4 waits about 55 blocks off; it is then
        // brought next to the player for the inspect.
        String lockdown = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 3.5 64 2.5",
                "summon villager 40.5 64 40.5",
                "attack Steve 2 30",
                "attack Steve 3 30",
                "tp Steve 300.5 64 0.5",
                "tick 40",
                "tp 4 300.5 64 3.5",
                "Steve: /villagerpanic trauma inspect");

        String steve = "5627dd98-e6be-3c21-b8a8-e92344183641";
        // Right after the hit the level is 0 with level 2 pending for the attacker; after 2000
        // ticks, with #2 brought back, it reads level 2.
        assertTrue(out.contains("> attack Steve 2 2\n[sound] minecraft:entity.villager.hurt at 2 64 0\n> Steve: /villagerpanic trauma inspect\n"
                + "[reply Steve] PTSD level 0, responsible player=none, pending Level 2=YES, pending player=" + steve), out);
        assertTrue(out.contains("> tp 2 2.5 64 0.5\n> Steve: /villagerpanic trauma inspect\n[reply Steve] PTSD level 2, responsible player="
                + steve + ", remaining="), out);
        // From 200.5, 0.5 the nearest is #3 at 2 blocks (#5 is about 3.2 off); it was hit for 10,
        // then saw #4 killed, so it reaches level 3.
        assertTrue(out.contains("> attack Steve 4 30\n[sound] minecraft:entity.villager.death at 203 64 2\n> Steve: /villagerpanic trauma inspect\n"
                + "[reply Steve] PTSD level 3, responsible player=" + steve), out);
        // With #3 sent about 100 blocks away, the nearest is #5, which only saw the kill and so
        // holds level 2 pending.
        assertTrue(out.contains("> tp 3 300 64 0\n> Steve: /villagerpanic trauma inspect\n"
                + "[reply Steve] PTSD level 0, responsible player=none, pending Level 2=YES, pending player=" + steve), out);
        // The far villager, neither hit nor near the kills, gets level 1 from the lockdown.
        assertTrue(lockdown.contains("[reply Steve] PTSD level 1, responsible player=" + steve + ", reaction="), lockdown);
    }

    @Test
    void levelsOneAndTwoWearOffWhileLevelThreeStays() throws Exception {
        // Each villager is set from 2 blocks away so it is the nearest; the player waits 200
        // blocks off while the clock runs, and the tp lines then bring the villager to inspect
        // within 2 blocks and move the other away.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 40.5 64 0.5",
                "Steve: /villagerpanic trauma set 2",
                "tp Steve 38.5 64 0.5",
                "Steve: /villagerpanic trauma set 3",
                "tp Steve 200.5 64 200.5",
                "tick 48020",
                "tp Steve 0.5 64 0.5",
                "tp 2 2.5 64 0.5",
                "tp 3 60.5 64 60.5",
                "Steve: /villagerpanic trauma inspect",
                "tp Steve 200.5 64 200.5",
                "tick 24000",
                "tp Steve 0.5 64 0.5",
                "tp 2 2.5 64 0.5",
                "Steve: /villagerpanic trauma inspect",
                "tp 2 60.5 64 60.5",
                "tp 3 2.5 64 0.5",
                "Steve: /villagerpanic trauma inspect");

        List<String> replies = out.lines().filter(line -> line.startsWith("[reply Steve] PTSD level")).toList();
        assertEquals(3, replies.size(), out);
        // 48020 ticks run level 2 past its 48000, and level 1 is expected with its full 24000
        // left.
        assertTrue(replies.get(0).matches("\\[reply Steve] PTSD level 1, .*, remaining=24000 ticks, pending Level 2=NO"), out);
        // The next 24000 ticks end level 1 altogether.
        assertEquals("[reply Steve] PTSD level 0, responsible player=none, pending Level 2=NO", replies.get(1), out);
        // Level 3 on #3 is unchanged after 72020 ticks.
        assertTrue(replies.get(2).startsWith("[reply Steve] PTSD level 3, "), out);
    }

    @Test
    void levelOneWatchesOrRetreatsFromTheResponsiblePlayer() throws Exception {
        // The watcher starts 5 blocks from the player; the teleport then puts the player 25 blocks
        // off, beyond the 14 blocks at which the rules test lets go.
        String watchful = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 5.5 64 0.5",
                "Steve: /villagerpanic trauma set 1",
                "tick 2000",
                "entities",
                "tp Steve 30.5 64 0.5",
                "tick 2000",
                "entities");
        // This run makes the villager a coward first and expects AVOIDANT.
        String avoidant = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "Steve: /villagerpanic courage set coward",
                "Steve: /villagerpanic trauma set 1",
                "tick 100",
                "entities");

        assertTrue(watchful.contains("reaction=WATCHFUL"), watchful);
        // While watching, it stays where it was summoned.
        assertEquals("5.50 64.00 0.50", positions(watchful, 2).get(0), watchful);
        assertTrue(distance(positions(watchful, 2).get(1), 5.5, 0.5) > 3.0, watchful);
        assertTrue(avoidant.contains("reaction=AVOIDANT"), avoidant);
        // From 2 blocks away it gets more than 5 from the player's spot within 100 ticks.
        assertTrue(distance(positions(avoidant, 2).get(0), 0.5, 0.5) > 5.0, avoidant);
    }

    @Test
    void levelTwoFleesFromThePlayerWaitsAndRefusesTrade() throws Exception {
        // The first use opens a trade, set 2 closes it on the next tick, and the second use opens
        // none.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 0.5 farmer",
                "use Steve 2",
                "Steve: /villagerpanic trauma set 2",
                "tick 1",
                "use Steve 2",
                "tick 5",
                "Steve: /villagerpanic state inspect",
                "tick 1785",
                "tp 2 3.5 64 0.5",
                "tick 20",
                "Steve: /villagerpanic state inspect",
                "tick 150",
                "Steve: /villagerpanic state inspect",
                "tick 60",
                "Steve: /villagerpanic state inspect");

        assertTrue(out.contains("> tick 1\n[trade close Steve] villager #2\n> use Steve 2\n> tick 5\n"), out);
        assertEquals(1, out.split("\\[trade open Steve]", -1).length - 1, out);
        List<String> states = out.lines().filter(line -> line.startsWith("Tracked=")).toList();
        // Fleeing 5 ticks after set 2; calm 20 and 170 ticks after #2 is put back beside the
        // player; fleeing again by 230 ticks.
        assertEquals(List.of("Tracked=YES, state=FLEEING, trigger=PLAYER_REDISCOVERED, lockdown=false",
                "Tracked=YES, state=CALM, trigger=NONE, lockdown=false",
                "Tracked=YES, state=CALM, trigger=NONE, lockdown=false",
                "Tracked=YES, state=FLEEING, trigger=PLAYER_REDISCOVERED, lockdown=false"), states, out);
        // Level 2 makes the villager silent.
        assertFalse(out.contains("[sound] minecraft:entity.villager.ambient at #2"), out);
    }

    @Test
    void levelThreeFreezesRoamsAndShakesInAHouseCorner() throws Exception {
        // The box spans 10 to 16 on x and z with its inside bottom layer cleared; the door is in
        // its north wall, and the villager starts outside it 3 blocks from the player.
        String out = StandInGame.run(gameDir,
                "fill 10 64 10 16 67 16 stone hollow",
                "fill 11 64 11 15 64 15 air",
                "setblock 13 64 10 oak_door[half=lower,facing=north]",
                "setblock 13 65 10 oak_door[half=upper,facing=north]",
                "setblock 12 64 14 red_bed[part=head,facing=south]",
                "setblock 12 64 13 red_bed[part=foot,facing=south]",
                "join Steve 13.5 64 4.5",
                "summon villager 13.5 64 7.5",
                "Steve: /villagerpanic trauma set 3",
                "attack Steve 2 1",
                "Steve: /villagerpanic state inspect",
                "tick 90",
                "Steve: /villagerpanic state inspect",
                "entities",
                "tick 300",
                "entities",
                "Steve: /villagerpanic trauma inspect",
                "tick 700",
                "Steve: /villagerpanic trauma inspect",
                "render",
                "entities",
                "tick 2000",
                "Steve: /villagerpanic trauma inspect",
                "block 13 64 10",
                "render",
                "tick 10000",
                "entities");

        // Level 3 keeps even a hit villager calm, both at once and after 90 ticks.
        List<String> states = out.lines().filter(line -> line.startsWith("Tracked=")).toList();
        assertEquals(List.of("Tracked=YES, state=CALM, trigger=NONE, lockdown=false",
                "Tracked=YES, state=CALM, trigger=NONE, lockdown=false"), states, out);
        List<String> positions = positions(out, 2);
        // Frozen for the first 90 ticks, then roaming by 390.
        assertEquals("13.50 64.00 7.50", positions.get(0), out);
        assertTrue(distance(positions.get(1), 13.5, 7.5) > 3.0, out);
        assertTrue(out.contains("episodeStage=ROAMING, stageEnd=700"), out);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.open at 13 64 10\n"), out);
        // The inspect after 1090 ticks is the SHAKING one and the one after 3090 the DORMANT one;
        // 15, 64, 15 is the room floor's south-east corner.
        assertTrue(out.matches("(?s).*episodeStage=SHAKING, stageEnd=\\d+, safeCorner=15, 64, 15, .*"), out);
        assertTrue(out.contains("[sound] minecraft:block.wooden_door.close at 13 64 10\n"), out);
        assertTrue(out.matches("(?s).*episodeStage=DORMANT, nextEpisode=\\d+, safeCorner=15, 64, 15, .*"), out);
        assertTrue(out.contains("[block] 13 64 10 oak_door[facing=north,half=lower,open=false]"), out);
        List<String> renders = out.lines().filter(line -> line.startsWith("[render] #2 villager offset ")).toList();
        // The render while shaking has an offset; the dormant one has none.
        assertNotEquals("[render] #2 villager offset 0.0000 0.0000 0.0000", renders.get(0), out);
        assertEquals("[render] #2 villager offset 0.0000 0.0000 0.0000", renders.get(1), out);
        // The position while shaking matches the one 10000 ticks on, so the villager stays in its
        // corner.
        assertEquals(positions.get(2), positions.get(3), out);
    }
}
