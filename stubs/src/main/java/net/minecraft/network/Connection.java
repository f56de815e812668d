// Stand-in for Minecraft's Connection: one end of a link to the peer. What it sends goes to the
// sink the host plugs in; what arrives is queued and handled on tick(); the channels the peer
// declared are kept here.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final SocketAddress remoteAddress;
    private final Set<ResourceLocation> channels = ConcurrentHashMap.newKeySet();
    private final Queue<Runnable> inbound = new ConcurrentLinkedQueue<>();
    private volatile Consumer<Object> sink = packet -> {
    };
    private volatile Consumer<Component> onDisconnect = reason -> {
    };
    private volatile boolean connected = true;
    private volatile Component disconnectedReason;
    private boolean disconnectionHandled;

    public Connection(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Channels the peer declared; the host fills this set when the link is made. */
    public Set<ResourceLocation> channels() {
        return channels;
    }

    /** Where sent packets and payloads go (the host hands them to the peer). */
    public void setSink(Consumer<Object> sink) {
        this.sink = sink;
    }

    /** Called once, from handleDisconnection(), with the reason the link was closed. */
    public void setDisconnectListener(Consumer<Component> onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public void send(Object packet) {
        if (connected) {
            sink.accept(packet);
        }
    }

    /** Queues the handling of something that arrived; it runs on the next tick(). */
    public void receive(Runnable handling) {
        inbound.add(handling);
    }

    public void tick() {
        Runnable next;
        while (connected && (next = inbound.poll()) != null) {
            next.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    public void disconnect(Component reason) {
        if (connected) {
            disconnectedReason = reason;
            connected = false;
        }
    }

    public void handleDisconnection() {
        if (connected || disconnectionHandled) {
            return;
        }
        disconnectionHandled = true;
        onDisconnect.accept(disconnectedReason);
    }
}
