/*
 * After login the server sends tab statistics on a 20-tick cycle. 19 ticks leave TabHud inactive,
 * and the 20th tick makes it active.
 */
package ru.fenritec.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.fenritec.auth.client.TabHud;

class TabStatsTest {

    @Test
    void statsReachTheClientEveryTwentyTicks(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        game.register("Steve", "secret1");
        game.run("tick 19");
        assertFalse(TabHud.active());
        game.run("tick 1");
        assertTrue(TabHud.active());
    }
}
