// Stand-in for Minecraft's net.minecraft.world.entity.Mob: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/**
 * A mob with AI. Each tick, unless NoAi: goals, navigation, the mob's own server step (a villager's
 * brain), then move, look and jump controls, then movement. Ambient sounds come now and then.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();

    protected final PathNavigation navigation;
    private final MoveControl moveControl;
    private final LookControl lookControl;
    private final JumpControl jumpControl;
    private LivingEntity target;
    private boolean noAi;
    private int ambientSoundTime;

    protected Mob(Level level, float width, float height, float maxHealth, double movementSpeed) {
        super(level, width, height, maxHealth, movementSpeed);
        this.navigation = new GroundPathNavigation(this, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
    }

    @Override
    public void tick() {
        super.tick();
        if (isAlive() && getRandom().nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            playAmbientSound();
        }
    }

    /** The ambient sound is bound to the mob: posts the entity sound event and prints the line unless cancelled. */
    private void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (isSilent() || sound == null) {
            return;
        }
        PlayLevelSoundEvent.AtEntity event = NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(this, Holder.direct(sound)));
        if (!event.isCanceled()) {
            System.out.println("[sound] " + sound.getLocation() + " at #" + getId());
        }
    }

    @Override
    protected void aiStep() {
        if (noAi) {
            return;
        }
        if (target != null && !target.isAlive()) {
            target = null;
        }
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        super.aiStep();
    }

    /** The mob's own AI step after goals and navigation. */
    protected void customServerAiStep() {
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }
}
