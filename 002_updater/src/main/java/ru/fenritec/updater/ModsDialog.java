/*
 * Shows a modal first-run window that asks which mod set to install and hands the choice back to
 * the caller. ask() runs show() on the Swing event thread and blocks the calling thread until the
 * dialog is gone. The two Option cards and the Continue button share the outer instance's selected
 * field: a card click sets it, and Continue turns it into result and disposes the dialog. Closing
 * the window any other way leaves result null, so callers get true, false or null.
 */
package ru.fenritec.updater;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Диалог первого запуска: выбор набора модов (серверные + клиентские
 * или только серверные).
 */
final class ModsDialog {
    /**
     * Outer width of the content. Cards and the wrapped note use W - 56, which is exactly the 28 +
     * 28 left and right border of the root panel.
     */
    private static final int W = 520;

    private final JDialog dialog;
    /**
     * Kept so the Continue handler can test selected by identity against this card.
     */
    private Option full;
    private Option selected;
    /**
     * Stays null unless Continue is pressed, which is how a window closed by its frame button is
     * reported.
     */
    private Boolean result;

    private ModsDialog() {
        dialog = new JDialog((Frame) null, "Fenritec — установка сборки", true);
    }

    /** @return true — серверные + клиентские, false — только серверные; null — окно закрыто крестиком */
    static Boolean ask() throws Exception {
        // A one-element array lets the lambda pass the value out, since a captured local must be
        // effectively final.
        Boolean[] out = new Boolean[1];
        Runnable show = () -> out[0] = new ModsDialog().show();
        // SwingUtilities.invokeAndWait throws when called from the event thread itself, so in that
        // case the dialog is shown directly.
        if (SwingUtilities.isEventDispatchThread()) show.run();
        else SwingUtilities.invokeAndWait(show);
        return out[0];
    }

    private Boolean show() {
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setContentPane(build());
        Installer.image("icon.png").ifPresent(icon -> dialog.setIconImages(Arrays.asList(
                Installer.scale(icon, 16, 16), Installer.scale(icon, 32, 32),
                Installer.scale(icon, 48, 48), Installer.scale(icon, 64, 64))));
        dialog.pack();
        dialog.setResizable(false);
        dialog.setAlwaysOnTop(true);
        dialog.setLocationRelativeTo(null);
        // A modal dialog's setVisible(true) does not return until the dialog is disposed, so
        // result already holds its final value on the next line.
        dialog.setVisible(true);
        return result;
    }

    private JComponent build() {
        JPanel c = new Installer.Backdrop();
        c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
        c.setBorder(BorderFactory.createEmptyBorder(26, 28, 22, 28));

        Installer.image("logo.png").ifPresent(logo -> {
            int logoW = 300;
            // Scales height to keep the aspect ratio, multiplying before dividing so integer
            // division loses little; a 600×200 logo gives 300 * 200 / 600 = 100.
            int logoH = logoW * logo.getHeight(null) / logo.getWidth(null);
            c.add(left(new Installer.ImageBox(Installer.scale(logo, logoW, logoH))));
        });
        c.add(Box.createVerticalStrut(10));
        Installer.Label ver = new Installer.Label("Первый запуск  ·  выбор модов",
                Installer.font(12.5f, false), Installer.TEXT_FAINT);
        ver.putClientProperty("center", Boolean.TRUE);
        c.add(left(ver));
        c.add(Box.createVerticalStrut(22));

        c.add(left(new Installer.Label("КАКИЕ МОДЫ УСТАНОВИТЬ",
                Installer.font(11f, true), Installer.TEXT_FAINT)));
        c.add(Box.createVerticalStrut(8));
        full = new Option("Серверные + клиентские",
                "РЕКОМЕНДУЕТСЯ",
                "Всё для игры на сервере и улучшения для вас",
                "Sodium, миникарта, динамический свет, модели мобов, анимации рук");
        Option serverOnly = new Option("Только серверные", null,
                "Минимум для игры на сервере Fenritec",
                "Если у вас свои моды на графику или карту");
        // The full set is preselected, so pressing Continue without touching a card returns true.
        selected = full;
        c.add(left(full));
        c.add(Box.createVerticalStrut(8));
        c.add(left(serverOnly));
        c.add(Box.createVerticalStrut(14));

        c.add(left(new Installer.Wrap("Серверные моды ставятся всегда — без них на сервер не зайти. "
                + "Выбор можно поменять потом в config/fenritec/updater/settings.properties "
                + "(строка client_mods).", Installer.font(12f, false), Installer.TEXT_FAINT, W - 56)));
        c.add(Box.createVerticalStrut(18));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        buttons.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        Installer.Button proceed = new Installer.Button("Продолжить", true);
        proceed.onClick(() -> {
            // The result is true only when the full card is the selected one; choosing the
            // server-only card gives false.
            result = selected == full;
            dialog.dispose();
        });
        buttons.add(proceed);
        c.add(left(buttons));
        return c;
    }

    /**
     * BoxLayout positions children by their alignmentX, so every child gets LEFT_ALIGNMENT to keep
     * the column aligned consistently.
     */
    private static <T extends JComponent> T left(T component) {
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        return component;
    }

    /**
     * Радиокарточка выбора. Клики и hover обрабатывает Installer.Clickable.
     */
    private final class Option extends Installer.Clickable {
        private final String title, badge, hint, detail;
        private final Font fTitle = Installer.font(14f, true);
        private final Font fBadge = Installer.font(9.5f, true);
        private final Font fHint = Installer.font(12f, false);
        private final Font fDetail = Installer.font(11f, false);

        Option(String title, String badge, String hint, String detail) {
            this.title = title;
            this.badge = badge;
            this.hint = hint;
            this.detail = detail;
            // Repainting the whole dialog, not just this card, also redraws the previously
            // selected card in its unselected state.
            onClick(() -> {
                selected = this;
                dialog.repaint();
            });
            // Preferred width matches the inner column. The unbounded maximum width lets BoxLayout
            // stretch the card across the column while its height stays fixed at 68.
            setPreferredSize(new Dimension(W - 56, 68));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        }

        @Override protected void paintComponent(Graphics graphics) {
            boolean on = selected == this;
            Graphics2D g = Installer.smooth(graphics);
            int w = getWidth();
            int h = getHeight();
            g.setColor(hover ? Installer.CARD_HOVER : Installer.CARD);
            g.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
            if (on) {
                g.setPaint(Installer.accent(w, h, false));
                g.setStroke(new BasicStroke(1.6f));
                // The selected outline is inset by one pixel with a smaller arc so the thicker 1.6
                // stroke stays inside the component bounds.
                g.drawRoundRect(1, 1, w - 3, h - 3, 13, 13);
            } else {
                g.setColor(Installer.LINE);
                g.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
            }
            // Радиокружок
            int cx = 16, cy = h / 2 - 9;
            // The 18-pixel radio circle is centred vertically: with h = 68, cy = 34 - 9 = 25. The
            // white 6-pixel dot at offset 6 sits in its middle.
            if (on) {
                g.setPaint(Installer.accent(18, 18, false));
                g.fillOval(cx, cy, 18, 18);
                g.setColor(Color.WHITE);
                g.fillOval(cx + 6, cy + 6, 6, 6);
            } else {
                g.setColor(new Color(255, 255, 255, 60));
                g.setStroke(new BasicStroke(1.4f));
                g.drawOval(cx, cy, 18, 18);
            }
            int x = 48;
            g.setFont(fTitle);
            g.setColor(Installer.TEXT);
            g.drawString(title, x, 24);
            if (badge != null) {
                // The badge starts 10 pixels after the title, measured with the title font while
                // that font is still set.
                int bx = x + g.getFontMetrics().stringWidth(title) + 10;
                g.setFont(fBadge);
                FontMetrics f = g.getFontMetrics();
                int bw = f.stringWidth(badge) + 12;
                // The pill is filled at 22% opacity. The composite is reset before the badge text
                // is drawn so the text stays opaque.
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.22f));
                g.setPaint(Installer.accent(bw, 16, false));
                g.fillRoundRect(bx, 11, bw, 16, 8, 8);
                g.setComposite(AlphaComposite.SrcOver);
                g.setColor(Installer.ACCENT_2.brighter());
                // The baseline centres the text in the 16-pixel pill starting at y = 11; for a
                // font height of 12 and ascent of 10, that is 11 + 2 + 10 = 23.
                g.drawString(badge, bx + 6, 11 + (16 - f.getHeight()) / 2 + f.getAscent());
            }
            g.setFont(fHint);
            g.setColor(Installer.TEXT_DIM);
            // The hint and detail lines get the width left after the 48-pixel text indent and a
            // 14-pixel right margin.
            g.drawString(Installer.fit(g, hint, w - x - 14), x, 42);
            g.setFont(fDetail);
            g.setColor(Installer.TEXT_FAINT);
            g.drawString(Installer.fit(g, detail, w - x - 14), x, 58);
            g.dispose();
        }
    }
}
