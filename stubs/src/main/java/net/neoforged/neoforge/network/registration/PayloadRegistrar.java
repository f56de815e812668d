// Stand-in for NeoForge's PayloadRegistrar: records each channel with its codec, handler, direction
// and phase. Channel versions are not compared here.
package net.neoforged.neoforge.network.registration;

import java.util.List;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final List<Registration<?>> registrations;

    public PayloadRegistrar(List<Registration<?>> registrations) {
        this.registrations = registrations;
    }

    /** Peers without these channels may still connect: here every peer may. */
    public PayloadRegistrar optional() {
        // Unlike NeoForge, whose optional() returns a new copy of the registrar marked optional,
        // this stub returns the same instance unchanged and records no flag.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PacketFlow.CLIENTBOUND, ConnectionProtocol.CONFIGURATION);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PacketFlow.SERVERBOUND, ConnectionProtocol.CONFIGURATION);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PacketFlow.CLIENTBOUND, ConnectionProtocol.PLAY);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PacketFlow.SERVERBOUND, ConnectionProtocol.PLAY);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow,
            ConnectionProtocol protocol) {
        for (Registration<?> existing : registrations) {
            if (existing.type().id().equals(type.id())) {
                throw new IllegalStateException("Payload " + type.id() + " is already registered");
            }
        }
        registrations.add(new Registration<>(type, codec, handler, flow, protocol));
        return this;
    }

    /** One registered channel; encode, decode and handle carry a payload of it across. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow,
            ConnectionProtocol protocol) {

        @SuppressWarnings("unchecked")
        public byte[] encode(CustomPacketPayload payload) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            codec.encode(buf, (T) payload);
            return buf.toByteArray();
        }

        public T decode(byte[] bytes) {
            FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
            T payload = codec.decode(buf);
            if (buf.readableBytes() != 0) {
                throw new IllegalArgumentException(buf.readableBytes() + " bytes left after " + type.id());
            }
            return payload;
        }

        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }
}
