package cloud.zenvora.android;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int attachment_camera = 2130968576;
    public static int attachment_file = 2130968577;
    public static int attachment_gallery = 2130968578;
    public static int attachment_video = 2130968579;
    public static int ic_launcher_background = 2130968586;
    public static int ic_launcher_foreground = 2130968587;
    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131296257;
    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131361792;
    private style() {
    }
  }

  public static final class xml {
    public static int capture_paths = 2131492864;
    public static int data_extraction_rules = 2131492865;
    public static int update_paths = 2131492866;
    private xml() {
    }
  }
}
