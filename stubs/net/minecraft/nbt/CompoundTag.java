// Host stand-in for Minecraft's CompoundTag: named tags; missing or mistyped keys read as 0, false or "".
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, while Minecraft's CompoundTag is backed by a HashMap with no
     * set key order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    /**
     * Minecraft throws IllegalArgumentException for a null tag, but this stub stores the null.
     */
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    private Object value(String key) {
        return tags.get(key) instanceof ValueTag v ? v.value() : null;
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public void putByte(String key, byte value) {
        tags.put(key, new ValueTag(value));
    }

    public byte getByte(String key) {
        return value(key) instanceof Number n ? n.byteValue() : 0;
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag(value));
    }

    public int getInt(String key) {
        return value(key) instanceof Number n ? n.intValue() : 0;
    }

    public void putDouble(String key, double value) {
        tags.put(key, new ValueTag(value));
    }

    public double getDouble(String key) {
        return value(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag(value));
    }

    public String getString(String key) {
        return value(key) instanceof String s ? s : "";
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** A UUID is kept as four ints, most significant first. */
    public void putUUID(String key, UUID id) {
        long hi = id.getMostSignificantBits();
        long lo = id.getLeastSignificantBits();
        tags.put(key, new ValueTag(new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    public boolean hasUUID(String key) {
        return value(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        if (!hasUUID(key)) throw new IllegalArgumentException("No UUID at " + key);
        int[] a = (int[]) value(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }
}
