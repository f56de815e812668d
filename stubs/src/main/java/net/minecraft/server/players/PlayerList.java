// Stand-in for Minecraft's PlayerList: the players in the game, the IP bans and the login check.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.net.SocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final IpBanList ipBans = new IpBanList();

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public IpBanList getIpBans() {
        return ipBans;
    }

    /** Null when the login may go on, else the reason it is refused. */
    public Component canPlayerLogin(SocketAddress address, GameProfile profile) {
        // The profile is ignored here: no user bans, whitelist or player-limit bypass are checked,
        // as Minecraft does.
        if (ipBans.isBanned(address)) {
            IpBanListEntry ban = ipBans.get(address);
            return Component.translatable("multiplayer.disconnect.banned_ip.reason", ban.getReason());
        }
        if (players.size() >= maxPlayers) {
            return Component.translatable("multiplayer.disconnect.server_full");
        }
        return null;
    }

    /** The player enters the game (its connection is already set). */
    public void placeNewPlayer(ServerPlayer player) {
        // Only adds the player to the list; Minecraft's also sends join packets and announces the
        // player.
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }
}
