package ru.fenritec.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Данные входа уезжают к серверу запечатанными — прочитать их может только
 * владелец закрытого ключа сервера.
 *
 * <p>Схема — эфемерный Диффи—Хеллман по X25519; общий секрет хешируется SHA-256
 * в ключ AES-GCM.
 */
final class Sealed {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Дополнительные данные GCM: привязывают шифротекст к протоколу входа. */
    private static final byte[] AAD = "fenritec-login-v1".getBytes(StandardCharsets.UTF_8);

    /** Сам ящик и клиентский ключ, которым он запечатан. */
    record Box(byte[] clientKey, byte[] iv, byte[] data) {
    }

    private Sealed() {
    }

    /** Новый эфемерный ключ — одноразовый, под один запрос. */
    static KeyPair ephemeral() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("X25519").generateKeyPair();
    }

    /** Клиент: запечатать данные ключом сервера. */
    static Box seal(byte[] serverKey, byte[] plaintext) throws GeneralSecurityException {
        KeyPair mine = ephemeral();
        // Both the IV and the ephemeral key are new for every seal, so the same key and IV pair is
        // never reused.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // The client pairs its ephemeral private key with the server's public key. open() pairs
        // the server's private key with this ephemeral public key, and both arrive at the same
        // secret.
        aes.init(Cipher.ENCRYPT_MODE, aesKey(mine.getPrivate(), decode(serverKey)), new GCMParameterSpec(128, iv));
        // The AAD must be fed before doFinal and must match byte for byte in open(). Otherwise the
        // tag check fails.
        aes.updateAAD(AAD);
        // The ciphertext is the plaintext length plus a 16-byte tag, since the tag length is set
        // to 128 bits.
        return new Box(mine.getPublic().getEncoded(), iv, aes.doFinal(plaintext));
    }

    /** Сервер: распечатать своим ключом. Бросает, если данные не проходят проверку. */
    static byte[] open(PrivateKey serverKey, byte[] clientKey, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // A wrong key, IV, AAD or altered data makes doFinal throw AEADBadTagException instead of
        // returning bytes.
        aes.init(Cipher.DECRYPT_MODE, aesKey(serverKey, decode(clientKey)), new GCMParameterSpec(128, iv));
        aes.updateAAD(AAD);
        return aes.doFinal(data);
    }

    private static PublicKey decode(byte[] encoded) throws GeneralSecurityException {
        // Keys travel in the X.509 form that getEncoded() produces. A raw 32-byte X25519 key is
        // rejected here.
        return KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(encoded));
    }

    private static SecretKeySpec aesKey(PrivateKey my, PublicKey theirs) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(my);
        agreement.doPhase(theirs, true);
        // Необработанный общий секрет на ключ не годится, хешируем.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
    }
}
