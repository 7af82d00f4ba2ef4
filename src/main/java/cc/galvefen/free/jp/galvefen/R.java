package cc.galvefen.free.jp.galvefen;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int launch_background = 2131230847;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131689502;

        public static int vpn_notification_text = 2131689553;

        private string() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 2131755170;

        public static int NormalTheme = 2131755171;

        private style() {
        }
    }
}
