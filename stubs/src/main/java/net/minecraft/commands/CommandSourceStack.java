// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Who runs a command: a player (its entity) or the console (no entity), with an operator level. */
public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Prints to standard output, ignoring broadcastToOps; the game sends it to the source and may
     * also notify operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println("[reply" + who() + "] " + message.get().getString());
    }

    /**
     * Prints instead of sending it to the source.
     */
    public void sendFailure(Component message) {
        System.out.println("[failure" + who() + "] " + message.getString());
    }

    private String who() {
        return entity instanceof Player player ? " " + player.getGameProfile().getName() : "";
    }
}
