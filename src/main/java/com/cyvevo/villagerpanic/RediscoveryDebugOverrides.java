/*
 * Holds per-player forced rediscovery responses for debugging, read by
 * RediscoveryController.chooseResponse. RANDOM means no override and is never stored: setting
 * RANDOM or null removes the entry, and get returns RANDOM for null or unknown players. All access
 * synchronizes on the class.
 */
package com.cyvevo.villagerpanic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class RediscoveryDebugOverrides {
    enum Mode {
        RANDOM,
        SHOCKED,
        CORNERED,
        ESCAPE
    }

    private static final Map<UUID, Mode> MODE_BY_PLAYER = new HashMap<>();

    private RediscoveryDebugOverrides() {
    }

    static synchronized void set(UUID playerId, Mode mode) {
        if (playerId == null) {
            return;
        }

        Mode effectiveMode = mode == null ? Mode.RANDOM : mode;
        if (effectiveMode == Mode.RANDOM) {
            MODE_BY_PLAYER.remove(playerId);
            return;
        }
        MODE_BY_PLAYER.put(playerId, effectiveMode);
    }

    static synchronized Mode get(UUID playerId) {
        if (playerId == null) {
            return Mode.RANDOM;
        }
        return MODE_BY_PLAYER.getOrDefault(playerId, Mode.RANDOM);
    }

    static synchronized void clear() {
        MODE_BY_PLAYER.clear();
    }
}
