/*
 * Runs game scripts with the /vpdebug recorder and checks the chat and action-bar lines, the files
 * written under logs/villagerpanic-debug and the zip bundle, in three runs: a manual toggle off,
 * the owner leaving and the game stopping. The two static helpers are also used by
 * DebugRecorderRulesTest to find a file by prefix and to list a zip's entry names.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugRecorderGameTest {
    @TempDir
    Path gameDir;

    static Path debugFile(Path gameDir, String prefix) throws Exception {
        // The stream is closed by try-with-resources, which releases the directory handle.
        try (Stream<Path> files = Files.list(gameDir.resolve("logs/villagerpanic-debug"))) {
            // Returns the first file whose name starts with the prefix, with no set order among
            // matches, and throws if none does.
            return files.filter(file -> file.getFileName().toString().startsWith(prefix)).findFirst().orElseThrow();
        }
    }

    static List<String> zipEntries(Path zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Walks the zip entries in stored order, and the test compares that order.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    void recordsWatchedVillagersUntilToggledOffOwnerLeavesOrGameStops() throws Exception {
        String out = StandInGame.run(gameDir,
                "join Steve 0.5 64 0.5",
                "summon villager 3.5 64 0.5",
                "Steve: /vpdebug",
                "tick 45",
                "attack Steve 2 1",
                "tick 30",
                "Steve: /vpdebug");

        // Starting prints the watch radius of 96 blocks, and the action bar counts one villager
        // and no anomalies.
        assertTrue(out.contains("[reply Steve] Villager Panic debug ON — automatically watching all villagers"
                + " within 96 blocks. Run /vpdebug again to stop and save."), out);
        assertTrue(out.contains("[actionbar Steve] VP DEBUG ON | Villagers: 1 | Anomalies: 0 | 0 MB"), out);
        assertTrue(out.contains("[chat Steve] Villager Panic debug OFF — saved one upload bundle:\n"
                + "logs/villagerpanic-debug/vp-debug-"), out);
        Path trace = debugFile(gameDir, "vp-trace-");
        Path events = debugFile(gameDir, "vp-events-");
        assertTrue(trace.getFileName().toString().endsWith("-part01.jsonl"));
        // The bundle holds exactly the events file and then the single trace part.
        assertEquals(List.of(events.getFileName().toString(), trace.getFileName().toString()),
                zipEntries(debugFile(gameDir, "vp-debug-")));
        String traceText = Files.readString(trace);
        // 45 plus 30 ticks with one villager watched gives one trace line per tick, 75 in all.
        assertEquals(75, traceText.lines().count());
        assertFalse(traceText.contains("UNAVAILABLE"));
        // During the flight the trace shows a reachable path with nodes, and RewriteEscapeGoal as
        // the running goal.
        assertTrue(traceText.matches("(?s).*\"pathIndex\":\\d+,\"pathNodes\":[1-9]\\d*,\"pathReachable\":\"true\","
                + "\"movementOwner\":\"[^\"]*\",\"runningGoals\":\"RewriteEscapeGoal\".*"));
        assertTrue(traceText.contains("\"brainActivity\":\"Optional[idle]\",\"walkTarget\":\"WalkTarget{target=BlockPos{"));
        assertTrue(traceText.contains("\"horizontalCollision\":false,\"verticalCollision\":true"));
        String eventText = Files.readString(events);
        // Each event is checked only for presence, not for order.
        for (String event : List.of("[SESSION_START] owner=Steve", "[WATCH_START]", "[STATE_COMMIT]",
                "requester=VillagerAdrenalineEvents#triggerPlayerAttackPanic", "applied=FLEEING",
                "[STOP_REQUEST]", "[MOVE_REQUEST]", "owner=RewriteEscapeGoal#startEscapeNavigation",
                "[SESSION_STOP] reason=manual toggle anomalies=0")) {
            assertTrue(eventText.contains(event), event + "\n" + eventText);
        }

        Path left = gameDir.resolve("left");
        // Each run gets its own directory, so debugFile finds only that run's files.
        StandInGame.run(left, "join Steve 0.5 64 0.5", "Steve: /vpdebug", "tick 3", "leave Steve", "tick 3");
        assertTrue(Files.readString(debugFile(left, "vp-events-")).contains("[SESSION_STOP] reason=debug owner logged out"));
        assertTrue(Files.exists(debugFile(left, "vp-debug-")));

        Path stopped = gameDir.resolve("stopped");
        // The script ends without a toggle off, so the session stops when the game stops after the
        // script.
        StandInGame.run(stopped, "join Steve 0.5 64 0.5", "Steve: /vpdebug", "tick 3");
        assertTrue(Files.readString(debugFile(stopped, "vp-events-")).contains("[SESSION_STOP] reason=server stopping"));
        assertTrue(Files.exists(debugFile(stopped, "vp-debug-")));
    }
}
