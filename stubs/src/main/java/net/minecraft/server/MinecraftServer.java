// Stand-in for Minecraft's MinecraftServer: the server folder, the player list, the task queue of
// the server thread (drained by the host) and the tick, timed for the average tick time.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path serverDirectory;
    private final boolean dedicated;
    private final PlayerList playerList;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** Durations of the last 100 ticks, in nanoseconds. */
    private final long[] tickTimesNanos = new long[100];
    private int tickCount;

    public MinecraftServer(Path serverDirectory, int maxPlayers, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.dedicated = dedicated;
        this.playerList = new PlayerList(this, maxPlayers);
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    /** Queues the task for the server thread; any thread may call this. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling thread, which is the server thread. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One tick: the queued tasks, then ServerTickEvent.Post; its duration counts towards the average. */
    public void tickServer() {
        long start = System.nanoTime();
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        tickTimesNanos[tickCount++ % tickTimesNanos.length] = System.nanoTime() - start;
    }

    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimesNanos.length);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += tickTimesNanos[i];
        }
        return n == 0 ? 0 : sum / n;
    }
}
