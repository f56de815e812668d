// Stand-in for Minecraft's IpBanListEntry: a banned IP with its source, reason and end (null = forever).
package net.minecraft.server.players;

import java.util.Date;

public class IpBanListEntry extends BanListEntry<String> {
    public IpBanListEntry(String ip, Date created, String source, Date expires, String reason) {
        super(ip, created, source, expires, reason);
    }
}
