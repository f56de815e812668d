/*
 * Decides whether a connection to one of the primary hosts should go to the fallback host instead,
 * based on a background status ping. probe() loads the saved verdict once and starts at most one
 * daemon check at a time, no sooner than a minute after the last one finished. check() pings,
 * stores the verdict in memory and on disk, and records the finish time. route() rewrites only
 * primary-host addresses. It waits briefly for a running check only when no verdict exists yet.
 */
package ru.fenritec.auth.client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * «Если основной адрес не отвечает — идём на запасной».
 *
 * Проверяем не просто TCP-соединение, а пингуем сервер по протоколу
 * Minecraft: ответ статуса доказывает, что отвечает именно игровой сервер.
 *
 * Результат проверки запоминается в config/fenritec/route.txt — следующий
 * старт берёт его сразу.
 */
public final class ServerRoute {

    private static final Logger LOG = LoggerFactory.getLogger("FenritecAuth");

    /**
     * Compared against the lowercased host, so a different letter case still matches.
     */
    private static final Set<String> PRIMARY_HOSTS = Set.of("play.example", "mc.play.example");
    private static final String FALLBACK_HOST = "en.play.example";
    private static final int FALLBACK_PORT = 25565;
    private static final int TIMEOUT_MS = 5000;
    /** как часто перепроверять основной адрес (для возврата после падения) */
    private static final long RECHECK_MS = 60_000;

    /**
     * A relative path, resolved against the working directory. It holds a single word, "primary"
     * or "fallback".
     */
    private static final Path SAVED = Path.of("config", "fenritec", "route.txt");

    /** null — ещё не спрашивали (или ничего не сохранено) */
    private static volatile Boolean primaryOk;
    /**
     * Starts at 0, so the first probe() always passes the one-minute guard. It is set when a check
     * ends, not when it starts.
     */
    private static volatile long checkedAt;
    /**
     * Non-null while a check thread runs. probe() is synchronized and checks this first, so two
     * checks never overlap.
     */
    private static volatile Thread running;

    private ServerRoute() {
    }

    /**
     * Запустить проверку в фоне, если она не идёт и с прошлой прошла минута.
     */
    public static synchronized void probe() {
        // Reloaded from disk on each call for as long as there is no verdict, including when the
        // file is missing or unreadable.
        if (primaryOk == null) {
            primaryOk = loadSaved();
        }
        if (running != null || System.currentTimeMillis() - checkedAt < RECHECK_MS) {
            return;
        }
        Thread thread = new Thread(ServerRoute::check, "fenritec-route");
        // Daemon, so a slow ping never keeps the JVM from exiting.
        thread.setDaemon(true);
        running = thread;
        thread.start();
    }

    /**
     * Подменить основной адрес на запасной, если основной не отвечает. Если
     * результата ещё нет, а проверка идёт — дождёмся её (чуть дольше таймаута
     * пинга).
     */
    public static ServerAddress route(ServerAddress address) {
        // Null addresses and any host outside the set pass through unchanged.
        if (address == null || !PRIMARY_HOSTS.contains(address.getHost().toLowerCase(Locale.ROOT))) {
            return address;
        }
        Thread check = running;
        // Waits at most 6000 ms, one second past the ping timeout, and only when neither the file
        // nor a finished check has given a verdict.
        if (check != null && primaryOk == null) {
            try {
                check.join(TIMEOUT_MS + 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Only a confirmed FALSE redirects, so an unknown state counts as up. The value is read
        // before probe() and is not affected by a check probe() starts.
        boolean down = Boolean.FALSE.equals(primaryOk);
        probe(); // при необходимости обновить флаг в фоне
        if (!down) {
            return address;
        }
        LOG.info("play.example не отвечает — подключаюсь через {}", FALLBACK_HOST);
        return new ServerAddress(FALLBACK_HOST, FALLBACK_PORT);
    }

    private static void check() {
        try {
            boolean ok;
            try {
                // Always pings the first primary host on the default port, whatever address was
                // requested. A RuntimeException counts as down.
                ok = statusPing(ServerAddress.parseString("play.example"));
            } catch (RuntimeException e) {
                ok = false;
            }
            primaryOk = ok;
            save(ok);
            LOG.info("Проверка play.example: {}", ok ? "отвечает" : "не отвечает, будет использован " + FALLBACK_HOST);
        } catch (Throwable e) {
            LOG.warn("Проверка play.example не удалась", e);
        } finally {
            // Runs even after an Error. This lets probe() start a new check, and it delays the
            // next one by a minute.
            checkedAt = System.currentTimeMillis();
            running = null;
        }
    }

    /**
     * Handshake + status request без Netty: пакет = VarInt длина + VarInt id +
     * данные, строки — VarInt длина + байты, порт — короткий BE. Нам хватает
     * самого факта ответа.
     */
    private static boolean statusPing(ServerAddress address) {
        Optional<ResolvedServerAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(address);
        if (resolved.isEmpty()) {
            return false;
        }
        try (Socket socket = new Socket()) {
            // Each timeout covers a separate step: the connect, and then each blocking read.
            socket.connect(resolved.get().asInetSocketAddress(), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(buffer);
            byte[] host = address.getHost().getBytes(StandardCharsets.UTF_8);
            // Handshake body example: with the 12-byte host, this is 1 byte of id, 2 bytes for 767
            // (0xFF 0x05), 1 length byte, 12 host bytes, 2 port bytes and 1 state byte, 19 bytes
            // in all.
            writeVarInt(data, 0x00);     // packet id
            writeVarInt(data, 767);      // protocol version
            writeVarInt(data, host.length);
            data.write(host);
            data.writeShort(address.getPort());
            writeVarInt(data, 1);        // next state: status

            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(packet);
            // Length prefix for that body: 19 fits in one VarInt byte.
            writeVarInt(out, buffer.size());
            out.write(buffer.toByteArray());
            // A second, separate frame: length 1, then packet id 0.
            out.write(new byte[]{0x01, 0x00}); // status request
            socket.getOutputStream().write(packet.toByteArray());
            socket.getOutputStream().flush();

            InputStream in = socket.getInputStream();
            int length = readVarInt(in);
            int read = 0;
            // Reads at most 64 bytes, since only a reply's existence matters. A declared length of
            // 0 skips the loop and yields false.
            byte[] response = new byte[Math.min(length, 64)];
            while (read < response.length) {
                int got = in.read(response, read, response.length - read);
                if (got < 0) {
                    return false;
                }
                read += got;
            }
            return length > 0; // ответ пришёл — игровой сервер отвечает
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Seven bits per byte, lowest first, with the high bit meaning "more follows". 767 encodes
        // as 0xFF, 0x05. The unsigned shift lets negative values end after five bytes.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(InputStream in) throws IOException {
        int result = 0;
        // A 32-bit value needs at most five groups of seven bits, so a sixth byte is rejected.
        for (int i = 0; i < 5; i++) {
            int next = in.read();
            if (next < 0) {
                throw new IOException("конец потока");
            }
            result |= (next & 0x7F) << (7 * i);
            if ((next & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("слишком длинный varint");
    }

    private static Boolean loadSaved() {
        try {
            if (!Files.isRegularFile(SAVED)) {
                return null;
            }
            String word = Files.readString(SAVED, StandardCharsets.UTF_8).strip();
            // Anything other than the two known words, after trimming, is treated as no verdict.
            return word.equals("primary") ? Boolean.TRUE : word.equals("fallback") ? Boolean.FALSE : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void save(boolean ok) {
        try {
            Files.createDirectories(SAVED.getParent());
            // The trailing newline is removed by strip() in loadSaved().
            Files.writeString(SAVED, ok ? "primary\n" : "fallback\n", StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Не удалось сохранить {}: {}", SAVED, e.toString());
        }
    }
}
