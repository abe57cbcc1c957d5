/*
 * Works out which online player is to blame for harm to a villager. A damage source yields a
 * player directly, through a projectile's owner, or through a tamed animal's owner.
 * resolveResponsiblePlayer falls back first to the villager's kill credit, then to a player id and
 * end tick that rememberResponsiblePlayer stored in the villager's persistent data. That record
 * lasts Config.indirectAttributionTicks() and is removed by clearRememberedPlayer or on the first
 * lookup after it expires.
 */
package com.cyvevo.villagerpanic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Projectile;

public final class ThreateningPlayerResolver {

    private static final String RESPONSIBLE_PLAYER_KEY = "villagerpanic_responsible_player";
    private static final String RESPONSIBILITY_END_TICK_KEY = "villagerpanic_responsibility_end_tick";

    /**
     * A damage-type tag named bullets from another mod's namespace; isLoudGunshot is true only for
     * sources carrying it.
     */
    private static final TagKey<DamageType> TACZ_BULLETS_TAG = TagKey.create(
            Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("tacz", "bullets")
    );

    private ThreateningPlayerResolver() {
    }

    /**
     * Records only when the source itself resolves to a player. A new record replaces any earlier
     * one and restarts the window.
     */
    public static void rememberResponsiblePlayer(Villager villager, DamageSource source, ServerLevel level) {
        resolveImmediatePlayer(source)
                .ifPresent(player -> rememberResponsiblePlayer(villager, player, level.getGameTime()));
    }

    /**
     * Checks in order: the source, then the kill credit, then the remembered record; it returns
     * empty when the record lacks either key.
     */
    public static Optional<ServerPlayer> resolveResponsiblePlayer(Villager villager, DamageSource source, ServerLevel level) {
        Optional<ServerPlayer> immediatePlayer = resolveImmediatePlayer(source);
        if (immediatePlayer.isPresent()) {
            return immediatePlayer;
        }

        LivingEntity killCredit = villager.getKillCredit();
        if (killCredit instanceof ServerPlayer player) {
            return Optional.of(player);
        }

        CompoundTag persistentData = villager.getPersistentData();
        if (!persistentData.hasUUID(RESPONSIBLE_PLAYER_KEY) || !persistentData.contains(RESPONSIBILITY_END_TICK_KEY)) {
            return Optional.empty();
        }

        long responsibilityEndTick = persistentData.getLong(RESPONSIBILITY_END_TICK_KEY);
        // The test is strictly greater, so the end tick still counts. A record made at tick 1000
        // with a 200-tick window is valid through 1200 and cleared at 1201.
        if (level.getGameTime() > responsibilityEndTick) {
            clearRememberedPlayer(villager);
            return Optional.empty();
        }

        UUID playerId = persistentData.getUUID(RESPONSIBLE_PLAYER_KEY);
        ServerPlayer rememberedPlayer = level.getServer().getPlayerList().getPlayer(playerId);
        // A remembered player who is offline or in another level yields empty, but the record is
        // kept, so it can match again within the window.
        if (rememberedPlayer == null || rememberedPlayer.level() != level) {
            return Optional.empty();
        }

        return Optional.of(rememberedPlayer);
    }

    public static boolean isLoudGunshot(DamageSource source) {
        return source.is(TACZ_BULLETS_TAG);
    }

    /**
     * The causing entity is checked before the direct one, so for an arrow the shooter from
     * getEntity comes before the arrow itself.
     */
    public static Optional<ServerPlayer> resolveImmediatePlayer(DamageSource source) {
        Optional<ServerPlayer> causingPlayer = resolvePlayerFromEntity(source.getEntity());
        if (causingPlayer.isPresent()) {
            return causingPlayer;
        }

        return resolvePlayerFromEntity(source.getDirectEntity());
    }

    /**
     * Null or any other entity yields empty. Only owners that are ServerPlayers count, so a
     * mob-owned projectile gives nothing.
     */
    private static Optional<ServerPlayer> resolvePlayerFromEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return Optional.of(player);
        }

        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.getOwner();
            if (owner instanceof ServerPlayer ownerPlayer) {
                return Optional.of(ownerPlayer);
            }
        }

        if (entity instanceof TamableAnimal tamableAnimal) {
            LivingEntity owner = tamableAnimal.getOwner();
            if (owner instanceof ServerPlayer ownerPlayer) {
                return Optional.of(ownerPlayer);
            }
        }

        return Optional.empty();
    }

    private static void rememberResponsiblePlayer(Villager villager, ServerPlayer player, long currentTick) {
        CompoundTag persistentData = villager.getPersistentData();
        persistentData.putUUID(RESPONSIBLE_PLAYER_KEY, player.getUUID());
        persistentData.putLong(RESPONSIBILITY_END_TICK_KEY, currentTick + Config.indirectAttributionTicks());
    }

    public static void clearRememberedPlayer(Villager villager) {
        CompoundTag persistentData = villager.getPersistentData();
        persistentData.remove(RESPONSIBLE_PLAYER_KEY);
        persistentData.remove(RESPONSIBILITY_END_TICK_KEY);
    }
}
