package ru.fenritec.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.junit.jupiter.api.Test;

/**
 * Surefire runs in target/run, so config/fenritec/route.txt lands there. play.example never
 * resolves: the background check finds the primary down.
 */
class ServerRouteTest {

    @Test
    void savedRouteIsUsedUntilTheCheckFindsThePrimaryDown() throws Exception {
        Path saved = Path.of("config", "fenritec", "route.txt");
        Files.createDirectories(saved.getParent());
        Files.writeString(saved, "primary\n");

        ServerAddress primary = new ServerAddress("play.example", 25565);
        ServerAddress other = new ServerAddress("other.example", 25565);
        // Сохранён основной — адрес не меняется, а проверка уходит в фон.
        assertSame(primary, ServerRoute.route(primary));
        assertSame(other, ServerRoute.route(other));

        long deadline = System.currentTimeMillis() + 20_000;
        while (!Files.readString(saved).strip().equals("fallback") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Флаг выставляется раньше, чем пишется файл.
        assertEquals("fallback", Files.readString(saved).strip());

        ServerAddress routed = ServerRoute.route(new ServerAddress("PLAY.example", 25577));
        assertEquals("en.play.example", routed.getHost());
        assertEquals(25565, routed.getPort());
        assertSame(other, ServerRoute.route(other));
    }
}
