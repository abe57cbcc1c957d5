/*
 * Tests the random courage roll, the rules for nitwits and babies growing up, and the checks a
 * retaliating brave villager runs in CourageBehaviorController.handle, all on objects made
 * directly in this JVM. The roll test counts types over a thousand fresh villagers each, and the
 * controller test sets up three braves that differ in one way each.
 */
package com.cyvevo.villagerpanic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;

import org.junit.jupiter.api.Test;

/** The courage roll and the brave villager's give-up rules, on stand-in objects in this JVM. */
class CourageRulesTest {
    final MinecraftServer server = new MinecraftServer();
    final ServerLevel level = new ServerLevel(server, Level.OVERWORLD);

    /**
     * Each villager is new and has no courage yet, so the first getOrAssign call on it rolls a
     * type.
     */
    Villager villager(boolean baby, VillagerProfession profession) {
        Villager villager = new Villager(level);
        villager.setBaby(baby);
        villager.setVillagerData(villager.getVillagerData().setProfession(profession));
        return villager;
    }

    Map<VillagerCourageData.CourageType, Integer> rollThousand(boolean baby) {
        Map<VillagerCourageData.CourageType, Integer> counts = new EnumMap<>(VillagerCourageData.CourageType.class);
        for (int i = 0; i < 1000; i++) {
            // Counts one fresh roll per villager; a type never rolled gets no key in the map.
            counts.merge(VillagerCourageData.getOrAssign(villager(baby, VillagerProfession.NONE)), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    void adultsRollThirtyFiftyTwentyBabiesNinetyTenAndAdultNitwitsAreCowards() {
        Map<VillagerCourageData.CourageType, Integer> adults = rollThousand(false);
        // Adults should split 30/50/20 over COWARD, STEADY and BRAVE; a margin of 45 out of 1000
        // leaves room for random spread.
        assertEquals(300, adults.get(VillagerCourageData.CourageType.COWARD), 45, adults.toString());
        assertEquals(500, adults.get(VillagerCourageData.CourageType.STEADY), 45, adults.toString());
        assertEquals(200, adults.get(VillagerCourageData.CourageType.BRAVE), 45, adults.toString());
        Map<VillagerCourageData.CourageType, Integer> babies = rollThousand(true);
        // Babies never roll STEADY, and about 10% roll BRAVE, the rest COWARD.
        assertFalse(babies.containsKey(VillagerCourageData.CourageType.STEADY), babies.toString());
        assertEquals(100, babies.get(VillagerCourageData.CourageType.BRAVE), 30, babies.toString());

        // A brave baby stays brave as it grows up, unless it grows up a nitwit; setting an adult nitwit brave keeps it coward.
        Villager baby = villager(true, VillagerProfession.NONE);
        Villager babyNitwit = villager(true, VillagerProfession.NITWIT);
        VillagerCourageData.set(baby, VillagerCourageData.CourageType.BRAVE);
        VillagerCourageData.set(babyNitwit, VillagerCourageData.CourageType.BRAVE);
        // While still a baby, the nitwit keeps the BRAVE that was set on it.
        assertEquals(VillagerCourageData.CourageType.BRAVE, VillagerCourageData.getOrAssign(babyNitwit));
        baby.setBaby(false);
        babyNitwit.setBaby(false);
        assertEquals(VillagerCourageData.CourageType.BRAVE, VillagerCourageData.getOrAssign(baby));
        // Once grown up, the nitwit reads as COWARD while the other baby stays BRAVE.
        assertEquals(VillagerCourageData.CourageType.COWARD, VillagerCourageData.getOrAssign(babyNitwit));
        VillagerCourageData.set(babyNitwit, VillagerCourageData.CourageType.BRAVE);
        // Setting BRAVE again on the adult nitwit has no effect, as describe shows.
        assertEquals("Courage=COWARD, pending Level 2=NO", VillagerCourageData.describe(babyNitwit));
    }

    @Test
    void aRetaliatingBraveVillagerFleesAtTraumaTwoOrSixteenBlocksFromTheIncidentAndThrowsOtherwise() {
        ShockVisualAttachments.register(BusBuilder.builder().build());
        // Steve is added to the player list so that the controller can find him by the UUID stored
        // as the threat.
        ServerPlayer steve = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Steve"));
        server.getPlayerList().addPlayer(steve);
        steve.setPos(0.5, 64, 0.5);
        // All three start 6 blocks from Steve in BRAVE_RETALIATING, each with its incident origin
        // at its own starting block.
        Villager[] braves = {villager(false, VillagerProfession.NONE), villager(false, VillagerProfession.NONE),
                villager(false, VillagerProfession.NONE)};
        for (Villager brave : braves) {
            brave.setPos(6.5, 64, 0.5);
            VillagerPanicData data = VillagerPanicRegistry.getOrCreate(brave);
            data.setThreateningPlayer(steve.getUUID());
            data.setIncidentOrigin(brave.blockPosition());
            data.enterState(PanicState.BRAVE_RETALIATING, 1);
        }
        // braves[1] is given trauma level two toward Steve.
        VillagerTraumaData.activateDelayedLevelTwo(braves[1], steve.getUUID(), 1);
        // braves[2] moves 17 blocks from its incident origin at 6.5, past the sixteen-block limit.
        braves[2].setPos(23.5, 64, 0.5);

        for (Villager brave : braves) {
            // The rediscovery check passes for any input, and the two other callbacks do nothing,
            // so only handle's own rules decide each outcome at game tick 40.
            new CourageBehaviorController(brave, new RediscoveryController(brave, (l, d, p, t) -> true), t -> { }, p -> { })
                    .handle(level, VillagerPanicRegistry.get(brave).orElseThrow(), 40);
        }
        // braves[0] meets neither give-up rule, so it keeps retaliating and throws an egg.
        assertEquals(PanicState.BRAVE_RETALIATING, VillagerPanicRegistry.get(braves[0]).orElseThrow().getState());
        assertTrue(level.getAllEntities().stream().anyMatch(entity -> entity instanceof BraveEggProjectile), "an egg thrown");
        long nextThrow = VillagerPanicRegistry.get(braves[0]).orElseThrow().getNextEggThrowTick() - 40;
        // The next throw is set 20 to 30 ticks after tick 40.
        assertTrue(nextThrow >= 20 && nextThrow <= 30, "next egg in " + nextThrow);
        assertEquals(PanicState.FLEEING, VillagerPanicRegistry.get(braves[1]).orElseThrow().getState());
        assertEquals(PanicState.FLEEING, VillagerPanicRegistry.get(braves[2]).orElseThrow().getState());
    }
}
