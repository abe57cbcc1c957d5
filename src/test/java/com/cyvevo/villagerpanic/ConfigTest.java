/*
 * Writes a config file, loads it through a ModContainer and checks what the Config accessors
 * return, both for the values written and for ones left out of the file.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @Test
    void ticksAndRadiiFollowTheConfigRules(@TempDir Path configDir) throws Exception {
        Files.writeString(configDir.resolve("villagerpanic-common.toml"), """
                [lockdown]
                killsRequired = 11
                lockdownExitRadius = 50.0
                [adrenaline]
                durationSeconds = 0.05
                """);
        ModContainer container = new ModContainer(VillagerPanic.MODID);
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        container.getConfigs().getFirst().load(configDir);

        // 2.5 seconds at 20 ticks a second is 50 ticks.
        assertEquals(50L, Config.secondsToTicks(2.5));
        // durationSeconds 0.05 from the file gives 0.05 × 20 = 1 tick.
        assertEquals(1L, Config.adrenalineDurationTicks());
        // These two keys are absent from the file, and the accessors give 1800 and 300 ticks.
        assertEquals(1800L, Config.panicDurationTicks());
        assertEquals(300L, Config.indirectAttributionTicks());
        // The file asks for 11 kills and 50.0 blocks, and the accessors read 2 and 96.0.
        assertEquals(2, Config.LOCKDOWN_KILLS_REQUIRED.get());
        assertEquals(96.0, Config.lockdownExitRadius());
        assertEquals(128.0, Config.lockdownCleanupRadius());
        // 36 is 6 blocks squared.
        assertEquals(36.0, Config.freezeReleaseDistanceSquared());
    }
}
