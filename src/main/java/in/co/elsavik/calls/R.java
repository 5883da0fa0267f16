package in.co.elsavik.calls;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 2131034118;
        public static int ic_phone_white = 2131034120;
        public static int ic_notify = 2131034119;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131492864;
        public static int network_security = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int Theme_ElsaVik = 2131361801;
        public static int Theme_ElsaVik_Dialog = 2131361802;
    }
}
