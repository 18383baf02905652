package com.game.common;

public final class R {
    private R() {}

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903043;

        private array() {}
    }

    public static final class color {
        public static int colorAccent = 2131099693;
        public static int colorPrimary = 2131099694;
        public static int colorPrimaryDark = 2131099695;
        public static int ic_launcher_background = 2131099717;

        private color() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131230828;
        public static int ic_notification_small = 2131230829;

        private drawable() {}
    }

    public static final class layout {
        public static int loading = 2131492895;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int airbridge_app_name = 2131689499;
        public static int airbridge_sdk_purchase_code = 2131689500;
        public static int airbridge_sdk_token = 2131689501;
        public static int airbridge_sdk_value_1_1 = 2131689502;
        public static int airbridge_sdk_value_1_2 = 2131689503;
        public static int airbridge_sdk_value_2_1 = 2131689504;
        public static int airbridge_sdk_value_2_2 = 2131689505;
        public static int airbridge_sdk_value_2_3 = 2131689506;
        public static int app_name = 2131689510;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689511;
        public static int default_notification_channel_id = 2131689531;
        public static int default_web_client_id = 2131689532;
        public static int gcm_defaultSenderId = 2131689537;
        public static int google_api_key = 2131689538;
        public static int google_app_id = 2131689539;
        public static int google_crash_reporting_api_key = 2131689540;
        public static int google_storage_bucket = 2131689541;
        public static int project_id = 2131689543;
        public static int server_client_id = 2131689545;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;

        private style() {}
    }
}
