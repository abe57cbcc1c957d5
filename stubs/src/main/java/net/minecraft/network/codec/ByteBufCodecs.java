// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }

        @Override
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }
    };

    private ByteBufCodecs() {
    }
}
