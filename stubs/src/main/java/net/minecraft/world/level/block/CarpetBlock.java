// Stand-in for Minecraft's net.minecraft.world.level.block.CarpetBlock: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.VoxelShape;

public class CarpetBlock extends Block {
    public CarpetBlock(String name) {
        super(name, VoxelShape.box(0, 0, 0, 1, 1.0 / 16.0, 1));
    }
}
