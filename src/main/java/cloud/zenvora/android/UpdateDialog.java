/*
 * Builds a dark, rounded update prompt entirely in code: the constructor lays out an
 * icon-and-title header, an optional scrollable message and an empty button column, then wraps
 * them in an AlertDialog. Callers may then call addProgress, add buttons with primary or
 * secondary, and set a cancel callback, and finally call show. The percent, progress and status
 * views stay null until addProgress runs; after that the caller updates them directly to report
 * progress.
 */
package cloud.zenvora.android;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class UpdateDialog {
  private static final int SURFACE = Color.rgb(28, 29, 32);
  private static final int BORDER = Color.rgb(48, 50, 55);
  private static final int TEXT = Color.rgb(242, 243, 245);
  private static final int MUTED = Color.rgb(173, 175, 183);
  private static final int ACCENT = Color.rgb(141, 185, 255);

  /**
   * Package-visible so the caller can update progress text and values; null until addProgress has
   * been called.
   */
  TextView percent;
  ProgressBar progress;
  TextView status;

  /**
   * Supplies the context for every view and the display metrics that dp and the size limits read.
   */
  private final MainActivity activity;
  private final AlertDialog dialog;
  private final LinearLayout content;
  /**
   * Button column; it stays the last child of content, so addProgress can insert its section just
   * above it.
   */
  private final LinearLayout actions;

  UpdateDialog(MainActivity activity, String title, String message) {
    this.activity = activity;
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(24), dp(24), dp(24), dp(16));
    content.setBackground(shape(SURFACE, 24, BORDER));

    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    ImageView icon = new ImageView(activity);
    icon.setImageResource(R.mipmap.ic_launcher);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    header.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
    LinearLayout headings = new LinearLayout(activity);
    headings.setOrientation(LinearLayout.VERTICAL);
    TextView titleView = text(title, 20, TEXT);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleView.setAccessibilityHeading(true);
    headings.addView(titleView);
    TextView brand = text("数流云枢 · 预览版", 12, MUTED);
    LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    brandParams.topMargin = dp(4);
    headings.addView(brand, brandParams);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    titleParams.leftMargin = dp(12);
    header.addView(headings, titleParams);
    content.addView(header);

    // A null or empty message skips the whole body, so the header sits directly above the buttons.
    if (message != null && !message.isEmpty()) {
      TextView body = text(message, 14, MUTED);
      body.setLineSpacing(dp(4), 1);
      ScrollView scroll = new ScrollView(activity);
      scroll.setFillViewport(false);
      scroll.addView(body);
      LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      scrollParams.topMargin = dp(20);
      content.addView(scroll, scrollParams);
      // Caps the message height at a quarter of the screen height, kept between 80 and 200 dp;
      // e.g. a 1280 px screen at density 2 gives max(160, min(400, 320)) = 320 px.
      int maxHeight = Math.max(dp(80), Math.min(dp(200), activity.getResources().getDisplayMetrics().heightPixels / 4));
      scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // One-shot: the listener removes itself first, so the height change below does not run
          // it again on the next layout pass.
          scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          // The body is first laid out at its natural height; only taller text is clamped and then
          // scrolls.
          if (scroll.getHeight() > maxHeight) {
            scroll.getLayoutParams().height = maxHeight;
            scroll.requestLayout();
          }
        }
      });
    }

    actions = new LinearLayout(activity);
    actions.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    actionParams.topMargin = dp(20);
    content.addView(actions, actionParams);

    // Uses create() rather than show(), so buttons and progress can still be added before show.
    dialog = new AlertDialog.Builder(activity).create();
    // Zero spacing lets the rounded content background reach the edges of the dialog view.
    dialog.setView(content, 0, 0, 0, 0);
  }

  /**
   * The flag chooses between a 0% label with a fillable bar and an indeterminate bar with checking
   * text. Each call adds another section and points the three fields at the newest views.
   */
  void addProgress(boolean determinate) {
    LinearLayout container = new LinearLayout(activity);
    container.setOrientation(LinearLayout.VERTICAL);
    percent = text(determinate ? "0%" : "正在检查…", determinate ? 32 : 20, TEXT);
    percent.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    container.addView(percent);
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    GradientDrawable track = shape(BORDER, 4, BORDER);
    // The fill is clipped horizontally from the left, so the bar's level reveals the accent shape
    // in proportion to progress.
    ClipDrawable fill = new ClipDrawable(shape(ACCENT, 4, ACCENT), Gravity.LEFT, ClipDrawable.HORIZONTAL);
    LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{track, fill});
    // These ids let ProgressBar find the track layer and the clip layer it drives.
    progressDrawable.setId(0, android.R.id.background);
    progressDrawable.setId(1, android.R.id.progress);
    progress.setProgressDrawable(progressDrawable);
    progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
    progress.setIndeterminate(!determinate);
    progress.setContentDescription(determinate ? "更新包下载进度" : "正在检查更新");
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6));
    progressParams.topMargin = dp(16);
    container.addView(progress, progressParams);
    status = text(determinate ? "准备下载…" : "正在获取最新版本…", 13, MUTED);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    statusParams.topMargin = dp(12);
    container.addView(status, statusParams);
    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    containerParams.topMargin = dp(24);
    // Progress section goes right above the action buttons
    content.addView(container, content.indexOfChild(actions), containerParams);
  }

  void primary(String label, Runnable callback) {
    button(label, true, callback);
  }

  void secondary(String label, Runnable callback) {
    button(label, false, callback);
  }

  /**
   * The listener fires on cancel, such as a back press, but not on the dismiss that every button
   * click performs.
   */
  void onCancel(Runnable callback) {
    dialog.setOnCancelListener(ignored -> callback.run());
  }

  /**
   * Buttons stack in the order they are added, full width and 48 dp tall, with a 4 dp gap above
   * each button after the first.
   */
  private void button(String label, boolean primary, Runnable callback) {
    Button button = new Button(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextSize(15);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(primary ? Color.rgb(17, 18, 20) : MUTED);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    // With a null mask, the ripple is bounded by the rounded shape layer.
    button.setBackground(new RippleDrawable(
      ColorStateList.valueOf(primary ? 0x33606060 : 0x228DB9FF),
      shape(primary ? ACCENT : SURFACE, 12, primary ? ACCENT : SURFACE),
      null
    ));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
    if (actions.getChildCount() > 0) params.topMargin = dp(4);
    actions.addView(button, params);
    // Each click dismisses the dialog before running the callback; a null callback just closes it.
    button.setOnClickListener(ignored -> {
      dialog.dismiss();
      if (callback != null) callback.run();
    });
  }

  /**
   * Runs after show(), then swaps the window's default background for a transparent one so only
   * the rounded content is visible.
   */
  AlertDialog show() {
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Width is 400 dp, or the screen width minus 20 dp on each side if that is smaller; e.g.
      // 1080 px at density 3 gives min(1200, 960) = 960 px.
      window.setLayout(Math.min(dp(400), activity.getResources().getDisplayMetrics().widthPixels - dp(40)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    return dialog;
  }

  /**
   * Size is in sp, the default unit of setTextSize.
   */
  private TextView text(String value, int size, int color) {
    TextView text = new TextView(activity);
    text.setText(value);
    text.setTextSize(size);
    text.setTextColor(color);
    return text;
  }

  private GradientDrawable shape(int fill, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(fill);
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * Converts density-independent pixels to whole pixels by rounding; e.g. 24 dp at density 2.75
   * gives 66 px.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
