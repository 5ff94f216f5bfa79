package in.bririro.chitti;

public final class R {
    private R() {}

    public static final class drawable { private drawable() {} public static int ic_chitti = 0x7f010000; }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000, retry = 0x7f020010;
        public static int unlock_title = 0x7f020014, unlock_detail = 0x7f020013;
        public static int unlock_button = 0x7f020011, continue_sign_in = 0x7f020004;
        public static int unlock_cancelled = 0x7f020012, unlock_unavailable = 0x7f020015;
        public static int no_phone_lock = 0x7f02000b, opening = 0x7f02000d;
        public static int opening_detail = 0x7f02000e, link_blocked = 0x7f020009;
        public static int link_unavailable = 0x7f02000a, upload_unavailable = 0x7f020016;
        public static int download_busy = 0x7f020005, download_too_large = 0x7f020008;
        public static int download_failed = 0x7f020006, download_saved = 0x7f020007;
        public static int open_browser = 0x7f02000c, close_app = 0x7f020001;
        public static int refresh = 0x7f02000f, connection_title = 0x7f020003;
        public static int connection_detail = 0x7f020002;
    }
    public static final class style {
        private style() {}
        public static int BaseAppTheme = 0x7f030001, AppTheme = 0x7f030000;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f040001, data_extraction_rules = 0x7f040000;
    }
}
