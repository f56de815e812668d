package ru.fenritec.auth.client;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;

/**
 * Discord Rich Presence для FENRITEC.
 * <p>
 * Говорит напрямую с запущенным приложением Discord по IPC Named Pipe
 * ({@code \\.\pipe\discord-ipc-N}, N от 0 до 9) — кадровым протоколом с JSON внутри.
 * Работает только под Windows.
 * <p>
 * Отключается системным свойством {@code fenritec.discord=false} или наличием файла
 * {@code config/fenritec/discord-off} в папке игры.
 */
public final class DiscordPresence {
    /** Идентификатор приложения Discord. */
    private static final String CLIENT_ID = "YOUR_DISCORD_CLIENT_ID";
    /** Ключ ассета большого изображения. */
    private static final String LARGE_IMAGE = "client";

    /**
     * Poll every 5 s while things work, and wait 20 s after a failure before reconnecting.
     */
    private static final long POLL_MS = 5000L;
    private static final long RECONNECT_MS = 20000L;

    /**
     * Each frame is the opcode and the payload length as little-endian 32-bit ints, followed by
     * UTF-8 JSON.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    /**
     * Unsynchronized state, read and written by the loop thread.
     */
    private static RandomAccessFile pipe;
    private static String lastActivity;
    /**
     * Epoch seconds fixed at class load, so the elapsed timer in Discord does not restart on
     * reconnect.
     */
    private static final long STARTED = System.currentTimeMillis() / 1000L;

    private DiscordPresence() {}

    public static void start() {
        if ("false".equalsIgnoreCase(System.getProperty("fenritec.discord"))) return; // отключено свойством
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return;
        Thread t = new Thread(DiscordPresence::loop, "fenritec-discord");
        t.setDaemon(true);
        t.start();
    }

    private static void loop() {
        for (;;) {
            long sleep = POLL_MS;
            try {
                if (!turnedOff()) {
                    if (pipe == null) {
                        connect();
                        lastActivity = null; // новый канал — заново отправить активность
                    }
                    String activity = activity();
                    // Sends only on change, so polls with an unchanged state cause no IPC traffic.
                    if (activity != null && !activity.equals(lastActivity)) {
                        send(OP_FRAME, "{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + ProcessHandle.current().pid()
                                + ",\"activity\":" + activity + "},\"nonce\":\"" + System.nanoTime() + "\"}");
                        readReply(); // прочитать ответ и заметить закрытие
                        lastActivity = activity;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                close();            // Discord закрыт или канал оборвался
                sleep = RECONNECT_MS;
            }
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                close();
                return;
            }
        }
    }

    /** Выключено ли присутствие файлом-флагом {@code config/fenritec/discord-off}. */
    private static boolean turnedOff() {
        Minecraft mc = Minecraft.getInstance();
        // Checked on every poll, so the flag file takes effect without a restart. While off,
        // nothing is sent and an open pipe is left open.
        return mc != null && Files.exists(mc.gameDirectory.toPath().resolve("config/fenritec/discord-off"));
    }

    /**
     * Номер канала Discord заранее неизвестен: перебирает каналы 0..9 и остаётся
     * на первом, ответившем на рукопожатие.
     */
    private static void connect() throws IOException {
        IOException last = null;
        for (int i = 0; i < 10; i++) {
            try {
                pipe = new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw");
                send(OP_HANDSHAKE, "{\"v\":1,\"client_id\":\"" + CLIENT_ID + "\"}");
                readReply(); // кадр READY; бросает исключение, если Discord закрыл соединение
                return;
            } catch (IOException e) {
                // A failed index is closed and the next one tried. last is non-null after the
                // loop, because every pass either returns or sets it.
                close();
                last = e;
            }
        }
        throw Objects.requireNonNull(last);
    }

    private static void close() {
        if (pipe != null) {
            try { pipe.close(); } catch (IOException ignored) {}
        }
        pipe = null;
    }

    private static void send(int op, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The header length counts payload bytes, not characters.
        ByteBuffer buf = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(data.length).put(data);
        pipe.write(buf.array());
    }

    /** Прочитать ответ; на PING отвечает PONG и читает дальше (не больше 4 кадров). */
    private static void readReply() throws IOException {
        // At most four frames. If all four are PINGs, it returns without a regular reply.
        for (int i = 0; i < 4; i++) {
            byte[] header = new byte[8];
            pipe.readFully(header);
            ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int op = buf.getInt();
            int len = buf.getInt();
            // A negative length or one over 1 << 20 = 1,048,576 bytes is treated as a broken
            // stream rather than allocated.
            if (len < 0 || len > 1 << 20) throw new IOException("Странный ответ Discord: " + len);
            byte[] payload = new byte[len];
            pipe.readFully(payload);
            String reply = new String(payload, StandardCharsets.UTF_8);
            if (op == OP_CLOSE) throw new IOException("Discord закрыл соединение");
            if (op != OP_PING) return; // обычный ответ
            // PONG echoes the PING payload.
            send(OP_PONG, reply); // поддержка жизни соединения
        }
    }

    /**
     * Собрать JSON активности по текущему состоянию игры. Возвращает {@code null},
     * если клиент ещё не создан.
     */
    private static String activity() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null; // клиент ещё не создан
        String state = mc.level == null
                ? "Главное меню"
                : mc.hasSingleplayerServer() ? "Одиночная игра" : "Играет на сервере";
        StringBuilder sb = new StringBuilder()
                .append("{\"state\":\"").append(state).append('"')
                .append(",\"timestamps\":{\"start\":").append(STARTED).append('}')
                .append(",\"assets\":{\"large_image\":\"").append(LARGE_IMAGE)
                .append("\",\"large_text\":\"Lumorrix\"");
        String nick = mc.getUser().getName();
        // \w allows only letters, digits and underscore, so the nick cannot break the hand-built
        // JSON string. The state strings are constants and need no escaping.
        if (nick != null && nick.matches("\\w{3,16}")) { // только корректный никнейм Minecraft
            sb.append(",\"small_image\":\"https://mc-heads.net/avatar/").append(nick)
                    .append("/64\",\"small_text\":\"").append(nick).append('"');
        }
        return sb.append("}}").toString();
    }
}
