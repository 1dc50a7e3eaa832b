package com.calvoza.assistant;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int a11y_desc = 0x7f020000;
        public static int app_name = 0x7f020001;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f010000;
    }

    public static final class xml {
        private xml() {}

        public static int a11y_config = 0x7f030000;
    }
}
