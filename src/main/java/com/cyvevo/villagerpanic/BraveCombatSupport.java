/*
 * Runs one attack step for a brave villager against the player threatening it, using the current
 * game time. A single cooldown tick in the villager's panic data gates both attacks. Within 1.5
 * blocks the villager stops navigating and lands a melee hit. Otherwise it launches an egg
 * projectile aimed at the player's eyes, raised slightly to arc over distance.
 */
package com.cyvevo.villagerpanic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.Villager;

public final class BraveCombatSupport {
    private static final double MELEE_DISTANCE_SQUARED = 1.5 * 1.5;
    private static final float MELEE_DAMAGE = 2.0F;
    private static final long MELEE_COOLDOWN_TICKS = 20L;
    private static final int EGG_THROW_MIN_TICKS = 20;
    private static final int EGG_THROW_VARIANCE_TICKS = 11;

    private BraveCombatSupport() {
    }

    public static void attack(ServerLevel level, Villager villager, ServerPlayer threateningPlayer,
            VillagerPanicData data, long gameTime) {
        // The egg-throw tick is also the melee cooldown, so neither attack can fire before it
        // passes.
        if (gameTime < data.getNextEggThrowTick()) {
            return;
        }
        if (villager.distanceToSqr(threateningPlayer) <= MELEE_DISTANCE_SQUARED) {
            VillagerPanicDebugRecorder.stopNavigation(villager, "BraveCombatSupport");
            villager.swing(InteractionHand.MAIN_HAND);
            threateningPlayer.hurt(villager.damageSources().mobAttack(villager), MELEE_DAMAGE);
            data.setNextEggThrowTick(gameTime + MELEE_COOLDOWN_TICKS);
            return;
        }

        BraveEggProjectile egg = new BraveEggProjectile(level, villager, threateningPlayer);
        double differenceX = threateningPlayer.getX() - villager.getX();
        // Aims 0.15 below eye height, measured from the egg's own spawn height rather than the
        // villager's.
        double differenceY = threateningPlayer.getEyeY() - egg.getY() - 0.15;
        double differenceZ = threateningPlayer.getZ() - villager.getZ();
        double horizontal = Math.sqrt(differenceX * differenceX + differenceZ * differenceZ);
        // Adds 0.08 of lift per block of horizontal distance to arc the throw. For example, a
        // target 10 blocks away gets 0.8 extra rise, launched at speed 1.25 with spread 4.
        egg.shoot(differenceX, differenceY + horizontal * 0.08, differenceZ, 1.25F, 4.0F);
        level.addFreshEntity(egg);
        villager.swing(InteractionHand.MAIN_HAND);
        // nextInt(11) yields 0 to 10, so the next throw comes 20 to 30 ticks later.
        data.setNextEggThrowTick(gameTime + EGG_THROW_MIN_TICKS
                + villager.getRandom().nextInt(EGG_THROW_VARIANCE_TICKS));
    }
}
