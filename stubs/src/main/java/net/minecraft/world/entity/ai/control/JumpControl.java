// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** A jump asked for this tick; the mob jumps if it stands on the ground. */
public class JumpControl {
    private final Mob mob;
    private boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}
