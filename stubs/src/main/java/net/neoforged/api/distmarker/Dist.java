// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
