package com.cyvevo.villagerpanic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;

/**
 * Starts the stand-in game in its own JVM the way the README's start command does, with the mod on the
 * class path and the given console lines on standard input, and returns what it printed. For rule tests,
 * {@link #level} constructs the mod in this JVM instead, as the host does, and gives a fresh level.
 */
final class StandInGame {
    private StandInGame() {
    }

    static String run(Path gameDir, String... lines) throws IOException, InterruptedException {
        Path input = Files.createTempFile("console", ".txt");
        Files.writeString(input, String.join("\n", lines) + "\nstop\n");
        Path output = Files.createTempFile("console", ".out");
        Process game = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", "--gameDir", gameDir.toString())
                .redirectInput(input.toFile())
                .redirectOutput(output.toFile())
                .redirectErrorStream(false)
                .start();
        String errors = new String(game.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!game.waitFor(120, TimeUnit.SECONDS) || game.exitValue() != 0) {
            game.destroyForcibly();
            throw new IllegalStateException("the game did not stop cleanly:\n" + errors);
        }
        return Files.readString(output, StandardCharsets.UTF_8);
    }

    /** Constructs the mod once per test JVM with its config loaded from configDir, then makes a new game's level. */
    static ServerLevel level(Path configDir) {
        if (!constructed) {
            ModContainer container = new ModContainer(VillagerPanic.MODID);
            new VillagerPanic(BusBuilder.builder().build(), container);
            container.getConfigs().getFirst().load(configDir);
            constructed = true;
        }
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        return level;
    }

    private static boolean constructed;
}
