/*
 * Looks up the ServerPlayer with a given UUID across the whole server's player list, not only the
 * given level, returning null when that player is not online.
 */
package com.cyvevo.villagerpanic;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class ServerPlayerLookup {
    private ServerPlayerLookup() {
    }

    static ServerPlayer find(ServerLevel serverLevel, UUID playerId) {
        return serverLevel.getServer().getPlayerList().getPlayer(playerId);
    }
}
