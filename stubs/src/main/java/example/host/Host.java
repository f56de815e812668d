// The example host: a stand-in for the game, a dedicated server and one client in one process. It
// loads the mods on the classpath as the loader does and plays the game's part around them; it
// holds no auth logic, and what it prints comes from the mods' own code.
// One action a line on standard input; it prints what a player or the console would see:
//   server <dir> · client <dir> · join <name> [ip] · join-vanilla <name> [ip] · join-unchecked <name> [ip]
//   type <text> · key enter|tab|escape|backspace · click <label> · shot <file.png>
//   cmd <name|console> <command line> · tick <n> · wait <ms> · leave <name> · trace on|off · stop
// join-vanilla is a client without the mods' channels; join-unchecked is the modded client let into
// the game past the configuration phase. The ip is the client's address as the server sees it.
package example.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.TypesafeMap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.lwjgl.glfw.GLFW;

public final class Host {
    /** An action is over once nothing has happened for this long. */
    private static final long QUIET_MS = 300;

    final PrintStream out;
    MinecraftServer server;
    IEventBus serverModBus;
    List<PayloadRegistrar.Registration<?>> serverChannels = List.of();
    List<PayloadRegistrar.Registration<?>> clientChannels = List.of();
    Minecraft minecraft;
    final List<Link> links = new ArrayList<>();
    boolean trace;
    /** Counts what was carried, handled or printed: an action settles when it stops growing. */
    long activity;
    private CommandDispatcher<CommandSourceStack> commands;
    private String shownScreen = "";
    private int nextPort = 50000;
    private boolean stopped;

    public Host(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Host host = new Host(out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();
        boolean echo = System.console() == null;
        while (!host.stopped) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump();
                continue;
            }
            if (echo && !line.isBlank()) {
                out.println("> " + line);
            }
            host.perform(line);
        }
        System.exit(0);
    }

    /** Runs one action line, then lets the game run until it has settled. */
    public void perform(String line) {
        if (line.isBlank() || line.strip().startsWith("#")) {
            return;
        }
        String[] words = line.strip().split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "server" -> startServer(Path.of(rest));
                case "client" -> startClient(Path.of(rest));
                case "join", "join-vanilla", "join-unchecked" -> join(words[0], rest);
                case "type" -> rest.chars().forEach(c -> screen().charTyped((char) c, 0));
                case "key" -> screen().keyPressed(key(rest), 0, 0);
                case "click" -> click(rest);
                case "shot" -> shot(Path.of(rest));
                case "cmd" -> command(rest);
                case "tick" -> {
                    for (int i = Integer.parseInt(rest); i > 0; i--) {
                        server().tickServer();
                        pump();
                    }
                }
                case "wait" -> {
                    long end = System.currentTimeMillis() + Long.parseLong(rest);
                    while (System.currentTimeMillis() < end) {
                        idle();
                    }
                }
                case "leave" -> link(rest).clientSide.disconnect(Component.translatable("disconnect.quitting"));
                case "trace" -> trace = rest.equals("on");
                case "stop" -> stop();
                default -> out.println("host: unknown action " + words[0]);
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
        settle();
    }

    // region sides

    private void startServer(Path dir) throws Exception {
        if (server != null) {
            throw new IllegalStateException("the server already runs");
        }
        Files.createDirectories(dir);
        runServices(dir, "forgeserver");
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        FMLPaths.loadAbsolutePaths(dir);
        serverModBus = loadMods();
        serverChannels = registerPayloads(serverModBus);
        MinecraftServer starting = new MinecraftServer(dir, 20, true);
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(starting));
        server = starting;
        out.println("server: started in " + dir.toAbsolutePath());
    }

    private void startClient(Path dir) throws Exception {
        if (minecraft != null) {
            throw new IllegalStateException("the client already runs");
        }
        Files.createDirectories(dir);
        runServices(dir, "forgeclient");
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.loadAbsolutePaths(dir);
        minecraft = new Minecraft(dir.toFile(), new User("Player"));
        clientChannels = registerPayloads(loadMods());
        out.println("client: started in " + dir.toAbsolutePath());
    }

    /** ModLauncher's services on the classpath, as a launch runs them before the game loads. */
    private void runServices(Path dir, String target) {
        IEnvironment environment = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                return Optional.ofNullable((T) (key == Keys.GAMEDIR.get() ? dir
                        : key == Keys.LAUNCHTARGET.get() ? target : null));
            }
        };
        List<ITransformationService> services = new ArrayList<>();
        Iterator<ITransformationService> found = ServiceLoader.load(ITransformationService.class).iterator();
        while (found.hasNext()) {
            try {
                services.add(found.next());
            } catch (ServiceConfigurationError e) {
                // A service that needs the real ModLauncher around it (the mixin one) is left out.
                out.println("host: ModLauncher service left out: " + e.getMessage());
            }
        }
        Set<String> names = new HashSet<>();
        services.forEach(service -> names.add(service.name()));
        for (ITransformationService service : services) {
            service.initialize(environment);
        }
        for (ITransformationService service : services) {
            Set<String> others = new HashSet<>(names);
            others.remove(service.name());
            service.onLoad(environment, others);
        }
    }

    /**
     * Finds the @Mod classes in each classpath entry that holds a META-INF/neoforge.mods.toml (by the
     * annotation's name in the class file, as the loader scans) and constructs each with a new mod bus.
     */
    private IEventBus loadMods() throws Exception {
        IEventBus bus = BusBuilder.builder().build();
        ClassLoader loader = Host.class.getClassLoader();
        byte[] marker = "Lnet/neoforged/fml/common/Mod;".getBytes(StandardCharsets.ISO_8859_1);
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            URI uri = toml.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            Path root = Path.of(uri).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (!bytes.contains(new String(marker, StandardCharsets.ISO_8859_1))) {
                    continue;
                }
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), true, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    // Only a public constructor that takes just an IEventBus is used, and every
                    // mod found in this call shares the one bus. NeoForge gives each mod its own
                    // bus and also accepts constructors that take ModContainer or Dist, or no
                    // arguments.
                    type.getConstructor(IEventBus.class).newInstance(bus);
                }
            }
        }
        return bus;
    }

    private static List<PayloadRegistrar.Registration<?>> registerPayloads(IEventBus bus) {
        return bus.post(new RegisterPayloadHandlersEvent()).registrations();
    }

    private void stop() {
        if (server != null) {
            for (Link link : List.copyOf(links)) {
                link.serverSide.disconnect(Component.translatable("multiplayer.disconnect.server_shutdown"));
            }
            pump();
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
            out.println("server: stopped");
        }
        stopped = true;
    }

    // endregion

    // region players

    private void join(String kind, String rest) throws Exception {
        String[] words = rest.split(" +");
        boolean modded = !kind.equals("join-vanilla");
        if (modded && minecraft == null) {
            throw new IllegalStateException("start the client first");
        }
        if (modded) {
            // One game client: it leaves the server it is on before joining again.
            for (Link link : List.copyOf(links)) {
                if (link.modded) {
                    link.clientSide.disconnect(Component.translatable("disconnect.quitting"));
                    pump();
                }
            }
        }
        Link link = new Link(this, words[0], words.length > 1 ? words[1] : "127.0.0.1", nextPort++, modded,
                !kind.equals("join-unchecked"));
        links.add(link);
        link.login(server());
    }

    private void command(String rest) throws Exception {
        String[] words = rest.split(" +", 2);
        String line = words.length > 1 ? words[1].replaceFirst("^/", "") : "";
        CommandSourceStack source;
        if (words[0].equals("console")) {
            server();
            source = new CommandSourceStack(null, 4, message -> print("console", message));
        } else {
            Link link = link(words[0]);
            if (link.player == null) {
                throw new IllegalStateException(words[0] + " is not in the game");
            }
            // Every player gets permission level 0 here, operators too, whereas the game gives a
            // player the level of their operator entry.
            source = CommandSourceStack.of(link.player, 0);
        }
        try {
            commands.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private Link link(String name) {
        for (Link link : links) {
            if (link.name.equalsIgnoreCase(name)) {
                return link;
            }
        }
        throw new IllegalArgumentException("no client named " + name);
    }

    MinecraftServer server() {
        if (server == null) {
            throw new IllegalStateException("start the server first");
        }
        return server;
    }

    // endregion

    // region screen

    private Screen screen() {
        if (minecraft == null || minecraft.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return minecraft.screen;
    }

    private static int key(String name) {
        return switch (name) {
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private void click(String label) {
        for (var child : screen().children()) {
            if (child instanceof Button button && button.getMessage().getString().equals(label)) {
                button.onPress();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label);
    }

    /** Draws the open screen; the texts drawn (shadows left out) are kept. */
    private static final class Drawing extends GuiGraphics {
        final List<String> texts = new ArrayList<>();

        Drawing(Minecraft minecraft) {
            super(new BufferedImage(minecraft.guiWidth, minecraft.guiHeight, BufferedImage.TYPE_INT_ARGB));
        }

        @Override
        public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
            String plain = text.text();
            if (!plain.isBlank()) {
                texts.add(plain);
            }
            return super.drawString(font, text, x, y, color, shadow);
        }
    }

    private Drawing draw(Screen screen) {
        Drawing drawing = new Drawing(minecraft);
        screen.render(drawing, -1, -1, 0);
        return drawing;
    }

    private void shot(Path file) throws Exception {
        BufferedImage image = draw(screen()).image();
        // Twice the GUI size, pixels kept sharp.
        BufferedImage big = new BufferedImage(image.getWidth() * 2, image.getHeight() * 2, BufferedImage.TYPE_INT_ARGB);
        big.createGraphics().drawImage(image.getScaledInstance(big.getWidth(), big.getHeight(), Image.SCALE_FAST), 0, 0, null);
        if (file.toAbsolutePath().getParent() != null) {
            Files.createDirectories(file.toAbsolutePath().getParent());
        }
        ImageIO.write(big, "png", file.toFile());
        out.println("host: saved " + file.toAbsolutePath());
    }

    /** Prints the open screen's title and texts whenever they change. */
    private void showScreen() {
        if (minecraft == null) {
            return;
        }
        Screen screen = minecraft.screen;
        String shown = "";
        if (screen != null) {
            List<String> parts = new ArrayList<>();
            parts.add(screen.getTitle().getString());
            parts.addAll(draw(screen).texts);
            if (screen.getFocused() instanceof AbstractWidget focused) {
                parts.add("focus: " + focused.getMessage().getString());
            }
            shown = String.join(" | ", parts);
        }
        if (!shown.equals(shownScreen)) {
            out.println(shown.isEmpty() ? "screen: closed" : "screen: " + shown);
            shownScreen = shown;
            activity++;
        }
    }

    // endregion

    // region the game's loop

    /** One turn of the game: the server thread's tasks, both ends of every link, what there is to see. */
    void pump() {
        if (server != null) {
            try {
                server.runAllTasks();
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.println("error: a server task failed: " + e);
            }
        }
        for (Link link : List.copyOf(links)) {
            try {
                link.tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
                out.println("error: " + link.name + ": " + e);
            }
        }
        if (minecraft != null && minecraft.screen != null) {
            minecraft.screen.tick();
        }
        showScreen();
    }

    private void idle() {
        pump();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the game run until nothing has happened for QUIET_MS. */
    private void settle() {
        long seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            idle();
            if (activity != seen) {
                seen = activity;
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** A line of what someone sees: a player's name or "console", then the text on one line. */
    void print(String who, Component message) {
        out.println(who + ": " + message.getString().replaceAll("\\s*\\n+\\s*", " ").strip());
        activity++;
    }

    // endregion
}
