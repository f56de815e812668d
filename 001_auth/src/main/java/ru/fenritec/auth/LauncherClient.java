package ru.fenritec.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import ru.fenritec.auth.client.LauncherDetect;
import ru.fenritec.auth.client.LauncherIcons;

/**
 * Клиентская сторона определения лаунчера: сообщает серверу, с какого лаунчера зашёл игрок,
 * и принимает от сервера таблицу лаунчеров для иконок.
 */
final class LauncherClient {

    private LauncherClient() {
    }

    static void init() {
        // Заранее определяем лаунчер, чтобы к входу на сервер он уже был известен.
        LauncherDetect.warmup();

        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> {
            LauncherIcons.clear();
            try {
                // Лаунчер шлём только серверу, у которого зарегистрирован наш канал.
                if (e.getPlayer().connection.hasChannel(Launchers.Hello.TYPE)) {
                    PacketDistributor.sendToServer(new Launchers.Hello(LauncherDetect.id()));
                }
            } catch (RuntimeException ex) {
                FenritecAuth.LOG.warn("Не удалось отправить серверу лаунчер", ex);
            }
        });
        // При выходе забываем иконки: сервер мог смениться.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> LauncherIcons.clear());
    }

    /** Таблица «игрок → лаунчер» от сервера; по ней рисуются иконки. */
    static void onTable(Launchers.Table msg, IPayloadContext ctx) {
        Map<UUID, String> table = new HashMap<>();
        for (Launchers.Entry entry : msg.entries()) {
            table.put(entry.player(), entry.id());
        }
        LauncherIcons.set(table);
    }
}
