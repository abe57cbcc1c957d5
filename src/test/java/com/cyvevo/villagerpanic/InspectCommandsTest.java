/*
 * Plays one script through StandInGame.run and matches the full text of the state and courage
 * inspect replies, for a calm villager, the same villager panicking five ticks after a hit, and no
 * villager near.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InspectCommandsTest {
    @TempDir
    Path gameDir;

    @Test
    void reportsTheCalmAndThePanickingFormAndFailsWithNoVillagerNear() throws Exception {
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 0.5",
                "Steve: /villagerpanic state inspect",
                "attack Steve 2 1",
                "tick 5",
                "Steve: /villagerpanic state inspect",
                "Steve: /villagerpanic courage inspect",
                "tp Steve 100.5 64 100.5",
                "Steve: /villagerpanic state inspect");

        // Before the hit the villager is untracked, reports CALM and stands at its spawn point.
        assertTrue(out.contains("Tracked=NO, authoritative state=CALM\n"
                + "Movement: navigationDone=true, shockVisual=false, position=(3.50,64.00,0.50)\n"
                + "ChildDependency=ADULT"), out);
        // 1795t is the 1800-tick panic duration minus the 5 ticks run, while stateAge reads 4t.
        // The backreference \1 requires the responsible player in the courage reply to be the same
        // UUID as the Threat.
        assertTrue(out.matches("(?s).*Tracked=YES, state=FLEEING, trigger=ATTACKED, lockdown=false\n"
                + "Target=ESCAPE@\\(-?\\d+,64,-?\\d+\\), distance=[\\d.]+ blocks, usedDoor=NONE, cornerRetreat=NONE\n"
                + "Shelter: phase=NONE, .*\n"
                + "Threat=([0-9a-f-]{36}), panicRemaining=1795t, stateAge=4t, .*\n"
                + "Counters: retries=0, rediscoveries=0, .*\n"
                + "Movement: navigationDone=false, shockState=false, .*\n"
                + "ChildDependency=ADULT\n"
                + "> Steve: /villagerpanic courage inspect\n"
                + "\\[reply Steve] Courage=(COWARD|STEADY|BRAVE), pending Level 2=YES, responsible player=\\1\n.*"), out);
        // From 100.5,64,100.5 no villager is within 16 blocks, so inspect fails, and the output
        // ends with the stop line echoed after the script.
        assertTrue(out.endsWith("> Steve: /villagerpanic state inspect\n"
                + "[failure Steve] No living villager found within 16 blocks.\n> stop\n"), out);
    }
}
