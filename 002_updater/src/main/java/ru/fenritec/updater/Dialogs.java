package ru.fenritec.updater;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/** Окна апдейтера во время запуска игры; без экрана — только журнал. */
final class Dialogs {
    private Dialogs() {}

    /**
     * Спрашивает набор модов (ModsDialog): true — с клиентскими, false — только серверные;
     * null — окно показать нельзя (тогда ставится полная сборка, вопрос будет в следующий раз).
     *
     * @throws Updater.Cancelled игрок закрыл окно крестиком
     */
    static Boolean askClientMods() {
        if (GraphicsEnvironment.isHeadless()) return null;
        Boolean answer;
        try {
            answer = ModsDialog.ask();
        } catch (Exception e) {
            Log.warn("Не удалось показать окно выбора модов: " + e);
            return null;
        }
        if (answer == null) throw new Updater.Cancelled();
        return answer;
    }

    /** Простое сообщение; если и его не показать — остаётся запись в журнале. */
    static void info(String title, String text) {
        try {
            JOptionPane.showMessageDialog(null, text, title, JOptionPane.INFORMATION_MESSAGE);
        } catch (Throwable t) {
            Log.info(title + ": " + text.replace('\n', ' '));
        }
    }
}
