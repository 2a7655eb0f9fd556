package com.garvevio.opensdk;

public final class R {

    private R() {
    }


    public static final class string {
        private string() {
        }

        public static final int fb_app_id = 0x7f050001;
        public static final int message_login_failed = 0x7f050002;
        public static final int missing_gms = 0x7f050003;
        public static final int toast_login_fail = 0x7f050004;
        public static final int upgrade_gms_msg = 0x7f050005;
        public static final int webview_useragent_suffix = 0x7f050006;
    }

    public static final class color {
        private color() {
        }

        public final static int frontPageCategoryTitle = 0x7f010000;
    }
}
