// Stand-in for NeoForge's net.neoforged.neoforge.event.PlayLevelSoundEvent: plain behaviour for the mod's calls, not NeoForge's code.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a sound plays in a level; a cancelled sound is not played. */
public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<SoundEvent> sound;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound) {
        this.level = level;
        this.sound = sound;
    }

    public Level getLevel() {
        return level;
    }

    public Holder<SoundEvent> getSound() {
        return sound;
    }

    /** A sound played by an entity, at its position. */
    public static class AtEntity extends PlayLevelSoundEvent {
        private final Entity entity;

        public AtEntity(Entity entity, Holder<SoundEvent> sound) {
            super(entity.level(), sound);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** A sound played at a position in the level. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound) {
            super(level, sound);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
