// Stand-in for Minecraft's net.minecraft.world.level.block.DoorBlock: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A two-block door: lower half at y, upper half at y + 1; wooden doors open by hand, iron ones do not. */
public class DoorBlock extends Block {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    private static final double THICKNESS = 3.0 / 16.0;

    private final boolean wooden;

    public DoorBlock(String name, boolean wooden) {
        super(name, VoxelShape.EMPTY, Map.of(OPEN, false, HALF, DoubleBlockHalf.LOWER, FACING, Direction.NORTH));
        this.wooden = wooden;
    }

    public static boolean isWoodenDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock door && door.wooden;
    }

    public boolean isOpen(BlockState state) {
        return state.getValue(OPEN);
    }

    /** Sets OPEN on this half and the other half, and plays the door sound; nothing when already so. */
    public void setOpen(Entity entity, Level level, BlockState state, BlockPos pos, boolean open) {
        if (state.getBlock() != this || isOpen(state) == open) {
            return;
        }
        BlockPos at = pos.immutable();
        level.setBlock(at, state.setValue(OPEN, open), 10);
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? at.above() : at.below();
        BlockState otherState = level.getBlockState(other);
        if (otherState.getBlock() == this) {
            level.setBlock(other, otherState.setValue(OPEN, open), 10);
        }
        SoundEvent sound = wooden
                ? (open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE)
                : (open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE);
        level.playSound(null, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, sound, 1.0F, 1.0F);
    }

    /** A thin panel on the FACING side when closed, on the side clockwise of it (the hinge) when open. */
    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        Direction side = isOpen(state) ? state.getValue(FACING).getClockWise() : state.getValue(FACING);
        return switch (side) {
            case NORTH -> VoxelShape.box(0, 0, 0, 1, 1, THICKNESS);
            case SOUTH -> VoxelShape.box(0, 0, 1 - THICKNESS, 1, 1, 1);
            case WEST -> VoxelShape.box(0, 0, 0, THICKNESS, 1, 1);
            default -> VoxelShape.box(1 - THICKNESS, 0, 0, 1, 1, 1);
        };
    }
}
