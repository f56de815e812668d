// Stand-in for Minecraft's IpBanListEntry: a banned IP with its source, reason and end (null = forever).
package net.minecraft.server.players;

import java.util.Date;

public class IpBanListEntry {
    private final String ip;
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    public IpBanListEntry(String ip, Date created, String source, Date expires, String reason) {
        this.ip = ip;
        this.created = created;
        this.source = source;
        this.expires = expires;
        this.reason = reason;
    }

    public String getUser() {
        return ip;
    }

    public Date getExpires() {
        return expires;
    }

    public String getReason() {
        return reason;
    }

    public boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }
}
