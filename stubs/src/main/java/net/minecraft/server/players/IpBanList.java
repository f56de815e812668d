// Stand-in for Minecraft's IpBanList: bans kept by IP in memory.
package net.minecraft.server.players;

import java.net.SocketAddress;

public class IpBanList extends StoredUserList<String, IpBanListEntry> {
    public boolean isBanned(SocketAddress address) {
        return contains(getIpFromAddress(address));
    }

    public IpBanListEntry get(SocketAddress address) {
        return get(getIpFromAddress(address));
    }

    /** The address as printed, without a host name before '/' and cut at the first ':'. */
    private String getIpFromAddress(SocketAddress address) {
        String text = address.toString();
        if (text.contains("/")) {
            text = text.substring(text.indexOf('/') + 1);
        }
        if (text.contains(":")) {
            text = text.substring(0, text.indexOf(':'));
        }
        return text;
    }
}
