package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PayloadsTest {

    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        codec.encode(out, value);
        FriendlyByteBuf in = new FriendlyByteBuf(out.toByteArray());
        T read = codec.decode(in);
        assertEquals(0, in.readableBytes());
        return read;
    }

    @Test
    void everyPayloadReadsBackWhatWasWritten() {
        Payloads.Challenge challenge = roundTrip(Payloads.Challenge.CODEC,
                new Payloads.Challenge(new byte[]{1, 2, 3}, "0123456789abcdef01234567"));
        assertArrayEquals(new byte[]{1, 2, 3}, challenge.nonce());
        assertEquals("0123456789abcdef01234567", challenge.serverId());

        Payloads.Response response = roundTrip(Payloads.Response.CODEC,
                new Payloads.Response(new byte[44], new byte[64], "1.6.14", ""));
        assertEquals(44, response.publicKey().length);
        assertEquals(64, response.signature().length);
        assertEquals("1.6.14", response.updaterVersion());
        assertEquals("", response.modpackVersion());

        Payloads.Prompt prompt = roundTrip(Payloads.Prompt.CODEC,
                new Payloads.Prompt(true, "Steve", "Неверный пароль", 3, 6, new byte[]{9}));
        assertEquals(List.of(true, "Steve", "Неверный пароль", 3, 6), List.of(prompt.registered(), prompt.name(),
                prompt.error(), prompt.attemptsLeft(), prompt.minLength()));
        assertArrayEquals(new byte[]{9}, prompt.serverKey());

        Payloads.Credentials credentials = roundTrip(Payloads.Credentials.CODEC,
                new Payloads.Credentials(new byte[]{1}, new byte[12], new byte[1024]));
        assertEquals(1024, credentials.data().length);

        assertEquals(new Payloads.TabStats(19.5f, 3.25f, 300, 500),
                roundTrip(Payloads.TabStats.CODEC, new Payloads.TabStats(19.5f, 3.25f, 300, 500)));
        assertEquals(new Launchers.Hello("prism"), roundTrip(Launchers.Hello.CODEC, new Launchers.Hello("prism")));
        Launchers.Table table = new Launchers.Table(List.of(
                new Launchers.Entry(UUID.randomUUID(), "official"), new Launchers.Entry(UUID.randomUUID(), "tlauncher")));
        assertEquals(table, roundTrip(Launchers.Table.CODEC, table));
    }

    @Test
    void overLongFieldsAreRefusedOnWriteAndOnRead() {
        assertThrows(RuntimeException.class, () -> Payloads.Challenge.CODEC.encode(new FriendlyByteBuf(),
                new Payloads.Challenge(new byte[32], "x".repeat(65))));
        assertThrows(RuntimeException.class, () -> Launchers.Hello.CODEC.encode(new FriendlyByteBuf(),
                new Launchers.Hello("x".repeat(Launchers.MAX_ID + 1))));

        // Читатель сам проверяет пределы: писатель с другой стороны мог их не соблюсти.
        FriendlyByteBuf nonce = new FriendlyByteBuf().writeByteArray(new byte[65]).writeUtf("id", 64);
        assertThrows(RuntimeException.class,
                () -> Payloads.Challenge.CODEC.decode(new FriendlyByteBuf(nonce.toByteArray())));
        FriendlyByteBuf data = new FriendlyByteBuf()
                .writeByteArray(new byte[1]).writeByteArray(new byte[12]).writeByteArray(new byte[1025]);
        assertThrows(RuntimeException.class,
                () -> Payloads.Credentials.CODEC.decode(new FriendlyByteBuf(data.toByteArray())));
        FriendlyByteBuf name = new FriendlyByteBuf().writeBoolean(false).writeUtf("x".repeat(33), 64);
        assertThrows(RuntimeException.class,
                () -> Payloads.Prompt.CODEC.decode(new FriendlyByteBuf(name.toByteArray())));
        FriendlyByteBuf table = new FriendlyByteBuf().writeVarInt(1025);
        assertThrows(RuntimeException.class,
                () -> Launchers.Table.CODEC.decode(new FriendlyByteBuf(table.toByteArray())));
    }
}
