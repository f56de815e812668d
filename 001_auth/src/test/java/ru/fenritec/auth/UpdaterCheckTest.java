/*
 * Serves a version manifest from a local HTTP server and checks the join gate with
 * requireLatestModpack on. A client with no updater version is refused, and one with an older
 * modpack is told both versions. Once the manifest matches the client, the login screen opens.
 */
package ru.fenritec.auth;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterCheckTest {

    @Test
    void aClientWithoutTheUpdaterOrWithAnOldModpackIsRefused(@TempDir Path dir) throws Exception {
        // A one-element array lets the handler lambda read manifest text that the test changes
        // later.
        String[] manifest = {"version=2.0\n"};
        // Port 0 takes a free port, which is read back with getAddress to build the manifest URL.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/manifest.txt", exchange -> {
            byte[] body = manifest[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            Game game = new Game(dir, "requireLatestModpack=true",
                    "manifestUrl=http://127.0.0.1:" + site.getAddress().getPort() + "/manifest.txt");
            // Game sets this property on start, so clearing it here makes the client look as if it
            // was launched without the updater.
            System.clearProperty("fenritec.updater.version");
            Game.shows(game.run("join Steve"), "Steve: disconnected: Зайдите через сборку Fenritec — апдейтер не запускался.");

            System.setProperty("fenritec.updater.version", "1.6.14");
            System.setProperty("fenritec.modpack.version", "1.0");
            Game.shows(game.run("join Steve"),
                    "Steve: disconnected: Сборка устарела. У вас: 1.0, на сервере: 2.0. Перезапустите игру — она обновится сама.");
            // Манифест сменился после проверки сервера: перед отказом он перечитывается.
            manifest[0] = "version=1.0\n";
            Game.shows(game.run("join Steve"), "screen: Регистрация — Fenritec");
        } finally {
            site.stop(0);
        }
    }
}
