// Stand-in for Minecraft's net.minecraft.core.Holder: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** A value with an optional registry key. */
public interface Holder<T> {
    T value();

    /** True when this holder was registered under that key. */
    boolean is(ResourceKey<T> key);

    static <T> Holder<T> direct(T value) {
        return new Reference<>(null, value);
    }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public boolean is(ResourceKey<T> other) {
            return key != null && key.equals(other);
        }
    }
}
