// Stand-in for Minecraft's ServerPlayer: a player on the server. System messages it is sent are
// kept in order for the host to print.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Set by the game listener created for this player. */
    public ServerGamePacketListenerImpl connection;
    private final List<Component> messages = new CopyOnWriteArrayList<>();

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    /** Every system message sent to this player so far. */
    public List<Component> messages() {
        return messages;
    }

    /** Every player here plays in survival. */
    public GameType getGameMode() {
        return GameType.SURVIVAL;
    }
}
