package net.evtenia.vpn;

/** AAPT-generated resource constants for quick lookup. Do not edit manually. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130837519;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2130968604;
  }

  public static final class font {
    private font() {}

    public static int inter = 2131034112;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131296256;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131427329;
  }

  public static final class style {
    private style() {}

    public static int Theme_AlphaVPN = 2131492872;
  }
}
