// Stand-in for Minecraft's ServerNameResolver: resolves a host name with the JDK; empty when the
// name does not resolve.
package net.minecraft.client.multiplayer.resolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Optional;

public class ServerNameResolver {
    public static final ServerNameResolver DEFAULT = new ServerNameResolver();

    public Optional<ResolvedServerAddress> resolveAddress(ServerAddress address) {
        try {
            InetAddress resolved = InetAddress.getByName(address.getHost());
            return Optional.of(ResolvedServerAddress.from(new InetSocketAddress(resolved, address.getPort())));
        } catch (UnknownHostException e) {
            return Optional.empty();
        }
    }
}
