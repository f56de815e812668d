/*
 * Checks that payload codecs throw on fields beyond their limits, both when encoding and when
 * decoding raw buffers, so an oversized value sent from the other side is refused on read.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class PayloadsTest {

    @Test
    void overLongFieldsAreRefusedOnWriteAndOnRead() {
        // A 65-character server id exceeds the limit of the Challenge codec.
        assertThrows(RuntimeException.class, () -> Payloads.Challenge.CODEC.encode(new FriendlyByteBuf(),
                new Payloads.Challenge(new byte[32], "x".repeat(65))));
        assertThrows(RuntimeException.class, () -> Launchers.Hello.CODEC.encode(new FriendlyByteBuf(),
                new Launchers.Hello("x".repeat(Launchers.MAX_ID + 1))));

        // Читатель сам проверяет пределы: писатель с другой стороны мог их не соблюсти.
        FriendlyByteBuf nonce = new FriendlyByteBuf().writeByteArray(new byte[65]).writeUtf("id", 64);
        assertThrows(RuntimeException.class,
                () -> Payloads.Challenge.CODEC.decode(new FriendlyByteBuf(nonce.toByteArray())));
        // Three length-prefixed byte arrays of 1, 12 and 1025 bytes are read as Credentials and
        // rejected.
        FriendlyByteBuf data = new FriendlyByteBuf()
                .writeByteArray(new byte[1]).writeByteArray(new byte[12]).writeByteArray(new byte[1025]);
        assertThrows(RuntimeException.class,
                () -> Payloads.Credentials.CODEC.decode(new FriendlyByteBuf(data.toByteArray())));
        // A 33-character name after the boolean makes Prompt decoding throw.
        FriendlyByteBuf name = new FriendlyByteBuf().writeBoolean(false).writeUtf("x".repeat(33), 64);
        assertThrows(RuntimeException.class,
                () -> Payloads.Prompt.CODEC.decode(new FriendlyByteBuf(name.toByteArray())));
        // A table that announces 1025 entries is refused.
        FriendlyByteBuf table = new FriendlyByteBuf().writeVarInt(1025);
        assertThrows(RuntimeException.class,
                () -> Launchers.Table.CODEC.decode(new FriendlyByteBuf(table.toByteArray())));
    }
}
