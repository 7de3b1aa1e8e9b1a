package io.syrivan.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f0600a4;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f0800aa;
    public static int ic_stat_syrivan = 0x7f0800b6;
    public static int node_modules_reactnative_newappscreen_src_assets_reactdark = 0x7f0800f3;
    public static int node_modules_reactnative_newappscreen_src_assets_reactlight = 0x7f0800f4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800f5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800f6;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f8;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f9;
    public static int rn_edit_text_material = 0x7f08010b;
    public static int src_assets_klamnasymbol = 0x7f08010d;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_fg = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f100001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;
    public static int ch_calls = 0x7f110050;
    public static int ch_chat = 0x7f110051;
    public static int ch_service = 0x7f110052;
    public static int gcm_defaultSenderId = 0x7f110079;
    public static int google_api_key = 0x7f11007d;
    public static int google_app_id = 0x7f11007e;
    public static int google_crash_reporting_api_key = 0x7f11007f;
    public static int google_storage_bucket = 0x7f110080;
    public static int incoming_call = 0x7f110086;
    public static int project_id = 0x7f110100;
    public static int react_native_dev_server_ip = 0x7f110102;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000d;
  }
}
