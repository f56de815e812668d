// Stand-in for NeoForge's PacketDistributor: payloads through the player's or the client's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Each payload is sent separately here, while NeoForge wraps two or more payloads into one
        // bundle packet.
        player.connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            player.connection.send(more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        }
        connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            connection.send(more);
        }
    }
}
