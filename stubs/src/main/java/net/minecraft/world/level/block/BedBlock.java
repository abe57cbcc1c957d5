// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A two-block bed; its head half is a home point of interest. */
public class BedBlock extends Block {
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public BedBlock(String name) {
        super(name, VoxelShape.box(0, 0, 0, 1, 9.0 / 16.0, 1), Map.of(PART, BedPart.FOOT, FACING, Direction.NORTH));
    }
}
