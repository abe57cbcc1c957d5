// Stand-in for Minecraft's net.minecraft.network.chat.Component: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.network.chat;

/** A piece of chat text. */
public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
