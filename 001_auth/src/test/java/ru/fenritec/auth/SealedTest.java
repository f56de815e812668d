package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;

class SealedTest {

    @Test
    void sealedBoxOpensOnlyWithTheServerKeyAndUntouched() throws Exception {
        KeyPair server = Sealed.ephemeral();
        byte[] password = "\u0001пароль-123".getBytes(StandardCharsets.UTF_8);
        Sealed.Box box = Sealed.seal(server.getPublic().getEncoded(), password);

        assertArrayEquals(password, Sealed.open(server.getPrivate(), box.clientKey(), box.iv(), box.data()));

        byte[] tampered = box.data().clone();
        tampered[0] ^= 1;
        assertThrows(GeneralSecurityException.class,
                () -> Sealed.open(server.getPrivate(), box.clientKey(), box.iv(), tampered));
        assertThrows(GeneralSecurityException.class,
                () -> Sealed.open(Sealed.ephemeral().getPrivate(), box.clientKey(), box.iv(), box.data()));
    }
}
