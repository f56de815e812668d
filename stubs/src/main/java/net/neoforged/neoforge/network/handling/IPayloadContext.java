// Stand-in for NeoForge's IPayloadContext: the side a payload arrived on, through its listener.
package net.neoforged.neoforge.network.handling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

@FunctionalInterface
public interface IPayloadContext {
    ICommonPacketListener listener();

    default Connection connection() {
        return listener().getConnection();
    }

    default void reply(CustomPacketPayload payload) {
        listener().send(payload);
    }

    default void disconnect(Component reason) {
        listener().disconnect(reason);
    }

    /** The player of the game phase; there is none while configuring. */
    default Player player() {
        if (listener() instanceof ServerGamePacketListenerImpl game) {
            return game.player;
        }
        if (listener() instanceof ClientPacketListener) {
            return Minecraft.getInstance().player;
        }
        throw new UnsupportedOperationException("No player in the configuration phase");
    }

    default void finishCurrentTask(ConfigurationTask.Type type) {
        if (!(listener() instanceof ServerConfigurationPacketListenerImpl configuration)) {
            throw new UnsupportedOperationException("Tasks are finished on the server while configuring");
        }
        configuration.finishCurrentTask(type);
    }
}
