// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The server's level: a Level whose points of interest follow the placed blocks. */
public class ServerLevel extends Level {
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server);
    }

    @Override
    public MinecraftServer getServer() {
        return super.getServer();
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    @Override
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        poiManager.remove(pos);
        PoiTypes.forState(newState).ifPresent(type -> poiManager.add(pos, type));
    }
}
