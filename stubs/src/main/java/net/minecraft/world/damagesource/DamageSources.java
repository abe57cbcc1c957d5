// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The damage sources of a level. */
public class DamageSources {
    /** The damage-type tag a firearm mod puts on its bullets. */
    public static final TagKey<DamageType> BULLETS =
            TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tacz", "bullets"));

    public DamageSources(Level level) {
    }

    public DamageSource mobAttack(LivingEntity attacker) {
        return new DamageSource("mob", attacker, attacker, Set.of());
    }

    public DamageSource playerAttack(Player attacker) {
        return new DamageSource("player", attacker, attacker, Set.of());
    }

    public DamageSource thrown(Entity projectile, Entity thrower) {
        return new DamageSource("thrown", projectile, thrower, Set.of());
    }

    public DamageSource fall() {
        return new DamageSource("fall", null, null, Set.of());
    }

    public DamageSource bullet(Entity projectile, Entity shooter) {
        return new DamageSource("bullet", projectile, shooter, Set.of(BULLETS));
    }
}
