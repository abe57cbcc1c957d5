/*
 * Calls RediscoveryController.chooseResponse and RewriteEscapeGoal.tick directly, without the
 * console game. @BeforeAll loads the mod's common config once from a TOML file in a temp folder
 * and registers the shock visual attachments. Each test then builds hiders with hider and queries
 * them through choose.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rediscovery choice and the freeze release, on stand-in objects in this JVM, with freezeReleaseDistance 3 and freezeChance 1. */
class RediscoveryRulesTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server, level,
     * and Steve with a random UUID.
     */
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
    final ServerPlayer steve = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Steve"));

    @BeforeAll
    static void loadTheMod(@TempDir Path configDir) throws Exception {
        Files.writeString(configDir.resolve("villagerpanic-common.toml"), "[freeze]\nfreezeChance = 1.0\nfreezeReleaseDistance = 3.0\n");
        ModContainer container = new ModContainer(VillagerPanic.MODID);
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        container.getConfigs().getFirst().load(configDir);
        ShockVisualAttachments.register(BusBuilder.builder().build());
    }

    /**
     * Builds a villager at (0.5,64,0.5) with the given courage and a HIDING record entered at tick
     * 1. The record holds Steve as the threat, a panic end tick of 10000 and the prior-flight
     * flag. The villager is never added to the level.
     */
    Villager hider(VillagerCourageData.CourageType courage, boolean fledBefore) {
        Villager villager = new Villager(level);
        villager.setPos(0.5, 64, 0.5);
        VillagerCourageData.set(villager, courage);
        VillagerPanicData data = VillagerPanicRegistry.getOrCreate(villager);
        data.setThreateningPlayer(steve.getUUID());
        data.setPanicEndTick(10_000);
        data.setHasFledBefore(fledBefore);
        data.enterState(PanicState.HIDING, 1);
        return villager;
    }

    /**
     * The sight check always answers true, and the distance is squared before the call, so 1.9
     * becomes 3.61.
     */
    RediscoveryResponse choose(Villager villager, int rediscovery, double distance) {
        return new RediscoveryController(villager, (l, d, p, t) -> true)
                .chooseResponse(VillagerPanicRegistry.get(villager).orElseThrow(), steve, rediscovery, distance * distance);
    }

    @Test
    void aPriorFlightInsideTheEntryDistanceFreezesAPlayerInTheDoorwayCornersAndAForcedModeWins() {
        Villager coward = hider(VillagerCourageData.CourageType.COWARD, true);
        // With the third argument at 2, a coward that fled before freezes at 1.9 blocks but
        // escapes at 2.1. One that never fled escapes even at 1.0. A steady villager with a prior
        // flight freezes at 1.0 with the argument at 1.
        assertEquals(RediscoveryResponse.SHOCKED, choose(coward, 2, 1.9));
        assertEquals(RediscoveryResponse.ESCAPE, choose(coward, 2, 2.1));
        assertEquals(RediscoveryResponse.ESCAPE, choose(hider(VillagerCourageData.CourageType.COWARD, false), 2, 1.0));
        assertEquals(RediscoveryResponse.SHOCKED, choose(hider(VillagerCourageData.CourageType.STEADY, true), 1, 1.0));

        // With a door at (5,64,0) recorded as the one the coward used, and Steve standing on its
        // lower half, the answer is CORNERED even at 5 blocks.
        level.setBlockAndUpdate(new BlockPos(5, 64, 0), Blocks.parse("oak_door[half=lower,facing=north]"));
        level.setBlockAndUpdate(new BlockPos(5, 65, 0), Blocks.parse("oak_door[half=upper,facing=north]"));
        VillagerPanicRegistry.get(coward).orElseThrow().setUsedDoor(new BlockPos(5, 64, 0));
        steve.setPos(5.5, 64, 0.5);
        assertEquals(RediscoveryResponse.CORNERED, choose(coward, 2, 5.0));

        // The override is keyed by Steve's UUID. ESCAPE beats the SHOCKED that 1.0 gave before,
        // and setting RANDOM brings SHOCKED back.
        RediscoveryDebugOverrides.set(steve.getUUID(), RediscoveryDebugOverrides.Mode.ESCAPE);
        assertEquals(RediscoveryResponse.ESCAPE, choose(coward, 2, 1.0));
        RediscoveryDebugOverrides.set(steve.getUUID(), RediscoveryDebugOverrides.Mode.RANDOM);
        assertEquals(RediscoveryResponse.SHOCKED, choose(coward, 2, 1.0));
    }

    @Test
    void aShockedVillagerStaysFrozenUntilThePlayerIsBeyondTheReleaseDistance() {
        server.getPlayerList().addPlayer(steve);
        Villager villager = hider(VillagerCourageData.CourageType.COWARD, true);
        assertTrue(PanicStateController.enterShock(villager, 1));
        RewriteEscapeGoal goal = new RewriteEscapeGoal(villager);

        // The villager's x is 0.5, so Steve at 3.4 is 2.9 blocks off, inside the 3-block release
        // distance. At 3.6 he is 3.1 off, beyond it.
        steve.setPos(3.4, 64, 0.5);
        goal.tick();
        assertEquals(PanicState.SHOCKED, VillagerPanicRegistry.get(villager).orElseThrow().getState());
        assertTrue(ShockVisualAttachments.isActive(villager));
        steve.setPos(3.6, 64, 0.5);
        goal.tick();
        assertEquals(PanicState.FLEEING, VillagerPanicRegistry.get(villager).orElseThrow().getState());
        assertFalse(ShockVisualAttachments.isActive(villager));
    }
}
