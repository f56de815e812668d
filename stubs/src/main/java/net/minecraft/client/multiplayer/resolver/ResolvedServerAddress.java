// Stand-in for Minecraft's ResolvedServerAddress: a server address resolved to a socket address.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetSocketAddress;

public interface ResolvedServerAddress {
    InetSocketAddress asInetSocketAddress();

    static ResolvedServerAddress from(InetSocketAddress address) {
        return () -> address;
    }
}
