package ru.fenritec.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Ключ устройства (HWID) для входа по ключу в Fenritec Auth.
 *
 * <p>Ключ Ed25519 выводится детерминированно из "железа" устройства через SHA-256 с фиксированной
 * солью: чтобы подделать вход, нужно не отсылать чужую строку, а подписать вызов ключом,
 * который делается из оборудования.
 *
 * <p>HWID собирается из идентификаторов, вшитых в железо и систему (UUID и данные материнской платы,
 * MachineGuid, machine-id). SHA-256 по идентификаторам скрывает их исходные значения в ключе.
 *
 * <p>Перед входом вызвать {@link #warmup()} — вычисление может занимать секунды, поэтому идёт
 * в фоновом потоке, а не в момент подписи ответа на challenge.
 */
final class DeviceKey {

    private static final String SALT = "fenritec-device-v1|";
    private static volatile CompletableFuture<KeyPair> pending;

    private DeviceKey() {
    }

    /**
     * Начать собирать HWID и вычислять ключ в фоновом потоке. Идемпотентно: повторный вызов
     * не запускает второй расчёт.
     */
    static void warmup() {
        if (pending == null) {
            synchronized (DeviceKey.class) {
                if (pending == null) {
                    pending = CompletableFuture.supplyAsync(() -> {
                        try {
                            return derive(hwid());
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        }
    }

    /** Пара ключей Ed25519 устройства. Ждёт готовности ключа не дольше 20 секунд. */
    static KeyPair get() throws Exception {
        warmup();
        return pending.get(20, TimeUnit.SECONDS);
    }

    /** Подпись данных ключом этого устройства. */
    static byte[] sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(get().getPrivate());
        s.update(data);
        return s.sign();
    }

    /** Проверка подписи Ed25519 по открытому ключу (формат X.509). */
    static boolean verify(byte[] publicKeyX509, byte[] data, byte[] signature) {
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKeyX509));
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    // ===== Идентификаторы железа =====

    static String hwid() throws IOException {
        List<String> parts = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            // Один вызов PowerShell собирает все идентификаторы сразу.
            for (String line : run("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "$p=Get-CimInstance Win32_ComputerSystemProduct; $b=Get-CimInstance Win32_BaseBoard; "
                            + "Write-Output $p.UUID; Write-Output $b.SerialNumber; Write-Output $b.Product").split("\r?\n")) {
                addIfReal(parts, line);
            }
            // Запасной путь, если CIM ничего не дал: MachineGuid из реестра через reg.exe.
            if (parts.isEmpty()) {
                for (String line : run("reg.exe", "query",
                        "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid").split("\r?\n")) {
                    if (line.contains("MachineGuid")) addIfReal(parts, line.substring(line.lastIndexOf(' ') + 1));
                }
            }
        } else if (os.contains("mac")) {
            for (String line : run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").split("\n")) {
                if (line.contains("IOPlatformUUID") || line.contains("IOPlatformSerialNumber")) {
                    addIfReal(parts, line.substring(line.indexOf('=') + 1).replace("\"", ""));
                }
            }
        } else {
            for (String path : List.of("/etc/machine-id", "/var/lib/dbus/machine-id",
                    "/sys/class/dmi/id/product_uuid")) {
                try {
                    addIfReal(parts, Files.readString(Path.of(path)));
                } catch (IOException ignored) {
                }
            }
        }
        if (parts.isEmpty()) {
            throw new IOException("не удалось определить HWID этого компьютера");
        }
        return String.join("|", parts);
    }

    private static void addIfReal(List<String> parts, String v) {
        String s = v == null ? "" : v.strip();
        String up = s.toUpperCase(Locale.ROOT);
        boolean junk = s.length() < 4 || up.contains("TO BE FILLED") || up.contains("DEFAULT STRING")
                || up.contains("NONE") || up.contains("NOT APPLICABLE") || up.contains("SYSTEM SERIAL")
                || up.matches("[0F\\-]+");
        if (!junk) {
            parts.add(s);
        }
    }

    static String run(String... command) throws IOException {
        // Поток ошибок отбрасываем: его строки не должны попасть в идентификаторы.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // Ввода от нас процесс не ждёт — явно закрываем stdin, чтобы он не ждал его.
            process.getOutputStream().close();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(15, TimeUnit.SECONDS); // верхняя граница на случай зависшего процесса
            return out;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            // Уборка даже на таймауте, чтобы не оставить живой процесс.
            process.destroy();
        }
    }

    // ===== Вывод: SHA-256(соль + HWID) -> 32 байта -> Ed25519 =====

    static KeyPair derive(String hwid) throws GeneralSecurityException {
        byte[] seed = MessageDigest.getInstance("SHA-256").digest((SALT + hwid).getBytes(StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        generator.initialize(NamedParameterSpec.ED25519, new SeededRandom(seed));
        return generator.generateKeyPair();
    }

    /** Псевдослучайный поток из байтов сида — чтобы keygen Ed25519 стал детерминированным по HWID. */
    private static final class SeededRandom extends SecureRandom {
        private final byte[] seed;
        private int pos;

        SeededRandom(byte[] seed) {
            this.seed = seed;
        }

        @Override
        public void nextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = seed[pos++ % seed.length];
            }
        }
    }
}
