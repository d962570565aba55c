package ru.landator.tv;

public final class R {

    private R() {}

    public static final class raw {
        private raw() {}
        public static int michroma_ofl = 2131296256;
    }

    public static final class font {
        private font() {}
        public static int michroma_regular = 2131034112;
    }

    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 2130968671;
        public static int tv_icon = 2130968672;
    }

    public static final class xml {
        private xml() {}
        public static int update_file_paths = 2131558400;
    }

    public static final class style {
        private style() {}
        public static int Theme_UralsoundTv = 2131427343;
    }
}
