package site.galnevik.app;

/**
 * Resources za GALNEVIK app — id-evi koje generise aapt.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int rootScroll = 2130837511;
        public static int hdrUser = 2130837507;
        public static int hdrState = 2130837506;
        public static int valDays = 2130837515;
        public static int valType = 2130837517;
        public static int valIp = 2130837516;
        public static int valConnTime = 2130837514;
        public static int valUser = 2130837518;
        public static int user = 2130837513;
        public static int pass = 2130837508;
        public static int remember = 2130837509;
        public static int rememberRow = 2130837510;
        public static int btnDisc = 2130837505;
        public static int btnConn = 2130837504;
        public static int status = 2130837512;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2130903040;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2130968576;
    }

    public static final class style {
        private style() {}
        public static int InfoRow = 2131034113;
        public static int InfoLabel = 2131034112;
        public static int InfoValue = 2131034114;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_btn_orange = 2130771968;
        public static int bg_btn_outline = 2130771969;
        public static int bg_input_white = 2130771972;
        public static int bg_dot_gray = 2130771971;
        public static int bg_card_white = 2130771970;
        public static int bg_remember = 2130771973;
        public static int ic_launcher = 2130771975;
        public static int ic_brand_shield = 2130771974;
    }
}
