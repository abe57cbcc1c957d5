// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

/** One config file of a mod, backed by a TOML file in the config directory. */
public class ModConfig {
    public enum Type {
        COMMON
    }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    /** Reads the file into the spec; writes it when it is missing or held values the spec had to correct. */
    public void load(Path configDir) {
        Path file = configDir.resolve(fileName);
        boolean exists = Files.exists(file);
        CommentedConfig read = TomlFormat.newConfig(LinkedHashMap::new);
        if (exists) {
            new TomlParser().parse(file, read, ParsingMode.REPLACE, FileNotFoundAction.THROW_ERROR);
        }
        CommentedConfig corrected = spec.load(read);
        if (exists && corrected.valueMap().equals(read.valueMap())) {
            return;
        }
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new TomlWriter().write(corrected, file, WritingMode.REPLACE);
    }
}
