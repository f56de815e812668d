// Stand-in for Minecraft's ClientPacketListener: the client's side of the game phase, keeping the
// player list that the server's info packets fill.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public class ClientPacketListener implements ICommonPacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public ClientPacketListener(Connection connection) {
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return players.values();
    }

    /**
     * Every entry updates latency and game mode and is listed, whatever actions the packet
     * carries; the real listener applies only the packet's actions and honours each entry's listed
     * flag.
     */
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet) {
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : packet.entries()) {
            PlayerInfo info = players.computeIfAbsent(entry.profileId(), id -> new PlayerInfo(entry.profile()));
            info.setLatency(entry.latency());
            info.setGameMode(entry.gameMode());
        }
    }

    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet) {
        packet.profileIds().forEach(players::remove);
    }
}
