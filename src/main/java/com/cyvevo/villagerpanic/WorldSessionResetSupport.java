/*
 * Tracks which server object the mod is running on. The first time a different server appears, it
 * empties the static maps and collections of other classes, which it looks up reflectively by
 * name, calls their reset hooks, and then records the new server. Callers pass either a level,
 * whose server and game time are read reflectively, or a server directly. Each reflective failure
 * is swallowed, so a missing class, field or method just skips that step.
 */
package com.cyvevo.villagerpanic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * Clears runtime-only mod state when a different server instance is seen, so in-memory state
 * from one save does not carry over into another within the same JVM.
 */
public final class WorldSessionResetSupport {
    /**
     * Servers are compared by identity; the field is null until the first server is seen.
     */
    private static Object activeServer;

    private WorldSessionResetSupport() {
    }

    /**
     * The level is typed as Object and queried reflectively; if it has no no-argument getServer,
     * or the call fails, nothing is reset.
     */
    public static void ensureFromLevel(Object level) {
        if (level == null) {
            return;
        }
        try {
            Method getServer = findMethod(level.getClass(), "getServer");
            if (getServer == null) {
                return;
            }
            getServer.setAccessible(true);
            Object server = getServer.invoke(level);
            ensureServerAtGameTime(server, readGameTime(level));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public static synchronized void ensureServer(Object server) {
        // With no level to read from, a game time of 0 is passed to the reset.
        ensureServerAtGameTime(server, 0L);
    }

    private static synchronized void ensureServerAtGameTime(Object server, long gameTime) {
        // If the server is the same as last time there is nothing to clear, so repeated calls cost
        // only this comparison.
        if (server == null || activeServer == server) {
            return;
        }

        clearField("com.cyvevo.villagerpanic.VillageLockdownRegistry", "RECORDS");
        clearField("com.cyvevo.villagerpanic.LockdownManager", "LOCKDOWNS");
        clearField("com.cyvevo.villagerpanic.PanicManager", "PANIC_DATA");
        clearField("com.cyvevo.villagerpanic.VillagerPanicRegistry", "DATA");
        clearField("com.cyvevo.villagerpanic.ShelterReservationRegistry", "POSITION_TO_VILLAGER");
        clearField("com.cyvevo.villagerpanic.ShelterReservationRegistry", "VILLAGER_TO_POSITION");
        GuardianBondController.clearForWorldSessionReset();
        ChildGuardianRuntimeState.clearNonPhaseStateForWorldSessionReset();
        // This is the only reset step that receives the game time, which comes from the level or
        // is 0.
        CowardChildDependency.clearPhasesForWorldSessionReset(gameTime);
        clearField("com.cyvevo.villagerpanic.VillageArea", "AREA_CACHE");
        clearField("com.cyvevo.villagerpanic.ShelterArrivalController", "ACTIVE");
        clearField("com.cyvevo.villagerpanic.VillagerTraumaLevelOneBehaviorEvents", "RUNTIME");
        clearField("com.cyvevo.villagerpanic.VillagerTraumaLevelTwoRecognitionEvents", "RUNTIME");
        RediscoveryDebugOverrides.clear();

        // The server is recorded last, so if a reset step throws an unchecked exception, it stays
        // unrecorded and the whole reset runs again on the next call.
        activeServer = server;
    }

    /**
     * Empties a static Map or Collection field looked up by name; missing classes or fields are ignored.
     */
    private static void clearField(String className, String fieldName) {
        try {
            Class<?> owner = Class.forName(className, false, WorldSessionResetSupport.class.getClassLoader());
            Field field = owner.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(null);
            // Values that are neither a Map nor a Collection, including null, are left unchanged.
            if (value instanceof Map<?, ?> map) {
                map.clear();
            } else if (value instanceof Collection<?> collection) {
                collection.clear();
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static long readGameTime(Object level) {
        try {
            Method getGameTime = findMethod(level.getClass(), "getGameTime");
            if (getGameTime == null) {
                return 0L;
            }
            getGameTime.setAccessible(true);
            Object value = getGameTime.invoke(level);
            // A missing method, a failed call or a non-numeric result all yield 0.
            return value instanceof Number number ? number.longValue() : 0L;
        } catch (ReflectiveOperationException ignored) {
            return 0L;
        }
    }

    private static Method findMethod(Class<?> type, String name) {
        Class<?> current = type;
        // getDeclaredMethod sees only methods declared on that exact class, so the search walks up
        // through the superclasses; only no-argument methods match, and null is returned after the
        // top of the hierarchy.
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
