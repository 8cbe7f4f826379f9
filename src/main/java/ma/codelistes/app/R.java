package ma.codelistes.app;

public final class R {

    private R() { }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f040015;
        public static int ic_launcher_foreground = 0x7f040016;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f090000;

        private string() { }
    }

    public static final class style {
        public static int Theme_Codelistes = 0x7f0a0005;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;

        private xml() { }
    }
}
