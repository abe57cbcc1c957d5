// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("generic.movement_speed", 0.7));

    private Attributes() {
    }
}
