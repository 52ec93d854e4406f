/*
 * Stand-in for the update server: serves the files of a folder by path on 127.0.0.1, and points
 * https://updates.example and https://downloads.example at it for this JVM.
 */
package cloud.zenvora.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;

public final class UpdateServer {
  private static HttpServer server;
  private static File root;

  private UpdateServer() {
  }

  /**
   * Serves this folder from now on; the first call starts the server.
   */
  public static synchronized void serve(File folder) throws IOException {
    root = folder;
    if (server != null) return;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", UpdateServer::handle);
    server.start();
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().equals("updates.example") && !url.getHost().equals("downloads.example"))
          throw new UnknownHostException(url.getHost());
        return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
      }
    });
  }

  private static void handle(HttpExchange exchange) throws IOException {
    // The query is ignored.
    File file = new File(root, exchange.getRequestURI().getPath());
    if (!file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, file.length());
      try (OutputStream output = exchange.getResponseBody()) {
        Files.copy(file.toPath(), output);
      }
    }
    exchange.close();
  }
}
