// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiManager: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** The points of interest of a level by position; ServerLevel keeps it in step with the placed blocks. */
public class PoiManager {
    private final Map<BlockPos, Holder<PoiType>> records = new LinkedHashMap<>();

    public void add(BlockPos pos, Holder<PoiType> type) {
        records.put(pos.immutable(), type);
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    /** Positions whose kind and position pass the filters, within 3D distance radius of center; occupancy is not tracked. */
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typeFilter, Predicate<BlockPos> posFilter,
            BlockPos center, int radius, Occupancy occupancy) {
        double maxSqr = (double) radius * radius;
        List<BlockPos> found = new ArrayList<>();
        records.forEach((pos, type) -> {
            if (pos.distSqr(center) <= maxSqr && typeFilter.test(type) && posFilter.test(pos)) {
                found.add(pos);
            }
        });
        return found.stream();
    }

    public enum Occupancy {
        ANY
    }
}
