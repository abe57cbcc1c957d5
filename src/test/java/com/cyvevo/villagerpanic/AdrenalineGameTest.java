package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Adrenaline and injury through the stand-in game, seen as the distance a fleeing villager walks in ten ticks. */
class AdrenalineGameTest {
    @TempDir
    Path gameDir;

    @Test
    void aHitBelowHalfHealthGivesABurstForTwoAndAHalfSecondsThenASlowdownUntilHealedToFull() throws Exception {
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 0.5",
                "Steve: /villagerpanic courage set coward",
                "tick 3",
                "attack Steve 2 11",
                "tick 20", "entities", "tick 10", "entities",
                "tick 30", "entities", "tick 10", "entities",
                "heal 2 11", "tick 1", "entities", "tick 10", "entities");

        List<double[]> at = new ArrayList<>();
        Matcher villager = Pattern.compile("\\[entity] #2 villager (\\S+) (\\S+) (\\S+) health").matcher(out);
        while (villager.find()) {
            at.add(new double[] {Double.parseDouble(villager.group(1)), Double.parseDouble(villager.group(3))});
        }
        // Fleeing at 1.25 x speed 0.5 walks 0.1375 blocks a tick; +50% gives 2.06 in ten ticks, -50% after it 0.69,
        // and 1.375 again once healed to full.
        assertEquals(2.06, Math.hypot(at.get(1)[0] - at.get(0)[0], at.get(1)[1] - at.get(0)[1]), 0.02, out);
        assertEquals(0.69, Math.hypot(at.get(3)[0] - at.get(2)[0], at.get(3)[1] - at.get(2)[1]), 0.02, out);
        assertEquals(1.375, Math.hypot(at.get(5)[0] - at.get(4)[0], at.get(5)[1] - at.get(4)[1]), 0.02, out);
    }
}
