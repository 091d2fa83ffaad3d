package net.ralvimex.terminal;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2130968582;
        public static int ic_launcher_foreground = 2130968583;
        public static int ic_notification = 2130968584;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int notification_channel_description = 2131296313;
        public static int notification_channel_name = 2131296314;

        private string() {}
    }

    public static final class style {
        public static int Theme_RalvimexTerminal = 2131361800;

        private style() {}
    }
}
