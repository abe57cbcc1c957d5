/*
 * Plays two scripts through StandInGame.run to follow a coward baby after an attack. In the first
 * it trails an adult into a stone house with a door and a bed, and the test reads the phase
 * sequence from repeated state inspections; in the second, with no adult, the baby stays frozen
 * until Steve moves away.
 */
package com.cyvevo.villagerpanic;

import static com.cyvevo.villagerpanic.CourageGameTest.after;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A coward baby through the stand-in game, with an adult to follow into a house and alone. */
class CowardChildGameTest {
    @TempDir
    Path gameDir;

    @Test
    void aCowardBabyFollowsItsGuardianIntoHidingAndCalmsWithItOrFreezesAlone() throws Exception {
        // A stone shell from 10 to 16 with a north door at 13,64,10 and a bed inside. From 4.5,0.5
        // the baby at 9.5 is nearer than the adult, so the first courage set hits the baby and the
        // second, after the teleport, the adult. Entity #3 is the baby.
        List<String> lines = new ArrayList<>(List.of(
                "fill 10 64 10 16 67 16 stone hollow",
                "fill 11 64 11 15 64 15 air",
                "setblock 13 64 10 oak_door[half=lower,facing=north]",
                "setblock 13 65 10 oak_door[half=upper,facing=north]",
                "setblock 12 64 14 red_bed[part=head,facing=south]",
                "setblock 12 64 13 red_bed[part=foot,facing=south]",
                "join Steve 4.5 64 0.5",
                "summon villager 12.5 64 3.5",
                "summon villager 9.5 64 3.5 baby",
                "Steve: /villagerpanic courage set coward",
                "tp Steve 13.5 64 1.5",
                "Steve: /villagerpanic courage set coward",
                "tp Steve 4.5 64 0.5",
                "tick 3",
                "attack Steve 3 1"));
        // Thirty rounds of five ticks inspect the baby's state over 150 ticks.
        for (int i = 0; i < 30; i++) {
            lines.add("tick 5");
            lines.add("Steve: /villagerpanic state inspect");
        }
        lines.addAll(List.of("tp Steve 14.5 64 14.5", "Steve: /villagerpanic trauma clear",
                "tp Steve 13.5 64 6.5", "Steve: /villagerpanic state inspect"));
        String out = StandInGame.run(gameDir, lines.toArray(String[]::new));

        List<String> phases = new ArrayList<>();
        // Only output before Steve enters the house is read, and repeated phases in a row collapse
        // to one, so the list holds each change of phase.
        Matcher phase = Pattern.compile("phase=(\\w+), followTarget").matcher(out.substring(0, out.indexOf("> tp Steve 14.5")));
        while (phase.find()) {
            if (phases.isEmpty() || !phases.getLast().equals(phase.group(1))) {
                phases.add(phase.group(1));
            }
        }
        assertEquals(List.of("CATCHING_GUARDIAN", "FOLLOWING_GUARDIAN", "YIELDING_AT_DOOR", "FOLLOWING_GUARDIAN",
                "HIDING_WITH_GUARDIAN"), phases, out);
        // After the trauma is cleared from inside the house, the baby reports calm with trauma 0.
        assertTrue(after(out, "tp Steve 13.5 64 6.5").contains("baby=true, courage=COWARD, trauma=0\nTracked=YES, state=CALM"), out);

        String alone = StandInGame.run(gameDir,
                "join Steve 4.5 64 0.5",
                "summon villager 7.5 64 0.5 baby",
                "Steve: /villagerpanic courage set coward",
                "tick 3",
                "attack Steve 2 1",
                "tick 20",
                "Steve: /villagerpanic state inspect",
                "tp Steve 1.5 64 0.5",
                "tick 2",
                "Steve: /villagerpanic state inspect");
        // Twenty ticks after the hit, the baby with no adult near is still at its spawn point,
        // frozen alone.
        assertTrue(after(alone, "tick 20").contains("shockVisual=true, position=(7.50,64.00,0.50)\n"
                + "ChildDependency: guardian=NONE, bonded=false, guardianLost=false, loneFrozen=true, phase=LONE_FROZEN"), alone);
        // Steve at 1.5 is 6 blocks from the baby, the distance whose square 36 ConfigTest expects
        // from freezeReleaseDistanceSquared, and the freeze ends.
        assertTrue(after(alone, "tick 2").contains("loneFrozen=false, phase=NONE"), alone);
    }
}
