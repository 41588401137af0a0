package com.pridalio.car;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131361793;
        public static int car_service_notification_text = 2131361802;
        public static int car_service_notification_title = 2131361803;
    }

    public static final class xml {
        private xml() {
        }

        public static int automotive_app_desc = 2131558400;
        public static int file_paths = 2131558401;
        public static int network_security_config = 2131558402;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PridaLio = 2131427341;
    }

    public static final class raw {
        private raw() {
        }

        public static int car_demo_video = 2131296256;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_car_aspect = 2131034118;
        public static int ic_car_fullscreen = 2131034119;
        public static int ic_car_info = 2131034120;
        public static int ic_car_list = 2131034121;
        public static int ic_car_map = 2131034122;
        public static int ic_car_next = 2131034123;
        public static int ic_car_pause = 2131034124;
        public static int ic_car_play = 2131034125;
        public static int ic_car_split = 2131034126;
        public static int ic_car_video = 2131034127;
        public static int ic_car_web = 2131034128;
        public static int ic_launcher = 2131034129;
    }
}
