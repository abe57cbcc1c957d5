// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerProfession: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.npc;

import java.util.List;

/** A villager's job; NONE and NITWIT have no trades. */
public final class VillagerProfession {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession ARMORER = new VillagerProfession("armorer");
    public static final VillagerProfession CLERIC = new VillagerProfession("cleric");
    public static final VillagerProfession FARMER = new VillagerProfession("farmer");
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian");
    public static final VillagerProfession NITWIT = new VillagerProfession("nitwit");

    private static final List<VillagerProfession> ALL = List.of(NONE, ARMORER, CLERIC, FARMER, LIBRARIAN, NITWIT);

    private final String name;

    private VillagerProfession(String name) {
        this.name = name;
    }

    /** The profession with that name, or null. */
    public static VillagerProfession byName(String name) {
        for (VillagerProfession profession : ALL) {
            if (profession.name.equals(name)) {
                return profession;
            }
        }
        return null;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
