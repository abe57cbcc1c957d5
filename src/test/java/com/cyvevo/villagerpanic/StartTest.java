/*
 * Runs the game in its own JVM with one player and one villager, then checks that the mod wrote
 * its common config and answered three courage inspects.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path gameDir;

    @Test
    void startsTheModAndAnswersTheCourageInspectCommand() throws Exception {
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 2.5 64 0.5",
                "Steve: /villagerpanic courage inspect",
                "tp Steve 100.5 64 100.5",
                "Steve: /villagerpanic courage inspect",
                "/villagerpanic courage inspect");

        assertTrue(Files.exists(gameDir.resolve("config/villagerpanic-common.toml")));
        assertTrue(out.matches("(?s).*\\[reply Steve] Courage=(COWARD|STEADY|BRAVE), pending Level 2=NO.*"), out);
        // After the teleport the villager is about 140 blocks off.
        assertTrue(out.contains("[failure Steve] No living villager found within 16 blocks."), out);
        // The unprefixed line runs as the console and gets no courage reply.
        assertTrue(out.contains("[failure] Unknown or incomplete command"), out);
    }
}
