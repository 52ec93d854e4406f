/*
 * Checks that MainActivity loads the app with JavaScript enabled and opens the about dialog when
 * the updates page posts "about". It also checks that destroying the activity leaves no dialog
 * showing. A second test traces NavigationPolicy.isInternal through accepted and refused URLs.
 */
package cloud.zenvora.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cloud.zenvora.android.stubs.WebViewProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsOnTheAppAndClosesTheUpdaterWhenDestroyed() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = Screen.web(controller.get());
    assertEquals("https://app.example/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", true);
    assertTrue(Screen.text().contains("关于数流云枢"));
    // Destroy runs updater.close(), after which Screen.text() sees no showing dialog.
    controller.pause().stop().destroy();
    assertEquals("", Screen.text());
  }

  @Test
  public void isInternalAcceptsOnlyTheAppsHttpsHostsOnTheDefaultPort() {
    assertTrue(NavigationPolicy.isInternal("https://app.example/chat?id=1"));
    assertTrue(NavigationPolicy.isInternal("https://updates.example"));
    // Port 443 is accepted because it is the https default, like no port.
    assertTrue(NavigationPolicy.isInternal("https://app.example:443/"));
    assertFalse(NavigationPolicy.isInternal("http://app.example/"));
    assertFalse(NavigationPolicy.isInternal("https://app.example:8443/"));
    // Hosts are compared exactly, so a longer host that starts with app.example is refused.
    assertFalse(NavigationPolicy.isInternal("https://app.example.evil/"));
    assertFalse(NavigationPolicy.isInternal("https://downloads.example/"));
    assertFalse(NavigationPolicy.isInternal(null));
    // The space makes the URI constructor throw, and the catch turns that into false.
    assertFalse(NavigationPolicy.isInternal("https://app example/"));
  }
}
