// Stand-in for Minecraft's net.minecraft.world.level.block.Block: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block kind: a name, a collision shape and the default values of its properties. */
public class Block {
    private final String name;
    private final VoxelShape shape;
    private final BlockState defaultState;

    public Block(String name, VoxelShape shape, Map<Property<?>, Comparable<?>> defaults) {
        this.name = name;
        this.shape = shape;
        this.defaultState = new BlockState(this, defaults);
    }

    public Block(String name, VoxelShape shape) {
        this(name, shape, Map.of());
    }

    public String getName() {
        return name;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The collision shape of a state of this block, in block-local coordinates. */
    public VoxelShape getCollisionShape(BlockState state) {
        return shape;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
