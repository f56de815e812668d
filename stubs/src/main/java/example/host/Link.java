// Part of the example host (a stand-in for the game): one client joined to the server. Its two ends
// carry payloads through the codecs each side's mods registered, the game's own packets as they
// are, and the steps that end the configuration phase and start the play phase.
package example.host;

import com.mojang.authlib.GameProfile;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Joins one client end and one server end of a pair of Connections for a single player. Custom
 * payloads go through carry, which needs a registration with the same id and flow on both sides.
 * It encodes the payload with the sender's codec, then decodes and handles it when the receiving
 * end ticks, checking that end's current phase. Other packets are the game's steps: login runs the
 * server's login check and configuration, FINISH_CONFIGURATION moves the client to PLAY and
 * acknowledges, and CONFIGURATION_ACKNOWLEDGED creates the server player, sends LOGIN and
 * exchanges player lists. tick drains both ends, and once either end closes it closes both and
 * removes the link.
 */
final class Link {
    /** The game's own steps from configuration to play. */
    private enum Step {
        /**
         * These are sent as plain enum values rather than as the game's packet classes, and they
         * reach onClient and onServer like any other packet that is not a payload.
         */
        FINISH_CONFIGURATION, CONFIGURATION_ACKNOWLEDGED, LOGIN
    }

    private final Host host;
    final String name;
    final boolean modded;
    private final boolean checked;
    private final GameProfile profile;
    /** The client's end (its peer is the server) and the server's end (its peer is the client's ip). */
    final Connection clientSide;
    final Connection serverSide;
    private volatile ICommonPacketListener clientListener;
    private volatile ICommonPacketListener serverListener;
    private ConnectionProtocol clientPhase = ConnectionProtocol.CONFIGURATION;
    private ConnectionProtocol serverPhase = ConnectionProtocol.CONFIGURATION;
    private LocalPlayer localPlayer;
    ServerPlayer player;
    private int shownMessages;

    Link(Host host, String name, String ip, int port, boolean modded, boolean checked) throws Exception {
        this.host = host;
        this.name = name;
        this.modded = modded;
        this.checked = checked;
        this.profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        clientSide = new Connection(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565));
        serverSide = new Connection(new InetSocketAddress(InetAddress.getByName(ip), port));
        // Each end knows the channels its peer declared.
        if (modded) {
            host.serverChannels.forEach(r -> clientSide.channels().add(r.type().id()));
            host.clientChannels.forEach(r -> serverSide.channels().add(r.type().id()));
        }
        ICommonPacketListener configuring = () -> clientSide;
        clientListener = configuring;
        clientSide.setSink(this::fromClient);
        serverSide.setSink(this::fromServer);
        clientSide.setDisconnectListener(this::clientGone);
        serverSide.setDisconnectListener(this::serverGone);
    }

    /** The server's login check, then the configuration phase with the tasks the mods register. */
    void login(MinecraftServer server) {
        Component refused = server.getPlayerList().canPlayerLogin(serverSide.getRemoteAddress(), profile);
        if (refused != null) {
            serverSide.disconnect(refused);
            return;
        }
        ServerConfigurationPacketListenerImpl configuration =
                new ServerConfigurationPacketListenerImpl(serverSide, profile);
        serverListener = configuration;
        if (checked) {
            host.serverModBus.post(new RegisterConfigurationTasksEvent(configuration));
        }
        configuration.startConfiguration(() -> serverSide.send(Step.FINISH_CONFIGURATION));
    }

    // region carrying

    private void fromClient(Object packet) {
        if (packet instanceof CustomPacketPayload payload) {
            // An unmodded client has no channels, so every payload it sends or is sent is dropped
            // with a message.
            carry(payload, modded ? host.clientChannels : List.of(), host.serverChannels,
                    PacketFlow.SERVERBOUND, serverSide, () -> serverListener, () -> serverPhase);
        } else {
            host.activity++;
            serverSide.receive(() -> onServer(packet));
        }
    }

    private void fromServer(Object packet) {
        if (packet instanceof CustomPacketPayload payload) {
            carry(payload, host.serverChannels, modded ? host.clientChannels : List.of(),
                    PacketFlow.CLIENTBOUND, clientSide, () -> clientListener, () -> clientPhase);
        } else {
            host.activity++;
            clientSide.receive(() -> onClient(packet));
        }
    }

    /** Encoded with the sender's codec, decoded and handled on the receiving end when it ticks. */
    private void carry(CustomPacketPayload payload, List<PayloadRegistrar.Registration<?>> from,
                       List<PayloadRegistrar.Registration<?>> to, PacketFlow flow, Connection target,
                       Supplier<ICommonPacketListener> listener, Supplier<ConnectionProtocol> phase) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Registration<?> sent = find(from, id, flow);
        PayloadRegistrar.Registration<?> received = find(to, id, flow);
        host.activity++;
        if (sent == null || received == null) {
            host.out.println("host: " + id + " dropped, " + (sent == null ? "the sender" : "the receiver")
                    + " has no such " + flow.name().toLowerCase() + " channel");
            return;
        }
        byte[] bytes = sent.encode(payload);
        if (host.trace) {
            host.out.println("trace: " + name + (flow == PacketFlow.SERVERBOUND ? " -> server " : " <- server ")
                    + id + ", " + bytes.length + " bytes");
        }
        target.receive(() -> {
            // The phase is read when the payload is handled, not when it is sent. A payload sent
            // before a switch to PLAY is judged against the phase at handling time.
            if (received.protocol() != phase.get()) {
                host.out.println("host: " + id + " dropped, it is not a " + phase.get() + " payload");
                return;
            }
            ICommonPacketListener at = listener.get();
            try {
                received.handle(received.decode(bytes), () -> at);
            } catch (RuntimeException e) {
                // As in the game, a payload that fails closes the connection.
                e.printStackTrace();
                at.disconnect(Component.literal("Internal Exception: " + e));
            }
        });
    }

    private static PayloadRegistrar.Registration<?> find(List<PayloadRegistrar.Registration<?>> channels,
                                                        ResourceLocation id, PacketFlow flow) {
        for (PayloadRegistrar.Registration<?> registration : channels) {
            if (registration.type().id().equals(id) && registration.flow() == flow) {
                return registration;
            }
        }
        return null;
    }

    // endregion

    // region the game's steps

    private void onClient(Object packet) {
        if (packet == Step.FINISH_CONFIGURATION) {
            ClientPacketListener game = new ClientPacketListener(clientSide);
            clientListener = game;
            clientPhase = ConnectionProtocol.PLAY;
            clientSide.send(Step.CONFIGURATION_ACKNOWLEDGED);
        } else if (packet == Step.LOGIN) {
            localPlayer = new LocalPlayer(profile, (ClientPacketListener) clientListener);
            host.out.println(name + ": joined the game");
            if (modded) {
                host.minecraft.player = localPlayer;
                host.minecraft.setScreen(null);
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
            }
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket update
                && clientListener instanceof ClientPacketListener game) {
            game.handlePlayerInfoUpdate(update);
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove
                && clientListener instanceof ClientPacketListener game) {
            game.handlePlayerInfoRemove(remove);
        }
    }

    private void onServer(Object packet) {
        if (packet != Step.CONFIGURATION_ACKNOWLEDGED) {
            return;
        }
        MinecraftServer server = host.server();
        List<ServerPlayer> others = List.copyOf(server.getPlayerList().getPlayers());
        player = new ServerPlayer(server, profile);
        serverListener = new ServerGamePacketListenerImpl(serverSide, player);
        serverPhase = ConnectionProtocol.PLAY;
        server.getPlayerList().placeNewPlayer(player);
        serverSide.send(Step.LOGIN);
        // The newcomer learns who is online, the others learn of the newcomer.
        List<ServerPlayer> all = new ArrayList<>(others);
        all.add(player);
        serverSide.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(all));
        for (ServerPlayer other : others) {
            other.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Both ends handle what arrived; a closed end closes the other one too. */
    void tick() {
        if (serverSide.isConnected() && clientSide.isConnected()) {
            serverSide.tick();
            clientSide.tick();
        } else {
            Component reason = serverSide.isConnected() ? clientSide.getDisconnectedReason()
                    : serverSide.getDisconnectedReason();
            serverSide.disconnect(reason);
            clientSide.disconnect(reason);
            clientSide.handleDisconnection();
            serverSide.handleDisconnection();
            host.links.remove(this);
        }
        showMessages();
    }

    private void showMessages() {
        if (player != null) {
            List<Component> messages = player.messages();
            while (shownMessages < messages.size()) {
                host.print(name, messages.get(shownMessages++));
            }
        }
    }

    private void serverGone(Component reason) {
        showMessages();
        if (player != null) {
            MinecraftServer server = host.server();
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.getPlayerList().remove(player);
            server.getPlayerList().broadcastAll(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
        }
        host.print("console", Component.literal(name + " lost connection: ").append(reason));
    }

    private void clientGone(Component reason) {
        host.print(name, Component.literal("disconnected: ").append(reason));
        if (modded) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
            if (host.minecraft.player == localPlayer) {
                host.minecraft.player = null;
            }
            host.minecraft.setScreen(null);
        }
    }

    // endregion
}
