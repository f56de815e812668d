package ru.fenritec.auth;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import ru.fenritec.auth.client.LoginScreen;
import ru.fenritec.auth.client.TabHud;

/**
 * Клиентская часть авторизации: ответ на challenge, экран входа и статистика для таб-листа.
 */
final class ClientAuth {

    private static byte[] serverKey; // открытый ключ сервера из последнего Prompt

    private ClientAuth() {
    }

    static void onChallenge(Payloads.Challenge msg, IPayloadContext ctx) {
        try {
            byte[] sig = DeviceKey.sign(Payloads.signedData(msg.nonce(), msg.serverId()));
            byte[] publicKey = DeviceKey.get().getPublic().getEncoded();

            // Версии лаунчера и сборки из системных свойств; если не заданы — пустые строки.
            ctx.reply(new Payloads.Response(publicKey, sig,
                    System.getProperty("fenritec.updater.version", ""),
                    System.getProperty("fenritec.modpack.version", "")));
        } catch (Exception e) {
            FenritecAuth.LOG.error("Не удалось подписать вход ключом устройства", e);
            ctx.disconnect(Component.literal(
                    "Fenritec: не удалось определить устройство (HWID): " + e));
        }
    }

    static void onPrompt(Payloads.Prompt msg, IPayloadContext ctx) {
        serverKey = msg.serverKey();
        LoginScreen.show(msg.registered(), msg.name(), msg.error(), msg.attemptsLeft(), msg.minLength(),
                ctx, ClientAuth::sendCredentials);
    }

    static void onTabStats(Payloads.TabStats msg, IPayloadContext ctx) {
        TabHud.update(msg.tps(), msg.mspt(), msg.online(), msg.maxPlayers());
    }

    /** Шифрует пароль под ключ текущего сервера и шлёт. Буфер с паролем после этого затирается. */
    static void sendCredentials(IPayloadContext ctx, byte[] password) {
        try {
            Sealed.Box box = Sealed.seal(serverKey, password);
            ctx.reply(new Payloads.Credentials(box.clientKey(), box.iv(), box.data()));
            FenritecAuth.LOG.info("Пароль отправлен на сервер (зашифрован)");
        } catch (Exception e) {
            FenritecAuth.LOG.error("Не удалось зашифровать пароль", e);
            ctx.disconnect(Component.literal("Fenritec: ошибка шифрования пароля: " + e));
        } finally {
            Arrays.fill(password, (byte) 0);
        }
    }
}
