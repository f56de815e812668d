/*
 * Checks that DeviceKey.derive turns the same hardware id string into the same Ed25519 key pair
 * and a different string into a different pair. It also checks that DeviceKey.verify accepts a
 * signature only for the matching key and data. Last, it checks that DeviceKey.run returns only a
 * command's standard output.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DeviceKeyTest {

    @Test
    void keyFollowsTheHwidAndVerifyChecksTheSignature() throws Exception {
        KeyPair first = DeviceKey.derive("board-123|machine-456");
        KeyPair again = DeviceKey.derive("board-123|machine-456");
        KeyPair other = DeviceKey.derive("board-123|machine-457");
        byte[] publicKey = first.getPublic().getEncoded();
        assertArrayEquals(publicKey, again.getPublic().getEncoded());
        // The keys are compared through Arrays.toString because assertNotEquals on two arrays
        // compares identity, not content.
        assertNotEquals(Arrays.toString(publicKey), Arrays.toString(other.getPublic().getEncoded()));

        // Payloads.signedData joins a 32-byte value with a server id string, so a signature made
        // for one server id fails for another.
        byte[] data = Payloads.signedData(new byte[32], "0123456789abcdef01234567");
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(again.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();

        assertTrue(DeviceKey.verify(publicKey, data, signature));
        assertFalse(DeviceKey.verify(other.getPublic().getEncoded(), data, signature));
        assertFalse(DeviceKey.verify(publicKey, Payloads.signedData(new byte[32], "another-server"), signature));
        // A malformed public key gives false rather than an exception.
        assertFalse(DeviceKey.verify(new byte[]{1, 2, 3}, data, signature));
    }

    /** Error lines of a hardware query must not be taken as identifiers. */
    @Test
    void hardwareQueryReadsOnlyTheOutputStream() throws Exception {
        assertEquals("4C4C4544-0042\n", DeviceKey.run("sh", "-c", "echo 4C4C4544-0042; echo 'Get-CimInstance : Access denied' >&2"));
    }
}
