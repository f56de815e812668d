// Stand-in for the Mojang profile API, so that skins can be looked up on this machine: the JDK's
// HttpServer on 127.0.0.1 answering the two GETs the auth mod's Skins makes.
//   GET /users/profiles/minecraft/<name>  200 {"id","name"} for a name it was started with (any
//                                         case; the answer has the account's own spelling), else 204
//   GET /session/minecraft/profile/<id>   200 {"id","name","properties"} with a signed "textures"
//                                         property, else 204
// The textures value is base64 JSON naming a skin URL on this server, signed SHA1withRSA with a key
// made at start. Each request is printed.
// Start: java -cp stubs/target/stubs-1.6.14.jar example.mojang.MojangApi <port> <name>...
package example.mojang;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class MojangApi {
    private static final String USERS = "/users/profiles/minecraft/";
    private static final String PROFILES = "/session/minecraft/profile/";

    private final HttpServer server;
    /** Lower-case name, and id without dashes, to the account's own spelling. */
    private final Map<String, String> byName = new ConcurrentHashMap<>();
    private final Map<String, String> byId = new ConcurrentHashMap<>();
    private final KeyPair key;
    private final AtomicInteger requests = new AtomicInteger();

    private MojangApi(int port, String... names) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        for (String name : names) {
            byName.put(name.toLowerCase(Locale.ROOT), name);
            byId.put(id(name), name);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the given account names on 127.0.0.1; port 0 takes a free one. */
    public static MojangApi start(int port, String... names) throws IOException, GeneralSecurityException {
        return new MojangApi(port, names);
    }

    /** Base address, for both fenritec.mojang.api and fenritec.mojang.session. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests were answered so far. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private static String id(String name) {
        return UUID.nameUUIDFromBytes(("mojang:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        try {
            if (path.startsWith(USERS)) {
                String name = byName.get(path.substring(USERS.length()).toLowerCase(Locale.ROOT));
                if (name != null) {
                    body = "{\"id\":\"" + id(name) + "\",\"name\":\"" + name + "\"}";
                }
            } else if (path.startsWith(PROFILES)) {
                String name = byId.get(path.substring(PROFILES.length()));
                if (name != null) {
                    body = profile(name);
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        requests.incrementAndGet();
        System.out.println("mojang: GET " + exchange.getRequestURI() + " -> " + (body == null ? 204 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String profile(String name) throws GeneralSecurityException {
        String id = id(name);
        String textures = "{\"timestamp\":" + System.currentTimeMillis() + ",\"profileId\":\"" + id
                + "\",\"profileName\":\"" + name + "\",\"textures\":{\"SKIN\":{\"url\":\"" + url()
                + "/texture/" + id + "\"}}}";
        String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key.getPrivate());
        signature.update(value.getBytes(StandardCharsets.US_ASCII));
        String signed = Base64.getEncoder().encodeToString(signature.sign());
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"properties\":[{\"name\":\"textures\",\"value\":\""
                + value + "\",\"signature\":\"" + signed + "\"}]}";
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: MojangApi <port> <name>...");
            System.exit(2);
        }
        MojangApi api = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("mojang: " + api.url() + " serves " + String.join(", ", api.byName.values()));
    }
}
