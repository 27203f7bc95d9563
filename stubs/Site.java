/*
 * Stand-in for the site behind host.txt (the app's server), run in-process by the tests and the
 * start command: HTTPS on 127.0.0.1:443 with a self-signed certificate for the host.txt name,
 * which this JVM trusts; stubs/hosts maps that name here. GET /releases/NAME serves the files put
 * in releases. POST /alerts answers 403 unless X-Notify is one of tokens, else one JSON line from
 * the items held: songs and corrections newer than X-Since, latest (the newest item's time) and
 * count (all items held). Anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Site {
  public static final Map<String, byte[]> releases = new ConcurrentHashMap<>();
  public static final Set<String> tokens = ConcurrentHashMap.newKeySet();
  public static final List<Item> items = new CopyOnWriteArrayList<>();
  private static HttpsServer server;

  /** A staff request (kind "song") or a lyric correction (kind "correction") made at time. */
  public record Item(String kind, long time) {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    String name = Files.readAllLines(Paths.get("src/main/assets/host.txt")).get(0)
        .trim().substring("https://".length());
    char[] password = "stand-in".toCharArray();
    File store = new File("target/site.p12");
    if (!store.isFile() && new ProcessBuilder("keytool", "-genkeypair", "-alias", "site",
        "-keyalg", "RSA", "-dname", "CN=" + name, "-ext", "san=dns:" + name, "-validity", "3650",
        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stand-in")
        .inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(store)) {
      keys.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(keys, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/releases/", exchange -> {
      byte[] file = releases.get(exchange.getRequestURI().getPath().substring(10));
      reply(exchange, file == null ? 404 : 200, file);
    });
    server.createContext("/alerts", Site::alerts);
    server.createContext("/", exchange -> reply(exchange, 404, null));
    server.start();
  }

  private static void alerts(HttpExchange exchange) throws IOException {
    if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Notify")))) {
      reply(exchange, 403, null);
      return;
    }
    long since = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Since"));
    int songs = 0, corrections = 0;
    long latest = 0;
    for (Item item : items) {
      latest = Math.max(latest, item.time());
      if (item.time() > since && item.kind().equals("song")) songs++;
      else if (item.time() > since) corrections++;
    }
    reply(exchange, 200, String.format(
        "{\"songs\":%d,\"corrections\":%d,\"latest\":%d,\"count\":%d}\n",
        songs, corrections, latest, items.size()).getBytes(StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      if (body != null) output.write(body);
    }
  }
}
