// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with one value for each of its properties; immutable, equal by block and values. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = new TreeMap<>(Comparator.comparing(Property::getName));
        this.values.putAll(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    /**
     * Stores any value, even one outside the property's list, in a new state; the game throws
     * IllegalArgumentException for a disallowed value and returns shared state instances.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this);
    }

    /**
     * Returns true only when one box alone spans the unit cube, so boxes that fill it only
     * together give false; the game tests the whole shape.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState other && other.block == block && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    /** The console form, e.g. {@code oak_door[facing=north,half=lower,open=false]}. */
    @Override
    public String toString() {
        if (values.isEmpty()) {
            return block.getName();
        }
        StringJoiner joiner = new StringJoiner(",", block.getName() + "[", "]");
        values.forEach((property, value) -> joiner.add(property.getName() + "=" + nameOf(property, value)));
        return joiner.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(Property property, Comparable value) {
        return property.getName(value);
    }
}
