package vn.torvotia.tvhub;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f020000;
        public static int activity_player = 0x7f020001;
        private layout() {}
    }

    public static final class id {
        public static int btnFindTv = 0x7f010000;
        public static int btnNext = 0x7f010001;
        public static int btnPause = 0x7f010002;
        public static int btnPrev = 0x7f010003;
        public static int btnSettings = 0x7f010004;
        public static int btnStop = 0x7f010005;
        public static int btnSync = 0x7f010006;
        public static int imgPreview = 0x7f010007;
        public static int listItems = 0x7f010008;
        public static int listLessons = 0x7f010009;
        public static int tvPos = 0x7f01000a;
        public static int tvState = 0x7f01000b;
        public static int tvStatus = 0x7f01000c;
        public static int tvSync = 0x7f01000d;
        public static int tvVideo = 0x7f01000e;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        private style() {}
    }
}
