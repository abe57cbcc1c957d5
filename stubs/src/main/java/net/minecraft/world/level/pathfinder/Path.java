// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

/** The cells a mob walks through, from its start cell to the cell nearest the target. */
public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target.immutable();
        this.reached = reached;
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public BlockPos getNextNodePos() {
        return nodes.get(Math.min(nextNodeIndex, nodes.size() - 1));
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    @Override
    public String toString() {
        return "Path{target=" + target + ", nodes=" + nodes.size() + ", reached=" + reached + "}";
    }
}
