// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of a player in the game.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerCommonPacketListener {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    /** Round trip to the client in milliseconds; no round trip is measured here. */
    public int latency() {
        return 0;
    }
}
