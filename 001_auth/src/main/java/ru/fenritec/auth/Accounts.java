/*
 * Keeps the server's accounts in a map keyed by lowercased name and stores them in a text file
 * with one tab-separated line per account. Each Account holds a salted PBKDF2 hash and an ordered
 * list of bound client keys. load replaces the map with the file's contents, and save writes every
 * entry back. Store-level methods lock on the Accounts instance, but Account fields are changed
 * without that lock.
 */
package ru.fenritec.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Хранилище аккаунтов сервера. Формат файла — по строке на аккаунт, поля разделены табуляцией. */
final class Accounts {

    /** Один зарегистрированный аккаунт. Поля без инкапсуляции — это просто модель данных. */
    static final class Account {
        /**
         * create lowercases this name, but load takes the file's first field exactly as written.
         */
        final String name;                         // регистр нормализован в lowercase (см. key)
        String displayName;                        // ник ровно так, как ввёл при регистрации
        byte[] salt;
        byte[] hash;                               // PBKDF2(пароль, salt)
        int iterations;
        /**
         * Keys are kept as Base64 strings, oldest first, so index 0 is dropped first.
         */
        final List<String> keys = new ArrayList<>();   // разрешённые клиентские ключи (HWID), до N штук
        long created;                              // время регистрации, мс

        Account(String name) {
            this.name = name;
        }

        /**
         * The key is compared in its Base64 form, so equal bytes match even when they are
         * different arrays.
         */
        boolean hasKey(byte[] clientKey) {
            return keys.contains(Base64.getEncoder().encodeToString(clientKey));
        }

        /** Активировать ключ; старые сверх лимита вытесняются (порядок = порядок появления). */
        void bind(byte[] clientKey, int maxKeys) {
            String encoded = Base64.getEncoder().encodeToString(clientKey);
            // Removing and then re-adding moves an existing key to the end. With [A,B,C] and
            // maxKeys 3, binding B gives [A,C,B], and binding D then drops A, leaving [C,B,D].
            keys.remove(encoded);
            keys.add(encoded);
            // Math.max keeps at least the newest key even when maxKeys is 0 or negative.
            while (keys.size() > Math.max(1, maxKeys)) {
                keys.remove(0);
            }
        }

        /** Выставить новый пароль и сразу его захэшировать. */
        void setPassword(String password) {
            // Every call draws a fresh salt, so the same password gives a different hash.
            salt = new byte[16];
            RANDOM.nextBytes(salt);
            iterations = ITERATIONS;
            hash = pbkdf2(password, salt, iterations);
        }

        boolean checkPassword(String password) {
            // The account's own stored iteration count is used, so hashes made with an older
            // ITERATIONS value still verify.
            return hash != null && MessageDigest.isEqual(hash, pbkdf2(password, salt, iterations));
        }
    }

    /**
     * Applies only to passwords set from now on.
     */
    static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path file;
    private final Map<String, Account> byName = new TreeMap<>();

    Accounts(Path file) {
        this.file = file;
    }

    static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    synchronized Account get(String name) {
        return byName.get(key(name));
    }

    /**
     * An existing account with the same lowercased name is overwritten, so callers check get
     * first.
     */
    synchronized Account create(String name) {
        Account created = new Account(key(name));
        created.displayName = name;
        created.created = System.currentTimeMillis();
        byName.put(created.name, created);
        return created;
    }

    synchronized int size() {
        return byName.size();
    }

    /** Удалить аккаунт. {@code true} — аккаунт существовал и удалён. */
    synchronized boolean remove(String name) {
        return byName.remove(key(name)) != null;
    }

    synchronized void load() throws IOException {
        // Clearing first means a missing file leaves the store empty.
        byName.clear();
        if (!Files.isRegularFile(file)) {
            return;
        }
        Base64.Decoder b64 = Base64.getDecoder();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty fields, so a line with an empty key list still
            // splits into 7 fields.
            String[] f = line.split("\t", -1);
            // The '#' header line that save writes is skipped here.
            if (f.length < 7 || line.startsWith("#")) {
                continue;
            }
            Account a = new Account(f[0]);
            a.displayName = f[1];
            a.salt = b64.decode(f[2]);
            a.hash = b64.decode(f[3]);
            a.iterations = Integer.parseInt(f[4]);
            // Splitting an empty field yields a single "", which isBlank filters out.
            for (String k : f[5].split(",")) {
                if (!k.isBlank()) {
                    a.keys.add(k);
                }
            }
            a.created = Long.parseLong(f[6]);
            byName.put(a.name, a);
        }
    }

    synchronized void save() throws IOException {
        Base64.Encoder b64 = Base64.getEncoder();
        StringBuilder sb = new StringBuilder("# Аккаунты Fenritec Auth. Пароли — только PBKDF2-хеши. Не публикуйте этот файл.\n");
        for (Account a : byName.values()) {
            sb.append(a.name).append('\t')
              .append(a.displayName).append('\t')
              .append(b64.encodeToString(a.salt)).append('\t')
              .append(b64.encodeToString(a.hash)).append('\t')
              .append(a.iterations).append('\t')
              .append(String.join(",", a.keys)).append('\t')
              .append(a.created).append('\n');
        }
        Files.createDirectories(file.getParent());
        // The text goes to a sibling .tmp file first, so the real file is replaced only once the
        // full text has been written.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, sb, StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** PBKDF2WithHmacSHA256, 256 бит. */
    static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            // A key length of 256 bits gives a 32-byte hash.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
