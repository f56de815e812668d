/*
 * Shows a modal notice after an update saying the game must be restarted, with a single button.
 * show() blocks the caller until the notice is dismissed, running showNow on the event thread
 * directly or through invokeAndWait. Nothing is returned: the button and the window's close
 * control both just dispose the dialog.
 */
package ru.fenritec.updater;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Диалог после обновления сборки: сообщает, что игру нужно перезапустить.
 */
final class RestartDialog {
    private static final int W = 460;

    private RestartDialog() {}

    static void show() throws Exception {
        Runnable show = RestartDialog::showNow;
        // invokeAndWait throws when called from the event thread, so the dialog is shown directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) show.run();
        else SwingUtilities.invokeAndWait(show);
    }

    private static void showNow() {
        JDialog dialog = new JDialog((Frame) null, "Fenritec", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new Installer.Backdrop();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(BorderFactory.createEmptyBorder(24, 28, 20, 28));

        Installer.image("logo.png").ifPresent(logo -> {
            int logoW = 220;
            // The height keeps the logo's aspect ratio at 220 pixels wide; a 440×110 logo gives
            // 220 * 110 / 440 = 55.
            int logoH = logoW * logo.getHeight(null) / logo.getWidth(null);
            root.add(left(new Installer.ImageBox(Installer.scale(logo, logoW, logoH))));
        });
        root.add(Box.createVerticalStrut(18));

        root.add(left(new Installer.Label("Сборка обновлена", Installer.font(17f, true), Installer.TEXT)));
        root.add(Box.createVerticalStrut(8));
        // The wrap width W - 56 equals the width inside the 28-pixel left and right borders.
        root.add(left(new Installer.Wrap(
            "Часть новых модов заработает только после перезапуска. Игра сейчас закроется — запустите её снова.",
            Installer.font(13f, false), Installer.TEXT_DIM, W - 56)));
        root.add(Box.createVerticalStrut(18));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        Installer.Button close = new Installer.Button("Закрыть игру", true);
        // The button only disposes the dialog; any shutdown of the game happens in the caller
        // after show() returns.
        close.onClick(dialog::dispose);
        buttons.add(close);
        root.add(left(buttons));

        dialog.setContentPane(root);
        Installer.image("icon.png").ifPresent(icon -> dialog.setIconImages(Arrays.asList(
            Installer.scale(icon, 16, 16), Installer.scale(icon, 32, 32),
            Installer.scale(icon, 48, 48), Installer.scale(icon, 64, 64))));
        dialog.pack();
        dialog.setResizable(false);
        dialog.setAlwaysOnTop(true);
        dialog.setLocationRelativeTo(null);
        // Because the dialog is modal, this call and show() return only after the dialog is
        // disposed.
        dialog.setVisible(true);
    }

    private static <T extends JComponent> T left(T component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }
}
