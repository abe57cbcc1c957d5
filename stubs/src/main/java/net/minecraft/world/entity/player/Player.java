// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** A player: profile, creative mode (no damage taken) and messages, printed as tagged lines. */
public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private boolean creative;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, 0.6F, 1.8F, 20.0F, 0.1);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String getTypeName() {
        return "player";
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public boolean isCreative() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /**
     * Creative mode blocks every source here; in Minecraft, damage that bypasses invulnerability,
     * such as the void, still hurts.
     */
    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        return creative;
    }

    /**
     * Prints to standard output instead of sending the message to the player's client.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[" + (actionBar ? "actionbar " : "chat ") + gameProfile.getName() + "] " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }
}
