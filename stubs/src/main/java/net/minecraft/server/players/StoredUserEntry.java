// Stand-in for Minecraft's StoredUserEntry: one entry of a stored user list, keyed by its user.
package net.minecraft.server.players;

public abstract class StoredUserEntry<T> {
    private final T user;

    public StoredUserEntry(T user) {
        this.user = user;
    }

    T getUser() {
        return user;
    }

    boolean hasExpired() {
        return false;
    }
}
