// Stand-in for Minecraft's net.minecraft.world.entity.Entity: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/**
 * Something in a level: id, UUID, position, box, motion with block collisions, rotation, persistent data
 * and attachments. Ids count up from 1 and the UUID and random numbers follow from the id, so runs repeat.
 */
public abstract class Entity implements IAttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final double STEP_HEIGHT = 0.6;

    public int tickCount;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public float yRotO;
    public float xRotO;

    private final Level level;
    private final int id;
    private final float width;
    private final float height;
    private final RandomSource random;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private UUID uuid;
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;
    private boolean silent;
    private boolean sprinting;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.id = NEXT_ID.getAndIncrement();
        this.width = width;
        this.height = height;
        // The seed here, and the UUID below, are both derived from the id, so they repeat between
        // runs; Minecraft's Entity uses an unseeded random source and a random UUID.
        this.random = RandomSource.create(id * 0x9E3779B97F4A7C15L);
        this.uuid = UUID.nameUUIDFromBytes(("entity-" + id).getBytes(StandardCharsets.UTF_8));
    }

    public void tick() {
        tickCount++;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** The lower-case type name, e.g. "villager" or "iron_golem". */
    public String getTypeName() {
        return getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /**
     * A literal built from the class name; Minecraft's getName gives the custom name or the entity
     * type's translated name.
     */
    public Component getName() {
        String type = getTypeName().replace('_', ' ');
        return Component.literal(Character.toUpperCase(type.charAt(0)) + type.substring(1));
    }

    public RandomSource getRandom() {
        return random;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> attachment = type.get();
        return (T) attachments.computeIfAbsent(attachment, key -> attachment.createDefault());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(Supplier<AttachmentType<T>> type, T data) {
        return (T) attachments.put(type.get(), data);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getBbWidth() {
        return width;
    }

    public float getBbHeight() {
        return height;
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 position) {
        return distanceToSqr(position.x, position.y, position.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the entity removed and takes it out of its level. */
    public void discard() {
        if (!removed) {
            removed = true;
            level.removeEntity(this);
        }
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /** A player's right-click on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Plays a sound at this entity's position, as a positional sound of its level. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && sound != null) {
            level.playSound(null, getX(), getY(), getZ(), sound, volume, pitch);
        }
    }

    /**
     * Moves by the given offset, stopped by block collision shapes axis by axis (y first); on the ground
     * the mob steps up ledges of at most 0.6 blocks. Sets onGround and the collision flags.
     */
    public void move(double dx, double dy, double dz) {
        AABB box = getBoundingBox();
        List<AABB> blocks = collisionBoxes(box.expandTowards(dx, dy, dz).inflate(0, STEP_HEIGHT, 0));
        double[] moved = collide(box, blocks, dx, dy, dz);
        boolean blockedSideways = moved[0] != dx || moved[2] != dz;
        // Any entity may step up 0.6 here; in Minecraft the step height belongs to the entity, 0
        // for a plain Entity and 0.6 by default for living ones.
        if (blockedSideways && (onGround || moved[1] != dy && dy < 0)) {
            double[] up = collide(box, blocks, 0, STEP_HEIGHT, 0);
            AABB raised = box.move(0, up[1], 0);
            double[] side = collide(raised, blocks, dx, 0, dz);
            AABB shifted = raised.move(side[0], 0, side[2]);
            double[] down = collide(shifted, blocks, 0, -up[1] + Math.min(dy, 0), 0);
            if (side[0] * side[0] + side[2] * side[2] > moved[0] * moved[0] + moved[2] * moved[2]) {
                moved = new double[] {side[0], up[1] + down[1], side[2]};
            }
        }
        setPos(x + moved[0], y + moved[1], z + moved[2]);
        horizontalCollision = moved[0] != dx || moved[2] != dz;
        verticalCollision = moved[1] != dy;
        onGround = verticalCollision && dy < 0;
        // Only the vertical motion is zeroed here; Minecraft's move also zeroes the x or z motion
        // that a horizontal collision blocked.
        if (verticalCollision) {
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        }
    }

    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(area.minX, area.minY - 1, area.minZ),
                BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            for (AABB shape : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs()) {
                boxes.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        return boxes;
    }

    private static double[] collide(AABB box, List<AABB> blocks, double dx, double dy, double dz) {
        for (AABB block : blocks) {
            dy = clip(dy, box.minY, box.maxY, block.minY, block.maxY,
                    overlaps(box.minX, box.maxX, block.minX, block.maxX) && overlaps(box.minZ, box.maxZ, block.minZ, block.maxZ));
        }
        box = box.move(0, dy, 0);
        for (AABB block : blocks) {
            dx = clip(dx, box.minX, box.maxX, block.minX, block.maxX,
                    overlaps(box.minY, box.maxY, block.minY, block.maxY) && overlaps(box.minZ, box.maxZ, block.minZ, block.maxZ));
        }
        box = box.move(dx, 0, 0);
        for (AABB block : blocks) {
            dz = clip(dz, box.minZ, box.maxZ, block.minZ, block.maxZ,
                    overlaps(box.minX, box.maxX, block.minX, block.maxX) && overlaps(box.minY, box.maxY, block.minY, block.maxY));
        }
        return new double[] {dx, dy, dz};
    }

    private static boolean overlaps(double min, double max, double otherMin, double otherMax) {
        return min < otherMax - 1.0E-7 && max > otherMin + 1.0E-7;
    }

    private static double clip(double offset, double min, double max, double blockMin, double blockMax, boolean inLine) {
        if (!inLine) {
            return offset;
        }
        if (offset > 0 && blockMin >= max - 1.0E-7) {
            return Math.min(offset, blockMin - max);
        }
        if (offset < 0 && blockMax <= min + 1.0E-7) {
            return Math.max(offset, blockMax - min);
        }
        return offset;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
