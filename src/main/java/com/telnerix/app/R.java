package com.telnerix.app;

public final class R {

    public static final class color {
        public static int fond_application = 0x7f050043;
        public static int fond_demarrage = 0x7f050044;
        public static int ic_launcher_background = 0x7f050049;
        public static int rouge_telnerix = 0x7f050062;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_notification_telnerix = 0x7f070077;
        public static int logo_demarrage = 0x7f07007c;
        public static int splash = 0x7f07008a;

        private drawable() {
        }
    }

    public static final class integer {
        public static int telnerix_ota_plancher = 0x7f090006;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int custom_url_scheme = 0x7f0e0039;
        public static int firebase_database_url = 0x7f0e003f;
        public static int gcm_defaultSenderId = 0x7f0e0040;
        public static int google_api_key = 0x7f0e0041;
        public static int google_app_id = 0x7f0e0042;
        public static int google_crash_reporting_api_key = 0x7f0e0043;
        public static int google_storage_bucket = 0x7f0e0044;
        public static int telnerix_ota_cles = 0x7f0e0045;
        public static int telnerix_ota_origine = 0x7f0e0046;
        public static int package_name = 0x7f0e0048;
        public static int project_id = 0x7f0e0049;
        public static int title_activity_main = 0x7f0e004c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;

        private xml() {
        }
    }

    private R() {
    }
}
