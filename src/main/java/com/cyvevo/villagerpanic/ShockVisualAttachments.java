/*
 * Registers a per-villager boolean data attachment in the villagerpanic namespace that marks the
 * shock visual as active and is synced to clients, with helpers to read and change it.
 */
package com.cyvevo.villagerpanic;

import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ShockVisualAttachments {

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "villagerpanic");

    /**
     * Defaults to false for a villager whose value was never set; the BOOL codec carries the value
     * when it is synced.
     */
    public static final Supplier<AttachmentType<Boolean>> SHOCK_ACTIVE =
            ATTACHMENTS.register(
                    "shock_visual_active",
                    () -> AttachmentType.builder(() -> false)
                            .sync(ByteBufCodecs.BOOL)
                            .build()
            );

    private ShockVisualAttachments() {
    }

    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    public static boolean isActive(Villager villager) {
        return villager.getData(SHOCK_ACTIVE);
    }

    /**
     * Skips setData when the stored value already matches, so an unchanged flag causes no write.
     */
    public static void setActive(Villager villager, boolean active) {
        if (villager.getData(SHOCK_ACTIVE) == active) {
            return;
        }

        villager.setData(SHOCK_ACTIVE, active);
    }
}
