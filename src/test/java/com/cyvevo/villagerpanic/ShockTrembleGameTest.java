/*
 * render runs the same script each time: Steve hits baby #2 for 1 from 3 blocks away while adult
 * #3 waits 36 blocks off, and after 20 ticks the render line prints each villager's offset. The
 * second run reads the config written into the same gameDir.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shock tremble through the stand-in game's render line: a lone coward baby frozen by Steve, a calm adult far off. */
class ShockTrembleGameTest {
    @TempDir
    Path gameDir;

    String render() throws Exception {
        return StandInGame.run(gameDir,
                "join Steve 4.5 64 0.5",
                "summon villager 7.5 64 0.5 baby",
                "summon villager 40.5 64 0.5",
                "Steve: /villagerpanic courage set coward",
                "tick 3",
                "attack Steve 2 1",
                "tick 20",
                "render");
    }

    @Test
    void onlyAShockedVillagerTremblesAndIntensityZeroStopsIt() throws Exception {
        String out = render();
        Matcher offset = Pattern.compile("\\[render] #2 villager offset (\\S+) (\\S+) (\\S+)").matcher(out);
        assertTrue(offset.find(), out);
        // Nested hypot gives the length of the offset vector, sqrt(x² + y² + z²).
        double size = Math.hypot(Double.parseDouble(offset.group(1)), Math.hypot(Double.parseDouble(offset.group(2)),
                Double.parseDouble(offset.group(3))));
        assertTrue(size > 0.0 && size < 0.03, out);
        assertTrue(out.contains("[render] #3 villager offset 0.0000 0.0000 0.0000"), out);

        // Files.writeString creates no folders, so this relies on the config folder that the first
        // run left in gameDir.
        Files.writeString(gameDir.resolve("config/villagerpanic-common.toml"), "[freeze]\ntrembleIntensity = 0.0\n");
        out = render();
        assertTrue(out.contains("[render] #2 villager offset 0.0000 0.0000 0.0000"), out);
    }
}
