// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of a player in the game.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public class ServerGamePacketListenerImpl implements ICommonPacketListener {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private int latency;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Round trip to the client in milliseconds, as the host measures it. */
    public int latency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
