/*
 * Handles villager damage and ticks on the server. A hurt villager gets a temporary movement-speed
 * boost, a badly hurt one gets a slowdown, and an attack by a player starts panic in the victim
 * and in nearby villagers. The damage handler stores an adrenaline end tick and an injury flag in
 * the villager's persistent data. The tick handler reads those keys every tick to choose which
 * speed modifier is present, so the transient modifiers are rebuilt from the saved keys.
 * Adrenaline takes priority over the injury slowdown, and trauma level 3 removes both in either
 * handler.
 */
package com.cyvevo.villagerpanic;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class VillagerAdrenalineEvents {
    /**
     * Persistent-data keys shared by the two handlers. The injury flag is set only by damage and
     * cleared only by the tick handler once health is full.
     */
    private static final String SEVERELY_INJURED_KEY = "villagerpanic_severely_injured";
    private static final String ADRENALINE_END_TICK_KEY = "villagerpanic_adrenaline_end_tick";

    /**
     * Horizontal and vertical half-extents, used to inflate the search box around the victim and
     * again to check each witness's distance on each axis.
     */
    private static final double ATTACK_WITNESS_RADIUS = 16.0D;
    private static final double ATTACK_WITNESS_VERTICAL_RANGE = 8.0D;

    /**
     * Fixed ids let addOrUpdateTransientModifier replace the existing modifier instead of stacking
     * a second one, and let removeModifier find it.
     */
    private static final ResourceLocation ADRENALINE_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "villagerpanic",
            "adrenaline_speed"
    );

    private static final ResourceLocation INJURY_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "villagerpanic",
            "injury_slowdown"
    );

    @SubscribeEvent
    public void onVillagerDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel level)) {
            return;
        }

        // Skips hits that dealt no damage after reductions and hits that left the villager dead.
        if (event.getNewDamage() <= 0.0F || !villager.isAlive()) {
            return;
        }

        if (VillagerTraumaData.getLevel(villager) == 3) {
            removeBothModifiers(villager);
            return;
        }

        // Runs before any panic handling, with the same damage source that
        // triggerPlayerAttackPanic later resolves.
        ThreateningPlayerResolver.rememberResponsiblePlayer(villager, event.getSource(), level);

        CompoundTag data = villager.getPersistentData();
        // Each new hit moves the end tick to now plus the duration, so repeated hits extend
        // adrenaline rather than stacking it.
        data.putLong(ADRENALINE_END_TICK_KEY, level.getGameTime() + Config.adrenalineDurationTicks());

        // For example, with max health 20 and a threshold of 0.5, health 9.5 marks the villager as
        // severely injured. Health 10 does not, and a flag that is already set stays set.
        boolean severelyInjured = villager.getHealth()
                < villager.getMaxHealth() * Config.INJURY_HEALTH_THRESHOLD.get().floatValue();
        if (severelyInjured) {
            data.putBoolean(SEVERELY_INJURED_KEY, true);
        }

        applyAdrenaline(villager);

        triggerPlayerAttackPanic(villager, event.getSource(), level);
    }

    @SubscribeEvent
    public void onVillagerTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }

        if (!(villager.level() instanceof ServerLevel level)) {
            return;
        }

        if (!villager.isAlive()) {
            return;
        }

        CompoundTag data = villager.getPersistentData();

        // Also drops the end tick, so adrenaline does not resume if the trauma level later
        // changes.
        if (VillagerTraumaData.getLevel(villager) == 3) {
            data.remove(ADRENALINE_END_TICK_KEY);
            removeBothModifiers(villager);
            return;
        }

        boolean severelyInjured = data.getBoolean(SEVERELY_INJURED_KEY);
        boolean adrenalineActive = data.contains(ADRENALINE_END_TICK_KEY);

        // Villagers with neither key leave their modifiers untouched on this tick.
        if (!severelyInjured && !adrenalineActive) {
            return;
        }

        // Only full healing clears the injury flag. Climbing back over the threshold alone keeps
        // the slowdown.
        if (severelyInjured && villager.getHealth() >= villager.getMaxHealth()) {
            data.remove(SEVERELY_INJURED_KEY);
            severelyInjured = false;
        }

        if (adrenalineActive) {
            long endTick = data.getLong(ADRENALINE_END_TICK_KEY);

            // While adrenaline lasts it is reapplied every tick and the method returns, so the
            // injury slowdown cannot replace it until the end tick passes.
            if (level.getGameTime() < endTick) {
                applyAdrenaline(villager);
                return;
            }

            data.remove(ADRENALINE_END_TICK_KEY);
        }

        // Reached once adrenaline has expired, or when only the injury flag is set.
        if (severelyInjured) {
            applyInjurySlowdown(villager);
        } else {
            removeBothModifiers(villager);
        }
    }

    private void triggerPlayerAttackPanic(Villager villager, DamageSource source, ServerLevel level) {
        // Panic starts only when a player is resolved from the source. Other damage still gave
        // adrenaline in onVillagerDamaged but causes no panic here.
        Optional<ServerPlayer> maybePlayer = ThreateningPlayerResolver.resolveImmediatePlayer(source);

        if (maybePlayer.isEmpty()) {
            return;
        }

        ServerPlayer player = maybePlayer.get();

        // With the creative option off, creative-mode attackers cause no panic in the victim or in
        // any witness.
        if (!Config.CREATIVE_PLAYERS_CAUSE_PANIC.get() && player.isCreative()) {
            return;
        }

        long now = level.getGameTime();

        PanicStateController.startNormalPanic(
                villager,
                player.getUUID(),
                VillagerPanicData.Trigger.ATTACKED,
                now
        );

        boolean gunshotHearing = Config.ENABLE_GUNSHOT_HEARING.get()
                && ThreateningPlayerResolver.isLoudGunshot(source);

        // A LinkedHashSet drops villagers found by both the sight box and the hearing box, so each
        // witness is panicked once, in the order found.
        Set<Villager> witnesses = new LinkedHashSet<>();

        // Inflating the bounding box admits candidates slightly beyond 16 blocks from the victim's
        // position. The per-axis check below trims them back to distances between positions.
        AABB visualBox = villager.getBoundingBox().inflate(
                ATTACK_WITNESS_RADIUS,
                ATTACK_WITNESS_VERTICAL_RANGE,
                ATTACK_WITNESS_RADIUS
        );

        witnesses.addAll(level.getEntitiesOfClass(
                Villager.class,
                visualBox,
                candidate -> candidate.isAlive() && candidate != villager
        ));

        // The hearing box is centred on the shooter, not the victim, so villagers near the player
        // but out of the victim's sight can still react.
        if (gunshotHearing) {
            AABB hearingBox = player.getBoundingBox().inflate(
                    Config.GUNSHOT_HEARING_RADIUS.get(),
                    Config.GUNSHOT_HEARING_VERTICAL_RANGE.get(),
                    Config.GUNSHOT_HEARING_RADIUS.get()
            );

            witnesses.addAll(level.getEntitiesOfClass(
                    Villager.class,
                    hearingBox,
                    candidate -> candidate.isAlive() && candidate != villager
            ));
        }

        for (Villager witness : witnesses) {
            double dx = Math.abs(witness.getX() - villager.getX());
            double dy = Math.abs(witness.getY() - villager.getY());
            double dz = Math.abs(witness.getZ() - villager.getZ());

            // The distance test is a box on each axis, not a sphere, and it also requires line of
            // sight to the victim. A witness panics only if it saw the attack or stands inside the
            // hearing box.
            boolean sawAttack = dx <= ATTACK_WITNESS_RADIUS
                    && dz <= ATTACK_WITNESS_RADIUS
                    && dy <= ATTACK_WITNESS_VERTICAL_RANGE
                    && witness.hasLineOfSight(villager);

            double playerDx = Math.abs(witness.getX() - player.getX());
            double playerDy = Math.abs(witness.getY() - player.getY());
            double playerDz = Math.abs(witness.getZ() - player.getZ());

            boolean heardGunshot = gunshotHearing
                    && playerDx <= Config.GUNSHOT_HEARING_RADIUS.get()
                    && playerDz <= Config.GUNSHOT_HEARING_RADIUS.get()
                    && playerDy <= Config.GUNSHOT_HEARING_VERTICAL_RANGE.get();

            if (!sawAttack && !heardGunshot) {
                continue;
            }

            PanicStateController.startNormalPanic(
                    witness,
                    player.getUUID(),
                    VillagerPanicData.Trigger.WITNESSED_ATTACK,
                    now
            );
        }
    }

    private void applyAdrenaline(Villager villager) {
        AttributeInstance speed = villager.getAttribute(Attributes.MOVEMENT_SPEED);

        if (speed == null) {
            return;
        }

        // Removing the injury modifier first keeps the two modifiers from applying together.
        speed.removeModifier(INJURY_MODIFIER_ID);

        // ADD_MULTIPLIED_TOTAL multiplies the final speed by one plus the amount, so a bonus of
        // 0.3 gives 1.3 times the speed.
        speed.addOrUpdateTransientModifier(
                new AttributeModifier(
                        ADRENALINE_MODIFIER_ID,
                        Config.ADRENALINE_SPEED_BONUS.get(),
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                )
        );
    }

    private void applyInjurySlowdown(Villager villager) {
        AttributeInstance speed = villager.getAttribute(Attributes.MOVEMENT_SPEED);

        if (speed == null) {
            return;
        }

        // At trauma level 2, a severely injured villager keeps its normal speed with neither
        // modifier.
        if (VillagerTraumaData.getLevel(villager) == 2) {
            speed.removeModifier(INJURY_MODIFIER_ID);
            speed.removeModifier(ADRENALINE_MODIFIER_ID);
            return;
        }

        speed.removeModifier(ADRENALINE_MODIFIER_ID);

        // The configured reduction is negated, so a value of 0.25 multiplies the speed by 0.75.
        speed.addOrUpdateTransientModifier(
                new AttributeModifier(
                        INJURY_MODIFIER_ID,
                        -Config.INJURY_SPEED_REDUCTION.get(),
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                )
        );
    }

    private void removeBothModifiers(Villager villager) {
        AttributeInstance speed = villager.getAttribute(Attributes.MOVEMENT_SPEED);

        if (speed == null) {
            return;
        }

        speed.removeModifier(ADRENALINE_MODIFIER_ID);
        speed.removeModifier(INJURY_MODIFIER_ID);
    }
}
