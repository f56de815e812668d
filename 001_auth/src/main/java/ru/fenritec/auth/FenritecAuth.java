/*
 * Mod entry point that wires the auth payloads and per-side handlers onto the event buses. The
 * constructor always subscribes registerPayloads on the mod bus. It then runs either a client-only
 * branch or a dedicated-server-only branch, so an integrated singleplayer client runs only the
 * client branch. registerPayloads declares the configuration-phase handshake and login messages
 * and the play-phase stats and launcher messages, pointing each at its client or server handler.
 */
package ru.fenritec.auth;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenritec.auth.client.DiscordPresence;
import ru.fenritec.auth.client.ServerRoute;

/**
 * Точка входа Fenritec Auth: регистрирует пакеты и обработчики
 * для клиента и для выделенного сервера.
 */
@Mod(FenritecAuth.MOD_ID)
public final class FenritecAuth {

    /**
     * Namespace of every payload type id built in Payloads.
     */
    static final String MOD_ID = "fenritec_auth";
    static final Logger LOG = LoggerFactory.getLogger("FenritecAuth");

    public FenritecAuth(IEventBus bus) {
        bus.addListener(this::registerPayloads);

        if (FMLEnvironment.dist.isClient()) {
            DeviceKey.warmup();
            DiscordPresence.start();
            LauncherClient.init();
            ServerRoute.probe();
        }
        if (FMLEnvironment.dist.isDedicatedServer()) {
            ServerAuth serverAuth = new ServerAuth();
            // Configuration tasks are registered through the mod bus, and the same ServerAuth
            // instance also goes on the game bus, so both paths share one object.
            bus.addListener(RegisterConfigurationTasksEvent.class,
                    serverAuth::onRegisterTasks);
            NeoForge.EVENT_BUS.register(serverAuth);
            NeoForge.EVENT_BUS.register(new ServerTab());
            NeoForge.EVENT_BUS.register(new Launchers.Events());
        }
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Channel version "1" must match on both sides. optional() lets peers without these
        // channels still connect, which is why ServerTab checks hasChannel before sending.
        var registrar = event.registrar("1").optional();
        registrar.configurationToClient(Payloads.Challenge.TYPE, Payloads.Challenge.CODEC, ClientAuth::onChallenge);
        registrar.configurationToServer(Payloads.Response.TYPE, Payloads.Response.CODEC, ServerAuth::onResponse);
        registrar.configurationToClient(Payloads.Prompt.TYPE, Payloads.Prompt.CODEC, ClientAuth::onPrompt);
        registrar.configurationToServer(Payloads.Credentials.TYPE, Payloads.Credentials.CODEC, ServerAuth::onCredentials);
        registrar.playToClient(Payloads.TabStats.TYPE, Payloads.TabStats.CODEC, ClientAuth::onTabStats);
        registrar.playToServer(Launchers.Hello.TYPE, Launchers.Hello.CODEC, Launchers::onHello);
        registrar.playToClient(Launchers.Table.TYPE, Launchers.Table.CODEC, LauncherClient::onTable);
    }
}
