/*
 * Plays scripts of console lines through StandInGame.run and searches the printed output for the
 * replies and entity lines that the courage command, a steady villager and a brave villager
 * produce. Each script line comes back echoed as "> line", and the after helper uses that echo to
 * look only at output printed from a given step on.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Courage jobs through the stand-in game: the command, the steady stare and the brave fight. */
class CourageGameTest {
    @TempDir
    Path gameDir;

    /** What the game printed from the first echo of the given console line on. */
    static String after(String out, String line) {
        // If the echo is absent, indexOf gives -1, substring throws and the test fails, not
        // passing on the wrong text.
        return out.substring(out.indexOf("> " + line + "\n"));
    }

    @Test
    void setsTheNearestVillagersCourageAndKeepsAnAdultNitwitCoward() throws Exception {
        // The courage command acts on the villager nearest Steve: first the one 2 blocks away,
        // then, after the teleport, the nitwit 2 blocks away at 30.5.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "summon villager 30.5 64 0.5 nitwit",
                "Steve: /villagerpanic courage set steady",
                "Steve: /villagerpanic courage set brave",
                "Steve: /villagerpanic courage inspect",
                "tp Steve 30.5 64 2.5",
                "Steve: /villagerpanic courage set brave");

        // Each set prints the new courage at once, and inspect reports the last one set.
        assertTrue(after(out, "Steve: /villagerpanic courage set steady")
                .startsWith("> Steve: /villagerpanic courage set steady\n[reply Steve] Courage=STEADY, pending Level 2=NO\n"
                        + "> Steve: /villagerpanic courage set brave\n[reply Steve] Courage=BRAVE, pending Level 2=NO\n"
                        + "> Steve: /villagerpanic courage inspect\n[reply Steve] Courage=BRAVE, pending Level 2=NO\n"), out);
        // Setting an adult nitwit brave still leaves it COWARD.
        assertTrue(after(out, "tp Steve 30.5 64 2.5").contains("[reply Steve] Courage=COWARD, pending Level 2=NO"), out);
    }

    @Test
    void aSteadyVillagerStaresTwentyTicksOrUntilThePlayerComesWithinFourBlocks() throws Exception {
        // Both villagers are made steady: the first from 8 blocks away, the second after a
        // teleport to 2 blocks from it at 40.5.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 8.5 64 0.5",
                "summon villager 0.5 64 40.5",
                "Steve: /villagerpanic courage set steady",
                "tp Steve 0.5 64 38.5",
                "Steve: /villagerpanic courage set steady",
                "tp Steve 0.5 64 0.5",
                "tick 3",
                "attack Steve 2 1",
                "attack Steve 3 1",
                "tick 10",
                "tp Steve 5.5 64 0.5",
                "tick 2",
                "Steve: /villagerpanic state inspect",
                "tp Steve 0.5 64 34.5",
                "tick 6",
                "Steve: /villagerpanic state inspect",
                "tick 3",
                "Steve: /villagerpanic state inspect");

        // After tick 10 and tick 2, Steve at 5.5 is 3 blocks from the villager at 8.5, within four
        // blocks, so it has stopped staring and flees.
        assertTrue(after(out, "tick 2").contains("state=FLEEING"), out);
        String staring = after(out, "tick 6");
        // Steve is 6 blocks from the second villager, 18 ticks after the attack, so it is still
        // staring and has not moved.
        assertTrue(staring.contains("state=STEADY_STARTLED") && staring.contains("position=(0.50,64.00,40.50)"), out);
        // lastIndexOf picks the second "tick 3", which brings the second villager to 21 ticks
        // after the attack, past twenty, so it flees.
        assertTrue(out.substring(out.lastIndexOf("> tick 3\n")).contains("state=FLEEING"), out);
    }

    @Test
    void aBraveVillagerThrowsEggsPastOthersStrikesCloseBacksOffAndGivesUpOutOfSight() throws Exception {
        // The iron golem stands between Steve at 0.5 and the brave villager at 6.5, so an egg has
        // to pass it to reach Steve.
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 6.5 64 0.5",
                "summon iron_golem 3.5 64 0.5",
                "Steve: /villagerpanic courage set brave",
                "tick 3",
                "attack Steve 2 1",
                "tick 31",
                "entities",
                "tick 14",
                "tp Steve 6.5 64 1.5",
                "tick 1",
                "entities",
                "tp Steve 4.5 64 0.5",
                "tick 5",
                "entities",
                "tp Steve 0.5 64 0.5",
                "fill -1 64 -1 1 66 1 stone hollow",
                "tick 59",
                "Steve: /villagerpanic state inspect",
                "tick 2",
                "Steve: /villagerpanic state inspect");

        // One egg passed the golem and hit Steve for 1; at 1 block the villager strikes for 2 instead.
        assertTrue(after(out, "tick 31").contains("[entity] #1 player 0.50 64.00 0.50 health 19.0\n"
                + "[entity] #2 villager 6.50 64.00 0.50 health 19.0\n[entity] #3 iron_golem 3.50 64.00 0.50 health 100.0"), out);
        // At 1 block the strike takes Steve from 19 to 17, 2 damage.
        assertTrue(after(out, "tick 1").contains("[entity] #1 player 6.50 64.00 1.50 health 17.0"), out);
        // With Steve 2 blocks away, the villager has moved from 6.50 to 7.35, away from him.
        assertTrue(after(out, "tick 5").contains("[entity] #2 villager 7.35 64.00 0.50"), out);
        // Steve is walled in a hollow stone box, out of sight; 59 ticks later the villager still
        // retaliates, and 2 ticks after that it flees.
        assertTrue(after(out, "tick 59").contains("state=BRAVE_RETALIATING"), out);
        assertTrue(after(out, "tick 2").contains("state=FLEEING"), out);
    }
}
