/*
 * findHidden builds a house with a door and sets courage to coward. Steve then hits villager #2,
 * which stands 3.5 blocks outside the door, for 1, and 100 ticks pass so it can hide. Each
 * scenario's lines are appended after that, so every scenario starts from the same setup in the
 * same gameDir. after returns the output starting at a given echoed line.
 */
package com.cyvevo.villagerpanic;

import static com.cyvevo.villagerpanic.CourageGameTest.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rediscovery through the stand-in game: a coward hides in a house with its door left open, then Steve finds it. */
class RediscoveryGameTest {
    @TempDir
    Path gameDir;

    String findHidden(String... then) throws Exception {
        return StandInGame.run(gameDir, Stream.concat(Stream.of(
                "fill 10 64 10 16 67 16 stone hollow",
                "fill 11 64 11 15 64 15 air",
                "setblock 13 64 10 oak_door[half=lower,facing=north]",
                "setblock 13 65 10 oak_door[half=upper,facing=north]",
                "setblock 12 64 14 red_bed[part=head,facing=south]",
                "setblock 12 64 13 red_bed[part=foot,facing=south]",
                "join Steve 13.5 64 0.5",
                "summon villager 13.5 64 6.5",
                "Steve: /villagerpanic courage set coward",
                "tick 3",
                "attack Steve 2 1",
                "tick 100"), Stream.of(then)).toArray(String[]::new));
    }

    @Test
    void aHiddenVillagerSeenWithinEightBlocksFreezesRetreatsEscapesOrFightsAsPicked() throws Exception {
        // The hider sits at block (13,64,12), as the position of the 'no' sound shows. Steve first
        // stands at (10.5,64,8.5), off the door's line, then straight out from the door about 4, 5
        // and 7 blocks along z.
        String shocked = findHidden(
                "Steve: /vpdebug response_mode",
                "Steve: /vpdebug force_response shocked",
                "tp Steve 10.5 64 8.5",
                "tick 10",
                "Steve: /villagerpanic state inspect",
                "tp Steve 13.5 64 8.5",
                "tick 11",
                "Steve: /villagerpanic state inspect",
                "tp Steve 13.5 64 7.5",
                "tick 5",
                "Steve: /villagerpanic state inspect",
                "tp Steve 13.5 64 5.5",
                "tick 2",
                "Steve: /villagerpanic state inspect");
        // With no force set, the mode reads random; the force reply must come straight after it.
        assertTrue(after(shocked, "Steve: /vpdebug response_mode").contains("[reply Steve] Villager Panic rediscovery response: random\n"
                + "> Steve: /vpdebug force_response shocked\n[reply Steve] Villager Panic rediscovery response: shocked"), shocked);
        // Behind the wall nothing happens; in sight through the open door it says no and freezes until Steve is beyond 6 blocks.
        assertTrue(after(shocked, "tick 10").contains("state=HIDING"), shocked);
        // The 'no' sound must be the very first line after the tick 11 echo.
        assertTrue(after(shocked, "tick 11").startsWith("> tick 11\n[sound] minecraft:entity.villager.no at 13 64 12\n"), shocked);
        assertTrue(after(shocked, "tick 11").contains("state=SHOCKED") && after(shocked, "tick 11").contains("shockVisual=true"), shocked);
        assertTrue(after(shocked, "tick 5").contains("state=SHOCKED"), shocked);
        assertTrue(after(shocked, "tick 2").contains("state=FLEEING") && after(shocked, "tick 2").contains("shockVisual=false"), shocked);

        // Steve stands in the doorway. The retreat point reported is the inner back corner
        // (15,64,15) of the 11 to 15 interior.
        String cornered = findHidden("Steve: /vpdebug force_response cornered", "tp Steve 13.5 64 10.5", "tick 10",
                "Steve: /villagerpanic state inspect");
        assertTrue(after(cornered, "tick 10").contains("state=CORNERED") && cornered.contains("cornerRetreat=(15,64,15)"), cornered);

        String escape = findHidden("Steve: /vpdebug force_response escape", "tp Steve 13.5 64 8.5", "tick 10",
                "Steve: /villagerpanic state inspect");
        assertTrue(after(escape, "tick 10").contains("state=FLEEING") && escape.contains("Target=ESCAPE@"), escape);

        // Courage is switched to brave after the villager hides. 30 ticks later Steve, who started
        // at 20 health, must be at 18.
        String brave = findHidden("Steve: /villagerpanic courage set brave", "tp Steve 13.5 64 8.5", "tick 10",
                "Steve: /villagerpanic state inspect", "tick 30", "entities");
        assertTrue(after(brave, "tick 10").contains("state=BRAVE_HOUSE_RETALIATING"), brave);
        assertTrue(after(brave, "tick 30").contains("[entity] #1 player 13.50 64.00 8.50 health 18.0"), brave);
    }
}
