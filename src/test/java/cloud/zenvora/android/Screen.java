package cloud.zenvora.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Reads and clicks what the app shows, as a person would.
 */
final class Screen {
  private Screen() {
  }

  /**
   * Starts the app. FileProvider keeps its roots in a static cache, and Robolectric gives each test
   * another cache folder, so that cache is cleared first.
   */
  static MainActivity start() throws ReflectiveOperationException {
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * The texts and descriptions of the latest dialog, one a line, or "" when none is showing.
   */
  static String text() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? text(dialog) : "";
  }

  static String text(Dialog dialog) {
    StringBuilder out = new StringBuilder();
    collect(dialog.getWindow().getDecorView(), out, null);
    return out.toString();
  }

  /**
   * Clicks the button or choice with this label in the latest dialog.
   */
  static void click(String label) {
    collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new StringBuilder(), label);
  }

  /**
   * Lets the updater's worker finish until the latest dialog shows this text.
   */
  static String await(String text) throws InterruptedException {
    for (int i = 0; i < 500 && !text().contains(text); i++) {
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
    }
    if (!text().contains(text)) throw new AssertionError(text + " not in:\n" + text());
    return text();
  }

  private static boolean collect(View view, StringBuilder out, String click) {
    CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
    if (text != null && text.length() > 0) out.append(text).append('\n');
    if (click != null && view.isClickable()
        && (click.contentEquals(String.valueOf(text)) || click.contentEquals(String.valueOf(view.getContentDescription()))))
      return view.performClick();
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        if (collect(((ViewGroup) view).getChildAt(i), out, click)) return true;
    return false;
  }
}
