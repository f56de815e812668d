package ru.fenritec.updater;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Сервис на ранней фазе модлаунчера: обновляет клиентскую сборку до загрузки модов.
 */
public final class UpdaterService implements ITransformationService {
    @Override
    public String name() {
        return "fenritec_updater";
    }

    @Override
    public void initialize(IEnvironment environment) {
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> arguments) {
        try {
            // Without a GAMEDIR property, the empty path resolves to the current working
            // directory.
            Path gameDir = environment.getProperty(IEnvironment.Keys.GAMEDIR.get())
                    .orElse(Path.of(""))
                    .toAbsolutePath()
                    .normalize();
            // На стороне сервера клиентскую сборку не обновляем;
            // fenritec.updater.force включает обновление и здесь.
            if (!Boolean.getBoolean("fenritec.updater.force") && isServer(environment, gameDir)) {
                Log.info("Это сервер — обновление клиентской сборки пропущено");
                return;
            }
            if (update(gameDir)) {
                restart();
            }
        } catch (Updater.Cancelled cancel) {
            // Закрытие окна выбора модов — не ошибка: просто закрываем игру.
            Log.info("Окно выбора модов закрыто — закрываю игру");
            // Exit status 0 means closing the mod window ends the process normally instead of
            // letting the game start.
            System.exit(0);
        } catch (Throwable t) {
            // Обновление не критично: при сбое запускаем игру как есть.
            Log.error("Обновление сборки не удалось", t);
        }
    }

    /**
     * Одна попытка обновления через новый {@link Updater}: под управлением лаунчера
     * ({@code fenritec.launcher.managed}) — {@link Updater#runManaged()}, иначе
     * {@link Updater#run()}. Возвращает true, если после обновления нужен полный
     * перезапуск игры.
     */
    static boolean update(Path gameDir) throws IOException {
        Updater updater = new Updater(gameDir);
        try {
            if (Boolean.getBoolean("fenritec.launcher.managed")) {
                updater.runManaged();
            } else {
                updater.run();
            }
        } finally {
            // Версии публикуем всегда, даже при отмене или ошибке.
            publishVersions(gameDir);
        }
        // This is read only when run or runManaged returns. If they throw, versions are still
        // published, the exception propagates and no restart happens.
        return updater.needRestart();
    }

    /**
     * Показывает окно перезапуска (а если его показать не удалось — простое
     * сообщение) и завершает процесс.
     */
    private static void restart() {
        Log.info("Сборка обновлена — нужен перезапуск, закрываю игру");
        try {
            // Сглаживание шрифтов включаем до создания окна.
            System.setProperty("awt.useSystemAAFontSettings", "on");
            System.setProperty("swing.aatext", "true");
            RestartDialog.show();
        } catch (Throwable t) {
            Log.warn("Не удалось показать окно перезапуска: " + t);
            Dialogs.info("Fenritec",
                    "Сборка обновлена. Часть модов заработает только после перезапуска —\nигра закроется, запустите её снова.");
        }
        // The process exits whether or not either message could be shown, so the game never
        // continues after an update that needs a restart.
        System.exit(0);
    }

    /**
     * Сообщает версии через системные свойства:
     * <ul>
     *   <li>{@code fenritec.updater.version} — версия самого обновлятора; задаётся
     *       всегда</li>
     *   <li>{@code fenritec.modpack.version} — версия установленной сборки;
     *       не задаётся, если {@code version.txt} ещё не появился</li>
     * </ul>
     */
    private static void publishVersions(Path gameDir) {
        System.setProperty("fenritec.updater.version", Updater.VERSION);
        try {
            Path version = Home.of(gameDir).resolve("version.txt");
            if (Files.isRegularFile(version)) {
                // Strip removes the trailing newline and spaces from the file's contents.
                System.setProperty("fenritec.modpack.version", Files.readString(version).strip());
            }
        } catch (Exception e) {
            // Ошибка чтения версии не должна мешать запуску.
        }
    }

    /**
     * Сервер ли это. Основной сигнал — целевая подсистема ModLauncher. Запасной —
     * main-класс в {@code sun.java.command} ({@code forgeserver}/{@code neoforgeserver}
     * или {@code forgeclient}). В крайнем случае — наличие {@code server.properties}
     * в папке игры.
     */
    static boolean isServer(IEnvironment environment, Path gameDir) {
        String target = environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get())
                .orElse("")
                .toLowerCase(Locale.ROOT);
        if (!target.isEmpty()) {
            // Any non-empty launch target without "client" counts as a server. Only an empty
            // target falls through to the command-line checks.
            return !target.contains("client");
        }
        String command = System.getProperty("sun.java.command", "").toLowerCase(Locale.ROOT);
        if (command.contains("forgeserver") || command.contains("neoforgeserver")) {
            return true;
        }
        if (command.contains("forgeclient")) {
            return false;
        }
        // This is reached only when neither the launch target nor the main class decides. A game
        // folder containing server.properties is then treated as a server.
        return Files.isRegularFile(gameDir.resolve("server.properties"));
    }

    @Override
    public List<? extends ITransformer<?>> transformers() {
        // There are no transformers, because the service is used only for the work done in onLoad.
        return List.of();
    }
}
