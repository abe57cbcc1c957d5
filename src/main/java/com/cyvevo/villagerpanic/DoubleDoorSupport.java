/*
 * Treats a remembered wooden door, together with one wooden door beside it at the same height, as
 * a single doorway. findDoorLeaves gathers the leaves, and each public method checks or changes
 * all of them. Overlap tests use a box two blocks tall over each leaf position: any leaf touching
 * the villager counts as the villager being in the doorway, while a player must touch every leaf's
 * widened box to block it. Opening and closing only switch wooden door leaves that are not already
 * in the wanted state.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class DoubleDoorSupport {
    /**
     * When wooden doors sit on more than one side, this order picks the partner: north first, then
     * south, west and east.
     */
    private static final Direction[] HORIZONTAL = new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private DoubleDoorSupport() {
    }

    /**
     * Returns false when the remembered position is not a wooden door, because no leaves are
     * found.
     */
    public static boolean isVillagerInDoorway(Level level, BlockPos rememberedDoor, Villager villager) {
        if (level == null || rememberedDoor == null || villager == null) {
            return false;
        }
        AABB villagerBox = villager.getBoundingBox();
        for (BlockPos doorPart : DoubleDoorSupport.findDoorLeaves(level, rememberedDoor)) {
            if (!villagerBox.intersects(DoubleDoorSupport.fullDoorBox(doorPart))) continue;
            return true;
        }
        return false;
    }

    public static boolean isPlayerBlockingDoorway(Level level, BlockPos rememberedDoor, ServerPlayer player) {
        if (level == null || rememberedDoor == null || player == null) {
            return false;
        }
        BlockPos[] parts = DoubleDoorSupport.findDoorLeaves(level, rememberedDoor);
        if (parts.length == 0) {
            return false;
        }
        AABB playerBox = player.getBoundingBox();
        boolean multiSegment = parts.length > 1;
        // parts[0] is always the seed and parts[1] its neighbour, so a change in X means the
        // leaves sit side by side along X.
        boolean spreadOnX = multiSegment && parts[0].getX() != parts[1].getX();
        // The player must overlap every leaf's lane; for a double door the lane barely widens along the row of leaves
        for (BlockPos doorPart : parts) {
            // A single door is widened by 0.75 on both sides. For a pair along X, the box is
            // widened by 0.05 on X and 0.75 on Z, so the player must stand across the opening
            // rather than just beside one leaf.
            double inflateX = !multiSegment ? 0.75 : (spreadOnX ? 0.05 : 0.75);
            double inflateZ = !multiSegment ? 0.75 : (spreadOnX ? 0.75 : 0.05);
            AABB searchBox = DoubleDoorSupport.fullDoorBox(doorPart).inflate(inflateX, 0.25, inflateZ);
            if (playerBox.intersects(searchBox)) continue;
            return false;
        }
        return true;
    }

    public static void openPairedDoor(Level level, BlockPos rememberedDoor, Villager villager) {
        DoubleDoorSupport.setDoorwayOpen(level, rememberedDoor, villager, true);
    }

    public static void closePairedDoor(Level level, BlockPos rememberedDoor, Villager villager) {
        DoubleDoorSupport.setDoorwayOpen(level, rememberedDoor, villager, false);
    }

    private static void setDoorwayOpen(Level level, BlockPos rememberedDoor, Villager villager, boolean open) {
        if (level == null || rememberedDoor == null || villager == null) {
            return;
        }
        for (BlockPos doorPart : DoubleDoorSupport.findDoorLeaves(level, rememberedDoor)) {
            BlockState blockState = level.getBlockState(doorPart);
            if (!(blockState.getBlock() instanceof DoorBlock door)) continue;
            // Doors that are not wooden, or that are already open or shut as wanted, are skipped,
            // so setOpen is called only for leaves whose state changes.
            if (!DoorBlock.isWoodenDoor(blockState) || door.isOpen(blockState) == open) continue;
            door.setOpen(villager, level, blockState, doorPart, open);
        }
    }

    /**
     * Returns an empty array when the seed is not a wooden door, the seed alone when no neighbour
     * matches, and otherwise the seed with the first matching neighbour.
     */
    private static BlockPos[] findDoorLeaves(Level level, BlockPos seed) {
        BlockState seedState = level.getBlockState(seed);
        if (!(seedState.getBlock() instanceof DoorBlock) || !DoorBlock.isWoodenDoor(seedState)) {
            return new BlockPos[0];
        }
        for (Direction side : HORIZONTAL) {
            BlockPos other = seed.relative(side);
            BlockState otherState = level.getBlockState(other);
            if (other.getY() != seed.getY() || !(otherState.getBlock() instanceof DoorBlock) || !DoorBlock.isWoodenDoor(otherState)) continue;
            return new BlockPos[]{seed, other};
        }
        return new BlockPos[]{seed};
    }

    /**
     * Covers the door position's block and the block above it.
     */
    private static AABB fullDoorBox(BlockPos doorPos) {
        return new AABB(doorPos.getX(), doorPos.getY(), doorPos.getZ(), doorPos.getX() + 1.0, doorPos.getY() + 2.0, doorPos.getZ() + 1.0);
    }
}
