/*
 * TLS for the stand-in servers: an HTTPS server on loopback with the key in stubs/data/server.p12,
 * whose certificate the app trusts through stubs/data/truststore.p12 (-Djavax.net.ssl.trustStore).
 */
package servers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
  private Tls() {}

  /** The folder of the stand-ins' data: -Dstubs.data, else stubs/data under the working folder. */
  public static String dataDir() {
    return System.getProperty("stubs.data", "stubs/data");
  }

  public static SSLContext context() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(dataDir() + "/server.p12")) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  private static final java.util.Map<Integer, HttpsServer> SHARED = new java.util.HashMap<>();

  /**
   * The one started HTTPS server on 127.0.0.1:port that several stand-ins share, each under its
   * own paths: the app takes the replay rules only from the default port 443, where the sign-in
   * hosts are served too.
   */
  public static synchronized HttpsServer shared(int port) throws Exception {
    HttpsServer server = SHARED.get(port);
    if (server == null) {
      server = server(port);
      server.start();
      SHARED.put(port, server);
    }
    return server;
  }

  /** An HTTPS server on 127.0.0.1:port, not yet started, with a small thread pool. */
  public static HttpsServer server(int port) throws Exception {
    HttpsServer server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
    server.setHttpsConfigurator(new HttpsConfigurator(context()));
    server.setExecutor(Executors.newFixedThreadPool(8, task -> {
      Thread thread = new Thread(task, "stub-https-" + port);
      thread.setDaemon(true);
      return thread;
    }));
    return server;
  }
}
