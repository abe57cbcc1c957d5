// Stand-in for Minecraft's net.minecraft.core.Registry: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Values by id, in registration order. */
public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<T, ResourceLocation> idOf = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        idOf.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return idOf.get(value);
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
