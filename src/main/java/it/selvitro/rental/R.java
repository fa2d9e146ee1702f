package it.selvitro.rental;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }

    public static final class drawable {
        public static int selvitro_logo = 2130968577;
        public static int ic_stat_rental = 2130968606;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
        private xml() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361830;
        public static int google_api_key = 2131361831;
        public static int google_app_id = 2131361832;
        public static int google_crash_reporting_api_key = 2131361833;
        public static int google_storage_bucket = 2131361834;
        public static int project_id = 2131361905;
        private string() {}
    }
}
