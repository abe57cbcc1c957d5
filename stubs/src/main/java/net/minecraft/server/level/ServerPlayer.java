// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/** A player on the server. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Closes an open trade: the villager forgets this player and the close line is printed. */
    public void closeContainer() {
        for (Entity entity : level().getAllEntities()) {
            if (entity instanceof AbstractVillager villager && villager.getTradingPlayer() == this) {
                villager.setTradingPlayer(null);
                System.out.println("[trade close " + getGameProfile().getName() + "] villager #" + villager.getId());
            }
        }
    }
}
