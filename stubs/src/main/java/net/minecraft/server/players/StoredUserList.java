// Stand-in for Minecraft's StoredUserList: entries kept in memory by their user. A lookup first
// drops the expired entries; contains does not.
package net.minecraft.server.players;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
    private final Map<K, V> map = new ConcurrentHashMap<>();

    public void add(V entry) {
        map.put(entry.getUser(), entry);
    }

    public V get(K user) {
        map.values().removeIf(StoredUserEntry::hasExpired);
        return map.get(user);
    }

    protected boolean contains(K user) {
        return map.containsKey(user);
    }
}
