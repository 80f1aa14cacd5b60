package org.garsanex.android;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
    }

    public static final class drawable {
        private drawable() {}
        public static int retuned_touch_cross = 0x7f010000;
        public static int retuned_touch_cross_items = 0x7f010001;
        public static int retuned_touch_face = 0x7f010002;
        public static int retuned_touch_face_items = 0x7f010003;
        public static int retuned_touch_left = 0x7f010004;
        public static int retuned_touch_right = 0x7f010005;
        public static int retuned_touch_right_items = 0x7f010006;
        public static int retuned_touch_stick = 0x7f010007;
        public static int retuned_touch_system = 0x7f010008;
    }
}
