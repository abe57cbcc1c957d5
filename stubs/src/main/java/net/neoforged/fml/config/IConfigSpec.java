// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

/** A config layout that takes its values from a parsed file. */
public interface IConfigSpec {
    /**
     * Takes the values from {@code read} (missing, mistyped or out-of-range ones fall back to their defaults)
     * and returns the corrected config, in the spec's order with its comments.
     */
    CommentedConfig load(CommentedConfig read);
}
