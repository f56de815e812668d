/*
 * Gates every client in the configuration phase, before it reaches the world, and serves the
 * password and skin commands. Server start loads settings, accounts and skins from the config
 * directory and starts a daemon scheduler. AuthTask sends each client a random challenge.
 * onResponse checks the IP ban, the signed device key and the updater and modpack versions, then
 * either finishes at once for a bound device or opens a password Session that onCredentials
 * completes. The challenges, sessions and welcome maps carry state between these callbacks, and
 * scheduled timeouts clear entries that nobody consumed.
 */
package ru.fenritec.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.players.IpBanListEntry;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The constructor stores the object in the static instance field, which lets the static payload
 * handlers reach its state; until then those handlers return without acting.
 */
final class ServerAuth {
    /** Где скачать установщик сборки. */
    static final String UPDATER_URL = "https://downloads.example/modpack/updater.jar";

    /** На сколько минут банится IP после слишком многих неверных паролей. */
    private static final int PASSWORD_BAN_MINUTES = 30;

    /**
     * One shared secure generator supplies the random bytes for every challenge.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Read by onResponse and onCredentials; while it is null, incoming payloads are ignored.
     */
    private static ServerAuth instance;

    /**
     * These three are set only in onServerStarting and stay null before it runs.
     */
    private Settings settings;
    private Accounts accounts;
    private Skins skins;
    /**
     * Skin lookups run on these daemon threads so that slow network calls never block the server
     * thread; onServerStopping shuts the pool down.
     */
    private final ExecutorService skinPool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "fenritec-skins");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Player UUID mapped to the millisecond time of that player's last /skin call; setSkin uses it
     * to enforce a 20-second gap.
     */
    private final Map<UUID, Long> skinCooldown = new ConcurrentHashMap<>();
    private MinecraftServer server;
    /**
     * Created in onServerStarting; it runs the login timeouts and the periodic modpack refresh.
     */
    private ScheduledExecutorService scheduler;

    /** Сессии между сетевыми колбэками (рукопожатие → пароль) — привязаны к листенеру входа. */
    private final Map<ServerConfigurationPacketListenerImpl, byte[]> challenges = new ConcurrentHashMap<>();
    /**
     * A session exists from the moment the password window opens until success, a ban, too many
     * wrong passwords or the login timeout removes it.
     */
    private final Map<ServerConfigurationPacketListenerImpl, Session> sessions = new ConcurrentHashMap<>();
    /** Неверные пароли по IP: IP → сколько раз. Записи живут столько же, сколько бан. */
    private final Cache<String, Integer> wrongPasswords = CacheBuilder.newBuilder()
            .expireAfterWrite(PASSWORD_BAN_MINUTES, TimeUnit.MINUTES).build();
    /** Ник после успешной проверки → приветствие, которое покажем при входе в игру. */
    private final Map<String, String> welcome = new ConcurrentHashMap<>();

    /**
     * Each construction overwrites the static instance, so the most recently created object is the
     * one the payload handlers use.
     */
    ServerAuth() {
        instance = this;
    }

    /**
     * Its public half of ephemeral goes to the client in the prompt, and its private half opens
     * the sealed credentials. deviceKey is the key the client proved in its response, and it is
     * bound to the account on success.
     */
    static final class Session {
        final String name;
        final byte[] deviceKey;
        final KeyPair ephemeral;
        /**
         * Counts wrong passwords only when the client IP is unknown; otherwise the per-IP cache
         * does the counting.
         */
        int attempts;

        Session(String name, byte[] deviceKey, KeyPair ephemeral) {
            this.name = name;
            this.deviceKey = deviceKey;
            this.ephemeral = ephemeral;
        }
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Migration must run before loading so that files moved from the old folder are the ones
        // that get read.
        server = event.getServer();
        Path dir = server.getServerDirectory().resolve("config").resolve("fenritec").resolve("auth");
        try {
            migrate(server.getServerDirectory().resolve("fenritec-auth"), dir);
            settings = Settings.load(dir.resolve("settings.properties"));
            accounts = new Accounts(dir.resolve("accounts.tsv"));
            accounts.load();
            skins = new Skins(dir.resolve("skins.tsv"));
            skins.load();
        } catch (IOException | RuntimeException e) {
            // Wrapping both I/O and runtime failures in an unchecked exception aborts server
            // startup rather than running with null settings or accounts.
            throw new IllegalStateException("Fenritec Auth: не удалось загрузить " + dir, e);
        }
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "fenritec-auth");
            thread.setDaemon(true);
            return thread;
        });
        // With an initial delay of 0 the latest version is read immediately, then again 5 minutes
        // after each previous refresh finishes.
        if (settings.requireLatestModpack) {
            scheduler.scheduleWithFixedDelay(settings::refreshLatestModpack, 0, 5, TimeUnit.MINUTES);
        }
        FenritecAuth.LOG.info("Fenritec Auth включена: аккаунтов {}, сборка обязательна: {}",
                accounts.size(), settings.requireUpdater);
    }

    /**
     * Переносит данные из старой папки fenritec-auth в config/fenritec/auth, если новой ещё нет.
     */
    private static void migrate(Path old, Path target) throws IOException {
        // No old folder means there is nothing to migrate; an existing target wins and the old
        // folder is left in place.
        if (!Files.isDirectory(old)) return;
        if (Files.exists(target)) {
            FenritecAuth.LOG.warn("Fenritec Auth: есть и {}, и {} — используется второй, "
                    + "старую папку перенесите вручную", old, target);
            return;
        }
        // The parent must exist for the move; moving to a target that does not yet exist relocates
        // the whole directory in one step.
        Files.createDirectories(target.getParent());
        Files.move(old, target);
        FenritecAuth.LOG.info("Fenritec Auth: данные перенесены из {} в {}", old, target);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // The scheduler is null if startup failed before it was created. shutdownNow drops pending
        // timeouts and interrupts running skin fetches.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        skinPool.shutdownNow();
    }

    /** Проверка входа идёт в фазе configuration, до входа в мир. */
    void onRegisterTasks(RegisterConfigurationTasksEvent event) {
        // Only vanilla configuration listeners get the task; any other listener type skips
        // authentication here.
        if (event.getListener() instanceof ServerConfigurationPacketListenerImpl impl) {
            event.register(new AuthTask(impl));
        }
    }

    /** Пускает дальше только клиентов с обоими каналами (challenge и prompt) и отправляет им вызов. */
    final class AuthTask implements ICustomConfigurationTask {
        /**
         * finishWithSkin passes this type to finishCurrentTask to end the task and let
         * configuration continue.
         */
        static final ConfigurationTask.Type TYPE = new ConfigurationTask.Type("fenritec_auth:auth");

        private final ServerConfigurationPacketListenerImpl listener;

        AuthTask(ServerConfigurationPacketListenerImpl listener) {
            this.listener = listener;
        }

        @Override
        public void run(Consumer<CustomPacketPayload> sender) {
            // A client without both custom channels cannot take part in the check, so it is
            // disconnected before any challenge is created.
            if (!listener.hasChannel(Payloads.Challenge.TYPE) || !listener.hasChannel(Payloads.Prompt.TYPE)) {
                listener.disconnect(join(
                        text("На сервер Fenritec можно зайти только через сборку.\n\n", ChatFormatting.GOLD),
                        text("Скачайте установщик: " + UPDATER_URL, ChatFormatting.WHITE)));
                return;
            }
            // 32 fresh random bytes per connection; storing them under the listener lets
            // onResponse match the reply and use it only once.
            byte[] challenge = new byte[32];
            RANDOM.nextBytes(challenge);
            challenges.put(listener, challenge);
            sender.accept(new Payloads.Challenge(challenge, settings.serverId));
            // Не ответил за 30 секунд — отключаем.
            scheduler.schedule(() -> server.execute(() -> {
                if (challenges.remove(listener) != null) {
                    listener.disconnect(text("Fenritec: клиент не ответил на проверку входа",
                            ChatFormatting.RED));
                }
            }), 30, TimeUnit.SECONDS);
        }

        @Override
        public ConfigurationTask.Type type() {
            return TYPE;
        }
    }

    // region сетевые колбэки

    static void onResponse(Payloads.Response msg, IPayloadContext ctx) {
        ServerAuth self = instance;
        if (self == null || !(ctx.listener() instanceof ServerConfigurationPacketListenerImpl listener)) {
            return;
        }
        // Removing the challenge makes it single-use, so a second response, or one arriving after
        // the timeout, is dropped silently.
        byte[] challenge = self.challenges.remove(listener);
        if (challenge == null) {
            return;
        }
        // Бан по IP проверяем раньше проверок устройства и сборки.
        if (self.rejectBannedIp(ctx)) {
            return;
        }
        String name = listener.getOwner().getName();
        Settings s = self.settings;
        // The signature must cover this challenge together with the server id, so a reply captured
        // for another challenge or another server fails here.
        if (!DeviceKey.verify(msg.publicKey(), Payloads.signedData(challenge, s.serverId), msg.signature())) {
            ctx.disconnect(text("Fenritec: проверка устройства не прошла", ChatFormatting.RED));
            return;
        }
        // Без апдейтера не пускаем, если этого требуют настройки.
        if (s.requireUpdater && msg.updaterVersion().isBlank()) {
            ctx.disconnect(join(
                    text("Зайдите через сборку Fenritec — апдейтер не запускался.\n\n", ChatFormatting.GOLD),
                    text("Скачайте установщик: " + UPDATER_URL, ChatFormatting.WHITE)));
            return;
        }
        // Версия не совпала — один раз перечитываем актуальную сборку перед отказом.
        String required = s.latestModpack;
        // The cached latest version can lag behind a release. For example, with cached 1.4 and a
        // client on 1.5, one refresh may pick up 1.5 and let the client in; the second check below
        // decides only after that refresh.
        if (s.requireLatestModpack && required != null && !required.equals(msg.modpackVersion())) {
            s.refreshLatestModpack();
            required = s.latestModpack;
        }
        // Со старой сборкой не пускаем.
        if (s.requireLatestModpack && required != null && !required.equals(msg.modpackVersion())) {
            ctx.disconnect(join(
                    text("Сборка устарела.\n\n", ChatFormatting.GOLD),
                    text("У вас: " + (msg.modpackVersion().isBlank() ? "неизвестно" : msg.modpackVersion())
                            + ", на сервере: " + required + ".\nПерезапустите игру — она обновится сама.",
                            ChatFormatting.WHITE)));
            return;
        }
        Accounts.Account account = self.accounts.get(name);
        // An account that already lists this public key is a bound device and logs in without a
        // password.
        boolean bound = account != null && account.hasKey(msg.publicKey());
        FenritecAuth.LOG.info("{}: {}, апдейтер {}, сборка {}", name,
                account == null ? "новый ник"
                        : bound ? "устройство привязано — вход без пароля" : "новое устройство",
                msg.updaterVersion(), msg.modpackVersion());

        if (bound) {
            // onLogin looks up this entry by the same key; without it the player is disconnected
            // on joining the world.
            self.welcome.put(Accounts.key(name), "✔ Вход по устройству выполнен");
            self.finishWithSkin(listener, ctx, name);
            return;
        }

        try {
            // Creating the ephemeral key pair may throw; the catch below turns any failure into a
            // disconnect instead of a stuck configuration phase.
            Session session = new Session(name, msg.publicKey(), Sealed.ephemeral());
            self.sessions.put(listener, session);
            self.prompt(ctx, session, "");
            // Не ввёл пароль за отведённое время — отключаем.
            self.scheduler.schedule(() -> self.server.execute(() -> {
                if (self.sessions.remove(listener) != null) {
                    listener.disconnect(text("Время на вход истекло", ChatFormatting.RED));
                }
            }), self.settings.loginTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            FenritecAuth.LOG.error("Не удалось открыть окно входа", e);
            ctx.disconnect(text("Fenritec: ошибка сервера при входе", ChatFormatting.RED));
        }
    }

    private void prompt(IPayloadContext ctx, Session session, String error) {
        String ip = remoteIp(ctx);
        // Remaining tries equal maxLoginAttempts minus the wrong count from the IP cache, or from
        // the session when the IP is unknown. With max 5 and 2 wrong from this IP the prompt shows
        // 3; Math.max keeps it from going below 0.
        int wrong = ip == null ? session.attempts : wrongPasswords.asMap().getOrDefault(ip, 0);
        // The first field tells the client whether the nickname is registered, and the last sends
        // the ephemeral public key that the credentials must be sealed against.
        ctx.reply(new Payloads.Prompt(accounts.get(session.name) != null, session.name, error,
                Math.max(0, settings.maxLoginAttempts - wrong), settings.minPasswordLength,
                session.ephemeral.getPublic().getEncoded()));
    }

    private static String remoteIp(IPayloadContext ctx) {
        // Returns null for non-socket addresses or unresolved hosts; callers then skip ban checks
        // and fall back to per-session counting.
        return ctx.connection().getRemoteAddress() instanceof InetSocketAddress address
                && address.getAddress() != null ? address.getAddress().getHostAddress() : null;
    }

    /** Отклоняет подключение, если IP уже в бан-листе сервера. Возвращает true, если отклонил. */
    private boolean rejectBannedIp(IPayloadContext ctx) {
        String ip = remoteIp(ctx);
        if (ip == null) return false;
        IpBanListEntry ban = server.getPlayerList().getIpBans().get(ip);
        if (ban == null) return false;
        // Uses the vanilla banned-IP translation key and passes along the ban's stored reason.
        ctx.disconnect(Component.translatable("multiplayer.disconnect.banned_ip.reason", ban.getReason()));
        return true;
    }

    static void onCredentials(Payloads.Credentials msg, IPayloadContext ctx) {
        ServerAuth self = instance;
        if (self == null || !(ctx.listener() instanceof ServerConfigurationPacketListenerImpl listener)) {
            return;
        }
        // get rather than remove: the session stays open so the player can retry after a rejected
        // password.
        Session session = self.sessions.get(listener);
        if (session == null) {
            FenritecAuth.LOG.warn("Пароль пришёл без открытого окна входа — игнорирую");
            return;
        }
        FenritecAuth.LOG.info("{}: получен пароль из окна входа", session.name);
        // IP могли забанить, пока было открыто окно входа.
        if (self.rejectBannedIp(ctx)) {
            // The session is removed here because its listener is being disconnected by the ban.
            self.sessions.remove(listener);
            return;
        }
        byte[] plain;
        try {
            // Decryption uses the session's ephemeral private key and the client's key, IV and
            // data; any failure counts as corrupt input and disconnects.
            plain = Sealed.open(session.ephemeral.getPrivate(), msg.clientKey(), msg.iv(), msg.data());
        } catch (Exception e) {
            ctx.disconnect(text("Fenritec: повреждённые данные входа", ChatFormatting.RED));
            return;
        }
        // An empty plaintext carries no mode byte; it is ignored and the session stays open.
        if (plain.length < 1) {
            return;
        }
        // First byte 1 means register; any other value means log in. The remaining bytes are the
        // UTF-8 password, so {1, 'a', 'b'} registers with the password "ab".
        boolean register = plain[0] == 1;
        String password = new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8);
        Accounts.Account account = self.accounts.get(session.name);
        Settings s = self.settings;

        if (register) {
            if (account != null) {
                self.prompt(ctx, session, "Этот ник уже зарегистрирован — введите пароль");
                return;
            }
            // The length is counted in UTF-16 chars, the same measure changePassword uses.
            if (password.length() < s.minPasswordLength) {
                self.prompt(ctx, session, "Пароль слишком короткий — нужно от " + s.minPasswordLength + " символов");
                return;
            }
            Accounts.Account fresh = self.accounts.create(session.name);
            fresh.setPassword(password);
            fresh.bind(session.deviceKey, s.maxDevices);
            // On a failed save the fresh account is dropped from memory, so the next attempt can
            // register again instead of hitting "already registered".
            if (!self.save()) {
                self.accounts.remove(session.name);
                self.prompt(ctx, session, "Ошибка сервера при сохранении, попробуйте ещё раз");
                return;
            }
            FenritecAuth.LOG.info("{} зарегистрировался", session.name);
            self.done(listener, ctx, session,
                    "✔ Аккаунт создан и привязан к этому устройству. Дальше вход без пароля.");
            return;
        }

        if (account == null) {
            self.prompt(ctx, session, "Ник не зарегистрирован");
            return;
        }
        if (!account.checkPassword(password)) {
            // Неверные пароли считаем по IP, а если IP неизвестен — в сессии.
            String ip = remoteIp(ctx);
            // The per-IP counter is shared by every session and nickname from that address and
            // expires 30 minutes after its last write; merge returns the updated count. With
            // maxLoginAttempts 3, the third wrong password from one IP reaches the limit.
            int wrong = ip == null ? ++session.attempts
                    : self.wrongPasswords.asMap().merge(ip, 1, Integer::sum);
            FenritecAuth.LOG.warn("{}: неверный пароль ({}/{})",
                    session.name, wrong, s.maxLoginAttempts);
            if (wrong >= s.maxLoginAttempts) {
                self.sessions.remove(listener);
                String reason = "Слишком много неверных паролей";
                if (ip != null) {
                    Date now = new Date();
                    // The ban entry ends 30 minutes from now. Invalidating the counter means
                    // counting starts from zero once the ban lapses.
                    Date until = new Date(now.getTime() + TimeUnit.MINUTES.toMillis(PASSWORD_BAN_MINUTES));
                    self.server.getPlayerList().getIpBans().add(
                            new IpBanListEntry(ip, now, "Fenritec Auth", until, reason));
                    self.wrongPasswords.invalidate(ip);
                    reason += ". IP заблокирован на " + PASSWORD_BAN_MINUTES + " минут.";
                }
                ctx.disconnect(text(reason, ChatFormatting.RED));
            } else {
                self.prompt(ctx, session, "Неверный пароль");
            }
            return;
        }
        // A password login adds this device to the account, with maxDevices passed as the limit,
        // so later logins from it skip the password.
        account.bind(session.deviceKey, s.maxDevices);
        if (!self.save()) {
            // The session stays open, so the player can try again in the same window.
            self.prompt(ctx, session, "Ошибка сервера при сохранении, попробуйте ещё раз");
            return;
        }
        FenritecAuth.LOG.info("{} вошёл по паролю, устройство перепривязано", session.name);
        self.done(listener, ctx, session,
                "✔ Вход выполнен, аккаунт перепривязан на это устройство.");
    }

    private void done(ServerConfigurationPacketListenerImpl listener, IPayloadContext ctx,
                      Session session, String message) {
        // Removing the session first keeps the login timeout from disconnecting a player who has
        // already passed.
        sessions.remove(listener);
        welcome.put(Accounts.key(session.name), message);
        finishWithSkin(listener, ctx, session.name);
    }

    /**
     * Подставляет скин в профиль и завершает задачу входа. Скин из кэша моложе 6 часов
     * берём сразу, иначе запрашиваем заново.
     */
    private void finishWithSkin(ServerConfigurationPacketListenerImpl listener, IPayloadContext ctx, String name) {
        GameProfile profile = listener.getOwner();
        Skins.Skin cached = skins.get(name);
        // A cached skin counts as fresh for Skins.MAX_AGE_MS, which is 6 hours.
        if (cached != null && System.currentTimeMillis() - cached.fetchedAt() < Skins.MAX_AGE_MS) {
            Skins.apply(profile, cached);
            ctx.finishCurrentTask(AuthTask.TYPE);
            return;
        }
        String source = skins.sourceFor(name);
        // The fetch is cut off after 6 seconds, and the result is handled back on the server
        // thread because it touches the profile and the skin store.
        fetchSkin(source).orTimeout(6, TimeUnit.SECONDS).whenComplete((skin, error) -> server.execute(() -> {
            // On error the cached skin, which may be stale or null, is applied instead, and
            // nothing is saved.
            Skins.Skin result = cached;
            if (error == null) {
                // A lookup that finds nothing is stored as an empty skin stamped with the current
                // time, so the name is not queried again until it ages out.
                result = skin.orElse(new Skins.Skin(source, "", "", System.currentTimeMillis()));
                skins.put(name, result);
                saveSkins();
            } else {
                FenritecAuth.LOG.warn("Скин {} не получен: {}", source, error.toString());
            }
            Skins.apply(profile, result);
            // The task finishes on every path, success or error, so a failed skin lookup never
            // blocks the login.
            ctx.finishCurrentTask(AuthTask.TYPE);
        }));
    }

    /** Запрос скина на отдельном пуле, а не на общем ForkJoinPool. */
    private CompletableFuture<Optional<Skins.Skin>> fetchSkin(String source) {
        // IOException is wrapped so that it reaches whenComplete as the error argument rather than
        // being swallowed.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Skins.fetch(source);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, skinPool);
    }

    private void saveSkins() {
        try {
            skins.save();
        } catch (IOException e) {
            // A failed skin save is only logged; the skin stays in memory and the login continues.
            FenritecAuth.LOG.error("Не удалось сохранить скины", e);
        }
    }

    /**
     * /skin <ник> — взять скин лицензионного ника, /skin reset — вернуть скин своего ника.
     */
    private int setSkin(CommandContext<CommandSourceStack> ctx, String nick) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        long now = System.currentTimeMillis();
        Long last = skinCooldown.get(player.getUUID());
        // The timestamp is recorded before the fetch, so failed lookups also start the 20-second
        // wait.
        if (last != null && now - last < 20_000) {
            player.sendSystemMessage(text("Подождите немного перед следующей сменой скина", ChatFormatting.RED));
            return 0;
        }
        skinCooldown.put(player.getUUID(), now);

        String real = player.getGameProfile().getName();
        // A null nick means reset: the lookup uses the player's own name.
        String target = nick == null ? real : nick;
        player.sendSystemMessage(text("Ищу скин " + target + "…", ChatFormatting.GRAY));
        fetchSkin(target).orTimeout(10, TimeUnit.SECONDS).whenComplete((found, error) -> server.execute(() -> {
            if (error != null) {
                player.sendSystemMessage(text("Mojang сейчас недоступен, попробуйте позже", ChatFormatting.RED));
                return;
            }
            // An unknown nickname is reported as an error, but a reset to the player's own name
            // with no skin goes on and stores an empty skin.
            if (found.isEmpty() && nick != null) {
                player.sendSystemMessage(text("Лицензионного аккаунта «" + target + "» нет", ChatFormatting.RED));
                return;
            }
            Skins.Skin skin = found.orElse(new Skins.Skin(target, "", "", System.currentTimeMillis()));
            // The skin is stored under the player's real name, so finishWithSkin reuses it on the
            // next login.
            skins.put(real, skin);
            saveSkins();
            // Обновляем профиль игрока и заново рассылаем его всем в таб.
            Skins.apply(player.getGameProfile(), skin);
            // Sending remove and then re-add makes clients drop and re-read the player's profile,
            // which updates the skin in the tab list.
            server.getPlayerList().broadcastAll(
                    new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
            server.getPlayerList().broadcastAll(
                    ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
            player.sendSystemMessage(text(skin.value().isEmpty()
                    ? "Скин сброшен: у ника «" + real + "» нет лицензионного скина"
                    : "✔ Скин «" + skin.source() + "» установлен. Полностью применится после перезахода.",
                    ChatFormatting.GREEN));
        }));
        // Returns success at once; the actual result reaches the player later from the async
        // callback.
        return 1;
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // remove makes the welcome single-use, so each confirmed check admits exactly one login.
        String message = welcome.remove(Accounts.key(player.getGameProfile().getName()));
        if (message == null) {
            // Без пройденной проверки входа не пускаем.
            player.connection.disconnect(text("Fenritec: вход не подтверждён, переподключитесь", ChatFormatting.RED));
            return;
        }
        player.sendSystemMessage(text(message, ChatFormatting.GREEN));
    }

    // endregion

    // region команды

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        var d = event.getDispatcher();
        // A greedy string takes the rest of the line, and changePassword splits it into the two
        // passwords itself.
        d.register(Commands.literal("changepassword")
                .then(Commands.argument("старый_и_новый", StringArgumentType.greedyString())
                        .executes(this::changePassword)));
        // The literal reset is listed before the word argument; the admin branch below requires
        // permission level 3.
        d.register(Commands.literal("skin")
                .then(Commands.literal("reset").executes(c -> setSkin(c, null)))
                .then(Commands.argument("ник", StringArgumentType.word())
                        .executes(c -> setSkin(c, StringArgumentType.getString(c, "ник")))));
        d.register(Commands.literal("lauth").requires(s -> s.hasPermission(3))
                .then(Commands.literal("unregister")
                        .then(Commands.argument("ник", StringArgumentType.word()).executes(c -> admin(c, true))))
                .then(Commands.literal("unbind")
                        .then(Commands.argument("ник", StringArgumentType.word()).executes(c -> admin(c, false))))
                .then(Commands.literal("info")
                        .then(Commands.argument("ник", StringArgumentType.word()).executes(this::info))));
    }

    /** /changepassword <старый> <новый>. */
    private int changePassword(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Accounts.Account account = accounts.get(player.getGameProfile().getName());
        // Splits on runs of spaces after stripping, so "old  new" yields two parts; any other
        // count prints the usage text.
        String[] parts = StringArgumentType.getString(ctx, "старый_и_новый").strip().split(" +");
        if (account == null || parts.length != 2) {
            player.sendSystemMessage(text("Использование: /changepassword <старый> <новый>", ChatFormatting.RED));
            return 0;
        }
        if (!account.checkPassword(parts[0])) {
            player.sendSystemMessage(text("Старый пароль неверный", ChatFormatting.RED));
            return 0;
        }
        if (parts[1].length() < settings.minPasswordLength) {
            player.sendSystemMessage(text("Новый пароль слишком короткий", ChatFormatting.RED));
            return 0;
        }
        account.setPassword(parts[1]);
        if (save()) {
            player.sendSystemMessage(text("Пароль изменён", ChatFormatting.GREEN));
        } else {
            player.sendSystemMessage(text("Ошибка сервера при сохранении", ChatFormatting.RED));
        }
        return 1;
    }

    private int admin(CommandContext<CommandSourceStack> ctx, boolean unregister) {
        String nick = StringArgumentType.getString(ctx, "ник");
        Accounts.Account account = accounts.get(nick);
        if (account == null) {
            ctx.getSource().sendFailure(Component.literal("Аккаунт " + nick + " не найден"));
            return 0;
        }
        if (unregister) {
            accounts.remove(nick);
        } else {
            // Clearing all bound keys forces a password on the next login while keeping the
            // account and its password.
            account.keys.clear();
        }
        if (!save()) {
            ctx.getSource().sendFailure(Component.literal("Не удалось сохранить аккаунты"));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(unregister
                ? "Аккаунт " + nick + " удалён — игрок зарегистрируется заново"
                : "Устройство отвязано от " + nick + " — при следующем входе нужен пароль"), true);
        return 1;
    }

    private int info(CommandContext<CommandSourceStack> ctx) {
        String nick = StringArgumentType.getString(ctx, "ник");
        Accounts.Account account = accounts.get(nick);
        // Shows the stored display name, the number of bound keys and the creation time, read as
        // epoch milliseconds.
        ctx.getSource().sendSuccess(() -> Component.literal(account == null
                ? nick + ": не зарегистрирован"
                : account.displayName + ": привязано устройств — " + account.keys.size()
                        + ", создан " + Instant.ofEpochMilli(account.created)), false);
        return 1;
    }

    /**
     * Returns false after logging the error, letting each caller report the failure in its own
     * way.
     */
    private boolean save() {
        try {
            accounts.save();
            return true;
        } catch (IOException e) {
            FenritecAuth.LOG.error("Не удалось сохранить аккаунты", e);
            return false;
        }
    }

    // endregion

    static MutableComponent text(String text, ChatFormatting color) {
        // Plain literal text in one color; the login messages use it throughout.
        return Component.literal(text).withStyle(color);
    }

    static MutableComponent join(Component... parts) {
        // Parts are appended in argument order to an empty component, so each keeps its own style.
        MutableComponent result = Component.empty();
        for (Component part : parts) {
            result.append(part);
        }
        return result;
    }
}
