package cloud.zenvora.android;

import java.net.URI;

final class NavigationPolicy {
  static boolean isInternal(String value) {
    try {
      URI uri = new URI(value);
      // Only https pages and origins on the app's own hosts, on the default port, are internal.
      return "https".equals(uri.getScheme())
        && ("app.example".equals(uri.getHost()) || "updates.example".equals(uri.getHost()))
        && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception ignored) {
      // Null or malformed input is rejected rather than thrown.
      return false;
    }
  }
}
