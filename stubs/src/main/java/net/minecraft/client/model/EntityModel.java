// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** The model an entity is drawn with; the stand-in renderer draws nothing, so it is a type only. */
public abstract class EntityModel<T extends Entity> {
}
