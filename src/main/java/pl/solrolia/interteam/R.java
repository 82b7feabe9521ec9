package pl.solrolia.interteam;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int splashBackgroundColor = 2131034762;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165359;
        public static int ic_launcher_foreground = 2131165360;
        public static int ic_notification = 2131165368;
        public static int launch_splash = 2131165371;
        public static int splash = 2131165443;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755074;
        public static int default_web_client_id = 2131755075;
        public static int fileprovider_authority = 2131755085;
        public static int firebase_database_url = 2131755086;
        public static int gcm_defaultSenderId = 2131755087;
        public static int google_api_key = 2131755088;
        public static int google_app_id = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int package_name = 2131755190;
        public static int project_id = 2131755196;
        public static int title_activity_main = 2131755204;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int AppTheme_NoActionBar = 2131820554;
        public static int AppTheme_NoActionBarLaunch = 2131820555;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int file_paths = 2131951617;

        private xml() {
        }
    }
}
