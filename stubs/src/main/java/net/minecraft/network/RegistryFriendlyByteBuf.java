// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public abstract class RegistryFriendlyByteBuf extends ByteBuf {
}
