// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound by id; the instances in SoundEvents are the registered ones. */
public class SoundEvent {
    private final ResourceLocation location;

    public SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
