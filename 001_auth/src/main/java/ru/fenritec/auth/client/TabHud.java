/*
 * Draws a replacement player list: a looping sprite-sheet logo, a grid of player rows with head,
 * display name, colour-coded ping and an optional launcher icon, and a footer with online count
 * and TPS. update() stores an immutable Stats snapshot tied to the connection that was current
 * when it was called. render() draws only while current() finds that snapshot still belongs to the
 * live connection. Each render pass recomputes players, columns and widths from scratch, then
 * draws background, logo, rows and footer inside one pushed pose.
 */
package ru.fenritec.auth.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Собственный TAB-лист: анимированный логотип, игроки с пингом и строка статистики сервера.
 */
public final class TabHud {
    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath("fenritec_auth",
            "textures/gui/tab_logo.png");
    /**
     * One logo frame in the texture is 512x99, and the sheet stacks FRAMES of them vertically, so
     * the full sheet is 99*34 = 3366 px tall.
     */
    private static final int FRAME_W = 512;
    private static final int FRAME_H = 99;
    private static final int FRAMES = 34;
    private static final int FIRST_MS = 8000;
    private static final int FRAME_MS = 80;
    private static final int LAST_MS = 720;
    /**
     * One animation loop: frame 0 holds for 8000 ms, frames 1 to 32 take 80 ms each and end at
     * 10560 ms, and the last frame fills the remaining 720 ms up to 11280.
     */
    private static final int CYCLE_MS = 11280;
    private static final int LOGO_W = 104;

    private static final int PAD = 8;
    private static final int ROW_H = 12;
    private static final int MAX_ROWS = 10;
    private static final int COL_GAP = 8;
    private static final int TOP = 8;

    private static final int BG = 0x80000000;
    private static final int BORDER = 0xFF2B2440;
    private static final int ACCENT_L = 0xFF8A5CF5;
    private static final int ACCENT_R = 0xFF5FC8FF;
    private static final int ROW_BG = 0x20FFFFFF; // полупрозрачная подложка ряда
    private static final int ROW_BG_ME = 0x408A5CF5; // свой ряд — с оттенком акцента
    private static final int SEP = 0x22FFFFFF; // тонкий разделитель шапки/рядов

    private TabHud() {
    }

    // Иммутабельный снимок состояния; поля читаются с render-потока без синхронизации,
    // поэтому замена целым объектом исключает рассинхрон между полями.
    record Stats(Object connection, float tps, float mspt, int online, int maxPlayers) {
    }

    /**
     * Written by update() and read by render(); volatile so a newly assigned snapshot becomes
     * visible to the reading thread.
     */
    private static volatile Stats stats;

    public static void update(float tps, float mspt, int online, int maxPlayers) {
        // The connection is captured at update time so that current() can reject this snapshot
        // after a reconnect.
        stats = new Stats(Minecraft.getInstance().getConnection(), tps, mspt, online, maxPlayers);
    }

    /** Обновления валидны только для текущего подключения; после выхода рисовать TAB нельзя. */
    private static Stats current() {
        Stats s = stats;
        // Connections are compared by reference, so a new ClientPacketListener instance
        // invalidates the old snapshot until the next update().
        if (s == null || s.connection() != Minecraft.getInstance().getConnection()) return null;
        return s;
    }

    public static boolean active() {
        return current() != null;
    }

    private static int frame() {
        int t = (int) (Util.getMillis() % CYCLE_MS);
        // Example: t = 8000 gives frame 1, t = 8080 gives 2, and from t = 10560 the min clamps to
        // 33 until the modulo wraps back to frame 0 at 11280.
        return t < FIRST_MS ? 0 : Math.min(FRAMES - 1, 1 + (t - FIRST_MS) / FRAME_MS);
    }

    /**
     * Thresholds in ms: negative is grey, under 80 green, 80 to 179 yellow, 180 and above red.
     */
    private static int pingColor(int ping) {
        if (ping < 0) return 0xFF8A8A9A; // недоступен
        if (ping < 80) return 0xFF6BE38A;
        if (ping < 180) return 0xFFFFD45A;
        return 0xFFFF6B6B;
    }

    /**
     * Interpolates each RGB channel separately and forces full alpha; e.g. red from 0x8A (138) to
     * 0x5F (95) at t = 0.5 gives round(116.5) = 117.
     */
    private static int lerp(int a, int b, float t) {
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        return 0xFF000000
                | (Math.round(ar + (((b >> 16) & 0xFF) - ar) * t) << 16)
                | (Math.round(ag + (((b >> 8) & 0xFF) - ag) * t) << 8)
                | Math.round(ab + ((b & 0xFF) - ab) * t);
    }

    private static void hLine(GuiGraphics g, int x1, int x2, int y, int argb) {
        g.fill(x1, y, x2, y + 1, argb);
    }

    /** Градиентная линия слева-направо между двумя цветами. */
    private static void gradientLine(GuiGraphics g, int x1, int x2, int y) {
        int len = x2 - x1;
        // Draws 4 px segments, each coloured by its starting offset, with the last one clipped to
        // x2.
        for (int x = x1; x < x2; x += 4) {
            float t = len <= 0 ? 0f : (x - x1) / (float) len;
            g.fill(x, y, Math.min(x + 4, x2), y + 1, lerp(ACCENT_L, ACCENT_R, t));
        }
    }

    /** Игроки, отсортированные как стандартный TAB: спектаторы в конце, затем по команде и нику. */
    private static List<PlayerInfo> players(ClientPacketListener conn) {
        // Copied into a new list so sorting never reorders the connection's own collection.
        List<PlayerInfo> list = new ArrayList<>(conn.getListedOnlinePlayers());
        list.sort(Comparator
                .comparingInt((PlayerInfo p) -> p.getGameMode() == GameType.SPECTATOR ? 1 : 0)
                .thenComparing(p -> {
                    PlayerTeam team = p.getTeam();
                    return team != null ? team.getName() : "";
                })
                .thenComparing(p -> p.getProfile().getName(), String::compareToIgnoreCase));
        return list;
    }

    private static Component statsLine(Stats s) {
        // TPS of 18 or more is green, 15 up to 18 yellow, anything lower red.
        ChatFormatting tpsColor = s.tps() >= 18 ? ChatFormatting.GREEN
                : s.tps() >= 15 ? ChatFormatting.YELLOW : ChatFormatting.RED;
        MutableComponent line = Component.empty();
        line.append(Component.literal("● ").withStyle(ChatFormatting.GREEN)); // точка онлайн
        line.append(Component.literal(s.online() + "/" + s.maxPlayers()).withStyle(ChatFormatting.WHITE));
        line.append(Component.literal(" онлайн").withStyle(ChatFormatting.GRAY));
        line.append(Component.literal("    TPS ").withStyle(ChatFormatting.GRAY));
        // Locale.ROOT keeps the decimal separator a dot whatever the client locale.
        line.append(Component.literal(String.format(Locale.ROOT, "%.1f", s.tps())).withStyle(tpsColor));
        return line;
    }

    public static void render(GuiGraphics g, int screenW, PlayerTabOverlay overlay) {
        Stats s = current();
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        if (s == null || conn == null) return;
        Font font = mc.font;

        List<PlayerInfo> players = players(conn);
        // Clamped to 1 so an empty list still gives one column and one row; with 0, cols would be
        // 0 and the rows division would fail.
        int total = Math.max(1, players.size());
        // До 10 рядов на колонку; число колонок считается заранее, ряды делятся между ними поровну.
        int cols = (total + MAX_ROWS - 1) / MAX_ROWS;
        // Example: 23 players give cols = 3 and rows = ceil(23/3) = 8, so the columns hold 8, 8
        // and 7 rows.
        int rows = (total + cols - 1) / cols;

        List<Component> names = new ArrayList<>(players.size());
        int nameW = 0;
        for (PlayerInfo p : players) {
            Component n = overlay.getNameForDisplay(p);
            names.add(n);
            nameW = Math.max(nameW, font.width(n));
        }

        // The ping column is sized for a three-digit value plus unit, regardless of the actual
        // pings.
        int pingW = font.width("999 мс");
        boolean rich = LauncherIcons.any();
        int iconX = rich ? 13 : 0; // место под иконку лаунчера справа
        // Ячейка ряда: [голова][nameW][10px разрыв][ping].
        int cellW = 12 + nameW + 10 + pingW + 4 + iconX;

        int gridW = cols * cellW + (cols - 1) * COL_GAP;

        Component statsLine = statsLine(s);
        int statsW = font.width(statsLine);
        // The panel is as wide as the widest of logo, player grid and stats line, plus PAD on each
        // side.
        int innerW = Math.max(Math.max(LOGO_W, gridW), statsW);
        int totalW = PAD + innerW + PAD;

        int x0 = (screenW - totalW) / 2;
        int y = TOP;
        int yHead = y + PAD - 2;
        // Keeps the frame's aspect ratio at 104 px wide: 104*99/512 = 20 after integer division.
        int logoH = LOGO_W * FRAME_H / FRAME_W;
        int yRule1 = yHead + logoH + 5;
        int yRows = yRule1 + 5;
        int yRule2 = yRows + rows * ROW_H + 4;
        int yFoot = yRule2 + 5;
        // Example with 8 rows: panel top 8, logo 14, first rule 39, rows from 44, second rule 144,
        // footer 149, panel end 163.
        int yEnd = yFoot + 9 + PAD - 3;

        g.pose().pushPose();
        // Lifts drawing forward in z; the popPose at the end must pair with this push or the pose
        // stays shifted for later rendering.
        g.pose().translate(0, 0, 100);

        // Единый глубокий фон-плашка таба.
        g.fill(x0, y, x0 + totalW, yEnd, BG);

        // Логотип: вертикальный спрайт-лист, кадр выбирается по времени.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int lx = (screenW - LOGO_W) / 2;
        // The source v offset is frame*99 within the 512x3366 sheet, and that 512x99 region is
        // scaled down to 104x20.
        g.blit(LOGO, lx, yHead, LOGO_W, logoH, 0, frame() * FRAME_H, FRAME_W, FRAME_H, FRAME_W, FRAME_H * FRAMES);
        RenderSystem.disableBlend();

        hLine(g, x0 + PAD, x0 + totalW - PAD, yRule1, SEP);

        final String selfName = mc.player != null ? mc.player.getGameProfile().getName() : "";

        // Ряды раскладываются по колонкам сверху вниз.
        int gridX = x0 + (totalW - gridW) / 2;
        for (int i = 0; i < players.size(); i++) {
            PlayerInfo info = players.get(i);
            // Column-major order: index 22 with 8 rows lands in column 2, row 6.
            int col = i / rows;
            int row = i % rows;
            int cx = gridX + col * (cellW + COL_GAP);
            int cy = yRows + row * ROW_H;
            // Полупрозрачный фон ряда; для своего ника — отдельная константа.
            g.fill(cx, cy, cx + cellW, cy + ROW_H - 1, info.getProfile().getName().equals(selfName) ? ROW_BG_ME : ROW_BG);
            PlayerFaceRenderer.draw(g, info.getSkin(), cx + 2, cy + 1, 8);
            g.drawString(font, names.get(i), cx + 2 + 8 + 4, cy + 2, 0xFFFFFFFF, true);
            int ping = info.getLatency();
            String pingText = ping < 0 ? "—" : ping + " мс";
            // Ping text is right-aligned 3 px inside the cell, left of the icon slot when one is
            // reserved.
            g.drawString(font, pingText, cx + cellW - 3 - iconX - font.width(pingText), cy + 2, pingColor(ping), true);
            if (rich) {
                // Тонкий разделитель-шов перед иконкой справа.
                g.fill(cx + cellW - 13, cy + 2, cx + cellW - 12, cy + 9, SEP);
                // Иконка лаунчера: справа, по центру ряда.
                LauncherIcons.draw(g, cx + cellW - 10, cy + 1, LauncherIcons.of(info.getProfile().getId()));
            }
        }

        hLine(g, x0 + PAD, x0 + totalW - PAD, yRule2, SEP);
        g.drawString(font, statsLine, (screenW - statsW) / 2, yFoot, 0xFFFFFFFF, true);

        g.pose().popPose();
    }
}
