// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) {
        super(name, List.of(true, false));
    }

    @Override
    public String getName(Boolean value) {
        return value.toString();
    }
}
