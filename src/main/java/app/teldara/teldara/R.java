package app.teldara.teldara;

@SuppressWarnings("ALL")
public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int grc_icon_background =
      0x7f05003d;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_gps_notification =
      0x7f070079;
    public static int ic_grc_foreground =
      0x7f07007a;
    public static int ic_grc_monochrome =
      0x7f07007b;
    public static int launch_background =
      0x7f07007c;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_grc =
      0x7f0c0000;
    public static int ic_grc_round =
      0x7f0c0001;
    public static int ic_launcher =
      0x7f0c0002;
  }

  public static final class style {

    private style() {}

    public static int LaunchTheme =
      0x7f0e00a1;
    public static int NormalTheme =
      0x7f0e00a2;
  }

  public static final class xml {

    private xml() {}

    public static int backup_rules =
      0x7f100000;
    public static int data_extraction_rules =
      0x7f100001;
  }
}
