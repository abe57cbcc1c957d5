// Stand-in for Minecraft's net.minecraft.core.registries.Registries: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.Level;

/** Keys of the registries the host has. */
public final class Registries {
    /**
     * This stub declares only these four registry keys; Minecraft's Registries declares many more.
     */
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("sound_event"));
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Registry<PoiType>> POINT_OF_INTEREST_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("point_of_interest_type"));
    public static final ResourceKey<Registry<DamageType>> DAMAGE_TYPE =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("damage_type"));

    private Registries() {
    }
}
