// Stand-in for Minecraft's BanListEntry: a ban with its reason and its end (null = forever).
package net.minecraft.server.players;

import java.util.Date;

public abstract class BanListEntry<T> extends StoredUserEntry<T> {
    private final Date expires;
    private final String reason;

    public BanListEntry(T user, Date created, String source, Date expires, String reason) {
        super(user);
        this.expires = expires;
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }
}
