// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/** The point-of-interest kinds of the stand-in world: bed heads, the bell and the composter. */
public final class PoiTypes {
    private static final List<Holder<PoiType>> ALL = new ArrayList<>();

    public static final ResourceKey<PoiType> HOME =
            register("home", state -> state.getBlock() instanceof BedBlock && state.getValue(BedBlock.PART) == BedPart.HEAD);
    public static final ResourceKey<PoiType> MEETING = register("meeting", state -> state.is(Blocks.BELL));
    public static final ResourceKey<PoiType> FARMER = register("farmer", state -> state.is(Blocks.COMPOSTER));

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> register(String name, Predicate<BlockState> matches) {
        ResourceKey<PoiType> key =
                ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.withDefaultNamespace(name));
        ALL.add(new Holder.Reference<>(key, new PoiType(matches)));
        return key;
    }

    /** The point-of-interest kind a block state makes, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return ALL.stream().filter(holder -> holder.value().is(state)).findFirst();
    }
}
