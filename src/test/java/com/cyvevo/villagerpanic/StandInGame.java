package com.cyvevo.villagerpanic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in game in its own JVM the way the README's start command does, with the mod on the
 * class path and the given console lines on standard input, and returns what it printed.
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
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        if (!game.waitFor(120, TimeUnit.SECONDS)) {
            game.destroyForcibly();
            throw new IllegalStateException("the game did not stop");
        }
        return Files.readString(output, StandardCharsets.UTF_8);
    }
}
