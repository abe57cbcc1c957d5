// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * A living entity: health, hurt and death (with their events), attributes, head and body rotation,
 * walking input, gravity, sleeping and line of sight. The last player (or mob) that hurt it within
 * 100 ticks gets the kill credit.
 */
public abstract class LivingEntity extends Entity {
    private static final int KILL_CREDIT_TICKS = 100;

    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;

    /**
     * Max health is fixed at construction in this stub; in Minecraft it is the MAX_HEALTH
     * attribute's value, so modifiers can change it.
     */
    private final float maxHealth;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health;
    private float speed;
    private float zza;
    private boolean jumping;
    private BlockPos sleepingPos;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTime;

    protected LivingEntity(Level level, float width, float height, float maxHealth, double movementSpeed) {
        super(level, width, height);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
        // Only movement speed is registered, so getAttribute gives null for any other attribute,
        // unlike Minecraft, where an entity carries all its type's attributes.
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED, movementSpeed));
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        // The swing flag lasts one tick here; in Minecraft it stays set through the several-tick
        // swing animation.
        swinging = false;
        aiStep();
    }

    /** Moves the entity for this tick; mobs run their AI first. */
    protected void aiStep() {
        travel();
        jumping = false;
    }

    /** Walks forward along the facing at speed times 0.22 blocks while asked to, else slows down; falls. */
    protected void travel() {
        Vec3 motion = getDeltaMovement();
        double vx;
        double vz;
        if (zza != 0.0F && speed > 0.0F) {
            double yaw = Math.toRadians(getYRot());
            double step = speed * zza * MoveControl.BLOCKS_PER_SPEED;
            vx = -Math.sin(yaw) * step;
            vz = Math.cos(yaw) * step;
        } else {
            double friction = onGround() ? 0.546 : 0.91;
            vx = Math.abs(motion.x) < 0.003 ? 0 : motion.x * friction;
            vz = Math.abs(motion.z) < 0.003 ? 0 : motion.z * friction;
        }
        double vy = jumping && onGround() ? 0.42 : motion.y - 0.08;
        move(vx, vy, vz);
        setDeltaMovement(horizontalCollision ? 0 : vx, verticalCollision ? 0 : vy * 0.98, horizontalCollision ? 0 : vz);
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }

    public boolean isBaby() {
        return false;
    }

    /** Babies are half size. */
    public float getScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    @Override
    public float getBbWidth() {
        return super.getBbWidth() * getScale();
    }

    @Override
    public float getBbHeight() {
        return super.getBbHeight() * getScale();
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    /** Eye-to-eye ray through block collision shapes; false across levels and beyond 128 blocks. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level() || distanceToSqr(other) > 128.0 * 128.0) {
            return false;
        }
        ClipContext ray = new ClipContext(getEyePosition(), other.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        return level().clip(ray).getType() == HitResult.Type.MISS;
    }

    /** Whether this entity takes no damage from the source at all. */
    protected boolean isInvulnerableTo(DamageSource source) {
        return false;
    }

    /**
     * Lowers health and posts LivingDamageEvent.Post; at zero health posts LivingDeathEvent and, unless it
     * is cancelled, removes the entity. False when nothing was dealt.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // This stub has no short invulnerability after a hit and no armor reduction, both of which
        // Minecraft applies.
        if (!isAlive() || amount <= 0.0F || isInvulnerableTo(source)) {
            return false;
        }
        stopSleeping();
        if (source.getEntity() instanceof Player player) {
            lastHurtByPlayer = player;
            lastHurtByPlayerTime = tickCount;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTime = tickCount;
        }
        setHealth(health - amount);
        hurtMarked = true;
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount));
        if (isDeadOrDying()) {
            playSound(getDeathSound(), 1.0F, 1.0F);
            die(source);
        } else {
            playSound(getHurtSound(source), 1.0F, 1.0F);
        }
        return true;
    }

    protected void die(DamageSource source) {
        LivingDeathEvent event = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            // Removal is immediate here; in Minecraft a dead entity stays for a short death
            // animation first.
            discard();
        }
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime <= KILL_CREDIT_TICKS) {
            return lastHurtByPlayer;
        }
        if (lastHurtByMob != null && tickCount - lastHurtByMobTime <= KILL_CREDIT_TICKS) {
            return lastHurtByMob;
        }
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        // No sound here by default, whereas Minecraft gives generic hurt and death sounds.
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }
}
