package com.telvedex.test;

public final class R {
    public static final class drawable {
        public static final int app_banner = 0x7f020053;
    }
    public static final class mipmap {
        public static final int app_icon = 0x7f030000;
        public static final int app_icon_round = 0x7f030001;
        public static final int ic_launcher_background = 0x7f030014;
        public static final int ic_launcher_foreground = 0x7f030015;
    }
    public static final class string {
        public static final int app_name = 0x7f080052;
    }
    public static final class style {
        public static final int BaseUnityTheme = 0x7f0a0080;
        public static final int UnityThemeSelector = 0x7f0a014a;
        public static final int UnityThemeSelector_Translucent = 0x7f0a014b;
    }
}
