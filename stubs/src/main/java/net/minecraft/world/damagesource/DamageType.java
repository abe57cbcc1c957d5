// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
