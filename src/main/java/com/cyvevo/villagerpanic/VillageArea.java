/*
 * Estimates the extent of the village around a villager from the home POIs near it. The centre is
 * the homes' average position, and the radius reaches the farthest home plus a margin, within
 * fixed bounds. The height range spans the homes plus a margin. getVillageArea caches results in a
 * static map keyed by dimension and 32-block column cell, so villagers in the same cell share one
 * Area until the entry expires; pruneCache bounds the map's size.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class VillageArea {

    private static final int VILLAGE_SCAN_RADIUS = 80;
    private static final int MIN_VILLAGE_RADIUS = 24;
    private static final int MAX_VILLAGE_RADIUS = 64;
    private static final int VERTICAL_MARGIN = 32;
    private static final int FALLBACK_VERTICAL_RANGE = 48;

    // 캐시된 마을 정보는 100틱 동안 유지
    private static final int CACHE_CELL_SIZE = 32;
    private static final int CACHE_TTL_TICKS = 100;
    private static final int MAX_CACHE_ENTRIES = 128;

    /**
     * One map is shared by all levels and calls. An expired entry is overwritten on its next
     * lookup and is otherwise only removed by pruneCache.
     */
    private static final Map<CacheKey, CachedArea> AREA_CACHE = new HashMap<>();

    public record Area(BlockPos center, int horizontalRadius, int minY, int maxY) {
        /**
         * The Y bounds are inclusive, and the horizontal test is a disk, not a square.
         */
        public boolean contains(BlockPos pos) {
            return pos.getY() >= minY
                    && pos.getY() <= maxY
                    && horizontalDistanceSqr(center, pos) <= (double) horizontalRadius * horizontalRadius;
        }
    }

    public static Area getVillageArea(ServerLevel level, Villager villager) {
        BlockPos villagerPos = villager.blockPosition();
        long gameTime = level.getGameTime();
        // floorDiv keeps negative coordinates in the right cell: X = -1 falls in cell -1, not 0.
        CacheKey cacheKey = new CacheKey(
                level.dimension(),
                Math.floorDiv(villagerPos.getX(), CACHE_CELL_SIZE),
                Math.floorDiv(villagerPos.getZ(), CACHE_CELL_SIZE)
        );

        CachedArea cached = AREA_CACHE.get(cacheKey);
        // An entry is valid while expireTime is at or after the current tick, so an area computed
        // at tick t is reused through tick t + 100.
        if (cached != null && cached.expireTime() >= gameTime) {
            return cached.area();
        }

        Area computed = computeVillageArea(level, villagerPos);
        AREA_CACHE.put(cacheKey, new CachedArea(computed, gameTime + CACHE_TTL_TICKS));
        pruneCache(gameTime);
        return computed;
    }

    private static Area computeVillageArea(ServerLevel level, BlockPos villagerPos) {
        List<BlockPos> homes = level.getPoiManager()
                .findAll(
                        poiType -> poiType.is(PoiTypes.HOME),
                        pos -> true,
                        villagerPos,
                        VILLAGE_SCAN_RADIUS,
                        PoiManager.Occupancy.ANY
                )
                .toList();

        // With no homes in range, the area falls back to the minimum radius around the villager,
        // spanning 48 blocks up and down clamped to the build limits.
        if (homes.isEmpty()) {
            return new Area(
                    villagerPos,
                    MIN_VILLAGE_RADIUS,
                    Math.max(level.getMinBuildHeight(), villagerPos.getY() - FALLBACK_VERTICAL_RANGE),
                    Math.min(level.getMaxBuildHeight() - 1, villagerPos.getY() + FALLBACK_VERTICAL_RANGE)
            );
        }

        long sumX = 0;
        long sumY = 0;
        long sumZ = 0;

        int lowestHomeY = Integer.MAX_VALUE;
        int highestHomeY = Integer.MIN_VALUE;

        for (BlockPos pos : homes) {
            sumX += pos.getX();
            sumY += pos.getY();
            sumZ += pos.getZ();

            lowestHomeY = Math.min(lowestHomeY, pos.getY());
            highestHomeY = Math.max(highestHomeY, pos.getY());
        }

        // Long division truncates toward zero, so each axis of the centre rounds toward zero.
        BlockPos center = new BlockPos(
                (int) (sumX / homes.size()),
                (int) (sumY / homes.size()),
                (int) (sumZ / homes.size())
        );

        double farthestHorizontalDistance = 0.0;

        for (BlockPos pos : homes) {
            farthestHorizontalDistance = Math.max(
                    farthestHorizontalDistance,
                    Math.sqrt(horizontalDistanceSqr(center, pos))
            );
        }

        // The radius is the farthest home plus 12 blocks, clamped to 24..64. A farthest distance
        // of 30.2 gives ceil(42.2) = 43, while 5 gives 17, which is raised to 24.
        int horizontalRadius = (int) Math.ceil(farthestHorizontalDistance + 12.0);
        horizontalRadius = Math.max(MIN_VILLAGE_RADIUS, Math.min(MAX_VILLAGE_RADIUS, horizontalRadius));

        int minY = Math.max(level.getMinBuildHeight(), lowestHomeY - VERTICAL_MARGIN);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, highestHomeY + VERTICAL_MARGIN);

        return new Area(center, horizontalRadius, minY, maxY);
    }

    private static void pruneCache(long gameTime) {
        // Nothing is pruned until the map holds more than 128 entries; expired entries go first.
        if (AREA_CACHE.size() <= MAX_CACHE_ENTRIES) {
            return;
        }

        Iterator<Map.Entry<CacheKey, CachedArea>> iterator = AREA_CACHE.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expireTime() < gameTime) {
                iterator.remove();
            }
        }

        // If live entries still exceed the limit, entries are removed in HashMap iteration order,
        // which does not follow age, until 128 remain.
        while (AREA_CACHE.size() > MAX_CACHE_ENTRIES) {
            Iterator<CacheKey> keyIterator = AREA_CACHE.keySet().iterator();
            if (!keyIterator.hasNext()) {
                break;
            }
            keyIterator.next();
            keyIterator.remove();
        }
    }

    private record CacheKey(ResourceKey<Level> dimension, int cellX, int cellZ) {
    }

    private record CachedArea(Area area, long expireTime) {
    }

    /**
     * Differences are widened to long before squaring, so distant coordinates cannot overflow int.
     */
    public static double horizontalDistanceSqr(BlockPos first, BlockPos second) {
        long dx = (long) first.getX() - second.getX();
        long dz = (long) first.getZ() - second.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * The box spans the full build height. The +1 on the upper X and Z edges covers the whole
     * block at center + radius, so centre X 10 with radius 5 gives X from 5 to 16.
     */
    public static AABB horizontalArea(ServerLevel level, BlockPos center, double radius) {
        return new AABB(
                center.getX() - radius,
                level.getMinBuildHeight(),
                center.getZ() - radius,
                center.getX() + radius + 1.0,
                level.getMaxBuildHeight(),
                center.getZ() + radius + 1.0
        );
    }
}
