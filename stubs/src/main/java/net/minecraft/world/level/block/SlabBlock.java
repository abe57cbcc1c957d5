// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A half block: the bottom half (type=bottom) or the top half (type=top). */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    private static final VoxelShape BOTTOM = VoxelShape.box(0, 0, 0, 1, 0.5, 1);
    private static final VoxelShape TOP = VoxelShape.box(0, 0.5, 0, 1, 1, 1);

    public SlabBlock(String name) {
        super(name, BOTTOM, Map.of(TYPE, SlabType.BOTTOM));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        return state.getValue(TYPE) == SlabType.TOP ? TOP : BOTTOM;
    }
}
