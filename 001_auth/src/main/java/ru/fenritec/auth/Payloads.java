/*
 * Wire formats for the auth handshake, the sealed login and the tab stats, one record per message.
 * Each record pairs a Type id under the mod namespace with a StreamCodec. The reader decodes
 * fields in exactly the order the writer encodes them and caps every string and byte array, so an
 * oversized field fails decoding instead of allocating freely. signedData builds the byte string
 * that a Challenge's nonce and server id become for signing.
 */
package ru.fenritec.auth;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Пакеты рукопожатия и входа — по одним записям на каждый. */
final class Payloads {

    private Payloads() {
    }

    /** Сервер → клиент: случайный вызов и серверный id. */
    record Challenge(byte[] nonce, String serverId) implements CustomPacketPayload {

        static final Type<Challenge> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "challenge"));

        /**
         * Reads cap the nonce at 64 bytes and the id at 64 characters; a serverId generated by
         * Settings is 24 hex characters, well inside that.
         */
        static final StreamCodec<FriendlyByteBuf, Challenge> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeByteArray(value.nonce);
                    // The writer applies the same 64-character limit as the reader.
                    buf.writeUtf(value.serverId, 64);
                },
                buf -> new Challenge(buf.readByteArray(64), buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Клиент → сервер: публичный ключ, подпись вызова и версии апдейтера/сборки. */
    record Response(byte[] publicKey, byte[] signature, String updaterVersion, String modpackVersion)
            implements CustomPacketPayload {

        static final Type<Response> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "response"));

        /**
         * Both the key and the signature are capped at 512 bytes on read, and each of the two
         * version strings at 64 characters.
         */
        static final StreamCodec<FriendlyByteBuf, Response> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeByteArray(value.publicKey);
                    buf.writeByteArray(value.signature);
                    buf.writeUtf(value.updaterVersion, 64);
                    buf.writeUtf(value.modpackVersion, 64);
                },
                buf -> new Response(
                        buf.readByteArray(512), buf.readByteArray(512),
                        buf.readUtf(64), buf.readUtf(64)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Сервер → клиент: "войдите" или "зарегистрируйтесь".
     * {@code serverKey} — X25519 ключ сервера: им клиент запечатает пароль так, чтобы
     * прочитать его смог только этот сервер.
     */
    record Prompt(boolean registered, String name, String error,
                  int attemptsLeft, int minLength, byte[] serverKey)
            implements CustomPacketPayload {

        static final Type<Prompt> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "prompt"));

        /**
         * The name is capped at 32 characters, the error text at 256 and the server key at 256
         * bytes; attemptsLeft and minLength go as varints, so small values take one byte.
         */
        static final StreamCodec<FriendlyByteBuf, Prompt> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeBoolean(value.registered);
                    buf.writeUtf(value.name, 32);
                    buf.writeUtf(value.error, 256);
                    buf.writeVarInt(value.attemptsLeft);
                    buf.writeVarInt(value.minLength);
                    buf.writeByteArray(value.serverKey);
                },
                buf -> new Prompt(
                        buf.readBoolean(), buf.readUtf(32), buf.readUtf(256),
                        buf.readVarInt(), buf.readVarInt(), buf.readByteArray(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Клиент → сервер: запечатанные данные входа.
     * {@code data} — зашифрованные данные; {@code clientKey} — эфемерный X25519 ключ
     * клиента, {@code iv} — вектор инициализации шифра.
     */
    record Credentials(byte[] clientKey, byte[] iv, byte[] data) implements CustomPacketPayload {

        static final Type<Credentials> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "credentials"));

        /**
         * Reads cap the fields at 256, 32 and 1024 bytes. With Sealed the iv is 12 bytes and data
         * is the plaintext plus a 16-byte GCM tag, so a login plaintext above 1008 bytes would not
         * decode here.
         */
        static final StreamCodec<FriendlyByteBuf, Credentials> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeByteArray(value.clientKey);
                    buf.writeByteArray(value.iv);
                    buf.writeByteArray(value.data);
                },
                buf -> new Credentials(buf.readByteArray(256), buf.readByteArray(32), buf.readByteArray(1024)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Сервер → клиент: статистика для таба. */
    record TabStats(float tps, float mspt, int online, int maxPlayers) implements CustomPacketPayload {

        static final Type<TabStats> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "tab_stats"));

        /**
         * Floats go as raw 4-byte values, counts as varints.
         */
        static final StreamCodec<FriendlyByteBuf, TabStats> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeFloat(value.tps);
                    buf.writeFloat(value.mspt);
                    buf.writeVarInt(value.online);
                    buf.writeVarInt(value.maxPlayers);
                },
                buf -> new TabStats(buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** То, что подписывается в рукопожатии: случайный вызов, а за ним серверный id в UTF-8. */
    static byte[] signedData(byte[] nonce, String serverId) {
        // Both sides must build identical bytes, so the order is fixed: nonce first, then the id's
        // UTF-8 bytes. For example, a 32-byte nonce and the id "abc" give 35 bytes, with the nonce
        // at 0–31 and the id at 32–34.
        byte[] sid = serverId.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[nonce.length + sid.length];
        System.arraycopy(nonce, 0, data, 0, nonce.length);
        System.arraycopy(sid, 0, data, nonce.length, sid.length);
        return data;
    }
}
