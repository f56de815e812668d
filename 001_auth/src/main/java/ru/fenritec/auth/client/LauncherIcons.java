package ru.fenritec.auth.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Иконки лаунчеров рядом с игроками. Иконки лежат одним атласом {@code launchers.png},
 * каждая 32×32, сетка 8×4.
 */
public final class LauncherIcons {
    private static final ResourceLocation ATLAS =
            ResourceLocation.fromNamespaceAndPath("fenritec_auth", "textures/gui/launchers.png");

    /** Размер иконки на экране. */
    public static final int SIZE = 8;

    /** Геометрия атласа. */
    private static final int CELL = 32;
    private static final int COLS = 8;
    private static final int ATLAS_W = 256;
    /**
     * 8 columns × 32 = 256 wide and 4 rows × 32 = 128 high, so 32 cells.
     */
    private static final int ATLAS_H = 128;

    /** Id лаунчеров в порядке ячеек атласа; последний — для неизвестных. */
    private static final String[] IDS = {
            "fenritec", "official", "prism", "modrinth", "curseforge", "tlauncher", "legacy", "multimc",
            "polymc", "pollymc", "ultimmc", "fjord", "elyprism", "freesm", "atlauncher", "gdlauncher", "ftb",
            "hmcl", "pcl", "bakaxl", "xmcl", "sklauncher", "technic", "shiginima", "unknown"
    };

    /** Id лаунчера по UUID игрока. */
    private static volatile Map<UUID, String> byPlayer = Map.of();

    private LauncherIcons() {}

    /** Заменить карту лаунчеров игроков копией переданной. */
    public static void set(Map<UUID, String> map) {
        // A single volatile swap lets the render thread read without a lock. Map.copyOf rejects
        // null keys and values.
        byPlayer = Map.copyOf(map);
    }

    /** Забыть все данные о лаунчерах. */
    public static void clear() {
        byPlayer = Map.of();
    }

    /** Есть ли данные хотя бы об одном игроке. */
    public static boolean any() {
        return !byPlayer.isEmpty();
    }

    /** Id лаунчера игрока или {@code null}, если он неизвестен. */
    public static String of(UUID uuid) {
        return byPlayer.get(uuid);
    }

    private static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return IDS.length - 1;
    }

    /** Нарисовать иконку лаунчера {@code id} в точке (x, y); при {@code null} ничего не рисует. */
    public static void draw(GuiGraphics g, int x, int y, String id) {
        if (id == null) return;
        int idx = index(id);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Column is idx % 8 and row is idx / 8. For example, "unknown" (24) is read at u 0, v 96.
        // The 32×32 cell is drawn at SIZE 8.
        g.blit(ATLAS, x, y, SIZE, SIZE, (idx % COLS) * CELL, (idx / COLS) * CELL, CELL, CELL, ATLAS_W, ATLAS_H);
        RenderSystem.disableBlend();
    }
}
