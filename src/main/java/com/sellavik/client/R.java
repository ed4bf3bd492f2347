package com.sellavik.client;

/** Resource IDs. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name;

        static {
            string.app_name = 2131820572;
        }

        private string() {}
    }

    public static final class drawable {
        public static int fb_focus_chip;
        public static int fb_focus_primary;
        public static int fb_focus_row;
        public static int fb_focus_secondary;
        public static int fb_logo_header;
        public static int fb_logo_mark;
        public static int fb_logo_splash;
        public static int fb_sconce;
        public static int fb_splash_background;
        public static int fb_theater_bg;
        public static int fb_theater_bg_classic;
        public static int fb_theater_bg_velvet;
        public static int fb_wall_sconce_left;
        public static int fb_wall_sconce_right;
        public static int fb_wall_texture;
        public static int ic_banner;
        public static int ic_brand_mark;

        static {
            drawable.fb_focus_chip = 2131230933;
            drawable.fb_focus_primary = 2131230934;
            drawable.fb_focus_row = 2131230935;
            drawable.fb_focus_secondary = 2131230936;
            drawable.fb_logo_header = 2131230937;
            drawable.fb_logo_mark = 2131230938;
            drawable.fb_logo_splash = 2131230939;
            drawable.fb_sconce = 2131230940;
            drawable.fb_splash_background = 2131230941;
            drawable.fb_theater_bg = 2131230942;
            drawable.fb_theater_bg_classic = 2131230943;
            drawable.fb_theater_bg_velvet = 2131230944;
            drawable.fb_wall_sconce_left = 2131230945;
            drawable.fb_wall_sconce_right = 2131230946;
            drawable.fb_wall_texture = 2131230947;
            drawable.ic_banner = 2131230949;
            drawable.ic_brand_mark = 2131230950;
        }

        private drawable() {}
    }

    public static final class style {
        public static int Theme_RelayPure;

        static {
            style.Theme_RelayPure = 2131886733;
        }

        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            mipmap.ic_launcher = 2131689472;
            mipmap.ic_launcher_round = 2131689473;
        }

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths;
        public static int network_security_config;

        static {
            xml.file_paths = 2132017152;
            xml.network_security_config = 2132017153;
        }

        private xml() {}
    }
}
