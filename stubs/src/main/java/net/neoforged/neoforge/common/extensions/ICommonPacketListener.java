// Stand-in for NeoForge's ICommonPacketListener: what every packet listener of either side offers.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface ICommonPacketListener {
    Connection getConnection();

    /** Whether the peer declared this payload channel. */
    default boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return getConnection().channels().contains(type.id());
    }

    default void send(Object packet) {
        getConnection().send(packet);
    }

    default void disconnect(Component reason) {
        getConnection().disconnect(reason);
    }
}
