/*
 * Shows a password prompt for signing in or registering while the login connection stays open
 * underneath it. Each server message reaches show(), which either opens a new screen or feeds the
 * open one through update(). init() builds the fields from that state, and submit() checks the
 * input and passes a password with a one-byte tag to the send callback. The waiting flag blocks
 * repeat sends until the next update() clears it. While open, the screen ticks the login
 * connection itself, and closing it drops that connection.
 */
package ru.fenritec.auth.client;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.lwjgl.glfw.GLFW;

/**
 * Экран входа/регистрации.
 *
 * Экран живёт поверх соединения входа. Закрыть экран = отключиться.
 */
public final class LoginScreen extends Screen {

    private static final ResourceLocation LOGO = ResourceLocation.fromNamespaceAndPath(
            "fenritec_auth", "textures/gui/logo.png");
    /**
     * Pixel size of the logo texture. render() scales by the ratio 198/1024 to keep proportions
     * and passes both values to blit as the texture size.
     */
    private static final int LOGO_W = 1024;
    private static final int LOGO_H = 198;

    private static final int GOLD = 0xFFFFAA00;
    private static final int GRAY = 0xFFAAAAAA;
    private static final int RED = 0xFFFF5555;

    /**
     * true gives the sign-in layout (one field, tag byte 0). false gives registration (two fields,
     * a length check, tag byte 1).
     */
    private boolean registered;
    private String name;
    /**
     * The server message shown under the buttons. render() calls isEmpty() on it, so it must not
     * be null; an empty string means no message.
     */
    private String error;
    private int attemptsLeft;
    private int minLength;

    /**
     * Replaced on every update(). send is fixed at construction, so when show() reuses an open
     * screen, the callback from the first call stays in use.
     */
    private IPayloadContext ctx;
    private final BiConsumer<IPayloadContext, byte[]> send;

    private EditBox password;
    private EditBox confirm;
    private Button submit;
    /** Между отправкой и ответом сервера повторно не шлём. */
    private boolean waiting;
    /** Подсказка по формату — отдельно от серверных сообщений, они про другое. */
    private String localError = "";

    /** Переживают пересборку виджетов: на ней поля пересоздаются, а введённое
     *  стирать не положено. */
    private String typedPassword = "";
    private String typedConfirm = "";

    public LoginScreen(boolean registered, String name, String error, int attemptsLeft, int minLength,
                       IPayloadContext ctx, BiConsumer<IPayloadContext, byte[]> send) {
        super(Component.literal(registered ? "Вход — Fenritec" : "Регистрация — Fenritec"));
        this.send = send;
        update(registered, name, error, attemptsLeft, minLength, ctx);
    }

    /** Подменить данные экрана (в том числе уже открытого). */
    public void update(boolean registered, String name, String error, int attemptsLeft, int minLength,
                       IPayloadContext ctx) {
        // Worked out before the fields are overwritten, and only once widgets exist. On the
        // constructor's call, password is null, so this is false.
        boolean kindChanged = password != null && this.registered != registered;
        this.registered = registered;
        this.name = name;
        this.error = error;
        this.attemptsLeft = attemptsLeft;
        this.minLength = minLength;
        this.ctx = ctx;
        // A fresh server message ends the wait and drops the remembered input, so a rebuild below
        // also brings the fields back empty.
        this.waiting = false;
        this.localError = "";
        this.typedPassword = "";
        this.typedConfirm = "";

        if (password == null) {
            return; // экран ещё не открывали — всё подхватит init()
        }
        if (kindChanged) {
            // Вход сменился на регистрацию или наоборот: набор полей другой.
            rebuildWidgets();
        } else {
            // The layout is the same, so the existing fields are only cleared and submit is
            // re-enabled instead of rebuilding.
            password.setValue("");
            if (confirm != null) {
                confirm.setValue("");
            }
            submit.active = true;
            setInitialFocus(password);
        }
    }

    @Override
    protected void init() {
        // Worked example: width 400 gives fieldW 240 and cx 80. Width 200 gives fieldW 160 and cx
        // 20.
        int fieldW = Math.min(240, width - 40);
        int cx = (width - fieldW) / 2;
        int y = top() + 92;

        password = field(cx, y, fieldW, "Пароль");
        // Restores text typed before a rebuild, for example after a window resize. The responder
        // keeps the saved copy current as the user types.
        password.setValue(typedPassword);
        password.setResponder(value -> typedPassword = value);
        y += 26;
        if (!registered) {
            confirm = field(cx, y, fieldW, "Пароль ещё раз");
            confirm.setValue(typedConfirm);
            confirm.setResponder(value -> typedConfirm = value);
            y += 26;
        } else {
            // Set to null so that submit() and keyPressed() skip the confirm checks in sign-in
            // mode.
            confirm = null;
        }
        y += 18;

        // Two buttons share the row with a 6 px gap. With fieldW 240, half is 117 and Cancel
        // starts at cx + 123.
        int half = (fieldW - 6) / 2;
        submit = addRenderableWidget(Button.builder(
                        Component.literal(registered ? "Войти" : "Зарегистрироваться"),
                        b -> submit())
                .bounds(cx, y, half, 20).build());
        // Keeps the button disabled if the widgets are rebuilt while a reply is still pending.
        submit.active = !waiting;
        addRenderableWidget(Button.builder(Component.literal("Отмена"), b -> onClose())
                .bounds(cx + half + 6, y, half, 20).build());

        setInitialFocus(password);
    }

    private int top() {
        // Лого + подпись + отступы + поля + кнопка + зазор под ошибку;
        // экран должен всё это вместить.
        int block = registered ? 190 : 216;
        // The two block heights differ by 26, which is the extra confirm row. At height 300,
        // sign-in starts at (300 − 190) / 2 = 55. On very short windows the block is pinned at 10.
        return Math.max(10, (height - block) / 2);
    }

    private EditBox field(int x, int y, int width, String hint) {
        EditBox box = new EditBox(font, x, y, width, 20, Component.literal(hint));
        box.setMaxLength(64);
        box.setHint(Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY));
        // Each character is drawn as a bullet, so the shown length matches the input without
        // revealing it.
        box.setFormatter((text, pos) -> FormattedCharSequence.forward("•".repeat(text.length()), Style.EMPTY));
        return addRenderableWidget(box);
    }

    private void submit() {
        if (waiting) {
            return;
        }
        String pass = password.getValue();
        // The empty check applies in both modes. The minimum length and the match with the confirm
        // field are only checked when registering.
        if (pass.isEmpty()) {
            localError = "Введите пароль";
            return;
        }
        if (!registered) {
            if (pass.length() < minLength) {
                localError = "Пароль слишком короткий — нужно от " + minLength + " символов";
                return;
            }
            if (confirm != null && !pass.equals(confirm.getValue())) {
                localError = "Пароли не совпадают";
                return;
            }
        }
        localError = "";
        // Set before sending. Only update(), run on the server's next message, clears it again.
        waiting = true;
        submit.active = false;

        // Первый байт: 0 — вход, 1 — регистрация; дальше пароль в UTF-8.
        byte[] value = pass.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[value.length + 1];
        out[0] = (byte) (registered ? 0 : 1);
        System.arraycopy(value, 0, out, 1, value.length);
        send.accept(ctx, out);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter в поле пароля при регистрации ведёт на повтор, а не отправляет.
            if (!registered && getFocused() == password && confirm != null) {
                setFocused(confirm);
            } else {
                submit();
            }
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    @Override
    public void onClose() {
        // Cancel has no way back to the form: it always disconnects the login connection with a
        // reason message.
        ctx.connection().disconnect(Component.literal("Вход отменён"));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        int y = top();
        // Логотип — с сохранением пропорций.
        int logoW = Math.min(220, width - 40);
        // Integer arithmetic. Width 400 gives logoW 220 and logoH 220 × 198 / 1024 = 42.
        int logoH = logoW * LOGO_H / LOGO_W;
        g.blit(LOGO, (width - logoW) / 2, y, logoW, logoH,
                0, 0, LOGO_W, LOGO_H, LOGO_W, LOGO_H);
        y += logoH + 8;

        g.drawCenteredString(font, Component.literal(registered
                ? "Вход в аккаунт " + name
                : "Регистрация: " + name).withStyle(ChatFormatting.BOLD), width / 2, y, GOLD);
        y += 14;

        String hint = registered
                ? "Это устройство не привязано к аккаунту. Введите пароль — аккаунт перепривяжется сюда."
                : "Придумайте пароль. Обычно вход идёт по устройству, пароль понадобится только при смене компьютера.";
        for (FormattedCharSequence line : font.split(Component.literal(hint), Math.min(300, width - 40))) {
            g.drawCenteredString(font, line, width / 2, y, GRAY);
            y += 10;
        }

        // Uses the button's position from init(), so the message line always sits 26 px below the
        // button row.
        int errorY = submit.getY() + 26;
        String shown = !localError.isEmpty() ? localError : error;
        if (waiting) {
            g.drawCenteredString(font, Component.literal("Проверка…"), width / 2, errorY, GRAY);
        } else if (!shown.isEmpty()) {
            // The attempts suffix is added only for a server error in sign-in mode, and never when
            // a local format hint is shown instead.
            String extra = (registered && !error.isEmpty() && localError.isEmpty())
                    ? " (осталось попыток: " + attemptsLeft + ")"
                    : "";
            g.drawCenteredString(font, Component.literal(shown + extra), width / 2, errorY, RED);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Пока экран открыт, соединение входа тикаем сами.
        Connection connection = ctx.connection();
        if (connection.isConnected()) {
            connection.tick();
        } else {
            connection.handleDisconnection();
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Открыть экран или обновить уже открытый. */
    public static void show(boolean registered, String name, String error, int attemptsLeft, int minLength,
                            IPayloadContext ctx, BiConsumer<IPayloadContext, byte[]> send) {
        Minecraft mc = Minecraft.getInstance();
        // An already open screen keeps its widgets and just takes the new data, instead of being
        // replaced.
        if (mc.screen instanceof LoginScreen open) {
            open.update(registered, name, error, attemptsLeft, minLength, ctx);
        } else {
            mc.setScreen(new LoginScreen(registered, name, error, attemptsLeft, minLength, ctx, send));
        }
    }
}
