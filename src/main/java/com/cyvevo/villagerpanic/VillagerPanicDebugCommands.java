/*
 * Registers the /vpdebug command tree when NeoForge fires RegisterCommandsEvent, through a static
 * subscriber that the annotation binds to the villagerpanic mod. The bare command toggles
 * recording through VillagerPanicDebugRecorder. force_response with one of four mode words stores
 * a rediscovery response override for the calling player in RediscoveryDebugOverrides, keyed by
 * the player's UUID. response_mode reads that override back and reports it in chat.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "villagerpanic")
public final class VillagerPanicDebugCommands {
    private VillagerPanicDebugCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The requirement is checked on the source, so a sender without permission level 2, or a
        // source whose entity is not a server player, such as the console, is refused before any
        // branch runs.
        event.getDispatcher().register(Commands.literal("vpdebug")
                .requires(source -> source.hasPermission(2)
                        && source.getEntity() instanceof ServerPlayer)
                .executes(context -> VillagerPanicDebugRecorder.toggle(context.getSource()))
                .then(Commands.literal("force_response")
                        .then(Commands.literal("random")
                                .executes(context -> setResponseMode(
                                        context.getSource(),
                                        RediscoveryDebugOverrides.Mode.RANDOM
                                )))
                        .then(Commands.literal("shocked")
                                .executes(context -> setResponseMode(
                                        context.getSource(),
                                        RediscoveryDebugOverrides.Mode.SHOCKED
                                )))
                        .then(Commands.literal("cornered")
                                .executes(context -> setResponseMode(
                                        context.getSource(),
                                        RediscoveryDebugOverrides.Mode.CORNERED
                                )))
                        .then(Commands.literal("escape")
                                .executes(context -> setResponseMode(
                                        context.getSource(),
                                        RediscoveryDebugOverrides.Mode.ESCAPE
                                ))))
                .then(Commands.literal("response_mode")
                        .executes(context -> showResponseMode(context.getSource()))));
    }

    /**
     * Returns 1 on success and 0 on failure as the command's result count. The reply names the
     * mode in lower case, so CORNERED is shown as "cornered". The message is built lazily by the
     * supplier, and false keeps it from being broadcast to other operators.
     */
    private static int setResponseMode(
            CommandSourceStack source,
            RediscoveryDebugOverrides.Mode mode
    ) {
        // The override is stored per player, so each operator's setting is separate from the
        // others'.
        if (source.getEntity() instanceof ServerPlayer player) {
            RediscoveryDebugOverrides.set(player.getUUID(), mode);
            source.sendSuccess(
                    () -> Component.literal(
                            "Villager Panic rediscovery response: "
                                    + mode.name().toLowerCase()
                    ),
                    false
            );
            return 1;
        }
        source.sendFailure(Component.literal(
                "A player must set the rediscovery response mode."
        ));
        return 0;
    }

    /**
     * Reads the calling player's stored mode from RediscoveryDebugOverrides and reports it in the
     * same lower-case form that setResponseMode uses.
     */
    private static int showResponseMode(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            RediscoveryDebugOverrides.Mode mode =
                    RediscoveryDebugOverrides.get(player.getUUID());
            source.sendSuccess(
                    () -> Component.literal(
                            "Villager Panic rediscovery response: "
                                    + mode.name().toLowerCase()
                    ),
                    false
            );
            return 1;
        }
        source.sendFailure(Component.literal(
                "A player must query the rediscovery response mode."
        ));
        return 0;
    }
}
