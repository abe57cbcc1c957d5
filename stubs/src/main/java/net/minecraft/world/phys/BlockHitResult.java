// Stand-in for Minecraft's net.minecraft.world.phys.BlockHitResult: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.phys;

/** A ray that hit a block collision box, or missed (then the location is the ray's end). */
public class BlockHitResult extends HitResult {
    private final boolean miss;

    public BlockHitResult(Vec3 location, boolean miss) {
        super(location);
        this.miss = miss;
    }

    public static BlockHitResult miss(Vec3 location) {
        return new BlockHitResult(location, true);
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
