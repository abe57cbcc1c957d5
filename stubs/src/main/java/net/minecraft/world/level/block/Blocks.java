// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The block kinds of the stand-in world, by name. */
public final class Blocks {
    /**
     * Only the blocks listed below can be found by name, unlike Minecraft's block registry, which
     * holds every registered block.
     */
    private static final Map<String, Block> BY_NAME = new LinkedHashMap<>();

    public static final Block AIR = register(new Block("air", VoxelShape.EMPTY));
    public static final Block STONE = register(new Block("stone", VoxelShape.BLOCK));
    public static final Block OAK_DOOR = register(new DoorBlock("oak_door", true));
    public static final Block IRON_DOOR = register(new DoorBlock("iron_door", false));
    public static final Block RED_BED = register(new BedBlock("red_bed"));
    public static final Block WHITE_CARPET = register(new CarpetBlock("white_carpet"));
    public static final Block OAK_SLAB = register(new SlabBlock("oak_slab"));
    /** The village meeting point. */
    public static final Block BELL = register(new Block("bell", VoxelShape.box(0.25, 0.25, 0.25, 0.75, 1, 0.75)));
    /** The farmer's job site. */
    public static final Block COMPOSTER = register(new Block("composter", VoxelShape.BLOCK));

    private Blocks() {
    }

    private static Block register(Block block) {
        BY_NAME.put(block.getName(), block);
        return block;
    }

    /** Reads {@code name[prop=value,...]} (the form BlockState.toString prints); throws IllegalArgumentException on bad text. */
    public static BlockState parse(String text) {
        String trimmed = text.trim();
        int open = trimmed.indexOf('[');
        String name = open < 0 ? trimmed : trimmed.substring(0, open);
        // Only the minecraft namespace is stripped, so a name in any other namespace is reported
        // as an unknown block.
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        }
        Block block = BY_NAME.get(name);
        if (block == null) {
            throw new IllegalArgumentException("Unknown block: " + name);
        }
        BlockState state = block.defaultBlockState();
        if (open < 0) {
            return state;
        }
        if (!trimmed.endsWith("]")) {
            throw new IllegalArgumentException("Missing ] in " + text);
        }
        String body = trimmed.substring(open + 1, trimmed.length() - 1).trim();
        if (body.isEmpty()) {
            return state;
        }
        // A property named twice is applied twice and the last value wins, whereas Minecraft's
        // block state parser rejects a repeated property.
        for (String pair : body.split(",")) {
            String[] parts = pair.split("=", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException("Bad property " + pair + " in " + text);
            }
            state = with(state, parts[0].trim(), parts[1].trim());
        }
        return state;
    }

    private static BlockState with(BlockState state, String name, String value) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equals(name)) {
                return withParsed(state, property, value);
            }
        }
        throw new IllegalArgumentException("Block " + state.getBlock().getName() + " has no property " + name);
    }

    private static <T extends Comparable<T>> BlockState withParsed(BlockState state, Property<T> property, String value) {
        T parsed = property.parse(value);
        if (parsed == null) {
            throw new IllegalArgumentException("Bad value " + value + " for " + property.getName());
        }
        return state.setValue(property, parsed);
    }
}
