package gr.peldero.tv2radio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f050019;

    public static int accent_soft = 0x7f05001c;

    public static int bg = 0x7f050023;

    public static int black = 0x7f050024;

    public static int good = 0x7f050037;

    public static int ic_launcher_background = 0x7f05003a;

    public static int line = 0x7f05003b;

    public static int muted = 0x7f050048;

    public static int muted2 = 0x7f050049;

    public static int panel = 0x7f05004d;

    public static int panel2 = 0x7f05004e;

    public static int text = 0x7f050063;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_chip = 0x7f07004f;

    public static int bg_logo = 0x7f070050;

    public static int bg_radio_item = 0x7f070051;

    public static int bg_search = 0x7f070052;

    public static int bg_top = 0x7f070053;

    public static int ic_back = 0x7f07005c;

    public static int ic_launcher_foreground = 0x7f070063;

    public static int ic_pause = 0x7f070064;

    public static int ic_play = 0x7f070065;

    public static int ic_radio = 0x7f070066;

    public static int ic_refresh = 0x7f070067;

    public static int ic_search = 0x7f070068;

    public static int ic_settings = 0x7f070069;

    public static int ic_star = 0x7f07006a;

    public static int ic_star_filled = 0x7f07006b;

    public static int ic_stop = 0x7f07006c;
  }

  public static final class id {
    private id() {}

    public static int art = 0x7f08003e;

    public static int chips = 0x7f080048;

    public static int empty = 0x7f080055;

    public static int fav = 0x7f08005a;

    public static int hq = 0x7f080061;

    public static int initial = 0x7f080067;

    public static int list = 0x7f08006d;

    public static int logo = 0x7f080070;

    public static int meta = 0x7f080074;

    public static int name = 0x7f080077;

    public static int openWeb = 0x7f080080;

    public static int play = 0x7f080082;

    public static int player = 0x7f080083;

    public static int qEco = 0x7f080087;

    public static int qHq = 0x7f080088;

    public static int quality = 0x7f080089;

    public static int refresh = 0x7f08008b;

    public static int search = 0x7f080093;

    public static int server = 0x7f08009f;

    public static int settings = 0x7f0800a0;

    public static int sleep = 0x7f0800a5;

    public static int song = 0x7f0800a6;

    public static int status = 0x7f0800ad;

    public static int stop = 0x7f0800af;

    public static int sub = 0x7f0800b0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int dialog_settings = 0x7f0b001e;

    public static int item_station = 0x7f0b0021;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int about = 0x7f0d001b;

    public static int app_name = 0x7f0d001d;

    public static int back = 0x7f0d001e;

    public static int cancel = 0x7f0d0026;

    public static int empty = 0x7f0d0028;

    public static int error_load = 0x7f0d0029;

    public static int favorite = 0x7f0d0044;

    public static int loading = 0x7f0d0045;

    public static int now_playing = 0x7f0d004c;

    public static int open_web = 0x7f0d004d;

    public static int quality = 0x7f0d004e;

    public static int quality_eco = 0x7f0d004f;

    public static int quality_hq = 0x7f0d0050;

    public static int radio_hq = 0x7f0d0051;

    public static int radio_pause = 0x7f0d0052;

    public static int radio_play = 0x7f0d0053;

    public static int radio_search = 0x7f0d0054;

    public static int radio_sleep = 0x7f0d0055;

    public static int radio_stop = 0x7f0d0056;

    public static int retry = 0x7f0d0057;

    public static int save = 0x7f0d0058;

    public static int server = 0x7f0d005a;

    public static int server_hint = 0x7f0d005b;

    public static int settings = 0x7f0d005c;

    public static int sleep_15 = 0x7f0d005d;

    public static int sleep_30 = 0x7f0d005e;

    public static int sleep_60 = 0x7f0d005f;

    public static int sleep_off = 0x7f0d0060;

    public static int source_error = 0x7f0d0061;

    public static int stations_count = 0x7f0d0062;

    public static int tagline = 0x7f0d0064;
  }

  public static final class style {
    private style() {}

    public static int Theme_Tv2Radio = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f100000;
  }
}
