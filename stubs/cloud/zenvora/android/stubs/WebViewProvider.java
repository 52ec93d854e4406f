/*
 * Stand-in for the WebView provider, which Robolectric lacks; the renderer itself is not rebuilt.
 * Its Robolectric shadows are listed in src/test/resources/robolectric.properties.
 */
package cloud.zenvora.android.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebViewProvider {
  private static final Map<String, WebView> views = new HashMap<>();
  private static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();

  private WebViewProvider() {
  }

  /**
   * Posts a page message to the listener added under this name, as the page would.
   */
  public static void post(String name, String data, String origin, boolean mainFrame) {
    listeners.get(name).onPostMessage(views.get(name), new WebMessageCompat(data), Uri.parse(origin), mainFrame, null);
  }

  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static final class Feature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
  public static final class Compat {
    @Implementation
    public static void addWebMessageListener(WebView view, String name, Set<String> origins,
        WebViewCompat.WebMessageListener listener) {
      views.put(name, view);
      listeners.put(name, listener);
    }
  }

  @Implements(WebChromeClient.FileChooserParams.class)
  public static final class FileChooser {
    /**
     * The data URI alone; null for a result that is not OK or has no data URI.
     */
    @Implementation
    public static Uri[] parseResult(int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
      return new Uri[]{data.getData()};
    }
  }
}
