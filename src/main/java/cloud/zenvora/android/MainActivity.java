package cloud.zenvora.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class MainActivity extends Activity {

    private AppUpdater updater;
    private AttachmentPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        // The picker runs window.ZenvoraMobile?.openModelSettings() on the page.
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes the WebView load navigated pages itself instead of handing
        // them to another app.
        web.setWebViewClient(new WebViewClient());
        updater = new AppUpdater(this, web);
        picker = new AttachmentPicker(this, web);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                picker.show(callback, params);
                // Returning true tells the WebView that the picker now owns the callback and must
                // answer it, even with null, before the page can open another chooser.
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("https://app.example/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Because of short-circuiting, the updater sees a result only when the picker did not
        // claim it, and super runs only when neither did.
        if (picker.onActivityResult(requestCode, resultCode, data) || updater.onActivityResult(requestCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Closing the updater first matters to MainActivityTest, which expects no updater dialog
        // to be showing once the activity is destroyed.
        updater.close();
        super.onDestroy();
    }

    /**
     * Package-private, so other classes in this package can show long toasts through the activity.
     */
    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
