// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** A property over enum constants, named by their lower-case names. */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    public EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @Override
    public String getName(T value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
