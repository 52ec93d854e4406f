/*
 * Checks a remote JSON manifest for a newer build, downloads the announced APK into the cache
 * directory, verifies it against the installed app and hands it to the system installer. Blocking
 * network work runs on a single-thread executor through startTask, which shows a cancellable
 * dialog and posts the task's returned Runnable back to the UI thread, or a retry dialog on
 * failure. The volatile flags cancelled and closed, plus the current connection, let cancel and
 * close abort a blocking read from the UI thread. After a download, pending and pendingRelease
 * keep the verified file so install can resume once the user grants the install permission and
 * onActivityResult is called.
 */
package cloud.zenvora.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {

    /**
     * run does the blocking work on the worker thread and returns the Runnable to execute on the
     * UI thread; throwing instead routes startTask to the failure dialog.
     */
    private interface Task {
        Runnable run() throws Exception;
    }

    /**
     * One manifest entry; construction throws JSONException for a missing field and
     * IllegalArgumentException for a wrong type or overlong notes, which startTask reports as
     * invalid update information.
     */
    static final class Release {
        final long code;
        final long size;
        final String name;
        final String url;
        final String sha256;
        final String notes;

        Release(JSONObject object, String appPackage) throws JSONException {
            code = integer(object, "versionCode");
            size = integer(object, "size");
            name = object.getString("versionName");
            url = object.getString("url");
            sha256 = object.getString("sha256");
            // An absent notes field falls back to the default text; anything over 4000 characters
            // is rejected before the policy check runs.
            notes = object.optString("notes", "体验改进与问题修复。");
            if (notes.length() > 4000) throw new IllegalArgumentException("更新说明过长");
            UpdatePolicy.validate(object.getString("packageName"), appPackage, code, name, url, size, sha256);
        }

        /**
         * Accepts only values org.json parsed as Integer or Long, so 12.5 or the string "12"
         * throws instead of being truncated or converted.
         */
        private static long integer(JSONObject object, String key) throws JSONException {
            Object value = object.get(key);
            if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException("更新编号或大小无效");
            return ((Number) value).longValue();
        }
    }

    /**
     * Request code for the unknown-sources settings screen, matched in onActivityResult.
     */
    private static final int INSTALL_PERMISSION = 31;

    private final MainActivity activity;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The connection currently in use, kept so cancel on the UI thread can disconnect it and
     * unblock a read on the worker.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private volatile boolean closed;
    private AlertDialog dialog;
    private ProgressBar progress;
    private TextView status;
    private TextView percentage;
    /**
     * Set by startTask and cleared in its UI callback, so only one check or download runs at a
     * time.
     */
    private boolean busy;
    private File pending;
    private Release pendingRelease;

    AppUpdater(MainActivity activity, WebView web) {
        this.activity = activity;
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "ZenvoraUpdates",
                    Collections.singleton("https://updates.example"),
                    (view, message, source, main, reply) -> {
                        // Only a main-frame message whose source passes
                        // NavigationPolicy.isInternal and whose data is exactly "about" opens the
                        // dialog; anything else is ignored.
                        if (main && NavigationPolicy.isInternal(source.toString())
                                && "about".equals(message.getData())) showAbout();
                    });
        }
    }

    void showAbout() {
        // Skips while a task runs or another dialog is showing, so dialogs do not stack.
        if (!live() || busy || dialog != null && dialog.isShowing()) return;
        UpdateDialog view = new UpdateDialog(activity, "关于数流云枢", "版本 " + BuildConfig.VERSION_NAME);
        view.primary("检查更新", this::check);
        view.secondary("关闭", null);
        dialog = view.show();
    }

    void check() {
        if (!live() || busy) return;
        startTask("检查更新", false, () -> {
            // The timestamp makes every request URL distinct, which together with
            // setUseCaches(false) keeps a stale manifest from being served.
            HttpURLConnection value = open("https://updates.example/android/latest.json?t=" + System.currentTimeMillis());
            try (InputStream input = value.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    ensureRunning();
                    // Caps the manifest at 32 KiB: with 30,000 bytes buffered, a 4096-byte read
                    // gives 34,096 > 32,768 and throws before writing.
                    if (output.size() + read > 32 * 1024) throw new UpdateFailure("更新信息过大，请稍后重试");
                    output.write(buffer, 0, read);
                }
                Release release = new Release(new JSONObject(output.toString(StandardCharsets.UTF_8.name())),
                        activity.getPackageName());
                // Runs on the UI thread only if the task was not cancelled meanwhile.
                return () -> {
                    // A release code at or below this build's counts as up to date. This must agree with
                    // the threshold in verifyApk.
                    if (release.code <= BuildConfig.VERSION_CODE) {
                        UpdateDialog view = new UpdateDialog(activity, "已是最新版本",
                                "当前版本 " + BuildConfig.VERSION_NAME);
                        view.primary("知道了", null);
                        dialog = view.show();
                    } else {
                        UpdateDialog view = new UpdateDialog(activity, "发现新版本",
                                release.name + " · " + megabytes(release.size) + " MB\n\n" + release.notes);
                        view.primary("下载更新", () -> download(release));
                        view.secondary("稍后", null);
                        dialog = view.show();
                    }
                };
            } finally {
                // Clearing connection here also keeps startTask's finally from disconnecting it a
                // second time.
                value.disconnect();
                connection = null;
            }
        });
    }

    private void download(Release release) {
        startTask("下载更新", true, () -> {
            File directory = new File(activity.getCacheDir(), "updates");
            if (!directory.isDirectory() && !directory.mkdirs())
                throw new UpdateFailure("无法创建更新文件，请检查存储空间");
            // A fixed name means each download overwrites the previous file.
            File apk = new File(directory, "update.apk");
            boolean complete = false;
            try {
                HttpURLConnection value = open(release.url);
                // -1 means the server sent no length; then only the running byte count below
                // guards the size.
                long declared = value.getContentLengthLong();
                if (declared != -1 && declared != release.size)
                    throw new UpdateFailure("安装包大小不匹配，请稍后重试");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long done;
                try (InputStream input = value.getInputStream();
                        FileOutputStream output = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    done = 0;
                    int shown = -1;
                    while ((read = input.read(buffer)) != -1) {
                        ensureRunning();
                        done += read;
                        // Stops as soon as more bytes arrive than announced, rather than after
                        // writing the whole body.
                        if (done > release.size) throw new UpdateFailure("安装包大小不匹配，请稍后重试");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // For size 10,000,000 and done 2,500,000 this gives 25; the UI is only
                        // posted when the whole percent changes, so at most about 101 updates.
                        int percent = (int) (done * 100 / release.size);
                        if (percent != shown) {
                            shown = percent;
                            // done keeps changing, so the lambda captures this snapshot.
                            long bytes = done;
                            ui(() -> {
                                // The views are nulled when the task finishes, so a progress post
                                // that arrives late does nothing.
                                if (progress != null) {
                                    progress.setProgress(percent);
                                    percentage.setText(percent + "%");
                                    status.setText(megabytes(bytes) + " / "
                                            + megabytes(release.size) + " MB");
                                }
                            });
                        }
                    }
                } finally {
                    value.disconnect();
                    connection = null;
                }
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte; masking with 0xff turns byte -1 into "ff"
                // instead of a sign-extended value.
                for (byte item : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
                // Hands the byte count and lowercase digest to UpdatePolicy.matchesDownload with
                // the announced values; a false result throws and the finally deletes the file.
                if (!UpdatePolicy.matchesDownload(done, release.size, hex.toString(), release.sha256))
                    throw new UpdateFailure("安装包校验失败，请重新下载");
                ui(() -> {
                    if (status != null) status.setText("下载完成，正在校验安装包…");
                });
                verifyApk(apk, release);
                // A cancel during archive parsing still aborts here, before the file counts as
                // complete.
                ensureRunning();
                // complete is set only here, so the finally deletes a partial, rejected or
                // cancelled download on every other path.
                complete = true;
                return () -> {
                    pending = apk;
                    pendingRelease = release;
                    install();
                };
            } finally {
                if (!complete) //noinspection ResultOfMethodCallIgnored
                    apk.delete();
            }
        });
    }

    /**
     * Called after download and again in install right before the hand-off, so a cached file that
     * changed in between is rejected.
     */
    void verifyApk(File apk, Release release) throws IOException, PackageManager.NameNotFoundException {
        PackageManager manager = activity.getPackageManager();
        // From Android P the signing-certificate API is used; older releases fall back to the
        // legacy signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        // -1 marks an archive the package manager could not parse; before P the int versionCode is
        // used.
        long archiveCode = archive == null ? -1
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? archive.getLongVersionCode() : archive.versionCode;
        // The archive must be this package and must carry exactly the announced code and name,
        // with a code above this build's. Its signer set must be non-empty and equal to the installed
        // one, so two empty sets never match.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archiveCode != release.code || archiveCode <= BuildConfig.VERSION_CODE
                || !release.name.equals(archive.versionName) || signatures(archive).isEmpty()
                || !signatures(archive).equals(signatures(installed)))
            throw new UpdateFailure("安装包与当前应用不匹配，已停止更新");
    }

    /**
     * Set comparison ignores signer order and duplicates; a missing signing info or signature
     * array becomes an empty set, which verifyApk rejects.
     */
    private Set<Signature> signatures(PackageInfo info) {
        Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        return values == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(values));
    }

    private void install() {
        // Returns quietly when nothing was downloaded or the cached file has since been removed.
        if (!live() || pending == null || !pending.isFile()) return;
        try {
            verifyApk(pending, pendingRelease);
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                UpdateDialog view = new UpdateDialog(activity, "允许安装更新",
                        "请在系统设置中允许数流云枢安装应用，返回后会继续安装已下载的更新。");
                view.primary("前往设置", () -> {
                    try {
                        // The result arrives in onActivityResult, which calls install again while
                        // pending still points at the downloaded file.
                        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
                    } catch (ActivityNotFoundException exception) {
                        failure("无法打开安装权限设置，请在手机设置中手动允许");
                    }
                });
                view.secondary("稍后", null);
                dialog = view.show();
                return;
            }
            // Any exception from building the content URI falls into the generic catch below.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", pending);
            // An APK is a ZIP archive and must start with "PK".
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                // Reads the first two bytes through the same content URI the installer will use,
                // so an unreadable or truncated file fails here with a clear message.
                if (input == null || input.read() != 'P' || input.read() != 'K')
                    throw new UpdateFailure("无法读取更新包，请重新下载后重试");
            }
            // The read-grant flag together with the ClipData below lets the installer open the
            // content URI.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("数流云枢更新包", uri));
            activity.startActivity(intent);
        } catch (Exception exception) {
            // UpdateFailure messages are shown as they are; any other exception gets the generic
            // install message.
            failure(exception instanceof UpdateFailure ? exception.getMessage()
                    : "无法安装更新，请重试或从官网下载新版");
        }
    }

    /**
     * Returns false for other request codes so the activity can handle them itself.
     */
    boolean onActivityResult(int request) {
        if (request != INSTALL_PERMISSION) return false;
        if (activity.getPackageManager().canRequestPackageInstalls()) install();
        else failure("尚未允许安装更新，可稍后重新检查更新");
        return true;
    }

    private void startTask(String title, boolean withProgress, Task task) {
        if (!live() || busy) return;
        busy = true;
        // Reset for each new task so an earlier cancel does not abort this one.
        cancelled = false;
        UpdateDialog view = new UpdateDialog(activity, title, "");
        view.addProgress(withProgress);
        progress = view.progress;
        status = view.status;
        percentage = view.percent;
        view.secondary("取消", this::cancel);
        // Dismissing the dialog with back or an outside tap cancels just like the button.
        view.onCancel(this::cancel);
        dialog = view.show();
        worker.execute(() -> {
            Runnable result = null;
            String failMessage = null;
            try {
                result = task.run();
            } catch (Exception exception) {
                // UpdateFailure keeps its own message, any other IOException counts as a network
                // problem, and everything else, including JSONException and
                // IllegalArgumentException, counts as invalid update information.
                failMessage = exception instanceof UpdateFailure ? exception.getMessage()
                        : exception instanceof IOException
                                ? "暂时无法获取更新，请检查网络后重试"
                                : "更新信息无效，请稍后重试";
            } finally {
                // Disconnects a connection still open, such as when open throws after storing it
                // but before the task's own finally is reached.
                HttpURLConnection value = connection;
                if (value != null) value.disconnect();
                connection = null;
            }
            Runnable finish = result;
            String failure = failMessage;
            // ui drops this callback once the activity is gone; otherwise busy and the views are
            // cleared before the cancelled check, so a cancelled task still frees the updater.
            ui(() -> {
                busy = false;
                if (dialog != null) dialog.dismiss();
                progress = null;
                status = null;
                percentage = null;
                if (cancelled) return;
                if (finish != null) finish.run();
                else failure(failure == null ? "更新失败，请检查网络后重试" : failure);
            });
        });
    }

    private HttpURLConnection open(String url) throws IOException {
        ensureRunning();
        HttpURLConnection value = (HttpURLConnection) new URL(url).openConnection();
        // Stored before getResponseCode so a cancel can disconnect even while the connection is
        // still being set up.
        connection = value;
        value.setConnectTimeout(15_000);
        value.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx answer is not HTTP_OK and fails below.
        value.setInstanceFollowRedirects(false);
        value.setUseCaches(false);
        // Asking for the identity encoding keeps the body uncompressed, so the content length and
        // byte count match the file size.
        value.setRequestProperty("Accept-Encoding", "identity");
        ensureRunning();
        int status = value.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
            throw new UpdateFailure(status == HttpURLConnection.HTTP_NOT_FOUND
                    ? "更新服务暂未发布，请稍后重试" : "暂时无法获取更新，请检查网络后重试");
        return value;
    }

    /**
     * Called between blocking steps; an interrupt from shutdownNow in close is treated like a
     * cancel.
     */
    private void ensureRunning() throws IOException {
        if (closed || cancelled || Thread.currentThread().isInterrupted())
            throw new UpdateFailure("更新已取消");
    }

    private boolean live() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Every post is rechecked with live on the UI thread, so nothing touches views after the
     * activity finishes or close runs.
     */
    private void ui(Runnable task) {
        activity.runOnUiThread(() -> {
            if (live()) task.run();
        });
    }

    /**
     * The retry button restarts from the manifest check, not from the failed step.
     */
    private void failure(String reason) {
        if (!live()) return;
        UpdateDialog view = new UpdateDialog(activity, "更新未完成", reason);
        view.primary("重试", this::check);
        view.secondary("稍后", null);
        dialog = view.show();
    }

    private static String megabytes(long bytes) {
        // Divides by 1 MiB: 5,242,880 bytes shows as "5.00".
        return String.format(Locale.ROOT, "%.2f", bytes / 1048576.0);
    }

    private void cancel() {
        cancelled = true;
        HttpURLConnection value = connection;
        // Disconnecting makes a blocked read on the worker throw, and ensureRunning then reports
        // the cancel.
        if (value != null) value.disconnect();
    }

    /**
     * After close, live is false, so every later call and posted callback becomes a no-op.
     */
    void close() {
        closed = true;
        cancel();
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Extends IOException so it passes through methods that declare IOException, and its message
     * is shown to the user unchanged.
     */
    private static final class UpdateFailure extends IOException {
        UpdateFailure(String reason) {
            super(reason);
        }
    }
}
