/*
 * Builds a bottom sheet that answers a web page's file-chooser request with a camera capture, a
 * gallery pick or a document pick, then hands the chosen content URIs back through the stored
 * callback. show stores the callback and chooser params and offers the choices. Each choice starts
 * an activity for result with PICK, PHOTO or VIDEO, and the host activity must pass results on to
 * onActivityResult. finish clears the callback before calling it, so the page gets URIs or null at
 * most once, and finish also deletes any capture file that was not handed over. The quickChat
 * flag, set by page messages, decides how the video and gallery choices behave.
 */
package cloud.zenvora.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

final class AttachmentPicker {
  /**
   * Request codes for startActivityForResult; onActivityResult returns false for any other code so
   * the host can handle it.
   */
  static final int PICK=10,PHOTO=12,VIDEO=13;
  /**
   * 20 * 1024 * 1024 = 20,971,520 bytes, used both as the video size-limit extra and as the check
   * on the file the camera returns.
   */
  static final long MAX_CAPTURE_BYTES=20L*1024*1024;
  /**
   * callback is non-null only between show and finish; capture and captureUri name the temp file
   * the camera writes into; launched marks that an external activity was started, so closing the
   * sheet must not end the request.
   */
  private final MainActivity activity; private final WebView web; private ValueCallback<Uri[]>callback; private Dialog sheet; private FileChooserParams params; private File capture; private Uri captureUri; private boolean quickChat=true,launched;
  /**
   * Only the exact strings quick and agent change quickChat; if the listener feature is
   * unsupported it stays true, so recording video always leads to the agent prompt.
   */
  AttachmentPicker(MainActivity activity, WebView web){
    this.activity=activity;this.web=web;
    // The page reports whether quick chat or a work agent is active.
    if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web,"ZenvoraAttachments", Collections.singleton("https://app.example"),(view,message,origin,isMainFrame,replyProxy)->{ if(isMainFrame&&NavigationPolicy.isInternal(origin.toString())){if("quick".equals(message.getData()))quickChat=true;else if("agent".equals(message.getData()))quickChat=false;}});
    // Drop capture files older than a day.
    File[]files=new File(activity.getCacheDir(),"captures").listFiles();if(files!=null)for(File f:files)if(f.isFile()&&f.lastModified()<System.currentTimeMillis()-86_400_000L)f.delete();
  }
  /**
   * Cancelling first sends null to any earlier callback, so only one request is pending at a time.
   */
  void show(ValueCallback<Uri[]> cb, FileChooserParams p){
    cancel();callback=cb;params=p;launched=false;boolean image=accepts(p.getAcceptTypes(),"image"),video=accepts(p.getAcceptTypes(),"video");
    sheet=new Dialog(activity);sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root=new LinearLayout(activity);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(20),dp(18),dp(20),dp(24));
    // The radii array rounds only the top-left and top-right corners, because the sheet sits at
    // the bottom of the screen.
    GradientDrawable panel=new GradientDrawable();panel.setColor(Color.rgb(32,34,38));panel.setCornerRadii(new float[]{dp(28),dp(28),dp(28),dp(28),0,0,0,0});root.setBackground(panel);
    LinearLayout header=new LinearLayout(activity);header.setGravity(Gravity.CENTER_VERTICAL);TextView title=text("添加附件",20,0xffffffff);title.setTypeface(null,android.graphics.Typeface.BOLD);header.addView(title,new LinearLayout.LayoutParams(0,dp(48),1));
    TextView close=text("×",28,0xffcccccc);close.setContentDescription("关闭添加附件");close.setGravity(Gravity.CENTER);close.setOnClickListener(v->sheet.cancel());header.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48)));root.addView(header);
    TextView hint=text("拍摄或选择素材，确认后再发送",14,Color.rgb(169,178,192));hint.setPadding(0,dp(2),0,dp(18));root.addView(hint);
    LinearLayout row=new LinearLayout(activity);if(image)addChoice(row,"拍照",R.drawable.attachment_camera,()->capture(false));
    // In quick chat the video tile does not record: it ends the request and offers to open the
    // page's model settings through JavaScript.
    if(video)addChoice(row,"录视频",R.drawable.attachment_video,()->{if(quickChat){cancel();new AlertDialog.Builder(activity).setTitle("视频解析需要工作智能体").setMessage("先选择工作智能体，再录制视频。照片仍可直接用于快速对话。").setNegativeButton("取消",null).setPositiveButton("选择智能体",(dialog,which)->web.evaluateJavascript("window.ZenvoraMobile?.openModelSettings()",null)).show();}else capture(true);});
    if(image||video&&!quickChat)addChoice(row,"相册",R.drawable.attachment_gallery,()->gallery(image,video&&!quickChat));addChoice(row,"文件",R.drawable.attachment_file,this::files);root.addView(row);
    TextView limit=text("单个文件最多 20 MB · 录视频最长 60 秒",12,Color.rgb(145,154,168));limit.setPadding(0,dp(18),0,0);root.addView(limit);
    // callback==cb stops a stale listener from ending a newer request; !launched keeps the request
    // alive while an external picker is open.
    sheet.setContentView(root);sheet.setOnDismissListener(d->{if(callback==cb&&!launched)finish(null);});((InputMethodManager)activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(web.getWindowToken(),0);sheet.show();Window w=sheet.getWindow();if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setGravity(Gravity.BOTTOM);w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setDimAmount(.45f);}
  }
  /**
   * A null or empty list accepts everything, and each entry may hold comma-separated types; for
   * example ["image/png, .mp4"] accepts image through image/png and video through .mp4, and an
   * empty token such as [""] accepts any kind.
   */
  static boolean accepts(String[] values,String kind){if(values==null||values.length==0)return true;for(String whole:values)for(String raw:whole.toLowerCase(Locale.ROOT).split(",")){String v=raw.trim();if(v.isEmpty()||v.equals("*/*")||v.startsWith(kind+"/"))return true;if(kind.equals("image")&&v.matches("\\.(jpg|jpeg|png|webp|heic|heif|gif)"))return true;if(kind.equals("video")&&v.matches("\\.(mp4|mov|webm|mkv|3gp)"))return true;}return false;}
  /**
   * Each tile gets weight 1 in a 98dp row, so the tiles share the width equally; the icon and
   * label are hidden from accessibility because the tile itself carries the label as its
   * description.
   */
  private void addChoice(LinearLayout row,String label,int iconRes,Runnable action){LinearLayout item=new LinearLayout(activity);item.setOrientation(LinearLayout.VERTICAL);item.setGravity(Gravity.CENTER);item.setContentDescription(label);item.setFocusable(true);GradientDrawable pill=new GradientDrawable();pill.setColor(Color.rgb(45,49,57));pill.setCornerRadius(dp(18));item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337fa8eb),pill,null));
    ImageView icon=new ImageView(activity);icon.setImageResource(iconRes);icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);item.addView(icon,new LinearLayout.LayoutParams(dp(28),dp(28)));
    TextView name=text(label,13,Color.rgb(232,238,248));name.setGravity(Gravity.CENTER);name.setPadding(0,dp(9),0,0);name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);item.addView(name);
    item.setOnClickListener(v->action.run());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(98),1);p.setMargins(dp(3),0,dp(3),0);row.addView(item,p);}
  /**
   * The file is exposed through the authority packageName + ".captures" with read and write
   * grants; video is limited to 60 seconds and MAX_CAPTURE_BYTES. If the file cannot be prepared,
   * the request is cancelled.
   */
  private void capture(boolean video){try{File dir=new File(activity.getCacheDir(),"captures");if(!dir.isDirectory()&&!dir.mkdirs())throw new IOException("Cannot create capture directory");capture=File.createTempFile(video?"视频_":"照片_",video?".mp4":".jpg",dir);captureUri=FileProvider.getUriForFile(activity,activity.getPackageName()+".captures",capture);Intent i=new Intent(video?MediaStore.ACTION_VIDEO_CAPTURE:MediaStore.ACTION_IMAGE_CAPTURE);i.putExtra(MediaStore.EXTRA_OUTPUT,captureUri);i.setClipData(ClipData.newRawUri("capture",captureUri));i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);if(video){i.putExtra(MediaStore.EXTRA_DURATION_LIMIT,60);i.putExtra(MediaStore.EXTRA_SIZE_LIMIT,MAX_CAPTURE_BYTES);i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);}launch(i,video?VIDEO:PHOTO);}catch(IOException|IllegalArgumentException e){activity.toast("无法准备拍摄文件，请检查可用空间");cancel();}}
  /**
   * On Android 13 and later the system photo picker is tried first, filtered when only one kind is
   * wanted and limited to 6 items in multiple mode; a missing picker falls through to the document
   * picker, while a SecurityException cancels.
   */
  private void gallery(boolean image,boolean video){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){Intent i=new Intent(MediaStore.ACTION_PICK_IMAGES);if(image&&!video)i.setType("image/*");if(video&&!image)i.setType("video/*");if(params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE)i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,6);try{launchChecked(i,PICK);return;}
      catch(ActivityNotFoundException ignored){}catch(SecurityException e){activity.toast("系统暂不允许访问相册");cancel();return;}}
    // No photo picker available: fall back to the document picker.
    Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);i.setType(image&&video?"*/*":image?"image/*":"video/*");if(image&&video)i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/*","video/*"});i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE);launch(i,PICK);}
  /**
   * Reuses the page's own chooser intent, adding CATEGORY_OPENABLE so only openable documents are
   * offered.
   */
  private void files(){Intent i=params.createIntent();i.addCategory(Intent.CATEGORY_OPENABLE);launch(i,PICK);}
  /**
   * launched is set only after the start succeeds. Dismissing the sheet then runs the dismiss
   * listener, which skips finish because launched is already true.
   */
  private void launchChecked(Intent i,int requestCode){activity.startActivityForResult(i,requestCode);launched=true;if(sheet!=null)sheet.dismiss();}
  /**
   * A start failure becomes a toast and a cancel, so the page callback still receives null.
   */
  private void launch(Intent i,int requestCode){try{launchChecked(i,requestCode);}
    catch(ActivityNotFoundException e){activity.toast("未找到可用的相机或文件应用，请从相册或文件中选择");cancel();}
    catch(SecurityException e){activity.toast("系统未允许打开该应用，请检查相机或文件应用的权限");cancel();}}
  /**
   * Own codes are consumed even when nothing is pending. A result that is not OK, or a WebView
   * that has moved to a non-internal URL, ends the request with null.
   */
  boolean onActivityResult(int request,int result,Intent data){if(request!=PICK&&request!=PHOTO&&request!=VIDEO)return false;if(callback==null)return true;if(!NavigationPolicy.isInternal(web.getUrl())||result!=Activity.RESULT_OK){cancel();return true;}Uri[]uris;
    // A capture of 1 byte up to the cap is returned, and clearing capture first stops finish from
    // deleting it. An oversized file is dropped by cancel, and an empty or missing one falls back
    // to the intent data. For picks, ClipData holds every item of a multi-select.
    if(request==PHOTO||request==VIDEO){if(capture!=null&&capture.length()>0&&capture.length()<=MAX_CAPTURE_BYTES){uris=new Uri[]{captureUri};capture=null;captureUri=null;}else if(capture!=null&&capture.length()>MAX_CAPTURE_BYTES){activity.toast("拍摄文件超过 20 MB，请缩短视频或降低相机分辨率后重试");cancel();return true;}else{uris=FileChooserParams.parseResult(result,data);if(uris==null)activity.toast("相机没有返回文件，请重试");}}else if(data!=null&&data.getClipData()!=null){ClipData clip=data.getClipData();uris=new Uri[clip.getItemCount()];for(int i=0;i<uris.length;i++)uris[i]=clip.getItemAt(i).getUri();}else uris=FileChooserParams.parseResult(result,data);
    // Only content URIs are handed to the page.
    if(uris!=null)for(Uri uri:uris)if(!"content".equals(uri.getScheme())){activity.toast("文件来源不受支持，请通过系统文件选择器重试");finish(null);return true;}
    // A null array from parseResult also ends the request here.
    finish(uris);return true;}
  /**
   * finish runs before dismiss so the dismiss listener finds callback changed and does nothing
   * more.
   */
  void cancel(){finish(null);if(sheet!=null)sheet.dismiss();}
  /**
   * The callback is copied and cleared before it is invoked, so a nested cancel cannot deliver
   * twice.
   */
  private void finish(Uri[]uris){ValueCallback<Uri[]>c=callback;callback=null;if(capture!=null)capture.delete();capture=null;captureUri=null;if(c!=null)c.onReceiveValue(uris);}
  /**
   * dp scales by display density, for example 20dp at density 2.75 gives 55 pixels.
   */
  private TextView text(String value,int sp,int color){TextView v=new TextView(activity);v.setText(value);v.setTextSize(sp);v.setTextColor(color);v.setGravity(Gravity.CENTER_VERTICAL);return v;}private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
}
