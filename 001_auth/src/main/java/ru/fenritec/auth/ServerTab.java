package ru.fenritec.auth;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Статистика для клиентского таба: TPS, MSPT и онлайн, раз в 20 тиков
 * всем игрокам, у которых есть канал {@link Payloads.TabStats}.
 */
final class ServerTab {

    /** Столько тиков помним — этим и меряем, сколько их проходит в секунду. */
    private static final int WINDOW = 100;

    private final long[] ticks = new long[WINDOW];
    private int count;

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post event) {
        long now = System.nanoTime();
        // This is a ring buffer: the timestamp of tick number count lands in slot (count - 1) %
        // WINDOW.
        ticks[count % WINDOW] = now;
        count++;

        // Рассылаем раз в 20 тиков.
        if (count % 20 != 0 || count < 2) {
            return;
        }

        MinecraftServer server = event.getServer();
        // TPS по времени между самым старым и последним тиком в окне.
        int ticksCovered = Math.min(count, WINDOW);
        long oldest = ticks[(count - ticksCovered) % WINDOW];
        float tps = (ticksCovered - 1) * 1_000_000_000f / Math.max(1, now - oldest);
        // Выше заданной частоты тиков TPS не показываем.
        tps = Math.min(tps, server.tickRateManager().tickrate());

        // Среднее время тика от самого сервера, в миллисекундах.
        float mspt = server.getAverageTickTimeNanos() / 1_000_000f;

        Payloads.TabStats stats = new Payloads.TabStats(
                tps, mspt, server.getPlayerCount(), server.getMaxPlayers());

        // Шлём только тем, чей клиент знает этот канал.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.connection.hasChannel(Payloads.TabStats.TYPE)) {
                PacketDistributor.sendToPlayer(player, stats);
            }
        }
    }
}
