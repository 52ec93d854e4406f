/*
 * Tests the attachment sheet by calling the WebChromeClient that MainActivity installed, with
 * Params carrying chosen accept types. Every answer the page would receive is appended to answers,
 * where null means the page got no files. Tests click sheet entries through Screen and return
 * results with receiveResult to check request codes, extras, size limits and which URIs reach the
 * page. The last test restarts the app to check that old capture files are pruned.
 */
package cloud.zenvora.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cloud.zenvora.android.stubs.WebViewProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachmentPickerTest {
  /**
   * Each callback invocation adds one entry, so its size counts answers and a null entry is a
   * cancel or a rejection.
   */
  private final List<Uri[]> answers = new ArrayList<>();
  private MainActivity activity;
  private ShadowActivity screen;
  private WebView web;

  @Before
  public void start() throws Exception {
    activity = Screen.start();
    screen = shadowOf(activity);
    // MainActivity sets the WebView as the only child of the content view.
    web = Screen.web(activity);
  }

  @Test
  public void sheetOffersWhatThePageAcceptsAndClosingAnswersOnce() {
    // Image and video types offer camera, video, gallery and files, and each label appears twice
    // in the collected text.
    choose("image/*", "video/*");
    assertTrue(Screen.text().matches("(?s)添加附件\n.*拍照\n拍照\n录视频\n录视频\n相册\n相册\n文件\n文件\n.*"));
    choose("image/*");
    assertTrue(Screen.text().contains("拍照\n") && !Screen.text().contains("录视频\n"));
    // A PDF type offers only files, next to the × close control.
    choose("application/pdf");
    assertTrue(Screen.text().matches("(?s)添加附件\n×\n[^\n]*\n文件\n文件\n[^\n]*\n"));
    answers.clear();
    Screen.click("关闭添加附件");
    // The close answer is checked only after idling the main looper, and exactly one null answer
    // is expected.
    ShadowLooper.idleMainLooper();
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }

  @Test
  public void cameraHandsOnlyAnAcceptedCaptureToThePage() throws Exception {
    // A 5-byte capture is kept and reaches the page through the captures content authority.
    File photo = capture(5, Activity.RESULT_OK);
    assertTrue(photo.exists());
    assertTrue(answers.get(answers.size() - 1)[0].toString().startsWith("content://cloud.zenvora.android.captures/"));
    // One byte over MAX_CAPTURE_BYTES deletes the file, shows the 20 MB toast and answers null.
    assertFalse(capture(AttachmentPicker.MAX_CAPTURE_BYTES + 1, Activity.RESULT_OK).exists());
    assertEquals("拍摄文件超过 20 MB，请缩短视频或降低相机分辨率后重试", ShadowToast.getTextOfLatestToast());
    assertNull(answers.get(answers.size() - 1));
    // A cancelled camera result also deletes the file and answers null.
    assertFalse(capture(5, Activity.RESULT_CANCELED).exists());
    assertNull(answers.get(answers.size() - 1));
  }

  @Test
  public void videoIsRecordedOnlyForAWorkAgent() {
    choose("video/*");
    Screen.click("录视频");
    // Without a work agent, tapping video answers the page with null at once and then explains
    // why.
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    assertTrue(Screen.text().contains("视频解析需要工作智能体"));
    Screen.click("选择智能体");
    ShadowLooper.idleMainLooper();
    assertEquals("window.ZenvoraMobile?.openModelSettings()", shadowOf(web).getLastEvaluatedJavascript());

    // After the page posts "agent" from the app.example main frame, video capture starts with a
    // 60-second limit and 20 × 1024 × 1024 = 20971520 bytes.
    WebViewProvider.post("ZenvoraAttachments", "agent", "https://app.example", true);
    choose("video/*");
    Screen.click("录视频");
    ShadowActivity.IntentForResult video = screen.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
    assertEquals(13, video.requestCode);
    assertEquals(60, video.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
    assertEquals(20L * 1024 * 1024, video.intent.getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, 0));
  }

  @Test
  public void galleryAndFilesHandOnlyContentFromAnInternalPageToIt() {
    choose("image/*", "video/*");
    Screen.click("相册");
    ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, gallery.intent.getAction());
    assertEquals("image/*", gallery.intent.getType());
    Uri first = Uri.parse("content://media/picker/1");
    Uri second = Uri.parse("content://media/picker/2");
    ClipData clip = ClipData.newRawUri("", first);
    clip.addItem(new ClipData.Item(second));
    Intent picked = new Intent();
    picked.setClipData(clip);
    screen.receiveResult(gallery.intent, Activity.RESULT_OK, picked);
    // Every ClipData item reaches the page, in the order picked.
    assertArrayEquals(new Uri[]{first, second}, answers.get(0));

    choose("application/pdf");
    Screen.click("文件");
    ShadowActivity.IntentForResult files = screen.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, files.intent.getAction());
    screen.receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
    assertEquals("文件来源不受支持，请通过系统文件选择器重试", ShadowToast.getTextOfLatestToast());
    assertNull(answers.get(1));

    choose("application/pdf");
    Screen.click("文件");
    // The WebView leaves the internal hosts before the result arrives, so even a content URI
    // answers null.
    web.loadUrl("https://elsewhere.example/");
    screen.receiveResult(files.intent, Activity.RESULT_OK, new Intent().setData(first));
    assertNull(answers.get(2));
  }

  @Test
  public void startDeletesCaptureFilesOlderThanADay() throws Exception {
    File captures = new File(activity.getCacheDir(), "captures");
    File old = new File(captures, "old.jpg");
    File recent = new File(captures, "recent.jpg");
    assertTrue(captures.mkdirs() && old.createNewFile() && recent.createNewFile());
    // At 25 hours the file is past the one-day cutoff, while the one at 23 hours is kept.
    old.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
    recent.setLastModified(System.currentTimeMillis() - 23 * 3_600_000L);
    // A second activity start runs the pruning.
    Screen.start();
    assertFalse(old.exists());
    assertTrue(recent.exists());
  }

  /**
   * The page's file input asks through the WebChromeClient that MainActivity set.
   */
  private void choose(String... accept) {
    // answers::add serves as the ValueCallback, so each answer is recorded in order.
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, new Params(accept));
  }

  /**
   * Takes a photo of this size and returns with this result; gives the capture file.
   */
  private File capture(long bytes, int result) throws Exception {
    choose("image/*");
    Screen.click("拍照");
    ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    assertEquals(12, camera.requestCode);
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The capture file name is the last segment of EXTRA_OUTPUT, inside the cache folder
    // "captures".
    File file = new File(new File(activity.getCacheDir(), "captures"), output.getLastPathSegment());
    try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
      // setLength makes the file exactly this many bytes without writing data.
      data.setLength(bytes);
    }
    screen.receiveResult(camera.intent, result, null);
    return file;
  }

  /**
   * Chooser parameters that always ask for several files without capture; createIntent uses only
   * the first accept type.
   */
  private static final class Params extends WebChromeClient.FileChooserParams {
    private final String[] accept;

    Params(String... accept) {
      this.accept = accept;
    }

    @Override
    public int getMode() {
      return MODE_OPEN_MULTIPLE;
    }

    @Override
    public String[] getAcceptTypes() {
      return accept;
    }

    @Override
    public boolean isCaptureEnabled() {
      return false;
    }

    @Override
    public CharSequence getTitle() {
      return null;
    }

    @Override
    public String getFilenameHint() {
      return null;
    }

    @Override
    public Intent createIntent() {
      return new Intent(Intent.ACTION_GET_CONTENT).setType(accept[0]);
    }
  }
}
