package com.velvavan.guard;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070066;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int vpn_channel_id = 0x7f0d008c;
        public static int vpn_channel_name = 0x7f0d008d;
        public static int vpn_notification_desc = 0x7f0d008e;
        public static int vpn_notification_title = 0x7f0d008f;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100000;
    }

    public static final class style {
        private style() {}
        public static int Theme_VelvaVanGuard = 0x7f0e010d;
    }

    public static final class color {
        private color() {}
        public static int terminal_black = 0x7f050059;
        public static int terminal_green = 0x7f05005c;
        public static int terminal_green_dim = 0x7f05005d;
        public static int terminal_red = 0x7f05005e;
        public static int terminal_amber = 0x7f050058;
        public static int terminal_dark_surface = 0x7f05005b;
        public static int terminal_border = 0x7f05005a;
        public static int terminal_text_dim = 0x7f05005f;
        public static int white = 0x7f050064;
    }
}
