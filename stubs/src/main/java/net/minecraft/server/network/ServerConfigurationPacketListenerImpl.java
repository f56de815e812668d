// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl: the server's side of a joining
// player's configuration phase. Tasks run one at a time; each must be finished by its type before
// the next starts, and when none is left the phase ends.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;

public class ServerConfigurationPacketListenerImpl implements ServerConfigurationPacketListener {
    private final Connection connection;
    private final GameProfile owner;
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;
    private Runnable whenConfigured;

    public ServerConfigurationPacketListenerImpl(Connection connection, GameProfile owner) {
        this.connection = connection;
        this.owner = owner;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public GameProfile getOwner() {
        return owner;
    }

    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Starts the queued tasks; whenConfigured runs once the last one is finished. */
    public void startConfiguration(Runnable whenConfigured) {
        this.whenConfigured = whenConfigured;
        startNextTask();
    }

    private void startNextTask() {
        if (!connection.isConnected()) {
            return;
        }
        current = tasks.poll();
        if (current == null) {
            whenConfigured.run();
        } else if (current instanceof ICustomConfigurationTask custom) {
            custom.run(this::send);
        }
    }

    public void finishCurrentTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected task finish: " + type + ", current " + current);
        }
        current = null;
        startNextTask();
    }
}
