// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty OPEN = new BooleanProperty("open");
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF =
            new EnumProperty<>("half", List.of(DoubleBlockHalf.values()));
    public static final EnumProperty<Direction> HORIZONTAL_FACING = new EnumProperty<>(
            "facing", List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
    public static final EnumProperty<BedPart> BED_PART = new EnumProperty<>("part", List.of(BedPart.values()));
    public static final EnumProperty<SlabType> SLAB_TYPE = new EnumProperty<>("type", List.of(SlabType.values()));

    private BlockStateProperties() {
    }
}
