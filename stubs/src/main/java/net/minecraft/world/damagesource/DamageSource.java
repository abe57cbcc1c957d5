// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** What hurt an entity: the entity that hit (direct), the one responsible (causing) and the damage type's tags. */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final Set<TagKey<DamageType>> tags;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity, Set<TagKey<DamageType>> tags) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.tags = Set.copyOf(tags);
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean is(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
