package jp.obretix.lab;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f020000;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_notification = 0x7f040000;
        public static int ic_wave = 0x7f040001;

        private drawable() {
        }
    }

    public static final class id {
        public static int web_content = 0x7f050043;
        public static int web_controls = 0x7f050044;
        public static int web_exit_video = 0x7f050045;
        public static int web_header = 0x7f050046;
        public static int web_hide_controls = 0x7f050047;
        public static int web_overlay = 0x7f050048;
        public static int web_root = 0x7f050049;
        public static int web_show_controls = 0x7f05004a;
        public static int web_video = 0x7f05004b;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {
        }
    }
}
