// Stand-in for Minecraft's IpBanList: bans kept by IP in memory; an expired ban is dropped when looked up.
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpBanList {
    private final Map<String, IpBanListEntry> entries = new ConcurrentHashMap<>();

    public void add(IpBanListEntry entry) {
        entries.put(entry.getUser(), entry);
    }

    public IpBanListEntry get(String ip) {
        IpBanListEntry entry = entries.get(ip);
        if (entry != null && entry.hasExpired()) {
            entries.remove(ip, entry);
            return null;
        }
        return entry;
    }

    public IpBanListEntry get(SocketAddress address) {
        return get(getIpFromAddress(address));
    }

    public boolean isBanned(SocketAddress address) {
        return get(address) != null;
    }

    /** The address as printed, without a host name before '/' and without the port after the last ':'. */
    private String getIpFromAddress(SocketAddress address) {
        String text = address.toString();
        text = text.substring(text.indexOf('/') + 1);
        int port = text.lastIndexOf(':');
        return port < 0 ? text : text.substring(0, port);
    }
}
