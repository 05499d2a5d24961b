/*
 * Stand-in (stubs/) for the notification hub service, which pushes to devices and is not rebuilt
 * here: a plain HTTPS server on this machine that keeps registrations in memory. A POST to
 * /<hub>/registrations/ stores the registration description, gives it a new id and answers it; a
 * GET of /<hub>/registrations/<id> answers the stored description with its tags. Each request must
 * carry a shared access signature made with the hub's key.
 *
 * Run: java -cp target/classes notificationhub.StandInHubServer <port> <keystore> <password> <key>
 */
package notificationhub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHubServer {
  private static final Pattern DESCRIPTION =
      Pattern.compile("<content[^>]*>\\s*<\\w*RegistrationDescription[^>]*>");

  private final Map<String, String> registrations = new ConcurrentHashMap<>();
  private final String key;

  private StandInHubServer(String key) {
    this.key = key;
  }

  public static HttpsServer start(int port, String keystore, String password, String key)
      throws Exception {
    KeyStore keyStore = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(keystore)) {
      keyStore.load(in, password.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", new StandInHubServer(key)::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    // "", hub, "registrations"[, id]
    String[] path = exchange.getRequestURI().getPath().split("/");
    String method = exchange.getRequestMethod();
    String body = null;
    // Only a POST to /<hub>/registrations and a GET of one registration are served, for any hub
    // name, whereas the hub service also updates, deletes and lists registrations.
    int status = 404;
    // Only the HMAC is checked here: skn and sr are not compared with anything, whereas the hub
    // service picks the key by its name and requires sr to cover the requested URL.
    if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else if (path.length == 3 && path[2].equals("registrations") && method.equals("POST")) {
      String id = UUID.randomUUID().toString();
      Matcher description = DESCRIPTION.matcher(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (description.find()) {
        body = description.replaceFirst("$0<RegistrationId>" + id + "</RegistrationId>");
        registrations.put(id, body);
        status = 201;
      } else {
        status = 400;
      }
    } else if (path.length == 4 && path[2].equals("registrations") && method.equals("GET")) {
      body = registrations.get(path[3]);
      status = body == null ? 404 : 200;
    }
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Checks "SharedAccessSignature sr=..&sig=..&se=..&skn=..": an unexpired HMAC of sr and se. */
  private boolean authorized(String header) {
    if (header == null || !header.startsWith("SharedAccessSignature ")) {
      return false;
    }
    Map<String, String> fields = new HashMap<>();
    for (String field : header.substring("SharedAccessSignature ".length()).split("&")) {
      String[] pair = field.split("=", 2);
      fields.put(pair[0], pair.length == 2 ? pair[1] : "");
    }
    try {
      if (Long.parseLong(fields.get("se")) < System.currentTimeMillis() / 1000) {
        return false;
      }
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      String expected = Base64.getEncoder().encodeToString(mac.doFinal(
          (fields.get("sr") + "\n" + fields.get("se")).getBytes(StandardCharsets.UTF_8)));
      return expected.equals(URLDecoder.decode(fields.get("sig"), "UTF-8"));
    } catch (Exception e) {
      return false;
    }
  }
}
