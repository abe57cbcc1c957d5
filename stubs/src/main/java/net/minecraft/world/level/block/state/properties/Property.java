// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public abstract String getName(T value);

    /** The value with that name, or null. */
    public T parse(String text) {
        for (T value : values) {
            if (getName(value).equals(text)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
