// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiType: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of point of interest: the block states that make one. */
public record PoiType(Predicate<BlockState> matches) {
    public boolean is(BlockState state) {
        return matches.test(state);
    }
}
