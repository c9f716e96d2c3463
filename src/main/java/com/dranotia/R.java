package com.dranotia;

// Resource IDs referenced by the project.
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c001c;
        public static int channel_vpn = 0x7f0c0024;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_vpn_notification = 0x7f060066;
        public static int ic_launcher_foreground = 0x7f060064;
        public static int ic_launcher_monochrome = 0x7f060065;
    }

    public static final class style {
        private style() {}

        public static int Theme_DranoTia = 0x7f0d010e;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f040034;
    }
}
