// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerData: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.npc;

/**
 * Holds only a profession and a level; Minecraft's VillagerData also carries a villager type.
 */
public final class VillagerData {
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerProfession profession, int level) {
        this.profession = profession;
        this.level = level;
    }

    public VillagerProfession getProfession() {
        return profession;
    }

    public int getLevel() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }

    @Override
    public String toString() {
        return "VillagerData{profession=" + profession + ", level=" + level + "}";
    }
}
