// Stand-in for Minecraft's net.minecraft.network.codec.StreamCodec: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.network.codec;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    void encode(B buffer, V value);

    V decode(B buffer);
}
