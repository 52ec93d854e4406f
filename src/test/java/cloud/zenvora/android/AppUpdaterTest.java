/*
 * Drives the update flow through its dialogs with Robolectric, clicking labels and reading dialog
 * text through Screen. Each test writes android/latest.json, and sometimes the archive, into a
 * temporary folder that UpdateServer serves. It then opens the about dialog with an "about"
 * message to ZenvoraUpdates from the updates.example main frame. Checks cover the messages shown,
 * what remains in the cache folder "updates", and the intents the activity starts. Each test
 * starts a fresh activity, and the installed app is always signed by "0a0b".
 */
package cloud.zenvora.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import cloud.zenvora.android.stubs.UpdateServer;
import cloud.zenvora.android.stubs.WebViewProvider;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private static final String APK_URL = "https://downloads.example/android/zenvora-cloud-0.3.11.apk";
  /**
   * These bytes are not a real archive: offer registers the archive's package info with the
   * package manager shadow, and the updater reads version and signer from there.
   */
  private static final byte[] APK = "PK update 0.3.11".getBytes(UTF_8);

  @Rule
  public TemporaryFolder server = new TemporaryFolder();
  private MainActivity activity;
  private ShadowPackageManager packages;
  private File updates;

  @Before
  public void start() throws Exception {
    // UpdateServer maps a request path onto this folder, so /android/... URLs need this subfolder.
    server.newFolder("android");
    // The server is started once per JVM, and later calls only point it at this test's folder.
    UpdateServer.serve(server.getRoot());
    activity = Screen.start();
    packages = shadowOf(activity.getPackageManager());
    // Robolectric keeps this permission across tests.
    packages.setCanRequestPackageInstalls(false);
    // Offers signed by "0a0b" match the installed app, while "0c0d" gives the mismatch message.
    packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy("0a0b");
    updates = new File(activity.getCacheDir(), "updates");
  }

  @Test
  public void aboutOpensOnlyFromTheMainFrame() {
    // A message from a subframe opens nothing; only the main-frame post does.
    WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", false);
    assertEquals("", Screen.text());
    WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", true);
    assertTrue(Screen.text().matches("(?s).*关于数流云枢.*检查更新\n关闭\n"));
  }

  @Test
  public void checkShowsTheNewReleaseOrWhyThereIsNone() throws Exception {
    WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", true);
    Screen.click("检查更新");
    // No latest.json exists yet, so the server answers 404 and the updater reports that no release
    // is published.
    Screen.await("更新服务暂未发布");
    // Size "1.5" goes into the JSON as a fractional number, and that release is rejected as
    // invalid.
    release(19, "1.5", APK_URL, "ab".repeat(32));
    Screen.click("重试");
    assertTrue(Screen.await("更新信息无效").contains("更新未完成"));
    // A download URL on a host other than downloads.example is rejected the same way.
    release(19, "1572864", "https://elsewhere.example/android/zenvora-cloud-0.3.11.apk", "ab".repeat(32));
    Screen.click("重试");
    assertTrue(Screen.await("更新信息无效").contains("重试"));
    // Release code 18 is reported as up to date, while 19 is offered as new.
    release(18, "1572864", APK_URL, "ab".repeat(32));
    Screen.click("重试");
    Screen.await("已是最新版本");
    Screen.click("知道了");
    release(19, "1572864", APK_URL, "ab".repeat(32));
    WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", true);
    Screen.click("检查更新");
    // The size is 1572864 = 1.5 × 1048576 bytes, shown as "1.50 MB", and the notes follow after a
    // blank line.
    assertTrue(Screen.await("发现新版本").contains("0.3.11 · 1.50 MB\n\n修复问题"));
  }

  @Test
  public void downloadShowsProgressAndKeepsOnlyAVerifiedArchive() throws Exception {
    offer("00".repeat(32), "0a0b");
    Screen.click("下载更新");
    Screen.await("安装包校验失败");
    assertEquals(0, updates.list().length);
    Screen.click("稍后");

    // The hash is correct but the signer differs from the installed "0a0b", so the archive is
    // refused and deleted.
    offer(sha256(APK), "0c0d");
    Screen.click("下载更新");
    Screen.await("安装包与当前应用不匹配");
    assertEquals(0, updates.list().length);
    Screen.click("稍后");

    offer(sha256(APK), "0a0b");
    Screen.click("下载更新");
    Screen.click("取消");
    // A new about dialog can open only once the cancelled task has ended without a dialog.
    for (int i = 0; i < 500 && !Screen.text().contains("关于数流云枢"); i++) {
      assertFalse(Screen.text().contains("更新未完成"));
      Thread.sleep(10);
      ShadowLooper.idleMainLooper();
      WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", true);
    }
    assertTrue(Screen.text().contains("关于数流云枢"));

    // After the cancelled run, a full download reaches 100% and keeps update.apk.
    assertTrue(download().contains("100%\n"));
    assertTrue(Files.exists(new File(updates, "update.apk").toPath()));
  }

  @Test
  public void installWaitsForThePermissionThenHandsTheArchiveToTheInstaller() throws Exception {
    // The download stops at the allow-install dialog because start() turned the install permission
    // off.
    download();
    Screen.click("前往设置");
    ShadowActivity screen = shadowOf(activity);
    ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals(31, settings.requestCode);
    // A cancelled settings result only shows a hint. The same intent is then answered OK after the
    // permission is granted, which leads to the install.
    screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertTrue(Screen.text().contains("尚未允许安装更新，可稍后重新检查更新"));

    packages.setCanRequestPackageInstalls(true);
    screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
    Intent install = screen.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The archive is handed out as a content URI under the authority cloud.zenvora.android.updates
    // with a read grant, not as a file path.
    assertEquals("content://cloud.zenvora.android.updates/updates/update.apk", install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  /**
   * Downloads the offered release, and returns what its progress dialog showed last.
   */
  private String download() throws Exception {
    offer(sha256(APK), "0a0b");
    Screen.click("下载更新");
    // The progress dialog is kept now because a later dialog replaces it as the latest, and its
    // last text is read afterwards.
    Dialog loading = ShadowDialog.getLatestDialog();
    Screen.await("允许安装更新");
    return Screen.text(loading);
  }

  /**
   * Serves release 0.3.11 with this hash, signed by this signer, and opens its offer.
   */
  private void offer(String sha256, String signer) throws Exception {
    // The path matches APK_URL, because the server resolves the URL path against the root folder.
    Files.write(server.getRoot().toPath().resolve("android/zenvora-cloud-0.3.11.apk"), APK);
    // The size equals APK.length, so the size check passes and only the hash and signer decide the
    // outcome.
    release(19, String.valueOf(APK.length), APK_URL, sha256);
    PackageInfo archive = new PackageInfo();
    archive.packageName = activity.getPackageName();
    archive.setLongVersionCode(19);
    archive.versionName = "0.3.11";
    archive.signingInfo = signedBy(signer);
    // Registered at the path where the download is written, with code 19 and name 0.3.11 as in
    // latest.json.
    packages.setPackageArchiveInfo(new File(updates, "update.apk").getAbsolutePath(), archive);
    WebViewProvider.post("ZenvoraUpdates", "about", "https://updates.example", true);
    Screen.click("检查更新");
    Screen.await("发现新版本");
  }

  private void release(long code, String size, String url, String sha256) throws Exception {
    // size is inserted unquoted, so a string such as "1.5" becomes a JSON number.
    Files.write(server.getRoot().toPath().resolve("android/latest.json"), ("{\"packageName\":\"cloud.zenvora.android\","
        + "\"versionCode\":" + code + ",\"versionName\":\"0.3.11\",\"url\":\"" + url + "\",\"size\":" + size
        + ",\"sha256\":\"" + sha256 + "\",\"notes\":\"修复问题\"}").getBytes(UTF_8));
  }

  private static SigningInfo signedBy(String signer) {
    SigningInfo info = new SigningInfo();
    // Signature(String) takes hex text, so "0a0b" stands for the bytes 0x0a 0x0b.
    shadowOf(info).setSignatures(new Signature[]{new Signature(signer)});
    return info;
  }

  private static String sha256(byte[] data) throws Exception {
    // %064x restores leading zeros that BigInteger drops; for example, a digest starting with byte
    // 0x00 would otherwise give 62 characters. The signum 1 keeps the value positive.
    return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
  }
}
