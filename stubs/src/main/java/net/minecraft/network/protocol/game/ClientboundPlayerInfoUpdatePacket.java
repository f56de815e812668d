// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: players added to the clients' lists.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Unlike Minecraft's packet, this stub carries no set of actions, only the entries.
 */
public record ClientboundPlayerInfoUpdatePacket(List<Entry> entries) implements Packet<Object> {

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream()
                .map(p -> new Entry(p.getUUID(), p.getGameProfile(),
                        p.connection == null ? 0 : p.connection.latency(), p.getGameMode()))
                .toList());
    }

    public record Entry(UUID profileId, GameProfile profile, int latency, GameType gameMode) {
    }
}
