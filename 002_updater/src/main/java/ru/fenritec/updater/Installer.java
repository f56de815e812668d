/*
 * Shows a Swing window where the user picks a detected launcher or a custom game folder, chooses a
 * RAM amount and can opt to pre-download the pack. It then runs Install.install and, if the toggle
 * is on, Updater on a daemon worker thread. The selection state (selected, ramGb, busy) is kept in
 * fields of the outer instance, and the inner Choice and Pill classes read those fields while
 * painting. Because of that, every state change is followed by repainting the affected components.
 * While busy is true, select, selectRam and the custom-folder click return early. The worker
 * reports to the window through log(), through SwingUtilities.invokeLater and through the static
 * Progress.listener, which it sets before running Updater and clears afterwards. With the
 * arguments "--update <dir>", the window is skipped and Updater runs headlessly.
 */
package ru.fenritec.updater;

import com.sun.management.OperatingSystemMXBean;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Graphical installer with a dark skin and a soft purple glow:
 * a centered logo, a list of launchers it found on this PC, a RAM choice and an
 * option to pre-download the modpack. The actual work happens in {@link Install} and, when ticked,
 * in-process via {@link Updater} — so the first launch is fast.
 */
final class Installer {

    // ── Palette ─────────────────────────────────────────────────────────────────────────────────
    static final Color APP_BG     = new Color(0x0A0A10);  // base background
    static final Color CARD       = new Color(0x191922);  // rows / panels
    static final Color CARD_HOVER = new Color(0x22222D);
    static final Color INPUT      = new Color(0x171720);  // sunken fields
    static final Color TRACK      = new Color(0x25252F);  // progress track, toggle off
    /**
     * White at alpha 26 of 255, so outlines drawn with it only slightly lighten the card beneath.
     */
    static final Color LINE       = new Color(255, 255, 255, 26);
    static final Color TEXT       = new Color(0xF4F4F5);
    static final Color TEXT_DIM   = new Color(0xA1A1AA);
    static final Color TEXT_FAINT = new Color(0x71717A);
    static final Color ACCENT_1   = new Color(0x2A7BFF);  // accent gradient, start
    static final Color ACCENT_2   = new Color(0xB514E0);  // accent gradient, end
    static final Color ACCENT_H1  = new Color(0x5B9BFF);  // hover, a touch brighter
    static final Color ACCENT_H2  = new Color(0xD946EF);
    static final Color OK         = new Color(0x34D399);
    static final Color DANGER     = new Color(0xEF4444);

    static final int WIN_W = 520;

    /**
     * Detection runs once, when the Installer is constructed, so the list reflects the launchers
     * present at that moment.
     */
    private final List<Install.Launcher> launchers = Install.detect();
    /**
     * Holds every launcher row, with the custom row added last. Each row's look depends on the
     * shared selected and busy fields, so these rows are repainted together.
     */
    private final List<Choice> choices = new ArrayList<>();
    /**
     * Kept so selectRam and setBusy can repaint each pill. A pill's highlight is derived from
     * ramGb, not stored in the pill.
     */
    private final List<Pill> ramPills = new ArrayList<>();
    private final Toggle predownload = new Toggle("Сразу скачать сборку (~540 МБ)",
            "чтобы первый запуск игры был быстрым");
    private final Bar bar = new Bar();
    private final Label status = new Label(" ", font(12.5f, false), TEXT_DIM);
    private final Button install = new Button("Установить", true);
    private final Button close = new Button("Закрыть", false);
    /**
     * Collects every line passed to log(), so the error dialog can show the last six of them.
     */
    private final StringBuilder log = new StringBuilder();

    private final JPanel progressBox = new JPanel();
    /**
     * Null until select runs. With no detected launchers it stays null until a custom folder is
     * chosen, which is why start returns early on null.
     */
    private Choice selected;
    private int ramGb;
    /**
     * Set by setBusy(true) in start and cleared by the worker's completion callback on the event
     * thread.
     */
    private boolean busy;
    private JFrame frame;

    /** Entry point: opens the installer window, or runs a headless update with {@code --update <dir>}. */
    public static void main(String[] args) throws Exception {
        // Headless mode: run the updater on the given game folder and exit with 0 only when it succeeded.
        if (args.length == 2 && args[0].equals("--update")) {
            // The argument is made absolute and normalized first, so a relative path resolves
            // against the current working directory.
            Updater u = new Updater(Path.of(args[1]).toAbsolutePath().normalize());
            u.run();
            // Exit status 0 only when Updater.ok() is true after run, otherwise 1.
            System.exit(u.ok() ? 0 : 1);
            return;
        }

        // If the system look and feel cannot be set, Swing keeps its default one.
        try {
            // System-native look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // fall back to the default look and feel
        }
        // These antialiasing properties are set before any component is created on the event
        // thread below.
        System.setProperty("awt.useSystemAAFontSettings", "on");
        System.setProperty("swing.aatext", "true");
        // The whole UI is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new Installer().show());
    }

    private void show() {
        frame = new JFrame("Fenritec — установка сборки");
        // Closing the window exits the JVM, which also ends a running install worker.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setContentPane(buildContent());
        // Four icon sizes are offered so the platform can pick the closest one. When icon.png
        // cannot be loaded, image returns empty and the default icon stays.
        image("icon.png").ifPresent(src -> frame.setIconImages(Arrays.asList(
                scale(src, 16, 16), scale(src, 32, 32), scale(src, 48, 48), scale(src, 64, 64))));
        frame.getContentPane().setBackground(APP_BG);
        // pack sizes the frame from preferred sizes, which is why every custom component sets or
        // computes one.
        frame.pack();
        frame.setResizable(false);
        // A null argument centers the window on the screen.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    // ── Layout ───────────────────────────────────────────────────────────────────────────────────

    JComponent buildContent() {
        JPanel root = new Backdrop();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        // Padding: 26 px top, 28 px sides, 22 px bottom.
        root.setBorder(BorderFactory.createEmptyBorder(26, 28, 22, 28));

        // ── Header: logo + subtitle ─────────────────────────────────────────────────────────────
        image("logo.png").ifPresent(logo -> {
            final int w = 340;
            // The height keeps the aspect ratio. For example, a 1000×250 logo becomes 340×85,
            // since 340·250/1000 = 85 with integer division.
            int h = w * logo.getHeight(null) / logo.getWidth(null);
            root.add(center(new ImageBox(scale(logo, w, h))));
        });
        root.add(Box.createVerticalStrut(10));
        root.add(center(new Label(
                "Установщик сборки  ·  Minecraft 1.21.1  ·  NeoForge 21.1.265", font(12.5f, false), TEXT_FAINT)));
        root.add(Box.createVerticalStrut(22));

        // ── Launcher list ───────────────────────────────────────────────────────────────────────
        root.add(left(new Label("КУДА УСТАНОВИТЬ", font(11f, true), TEXT_FAINT)));
        root.add(Box.createVerticalStrut(8));
        // With no launcher found, a note explains the manual route, and further down the install
        // button and the toggle start disabled.
        if (launchers.isEmpty()) {
            root.add(left(new Note("Не нашёл ни одного знакомого лаунчера.",
                    "Выберите папку игры вручную или положите этот файл в папку mods инстанса с NeoForge 21.1.265 (Minecraft 1.21.1).")));
            root.add(Box.createVerticalStrut(8));
        }
        for (Install.Launcher launcher : launchers) {
            Choice row = new Choice(launcher);
            choices.add(row);
            root.add(left(row));
            root.add(Box.createVerticalStrut(8));
        }
        // The custom row starts with a null dir, which Choice paints as a prompt to pick a folder.
        Choice custom = new Choice(new Install.Launcher(Install.Kind.CUSTOM, "Своя папка", null,
                "Положит апдейтер и сборку в выбранную папку игры"));
        // Replaces the select(this) action registered by Choice's constructor, since onClick keeps
        // only the last action.
        custom.onClick(() -> {
            if (busy) return;
            // The chooser opens on the first click (no dir yet) or when this row is already
            // selected. A click coming from another row, once a folder exists, only selects it.
            if (selected == custom || custom.launcher.dir() == null) pickFolder(custom);
            // If the chooser is cancelled and no folder was ever set, the row stays unselected. A
            // cancelled re-pick keeps the old folder.
            if (custom.launcher.dir() != null) select(custom);
        });
        choices.add(custom);
        root.add(left(custom));
        root.add(Box.createVerticalStrut(8));
        // The two struts together leave 18 px below the custom row.
        root.add(Box.createVerticalStrut(10));

        // ── RAM ─────────────────────────────────────────────────────────────────────────────────
        root.add(left(new Label("ПАМЯТЬ ДЛЯ ИГРЫ", font(11f, true), TEXT_FAINT)));
        root.add(Box.createVerticalStrut(8));
        JPanel pills = row(FlowLayout.LEFT, 6);
        final int def = defaultRam();
        final int safeMax = maxRam();
        // The pill values are fixed, and the 4, 6 or 8 returned by defaultRam always matches one
        // of them.
        for (int gb : new int[]{4, 6, 8, 10, 12, 16}) {
            Pill p = new Pill(gb);
            // Anything above what this machine can reasonably spare is disabled (4 GB always stays).
            if (gb > safeMax && gb != 4) {
                p.setEnabled(false);
                // Only a tooltip. Clicks are blocked by Clickable's isEnabled check in
                // mouseClicked.
                p.setToolTipText("В компьютере всего " + totalRamGb() + " ГБ памяти");
            }
            ramPills.add(p);
            pills.add(p);
        }
        root.add(left(pills));
        // The default never lands on a disabled pill: below 12 GB it is 4, which stays enabled,
        // and from 12 GB up safeMax is at least 10.
        selectRam(def);
        root.add(Box.createVerticalStrut(16));

        // ── Pre-download toggle ─────────────────────────────────────────────────────────────────
        root.add(left(predownload));

        // ── Progress (hidden until install starts) ──────────────────────────────────────────────
        progressBox.setOpaque(false);
        progressBox.setLayout(new BoxLayout(progressBox, BoxLayout.Y_AXIS));
        progressBox.add(Box.createVerticalStrut(18));
        progressBox.add(left(bar));
        progressBox.add(Box.createVerticalStrut(8));
        progressBox.add(left(status));
        // Hidden at first. start makes it visible and re-packs the frame so the window grows to
        // fit it.
        progressBox.setVisible(false);
        root.add(left(progressBox));

        root.add(Box.createVerticalStrut(22));

        // ── Footer: Close / Install ─────────────────────────────────────────────────────────────
        JPanel footer = row(FlowLayout.RIGHT, 8);
        // Exits the process directly. setBusy disables this button during an install.
        close.onClick(() -> System.exit(0));
        install.onClick(this::start);
        footer.add(close);
        footer.add(install);
        root.add(left(footer));

        // The first detected launcher is preselected. Otherwise Install stays disabled until a
        // custom folder is chosen, and select then enables it.
        if (!launchers.isEmpty()) select(choices.get(0));
        else {
            install.setEnabled(false);
            predownload.setEnabled(false);
        }
        return root;
    }

    // ── State ────────────────────────────────────────────────────────────────────────────────────

    private void select(Choice chosen) {
        // Ignored while installing, so clicks on rows cannot change the target mid-run.
        if (busy) return;
        selected = chosen;
        // Every row is repainted because the previous selection must lose its outline and radio
        // dot.
        choices.forEach(Component::repaint);
        Install.Launcher launcher = chosen.launcher;
        boolean canPre = launcher.canPredownload();
        install.setEnabled(true);
        // Launchers whose canPredownload is false get a disabled toggle and a sub-line naming that
        // launcher. start also treats a disabled toggle as off.
        predownload.setEnabled(canPre);
        predownload.setSub(canPre
                ? "чтобы первый запуск игры был быстрым"
                : "для " + launcher.name() + " сборка скачается при первом запуске игры");
    }

    private void pickFolder(Choice row) {
        JFileChooser chooser = new JFileChooser(
                row.launcher.dir() != null ? row.launcher.dir().toFile() : Install.minecraftDir().getParent().toFile());
        chooser.setDialogTitle("Папка игры для Fenritec");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        // Cancelling, closing the dialog or having no selected file leaves the row unchanged.
        if (chooser.showDialog(frame, "Выбрать") != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) return;
        // The picked folder is passed through Install.gameDirFor. The resulting path is the one
        // install later receives.
        Path p = Install.gameDirFor(chooser.getSelectedFile().toPath().toAbsolutePath().normalize());
        // The Launcher is replaced rather than mutated, keeping kind, name and hint and swapping
        // only the dir.
        row.launcher = new Install.Launcher(Install.Kind.CUSTOM, "Своя папка", p, row.launcher.hint());
        row.repaint();
    }

    private void selectRam(int gb) {
        // Same busy guard as select, so the RAM value cannot change while an install runs.
        if (busy) return;
        ramGb = gb;
        ramPills.forEach(Component::repaint);
    }

    // ── Install flow (worker thread; EDT updates) ────────────────────────────────────────────────

    private void start() {
        if (selected == null || busy) return;
        Install.Launcher launcher = selected.launcher;
        // Stays null for launchers that cannot pre-download. Null later means no client choice is
        // saved.
        Boolean wantMods = null;
        if (launcher.canPredownload()) {
            try {
                // A null answer from ModsDialog.ask means the user cancelled, so nothing starts.
                wantMods = ModsDialog.ask();   // null = cancelled
            } catch (Exception e) {
                // If the dialog throws, the install goes ahead as if the answer were yes.
                wantMods = Boolean.TRUE;
            }
            if (wantMods == null) return;
        }
        // Copied into final locals for the worker lambda, so the worker uses the values chosen at
        // the moment of this click.
        final Boolean includeClient = wantMods;
        final int gb = ramGb;
        // A disabled toggle counts as off even if its on flag is still true, because disabling
        // does not clear on.
        final boolean preDownload = predownload.isEnabled() && predownload.on;

        // busy is set before the thread starts, so a second click on Install is rejected by the
        // guard above.
        setBusy(true);
        progressBox.setVisible(true);
        bar.setIndeterminate(true);
        // Re-packs so the frame grows to fit the now-visible progress area.
        frame.pack();

        Thread worker = new Thread(() -> {
            try {
                // Install reports through log, which records each line and shows it in the status
                // label.
                Install installer = new Install(this::log);
                Install.Result result = installer.install(launcher, gb);
                // The client choice is saved only when the dialog was answered and install
                // returned a game directory.
                if (includeClient != null && result.gameDir() != null)
                    Updater.saveClientChoice(result.gameDir(), includeClient);

                String footer = "";
                if (preDownload && result.gameDir() != null) {
                    log("Скачиваю сборку…");
                    // Progress.listener is static. Each callback hops to the event thread. A
                    // negative fraction changes only the text, leaving the bar indeterminate or at
                    // its last value.
                    Progress.listener = (text, fraction) -> SwingUtilities.invokeLater(() -> {
                        status.setText(text);
                        if (fraction >= 0) {
                            bar.setIndeterminate(false);
                            bar.setValue(fraction);
                        }
                    });
                    Updater updater = new Updater(result.gameDir());
                    updater.run();
                    // Cleared after run so later reports no longer reach this window. The catch
                    // block clears it too in case run throws.
                    Progress.listener = null;
                    // A failed pre-download does not fail the install. It only appends a note to
                    // the success message.
                    if (!updater.ok()) footer = "\n\nСборку сейчас скачать не удалось — она докачается сама при запуске игры.";
                }

                String message = result.message() + footer;
                SwingUtilities.invokeLater(() -> {
                    bar.setIndeterminate(false);
                    // On success the bar is forced full, whatever fraction was reported last.
                    bar.setValue(1.0);
                    // setBusy(false) resets the status color to TEXT_DIM, so OK has to be set
                    // after it.
                    setBusy(false);
                    status.setColor(OK);
                    status.setText("Готово");
                    dialog("Fenritec установлен", message, false);
                });
            } catch (Throwable t) {
                // Catching Throwable means any failure, including errors, ends in the error dialog
                // instead of leaving the window stuck busy.
                Progress.listener = null;
                // The error is logged before the dialog is built, so it appears among the last six
                // log lines shown there.
                log("Ошибка: " + t);
                SwingUtilities.invokeLater(() -> {
                    bar.setIndeterminate(false);
                    setBusy(false);
                    status.setColor(DANGER);
                    status.setText("Не получилось установить");
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of throwing.
                    dialog("Не получилось установить", String.valueOf(t.getMessage()), true);
                });
            }
        }, "fenritec-installer");
        // Daemon thread, so it never keeps the JVM alive on its own.
        worker.setDaemon(true);
        worker.start();
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        // After a run, Install is re-enabled only if some row is selected.
        install.setEnabled(!busy && selected != null);
        close.setEnabled(!busy);
        predownload.setLocked(busy);
        status.setColor(TEXT_DIM);   // the worker marks OK/DANGER once it finishes
        choices.forEach(Component::repaint);
        ramPills.forEach(Component::repaint);
    }

    private void log(String line) {
        log.append(line).append('\n');
        // Lines over 78 characters show their first 75 plus an ellipsis, so an 80-character line
        // displays 76 characters. The full text stays in log.
        SwingUtilities.invokeLater(() -> status.setText(line.length() > 78 ? line.substring(0, 75) + "…" : line));
    }

    // ── RAM defaults ─────────────────────────────────────────────────────────────────────────────

    private static int defaultRam() {
        // Examples: 32 GB gives 8, 16 GB gives 6, 8 GB gives 4, and an unreadable size (0) gives
        // 6.
        int total = totalRamGb();
        if (total <= 0) return 6;          // unknown
        if (total >= 24) return 8;
        if (total >= 12) return 6;
        return 4;
    }

    /** Largest pill that should be selectable: leave the OS ~2 GB. */
    private static int maxRam() {
        int total = totalRamGb();
        if (total <= 0) return Integer.MAX_VALUE;  // unknown — don't disable anything
        // Example: 16 GB installed gives 14, so every pill up to 12 stays enabled and the 16 GB
        // pill is disabled.
        return total - 2;
    }

    /** Installed physical RAM in GB, or 0 when it can't be read. */
    private static int totalRamGb() {
        try {
            // Needs the com.sun.management variant of the bean. If the cast or the call fails, 0
            // is returned, and callers treat 0 as unknown.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            // Bytes are divided by 2^30 and rounded, so a reported 15.9 GiB reads as 16.
            return (int) Math.round(os.getTotalMemorySize() / (1024.0 * 1024.0 * 1024.0));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // ── Dialog ───────────────────────────────────────────────────────────────────────────────────

    private void dialog(String title, String body, boolean error) {
        // Modal, so setVisible at the end blocks until the dialog is disposed.
        JDialog dialog = new JDialog(frame, title, true);
        JPanel content = new Backdrop();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBorder(BorderFactory.createEmptyBorder(22, 24, 18, 24));

        content.add(left(new Label(title, font(17f, true), error ? DANGER : TEXT)));
        content.add(Box.createVerticalStrut(10));
        // Each body line is wrapped separately at 420 px. An empty line (as in a "\n\n" footer)
        // becomes a blank spacer row.
        for (String line : body.split("\n"))
            content.add(left(new Wrap(line.isEmpty() ? " " : line, font(13f, false), TEXT_DIM, 420)));
        if (error && log.length() > 0) {
            content.add(Box.createVerticalStrut(10));
            String[] lines = log.toString().split("\n");
            // Shows at most the last six log lines. With 10 lines, i runs from 4 to 9.
            for (int i = Math.max(0, lines.length - 6); i < lines.length; i++)
                content.add(left(new Wrap(lines[i], new Font("Monospaced", Font.PLAIN, 11), TEXT_FAINT, 420)));
        }
        content.add(Box.createVerticalStrut(18));
        JPanel footer = row(FlowLayout.RIGHT, 0);
        Button ok = new Button("Понятно", true);
        // Disposing the modal dialog lets the blocked setVisible call return.
        ok.onClick(dialog::dispose);
        footer.add(ok);
        content.add(left(footer));

        dialog.setContentPane(content);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    // ── Layout helpers ───────────────────────────────────────────────────────────────────────────

    private static <T extends JComponent> T left(final T c) {
        // BoxLayout aligns children by alignmentX, and all children use LEFT so they share one
        // edge.
        c.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        return c;
    }

    private static <T extends JComponent> T center(final T c) {
        // "center" is only a marker, read by Label.paintComponent. The alignment stays LEFT, so
        // BoxLayout places the component as usual.
        c.putClientProperty("center", Boolean.TRUE);
        return left(c);
    }

    /** A full-width row of horizontally-packed children (pill bar, footer). */
    private static JPanel row(int align, int gap) {
        JPanel p = new JPanel(new FlowLayout(align, gap, 0));
        p.setOpaque(false);
        // Unbounded width lets the row span the BoxLayout column, so FlowLayout.RIGHT can push the
        // footer buttons to the right edge. Height is capped at 60.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
        return p;
    }

    // ── Custom-painted components ────────────────────────────────────────────────────────────────

    /** Root panel: flat dark fill plus one faint top-center radial glow. */
    static final class Backdrop extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            g2.setColor(APP_BG);
            g2.fillRect(0, 0, getWidth(), getHeight());
            // The radius is 0.75 of the width, with at least 1 px because RadialGradientPaint
            // needs a positive radius. The center sits above the top edge at -0.35·r. For example,
            // width 520 gives r = 390 and center y = -136.5.
            float r = Math.max(getWidth(), 1) * 0.75f;
            g2.setPaint(new RadialGradientPaint(new Point2D.Float(getWidth() / 2f, -r * 0.35f), r,
                    new float[]{0f, 1f},
                    new Color[]{new Color(120, 60, 255, 46), new Color(120, 60, 255, 0)}));
            g2.fillRect(0, 0, getWidth(), getHeight());
            // g2 is the copy made by smooth. Disposing it keeps its hints from affecting the
            // caller's Graphics.
            g2.dispose();
        }
    }

    /** A single-line text label. */
    static final class Label extends JComponent {
        private String text;
        private final Font font;
        private Color color;

        Label(String text, Font font, Color color) {
            this.text = text;
            this.font = font;
            this.color = color;
        }

        void setText(String text) {
            this.text = text;
            // revalidate is needed because the preferred width depends on the text.
            revalidate();
            repaint();
        }

        void setColor(Color color) {
            this.color = color;
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(font);
            // Width is at least 1 px; height is one font line.
            return new Dimension(Math.max(fm.stringWidth(text), 1), fm.getHeight());
        }

        @Override
        public Dimension getMaximumSize() {
            // Maximum height equals preferred height, so BoxLayout stretches the label only
            // horizontally.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            g2.setFont(font);
            g2.setColor(color);
            FontMetrics fm = g2.getFontMetrics();
            // Centered only when marked by center(), otherwise drawn at x 0. The baseline at
            // ascent puts the top of the text at the top of the component.
            int x = Boolean.TRUE.equals(getClientProperty("center")) ? (getWidth() - fm.stringWidth(text)) / 2 : 0;
            g2.drawString(text, x, fm.getAscent());
            g2.dispose();
        }
    }

    /** Word-wrapped multi-line text (used for notes and error details). */
    static final class Wrap extends JComponent {
        private final List<String> lines = new ArrayList<>();
        private final Font font;
        private final Color color;

        /**
         * Greedy word wrap done once at construction: words are appended while the line fits. A
         * single word wider than width gets its own line and is never split.
         */
        Wrap(String text, Font font, Color color, int width) {
            this.font = font;
            this.color = color;
            FontMetrics fm = getFontMetrics(font);
            StringBuilder cur = new StringBuilder();
            for (String word : text.split(" ")) {
                String candidate = cur.length() == 0 ? word : cur + " " + word;
                // The cur.length() check keeps an overlong first word from producing an empty line
                // before it.
                if (fm.stringWidth(candidate) > width && cur.length() > 0) {
                    lines.add(cur.toString());
                    cur = new StringBuilder(word);
                } else cur = new StringBuilder(candidate);
            }
            lines.add(cur.toString());
            // Preferred height is line count times line height; for example, 3 lines at 17 px give
            // 51 px.
            setPreferredSize(new Dimension(width, fm.getHeight() * lines.size()));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, fm.getHeight() * lines.size()));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            g2.setFont(font);
            g2.setColor(color);
            FontMetrics fm = g2.getFontMetrics();
            for (int i = 0; i < lines.size(); i++) g2.drawString(lines.get(i), 0, fm.getAscent() + i * fm.getHeight());
            g2.dispose();
        }
    }

    /** A fixed image, horizontally centered on its own row at natural size. */
    static final class ImageBox extends JComponent {
        private final Image img;

        ImageBox(Image img) {
            this.img = img;
            Dimension d = new Dimension(img.getWidth(null), img.getHeight(null));
            setPreferredSize(d);
            // Maximum width is unbounded, so the box can be wider than the image. paintComponent
            // centers the image within that width.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, d.height));
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.drawImage(img, (getWidth() - img.getWidth(null)) / 2, 0, null);
        }
    }

    /** Shared hover + click plumbing. */
    abstract static class Clickable extends JComponent {
        /**
         * Read by subclasses when painting to choose hover colors.
         */
        boolean hover;
        /**
         * A no-op until onClick is called, so clicking before then does nothing.
         */
        private Runnable action = () -> {
        };

        Clickable() {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicks on disabled components are ignored here. mouseClicked fires only when
                    // press and release happen without dragging.
                    if (isEnabled()) action.run();
                }
            });
        }

        void onClick(Runnable action) {
            // Replaces any earlier action; the custom row depends on this.
            this.action = action;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // The cursor changes so a disabled component no longer looks clickable.
            setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            repaint();
        }
    }

    /** A launcher-choice row: radio dot + title + hint + path, gradient outline when selected. */
    final class Choice extends Clickable {
        /**
         * Not final because pickFolder replaces it with a Launcher that has the chosen folder.
         */
        Install.Launcher launcher;
        private final Font title = font(14f, true);
        private final Font hintF = font(12f, false);
        private final Font path = font(11f, false);

        Choice(Install.Launcher launcher) {
            this.launcher = launcher;
            onClick(() -> select(this));
            setPreferredSize(new Dimension(464, 68));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        }

        @Override
        protected void paintComponent(Graphics g) {
            boolean sel = selected == this;
            Graphics2D g2 = smooth(g);
            // While busy, unselected rows are drawn at 45% opacity and the selected row at full
            // opacity.
            if (busy && !sel) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
            int w = getWidth(), h = getHeight();
            // The hover highlight is suppressed while busy.
            g2.setColor(hover && !busy ? CARD_HOVER : CARD);
            g2.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
            if (sel) {
                g2.setPaint(accent(w, h, false));
                g2.setStroke(new BasicStroke(1.6f));
                // The selected outline is inset by 1 px so the 1.6 px stroke isn't clipped at the
                // component edges.
                g2.drawRoundRect(1, 1, w - 3, h - 3, 13, 13);
            } else {
                g2.setColor(LINE);
                g2.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
            }
            // Radio dot.
            int dx = 16, dy = h / 2 - 9;
            if (sel) {
                g2.setPaint(accent(18, 18, false));
                g2.fillOval(dx, dy, 18, 18);
                g2.setColor(Color.WHITE);
                // The 6 px white center starts 6 px in, leaving 6 px on each side inside the 18 px
                // circle.
                g2.fillOval(dx + 6, dy + 6, 6, 6);
            } else {
                g2.setColor(new Color(255, 255, 255, 60));
                g2.setStroke(new BasicStroke(1.4f));
                g2.drawOval(dx, dy, 18, 18);
            }
            // Texts.
            int tx = 48;
            g2.setFont(title);
            g2.setColor(TEXT);
            g2.drawString(launcher.name(), tx, 24);
            g2.setFont(hintF);
            g2.setColor(TEXT_DIM);
            // Hint and path are truncated to the width minus the text start (48) and a 14 px right
            // margin.
            g2.drawString(fit(g2, launcher.hint(), w - tx - 14), tx, 42);
            g2.setFont(path);
            g2.setColor(TEXT_FAINT);
            String p = launcher.dir() == null
                    ? "Нажмите, чтобы выбрать папку…"
                    : launcher.dir() + (sel && launcher.kind() == Install.Kind.CUSTOM ? "   ·   нажмите ещё раз, чтобы сменить" : "");
            g2.drawString(fit(g2, p, w - tx - 14), tx, 58);
            g2.dispose();
        }
    }

    /** Truncates {@code text} with an ellipsis so it fits within {@code maxWidth} pixels. */
    static String fit(Graphics2D g2, String text, int maxWidth) {
        FontMetrics fm = g2.getFontMetrics();
        // Returns the text unchanged when it already fits, so no ellipsis is added.
        if (fm.stringWidth(text) <= maxWidth) return text;
        while (text.length() > 1 && fm.stringWidth(text + "…") > maxWidth) text = text.substring(0, text.length() - 1);
        return text + "…";
    }

    /**
     * A rounded card with a bold title above a body wrapped at 430 px, used for the no-launcher
     * message.
     */
    static final class Note extends JPanel {
        Note(String title, String body) {
            setOpaque(false);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
            add(left(new Label(title, font(14f, true), TEXT)));
            add(Box.createVerticalStrut(4));
            add(left(new Wrap(body, font(12.5f, false), TEXT_DIM, 430)));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            g2.setColor(CARD);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.setColor(LINE);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2.dispose();
        }

        @Override
        public Dimension getMaximumSize() {
            // Maximum height equals preferred height, so the card is never stretched vertically by
            // BoxLayout.
            return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
        }
    }

    /** A RAM pill: faint outline, gradient fill when selected, disabled when it exceeds the machine. */
    final class Pill extends Clickable {
        final int gb;
        private final Font font = font(13f, true);

        Pill(int gb) {
            this.gb = gb;
            // selectRam sets ramGb and repaints all pills; each pill works out its own highlight
            // from ramGb.
            onClick(() -> selectRam(gb));
            setPreferredSize(new Dimension(70, 34));
        }

        @Override
        protected void paintComponent(Graphics g) {
            boolean sel = ramGb == gb;
            Graphics2D g2 = smooth(g);
            // Disabled pills are drawn at 25% opacity, and unselected pills at 45% while busy.
            if (!isEnabled())
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
            else if (busy && !sel)
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
            int w = getWidth(), h = getHeight();
            if (sel) {
                g2.setPaint(accent(w, h, hover));
                // The selected fill uses the full w and h and draws no outline.
                g2.fillRoundRect(0, 0, w, h, 10, 10);
            } else {
                g2.setColor(hover && !busy ? CARD_HOVER : INPUT);
                g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
                g2.setColor(LINE);
                g2.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
            }
            g2.setFont(font);
            g2.setColor(sel ? Color.WHITE : TEXT_DIM);
            String text = gb + " ГБ";
            FontMetrics fm = g2.getFontMetrics();
            // Text is centered: x from the string width, baseline at (h - height)/2 + ascent.
            g2.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    /** A custom on/off toggle with a title and a sub-line. */
    static final class Toggle extends Clickable {
        /**
         * Starts true, so pre-download is on by default unless the toggle gets disabled.
         */
        boolean on = true;
        private boolean locked;
        private final String title;
        private String sub;
        private final Font titleFont = font(13.5f, true);
        private final Font subFont = font(12f, false);

        Toggle(String title, String sub) {
            this.title = title;
            this.sub = sub;
            onClick(() -> {
                // locked blocks flipping. A disabled toggle is already blocked by Clickable's
                // isEnabled check.
                if (!locked) {
                    on = !on;
                    repaint();
                }
            });
            setPreferredSize(new Dimension(464, 38));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        }

        void setSub(String sub) {
            this.sub = sub;
            repaint();
        }

        void setLocked(boolean locked) {   // true while installing: display only, can't flip
            this.locked = locked;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            // A disabled toggle is drawn as off even when on is true.
            boolean active = isEnabled() && on;
            // Drawn at half opacity when disabled or locked.
            if (!isEnabled() || locked) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            int tw = 38, th = 22, tx = 0, ty = 2;
            if (active) {
                g2.setPaint(accent(tw, th, hover));
                g2.fillRoundRect(tx, ty, tw, th, th, th);
            } else {
                g2.setColor(TRACK);
                g2.fillRoundRect(tx, ty, tw, th, th, th);
            }
            g2.setColor(Color.WHITE);
            int k = th - 6;
            // The knob is 16 px (22 - 6). It sits at x 3 when off and at x 19 (38 - 16 - 3) when
            // on.
            int kx = active ? tx + tw - k - 3 : tx + 3;
            g2.fillOval(kx, ty + 3, k, k);
            g2.setFont(titleFont);
            g2.setColor(TEXT);
            g2.drawString(title, tx + tw + 12, 16);
            g2.setFont(subFont);
            g2.setColor(TEXT_FAINT);
            g2.drawString(sub, tx + tw + 12, 33);
            g2.dispose();
        }
    }

    /** The 6 px rounded progress bar; indeterminate sweeps a short gradient segment. */
    static final class Bar extends JComponent {
        private double value;
        private boolean indeterminate;
        /**
         * Fires every 16 ms, about 60 repaints a second, and runs only while indeterminate.
         */
        private final Timer timer = new Timer(16, e -> repaint());

        Bar() {
            setPreferredSize(new Dimension(464, 6));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
        }

        void setValue(double v) {
            // Values are clamped to 0..1, so the filled width never exceeds the track.
            value = Math.max(0, Math.min(1, v));
            repaint();
        }

        void setIndeterminate(boolean on) {
            indeterminate = on;
            if (on) timer.start();
            else timer.stop();
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int w = getWidth(), h = getHeight();
            g2.setColor(TRACK);
            g2.fillRoundRect(0, 0, w, h, h, h);
            // With h 0 the gradient runs horizontally from x 0 to x w.
            g2.setPaint(accent(w, 0, false));
            if (indeterminate) {
                // The segment is a quarter of the width and moves one pixel every 3 ms, from -seg
                // to w. For w 464, seg is 116 and one sweep of 580 px takes about 1.74 s.
                int seg = w / 4;
                int x = (int) ((System.currentTimeMillis() / 3) % (w + seg)) - seg;
                // The clip keeps the segment inside the track when it hangs off either end.
                g2.setClip(0, 0, w, h);
                g2.fillRoundRect(x, 0, seg, h, h, h);
            } else if (value > 0) {
                // The filled width is at least h so small fractions still show a rounded cap; for
                // w 464 and value 0.5 it is 232.
                g2.fillRoundRect(0, 0, Math.max(h, (int) (w * value)), h, h, h);
            }
            g2.dispose();
        }
    }

    /**
     * A button, gradient when primary (with a subtle top highlight), a flat card when secondary.
     * Sized to its label so the footer stays neatly anchored instead of stretching edge-to-edge.
     */
    static final class Button extends Clickable {
        private final String text;
        private final boolean primary;
        private final Font titleFont;

        Button(String text, boolean primary) {
            this.text = text;
            this.primary = primary;
            this.titleFont = font(primary ? 14f : 13f, true);
            FontMetrics fm = getFontMetrics(titleFont);
            // Width is the text width plus 44 px (primary) or 32 px padding; height is 40 or 36.
            int w = fm.stringWidth(text) + (primary ? 44 : 32);
            setPreferredSize(new Dimension(w, primary ? 40 : 36));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            if (!isEnabled()) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            int w = getWidth(), h = getHeight();
            if (primary) {
                // The brighter hover gradient is used only while enabled.
                g2.setPaint(accent(w, h, hover && isEnabled()));
                g2.fillRoundRect(0, 0, w, h, 12, 12);
                g2.setColor(new Color(255, 255, 255, 60));
                g2.drawLine(8, 1, w - 8, 1);   // top highlight
            } else {
                g2.setColor(hover && isEnabled() ? CARD_HOVER : INPUT);
                g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
                g2.setColor(hover && isEnabled() ? new Color(255, 255, 255, 46) : LINE);
                g2.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
            }
            g2.setFont(titleFont);
            g2.setColor(primary ? Color.WHITE : (hover && isEnabled() ? TEXT : TEXT_DIM));
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
            g2.dispose();
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────────────────

    static Font font(float size, boolean bold) {
        // The installed families are queried again on every call, including each component's font
        // fields.
        List<String> installed = List.of(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // Falls back through the two named families to the logical SansSerif family.
        String family = installed.contains("Inter") ? "Inter"
                : installed.contains("Segoe UI") ? "Segoe UI" : Font.SANS_SERIF;
        // Prefer the real "Segoe UI Semibold" family over synthetic bold.
        if (bold && installed.contains("Segoe UI Semibold") && family.equals("Segoe UI"))
            return new Font("Segoe UI Semibold", Font.PLAIN, 1).deriveFont(size);
        // The font is created at size 1 and then derived, because the Font constructor takes an
        // int size and callers pass fractional sizes such as 12.5.
        return new Font(family, bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(size);
    }

    static Graphics2D smooth(Graphics g) {
        // Works on a copy so hints and composites don't leak into the caller's Graphics. Each
        // caller disposes the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g2;
    }

    /** Diagonal two-stop accent gradient (blue → violet), brighter variant on hover. */
    static Paint accent(int w, int h, boolean hover) {
        // The gradient runs from (0,0) to (w,h); only the end colors change on hover.
        return new GradientPaint(0, 0, hover ? ACCENT_H1 : ACCENT_1, w, h, hover ? ACCENT_H2 : ACCENT_2);
    }

    /** Loads a bundled image, or empty if it's missing/unreadable. */
    static Optional<Image> image(String name) {
        try (InputStream in = Install.resource(name)) {
            // When no reader fits, ImageIO.read returns null and Optional.of throws a
            // NullPointerException. That exception, and a null stream, which ImageIO rejects with
            // IllegalArgumentException, both end as empty.
            return Optional.of(ImageIO.read(in));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * High-quality scale: halve in steps while the result is still bigger than the target, then one
     * final draw — keeps small sizes (16×16 taskbar icon) from turning grainy.
     */
    static Image scale(Image src, int w, int h) {
        BufferedImage buf = toBuffered(src);
        // Example: 256×256 to 16×16 halves to 128, 64, 32 and 16, then does a final same-size
        // draw. Both dimensions must stay at or above the target for another halving.
        while (buf.getWidth() / 2 >= w && buf.getHeight() / 2 >= h) {
            buf = draw(buf, buf.getWidth() / 2, buf.getHeight() / 2);
        }
        return draw(buf, w, h);
    }

    private static BufferedImage toBuffered(Image src) {
        // A non-buffered source is first redrawn into ARGB at its own size.
        return src instanceof BufferedImage b ? b : draw(src, src.getWidth(null), src.getHeight(null));
    }

    private static BufferedImage draw(Image src, int w, int h) {
        // ARGB keeps transparency, and the bicubic hint below smooths each resize.
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}
