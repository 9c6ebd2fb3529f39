package com.belbetia.app;

public final class R {

    private R() {}

    public static final class drawable {
        public static int splash = 2131165294;
        public static int ic_launcher_background = 2131165279;
        public static int text_handle_invisible = 2131165297;
        public static int text_handle = 2131165296;

        private drawable() {}
    }

    public static final class color {
        public static int splash_background = 2131034200;
        public static int splash_launch = 2131034201;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;
        public static int colorAccent = 2131034159;

        private color() {}
    }

    public static final class string {
        public static int app_name = 2131558431;
        public static int title_activity_main = 2131558448;
        public static int package_name = 2131558445;
        public static int custom_url_scheme = 2131558440;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme = 2131623941;
        public static int QCardHandleWindow = 2131624117;

        private style() {}
    }

    public static final class id {
        public static int webview = 2131230919;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492867;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int network_security_config = 2131755011;
        public static int file_paths = 2131755009;

        private xml() {}
    }
}
