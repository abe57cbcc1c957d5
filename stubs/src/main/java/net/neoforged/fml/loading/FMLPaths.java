// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game directory, set by the game at start, and the config directory inside it. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }
}
