package ru.fenritec.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Определение лаунчеров игроков на сервере.
 *
 * <p>Клиент сообщает свой лаунчер пакетом {@link Hello}; сервер запоминает его для игрока
 * и рассылает всем клиентам с этим каналом таблицу {@link Table}.
 */
final class Launchers {

    /** Предельная длина идентификатора лаунчера. */
    static final int MAX_ID = 24;

    private static final int MAX_ENTRIES = 1024;

    private Launchers() {
    }

    /** "Я зашёл с лаунчера {@code id}". Сервер в ответ рассылает {@link Table}. */
    record Hello(String id) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Hello> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "launcher"));
        static final StreamCodec<FriendlyByteBuf, Hello> CODEC = StreamCodec.of(
                (buf, msg) -> buf.writeUtf(msg.id, MAX_ID),
                buf -> new Hello(buf.readUtf(MAX_ID)));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Один игрок и лаунчер, через который он зашёл. */
    record Entry(UUID player, String id) {
    }

    /**
     * Лаунчеры всех игроков онлайн разом. На клиенте её принимает {@link LauncherClient#onTable}.
     */
    record Table(List<Entry> entries) implements CustomPacketPayload {
        static final CustomPacketPayload.Type<Table> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath(FenritecAuth.MOD_ID, "launchers"));
        static final StreamCodec<FriendlyByteBuf, Table> CODEC = StreamCodec.of(
                (buf, msg) -> {
                    int count = Math.min(msg.entries.size(), MAX_ENTRIES);
                    buf.writeVarInt(count);
                    for (int i = 0; i < count; i++) {
                        Entry entry = msg.entries.get(i);
                        UUIDUtil.STREAM_CODEC.encode(buf, entry.player);
                        buf.writeUtf(entry.id, MAX_ID);
                    }
                },
                buf -> {
                    int count = buf.readVarInt();
                    if (count < 0 || count > MAX_ENTRIES) {
                        throw new IllegalArgumentException("launchers: " + count);
                    }
                    List<Entry> entries = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        entries.add(new Entry(UUIDUtil.STREAM_CODEC.decode(buf), buf.readUtf(MAX_ID)));
                    }
                    return new Table(entries);
                });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static final Map<UUID, String> BY_PLAYER = new ConcurrentHashMap<>();

    /**
     * Проверить присланный идентификатор: только a-z, 0-9 и '_', не длиннее {@link #MAX_ID};
     * иначе {@code "unknown"}.
     */
    static String clean(String id) {
        if (id == null || id.isEmpty() || id.length() > MAX_ID) {
            return "unknown";
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= '0' && c <= '9') && c != '_') {
                return "unknown";
            }
        }
        return id;
    }

    static void onHello(Hello msg, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            String id = clean(msg.id());
            if (BY_PLAYER.putIfAbsent(player.getUUID(), id) != null) {
                return; // лаунчер уже известен — повтор игнорируем
            }
            FenritecAuth.LOG.info("Лаунчер игрока {}: {}", player.getGameProfile().getName(), id);
            broadcast(player.server);
        }
    }

    /** Разослать всем актуальный список лаунчеров целиком. */
    static void broadcast(MinecraftServer server) {
        if (server == null) {
            return;
        }
        List<Entry> entries = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String id = BY_PLAYER.get(player.getUUID());
            if (id != null) {
                entries.add(new Entry(player.getUUID(), id));
            }
        }
        Table table = new Table(entries);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Шлём только клиентам, у которых есть этот канал.
            if (player.connection.hasChannel(Table.TYPE)) {
                PacketDistributor.sendToPlayer(player, table);
            }
        }
    }

    /** Не копить мёртвые записи: игрок вышел — запись о нём больше не нужна. */
    static final class Events {
        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
            if (e.getEntity() instanceof ServerPlayer p && BY_PLAYER.remove(p.getUUID()) != null) {
                MinecraftServer server = p.server; // рассылка — отдельной задачей на потоке сервера
                server.execute(() -> broadcast(server));
            }
        }
    }
}
