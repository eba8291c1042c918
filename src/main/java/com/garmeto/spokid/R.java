package com.garmeto.spokid;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int icon = 2131165374;
        public static int music_icon = 2131165384;
        public static int note_btn_close = 2131165385;
        public static int note_btn_love_white = 2131165386;
        public static int note_btn_loved = 2131165387;
        public static int note_btn_next_white = 2131165388;
        public static int note_btn_pause_white = 2131165389;
        public static int note_btn_play_white = 2131165390;
        public static int note_btn_pre_white = 2131165391;
        public static int splash = 2131165422;
        public static int splash_for_android11 = 2131165423;


        private drawable() {
        }
    }

    public static final class raw {
        public static int ct = 2131623947;
        public static int dianzinaozhong = 2131623948;
        public static int didu = 2131623949;
        public static int dinglingling = 2131623950;
        public static int lingdang = 2131623964;
        public static int luo = 2131623967;
        public static int pushsound = 2131623972;
        public static int shubiaodianjiding = 2131623978;
        public static int xiaolingdang = 2131623997;
        public static int yinling = 2131623999;
        public static int zhongsheng = 2131624000;
        public static int zixingchelingdang = 2131624001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131689501;


        private string() {
        }
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131755172;
        public static int DCloudActivityWithSPlashTheme = 2131755173;
        public static int DCloudSplashTheme = 2131755174;
        public static int DCloudTranslucentTheme = 2131755177;


        private style() {
        }
    }
}
