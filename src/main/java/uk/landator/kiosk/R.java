package uk.landator.kiosk;

public final class R {
  private R() {}

  public static final class color {
    public static final int ic_launcher_background = 2131034218;

    public static final int kiosk_accent = 2131034219;

    public static final int kiosk_bg = 2131034220;

    public static final int kiosk_muted = 2131034221;

    public static final int kiosk_surface = 2131034222;

    public static final int kiosk_text = 2131034223;

    public static final int verdict_bad = 2131034902;

    public static final int verdict_good = 2131034903;

    public static final int verdict_warn = 2131034904;

    private color() {}
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 2131165349;

    private drawable() {}
  }

  public static final class id {
    public static final int close = 2131230844;

    public static final int copy = 2131230856;

    public static final int errorBody = 2131230907;

    public static final int errorDiagnostics = 2131230908;

    public static final int errorPanel = 2131230909;

    public static final int errorRetry = 2131230910;

    public static final int errorTitle = 2131230911;

    public static final int label = 2131230966;

    public static final int mark = 2131230979;

    public static final int rerun = 2131231098;

    public static final int root = 2131231104;

    public static final int rows = 2131231107;

    public static final int swipeRefresh = 2131231169;

    public static final int value = 2131231224;

    public static final int verdict = 2131231225;

    public static final int verdictDetail = 2131231226;

    private id() {}
  }

  public static final class layout {
    public static final int activity_diagnostics = 2131427356;

    public static final int activity_kiosk = 2131427357;

    public static final int item_check = 2131427376;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131558400;

    public static final int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 2131689500;

    public static final int diag_close = 2131689537;

    public static final int diag_copied = 2131689538;

    public static final int diag_copy = 2131689539;

    public static final int diag_rerun = 2131689540;

    public static final int diagnostics_launcher_label = 2131689541;

    public static final int diagnostics_title = 2131689542;

    public static final int kiosk_diagnostics = 2131689551;

    public static final int kiosk_offline_body = 2131689552;

    public static final int kiosk_offline_title = 2131689553;

    public static final int kiosk_retry = 2131689554;

    public static final int location_rationale_body = 2131689555;

    public static final int location_rationale_ok = 2131689556;

    public static final int location_rationale_skip = 2131689557;

    public static final int location_rationale_title = 2131689558;

    private string() {}
  }

  public static final class style {
    public static final int Theme_BarakahKiosk = 2131755553;

    public static final int Theme_BarakahKiosk_Diagnostics = 2131755554;

    private style() {}
  }
}
