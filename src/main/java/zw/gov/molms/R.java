package zw.gov.molms;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034163;
        private color() {}
    }

    public static final class id {
        public static int progress = 2131230830;
        public static int swipe    = 2131230863;
        public static int web      = 2131230897;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        private xml() {}
    }
}
