// Stand-in for Minecraft's net.minecraft.world.level.Level: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A flat world: blocks in a map, stone below y = 64 and air from y = 64 up unless set; entities in a list in
 * the order they joined.
 */
public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final int FLOOR_TOP = 63;

    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources(this);
    private int highestSetY = FLOOR_TOP;
    private long gameTime;

    public Level(ResourceKey<Level> dimension, MinecraftServer server) {
        this.dimension = dimension;
        this.server = server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /** The server this level belongs to; null for a client level. */
    public MinecraftServer getServer() {
        return server;
    }

    public long getGameTime() {
        return gameTime;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    /** Exclusive. */
    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) {
            return state;
        }
        return defaultState(pos.getY());
    }

    private static BlockState defaultState(int y) {
        return (y <= FLOOR_TOP ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /** Sets the block (flags are accepted and ignored); false outside the build height or when nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) {
            return false;
        }
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old.equals(state)) {
            return false;
        }
        if (state.equals(defaultState(at.getY()))) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
            highestSetY = Math.max(highestSetY, at.getY());
        }
        onBlockStateChange(at, old, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Called after a block changed. */
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** True when no block above pos in its column blocks the sky (anything with a collision shape but doors). */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= highestSetY; y++) {
            BlockPos above = new BlockPos(pos.getX(), y, pos.getZ());
            BlockState state = getBlockState(above);
            if (!(state.getBlock() instanceof DoorBlock) && !state.getCollisionShape(this, above).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** True when no block collision box overlaps the box (touching faces do not count); entities are ignored. */
    public boolean noBlockCollision(Entity entity, AABB box) {
        return getBlockCollisions(entity, box).isEmpty();
    }

    /** The block collision boxes, in world coordinates, that overlap the box. */
    private List<AABB> getBlockCollisions(Entity entity, AABB box) {
        List<AABB> hits = new ArrayList<>();
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            for (AABB local : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                AABB world = local.move(pos.getX(), pos.getY(), pos.getZ());
                if (world.intersects(box)) {
                    hits.add(world);
                }
            }
        }
        return hits;
    }

    /** Walks the ray block by block and returns the first hit on a block collision box, or a miss at the end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {floor(from.x), floor(from.y), floor(from.z)};
        int[] end = {floor(to.x), floor(to.y), floor(to.z)};
        int[] step = new int[3];
        double[] next = new double[3];
        double[] stride = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            step[axis] = (int) Math.signum(delta[axis]);
            if (step[axis] == 0) {
                next[axis] = Double.POSITIVE_INFINITY;
                stride[axis] = Double.POSITIVE_INFINITY;
            } else {
                double boundary = step[axis] > 0 ? cell[axis] + 1 : cell[axis];
                next[axis] = (boundary - start[axis]) / delta[axis];
                stride[axis] = Math.abs(1.0 / delta[axis]);
            }
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            Vec3 hit = clipBlock(pos, from, to);
            if (hit != null) {
                return new BlockHitResult(hit, false);
            }
            if (cell[0] == end[0] && cell[1] == end[1] && cell[2] == end[2]) {
                return BlockHitResult.miss(to);
            }
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1.0) {
                return BlockHitResult.miss(to);
            }
            cell[axis] += step[axis];
            next[axis] += stride[axis];
        }
    }

    private Vec3 clipBlock(BlockPos pos, Vec3 from, Vec3 to) {
        VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
        Vec3 nearest = null;
        for (AABB local : shape.toAabbs()) {
            Vec3 hit = local.move(pos.getX(), pos.getY(), pos.getZ()).clip(from, to).orElse(null);
            if (hit != null && (nearest == null || hit.distanceToSqr(from) < nearest.distanceToSqr(from))) {
                nearest = hit;
            }
        }
        return nearest;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** Adds the entity and posts EntityJoinLevelEvent. */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        return true;
    }

    /** Drops the entity and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities);
    }

    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** Entities of that class whose boxes intersect the box and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                T typed = type.cast(entity);
                if (typed.getBoundingBox().intersects(box) && filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** As the three-argument form, without spectators. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    /** One game tick: the clock advances, then each entity still in the level ticks and EntityTickEvent.Post is posted. */
    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved() && entities.contains(entity)) {
                entity.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
    }

    /** Posts PlayLevelSoundEvent.AtPosition and prints the sound line unless a listener cancels it. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event =
                NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), Holder.direct(sound)));
        if (!event.isCanceled() && event.getSound() != null) {
            BlockPos at = BlockPos.containing(x, y, z);
            System.out.println("[sound] " + event.getSound().value().getLocation()
                    + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
        }
    }
}
