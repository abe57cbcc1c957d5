/*
 * Mod entry point: its constructor registers the shock visual attachments on the mod event bus,
 * two event-handler objects on the global NeoForge bus, and the common config spec, then logs that
 * loading finished.
 */
package com.cyvevo.villagerpanic;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(VillagerPanic.MODID)
public class VillagerPanic {
    public static final String MODID = "villagerpanic";
    public static final Logger LOGGER = LogUtils.getLogger();

    public VillagerPanic(IEventBus modEventBus, ModContainer modContainer) {
        ShockVisualAttachments.register(modEventBus);
        NeoForge.EVENT_BUS.register(new VillagerPanicRewriteEvents());
        NeoForge.EVENT_BUS.register(new VillagerAdrenalineEvents());
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        LOGGER.info("Villager Panic loaded.");
    }
}
