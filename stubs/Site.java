/*
 * Stand-in for the site behind host.txt (the app's server), run in-process by the tests and the
 * start command: HTTPS on 127.0.0.1:443 with a self-signed certificate for the host.txt name,
 * which this JVM trusts; stubs/hosts maps that name here. GET /releases/NAME serves the files put
 * in releases; anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class Site {
  public static final Map<String, byte[]> releases = new ConcurrentHashMap<>();
  private static HttpsServer server;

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
    server.createContext("/releases/", exchange ->
        reply(exchange, releases.get(exchange.getRequestURI().getPath().substring(10))));
    server.createContext("/", exchange -> reply(exchange, null));
    server.start();
  }

  private static void reply(HttpExchange exchange, byte[] body) throws java.io.IOException {
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      if (body != null) output.write(body);
    }
  }
}
