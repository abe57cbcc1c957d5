/*
 * Checks adrenaline timing on one level by writing a config with durationSeconds 1.0 (20 ticks),
 * loading it through a ModContainer, registering VillagerAdrenalineEvents on the NeoForge event
 * bus, then hurting two villagers and reading their movement speed between ticks. The config has
 * to be loaded and the listener registered before the first hurt call, or no burst is applied.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Adrenaline and injury timing on stand-in objects in this JVM, with durationSeconds 1 (20 ticks) and the mod's listener on the bus. */
class AdrenalineRulesTest {
    /**
     * One level shared by the helpers below; each villager is added to it, so level.tick()
     * advances their timers.
     */
    final ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);

    Villager villager(double x) {
        Villager villager = new Villager(level);
        villager.setPos(x, 64, 0.5);
        level.addFreshEntity(villager);
        return villager;
    }

    /**
     * Reads the attribute's final value, so the burst (+50%) and the slowdown (-50%) show on the
     * base 0.5 as 0.75 and 0.25.
     */
    static double speed(Villager villager) {
        return villager.getAttribute(Attributes.MOVEMENT_SPEED).getValue();
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }

    @Test
    void eachHitRestartsTheBurstAndOnlyAHitBelowHalfHealthLeavesASlowdownUntilHealedToFull(@TempDir Path configDir) throws Exception {
        Files.writeString(configDir.resolve("villagerpanic-common.toml"), "[adrenaline]\ndurationSeconds = 1.0\n");
        ModContainer container = new ModContainer(VillagerPanic.MODID);
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        container.getConfigs().getFirst().load(configDir);
        NeoForge.EVENT_BUS.register(new VillagerAdrenalineEvents());
        Villager injured = villager(0.5);
        Villager halfHealth = villager(10.5);

        // 20 health minus 5 leaves 15, above half, so it gets a burst with no slowdown; 20 minus
        // 10 leaves exactly 10, which is not below half.
        injured.hurt(injured.damageSources().fall(), 5);
        halfHealth.hurt(halfHealth.damageSources().fall(), 10);
        assertEquals(0.75, speed(injured), 1e-9);
        tick(10);
        // Ten ticks into the first burst, this hit drops health to 9, below half, and restarts the
        // 20-tick burst from here.
        injured.hurt(injured.damageSources().fall(), 6);
        tick(10);
        assertEquals(0.75, speed(injured), 1e-9);
        // The half-health villager's burst began 20 ticks ago and has ended with no slowdown, so
        // it is back to 0.5.
        assertEquals(0.5, speed(halfHealth), 1e-9);
        tick(9);
        assertEquals(0.75, speed(injured), 1e-9);
        tick(1);
        // Twenty ticks after the second hit the burst ends, and because health is below half the
        // speed falls to 0.25 rather than 0.5.
        assertEquals(0.25, speed(injured), 1e-9);
        // Health 19 is not full, so the slowdown stays; it ends only once health reaches 20.
        injured.setHealth(19);
        tick(1);
        assertEquals(0.25, speed(injured), 1e-9);
        injured.setHealth(20);
        tick(1);
        assertEquals(0.5, speed(injured), 1e-9);
    }
}
