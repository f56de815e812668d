package ru.fenritec.updater;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Отдельный процесс замены jar: ждёт завершения процесса с PID args[0],
 * затем перемещает args[1] на место args[2] (до 30 попыток с паузой в секунду).
 */
public final class SelfReplace {
    private SelfReplace() {}

    public static void main(String[] args) throws Exception {
        // Arguments are PID, staged file, target; a missing or non-numeric argument ends with an
        // exception.
        long parent = Long.parseLong(args[0]);
        Path staged = Path.of(args[1]);
        Path target = Path.of(args[2]);
        // Ждём завершения родительского процесса, но не дольше 10 минут
        ProcessHandle.of(parent).ifPresent(p -> {
            try {
                p.onExit().get(10, TimeUnit.MINUTES);
            } catch (Exception ignored) {
            }
        });
        // Файл может быть ещё занят — повторяем попытки
        for (int attempt = 0; attempt < 30; attempt++) {
            try {
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Заменён " + target);
                return;
            } catch (Exception e) {
                // With 30 attempts this gives up after about 30 seconds.
                Thread.sleep(1000);
            }
        }
        // Failure is only printed; the exit status does not change.
        System.out.println("Не удалось заменить " + target);
    }
}
