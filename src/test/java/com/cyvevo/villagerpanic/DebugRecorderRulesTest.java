/*
 * Calls VillagerPanicDebugRecorder directly to test its rules for anomalies, trace rotation and
 * session stop. Each test points FMLPaths at a temp game directory before a session starts so its
 * files land there, and tick() runs the level, then passes each villager's post-tick event by
 * hand. The villagers are never added to the level, so none of them moves.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The recorder's rules, on stand-in objects in this JVM; the level is ticked with no entities in it, so only time passes. */
class DebugRecorderRulesTest {
    @TempDir
    Path gameDir;

    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);

    /**
     * The player is added to the server's player list, so the recorder can address the session
     * owner.
     */
    ServerPlayer player(String name) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().addPlayer(player);
        return player;
    }

    Villager villager(double x) {
        Villager villager = new Villager(level);
        villager.setPos(x, 64, 0.5);
        return villager;
    }

    /** Ticks the level once and samples the villagers as the end of their tick would. */
    void tick(Villager... villagers) {
        // The level ticks first and the samples follow, the same order as a post-tick event.
        level.tick();
        for (Villager villager : villagers) {
            VillagerPanicDebugRecorder.onVillagerTick(new EntityTickEvent.Post(villager));
        }
    }

    String events(Path dir) throws Exception {
        return Files.readString(DebugRecorderGameTest.debugFile(dir, "vp-events-"));
    }

    @Test
    void aPanickingVillagerStandingStillFortyTicksIsOneAnomalyAndACalmOneNone() throws Exception {
        // Set before the toggle, so this session's files are written under the temp directory.
        FMLPaths.setGameDir(gameDir);
        ServerPlayer steve = player("Steve");
        Villager calm = villager(2.5);
        Villager panicking = villager(4.5);
        // Only this villager is put in a panic state; the calm one is never registered.
        VillagerPanicRegistry.getOrCreate(panicking).enterState(PanicState.FLEEING, 1);
        VillagerPanicDebugRecorder.toggle(new CommandSourceStack(steve, 4, server));
        // Eighty ticks standing still is twice the forty that produce an anomaly, and the test
        // checks that the same villager is not reported again.
        for (int i = 0; i < 80; i++) {
            tick(calm, panicking);
        }
        VillagerPanicDebugRecorder.toggle(new CommandSourceStack(steve, 4, server));

        String events = events(gameDir);
        // Splitting with limit -1 keeps a trailing piece, so pieces minus one is the number of
        // "[ANOMALY_" markers.
        assertEquals(1, events.split("\\[ANOMALY_", -1).length - 1, events);
        // The anomaly is logged at tick 41, after forty stationary samples.
        assertTrue(events.contains("[ANOMALY_STATIONARY] tick=41 villager=" + panicking.getUUID()), events);
        assertTrue(events.contains("[SESSION_STOP] reason=manual toggle anomalies=1 "), events);
    }

    @Test
    void theTraceRollsToANewPartEverySixThousandTicksAndTheBundleHoldsAllParts() throws Exception {
        FMLPaths.setGameDir(gameDir);
        ServerPlayer steve = player("Steve");
        Villager villager = villager(2.5);
        VillagerPanicDebugRecorder.toggle(new CommandSourceStack(steve, 4, server));
        for (int i = 0; i < 6000; i++) {
            tick(villager);
        }
        // Ending through server stopping still writes the bundle.
        VillagerPanicDebugRecorder.onServerStopping(new ServerStoppingEvent(server));

        Path debug = gameDir.resolve("logs/villagerpanic-debug");
        try (var files = Files.list(debug)) {
            List<String> parts = files.map(f -> f.getFileName().toString()).filter(n -> n.contains("-part")).sorted().toList();
            assertEquals(2, parts.size(), parts.toString());
            assertTrue(parts.get(1).endsWith("-part02.jsonl"));
            assertEquals(1, Files.readAllLines(debug.resolve(parts.get(1))).size());
            // Part one takes 5999 lines and the six-thousandth sample opens part two with a single
            // line.
            assertEquals(5999, Files.readAllLines(debug.resolve(parts.get(0))).size());
            List<String> bundle = DebugRecorderGameTest.zipEntries(DebugRecorderGameTest.debugFile(gameDir, "vp-debug-"));
            // Three entries: both trace parts plus the events file.
            assertTrue(bundle.containsAll(parts) && bundle.size() == 3, bundle.toString());
        }
        assertTrue(events(gameDir).contains("[TRACE_ROTATE] part=2"));
    }

    @Test
    void onlyAPlayerStartsItAndItStopsOnAnyToggleOwnerLogoutOrServerStop() throws Exception {
        ServerPlayer steve = player("Steve");
        ServerPlayer alex = player("Alex");
        // A command source with no entity cannot start a session; toggle returns 0 and the
        // recorder stays off.
        assertEquals(0, VillagerPanicDebugRecorder.toggle(new CommandSourceStack(null, 4, server)));
        assertFalse(VillagerPanicDebugRecorder.isEnabled());

        Path byToggle = gameDir.resolve("toggle");
        FMLPaths.setGameDir(byToggle);
        VillagerPanicDebugRecorder.toggle(new CommandSourceStack(steve, 4, server));
        // A second player's toggle stops Steve's session and returns 1.
        assertEquals(1, VillagerPanicDebugRecorder.toggle(new CommandSourceStack(alex, 4, server)));
        assertTrue(events(byToggle).contains("[SESSION_STOP] reason=manual toggle"));

        Path byLogout = gameDir.resolve("logout");
        FMLPaths.setGameDir(byLogout);
        VillagerPanicDebugRecorder.toggle(new CommandSourceStack(steve, 4, server));
        VillagerPanicDebugRecorder.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(alex));
        // Only the owner logging out ends the session; Alex leaving leaves it running.
        assertTrue(VillagerPanicDebugRecorder.isEnabled());
        VillagerPanicDebugRecorder.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(steve));
        assertFalse(VillagerPanicDebugRecorder.isEnabled());
        assertTrue(events(byLogout).contains("[SESSION_STOP] reason=debug owner logged out"));

        Path byStop = gameDir.resolve("stop");
        FMLPaths.setGameDir(byStop);
        // Alex starts a new session, and stopping the server ends it.
        VillagerPanicDebugRecorder.toggle(new CommandSourceStack(alex, 4, server));
        VillagerPanicDebugRecorder.onServerStopping(new ServerStoppingEvent(server));
        assertFalse(VillagerPanicDebugRecorder.isEnabled());
        assertTrue(events(byStop).contains("[SESSION_STOP] reason=server stopping"));
    }
}
