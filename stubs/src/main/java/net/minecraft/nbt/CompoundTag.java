// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: plain behaviour for the mod's calls, not the game's code.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Named values; a missing or differently typed key reads as the type's empty value. */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Only an exact type match is read, so putLong then getInt gives 0 here, while Minecraft's
     * numeric getters accept any numeric tag and narrow it.
     */
    private <T> T read(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return read(key, Integer.class, 0);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return read(key, Long.class, 0L);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public float getFloat(String key) {
        return read(key, Float.class, 0f);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return read(key, Double.class, 0.0);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return read(key, Boolean.class, false);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return read(key, String.class, "");
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public int[] getIntArray(String key) {
        return read(key, int[].class, new int[0]).clone();
    }

    public void putUUID(String key, UUID value) {
        // Kept as one object here; Minecraft stores it as four ints.
        values.put(key, value);
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        return read(key, UUID.class, null);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
