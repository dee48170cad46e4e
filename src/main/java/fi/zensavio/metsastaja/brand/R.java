package fi.zensavio.metsastaja.brand;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int moose_amber = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int winter_entry  = 0x7f04002b;
        public static int winter_icon   = 0x7f04002c;
        public static int ic_moose_adaptive = 0x7f04001c;
        public static int ic_moose_brand    = 0x7f04001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_winter_launcher = 0x7f080000;
    }
}
