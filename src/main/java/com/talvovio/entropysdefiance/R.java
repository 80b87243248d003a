package com.talvovio.entropysdefiance;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static final int enable_auto_backup=0x7f020000;
  }

  public static final class color {
    private color() {}

    public static final int background=0x7f030002;

    public static final int black=0x7f030003;

    public static final int ic_launcher_background=0x7f030006;

    public static final int purple_200=0x7f030009;

    public static final int purple_500=0x7f03000a;

    public static final int purple_700=0x7f03000b;

    public static final int teal_200=0x7f03000c;

    public static final int teal_700=0x7f03000d;

    public static final int white=0x7f030010;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background=0x7f050007;

    public static final int ic_launcher_foreground=0x7f050008;
  }

  public static final class font {
    private font() {}

    public static final int poppins_medium=0x7f060000;

    public static final int poppins_regular=0x7f060001;

    public static final int poppins_thin=0x7f060002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher=0x7f0a0000;

    public static final int ic_launcher_foreground=0x7f0a0001;

    public static final int ic_launcher_round=0x7f0a0002;
  }

  public static final class string {
    private string() {}

    public static final int app_name=0x7f0b0001;
  }

  public static final class style {
    private style() {}

    public static final int Theme_EntropysDefiance=0x7f0c0008;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules=0x7f0e0000;

    public static final int data_extraction_rules=0x7f0e0001;

    public static final int zen_mode_device_admin=0x7f0e0002;
  }
}
