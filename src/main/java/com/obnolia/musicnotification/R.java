package com.obnolia.musicnotification;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int floating_window_bg = 2131165367;
        public static int music_icon = 2131165384;
        public static int note_btn_close = 2131165385;
        public static int note_btn_love_white = 2131165386;
        public static int note_btn_loved = 2131165387;
        public static int note_btn_next_white = 2131165388;
        public static int note_btn_pause_white = 2131165389;
        public static int note_btn_play_white = 2131165390;
        public static int note_btn_pre_white = 2131165391;


        private drawable() {
        }
    }

    public static final class id {
        public static int bg_view = 2131230798;
        public static int btns_view = 2131230811;
        public static int close_view = 2131230831;
        public static int favourite_view = 2131230898;
        public static int image_view = 2131230932;
        public static int iv_audio = 2131230939;
        public static int layout = 2131230949;
        public static int layout_bottom = 2131230950;
        public static int lock_date = 2131230969;
        public static int lock_root = 2131230970;
        public static int lock_time = 2131230971;
        public static int lyric_view = 2131230973;
        public static int next_view = 2131230986;
        public static int note_close = 2131230989;
        public static int play_view = 2131231001;
        public static int previous_view = 2131231004;
        public static int tip_view = 2131231101;
        public static int title_view = 2131231105;
        public static int tv_audio = 2131231113;
        public static int tv_audio_name = 2131231114;


        private id() {
        }
    }

    public static final class layout {
        public static int activity_lock = 2131427356;
        public static int floating_window = 2131427398;
        public static int notification_big_layout = 2131427414;
        public static int notification_small_layout = 2131427417;


        private layout() {
        }
    }

    public static final class string {
        public static int bg = 2131689502;
        public static int close = 2131689510;
        public static int favourite = 2131689834;
        public static int hint_text = 2131689835;
        public static int img = 2131689836;
        public static int next = 2131689838;
        public static int play = 2131689839;
        public static int previous = 2131689840;
        public static int title_view = 2131689844;


        private string() {
        }
    }

    public static final class style {
        public static int LockScreenTheme = 2131755184;
        public static int NotificationInfo = 2131755185;
        public static int NotificationTitle = 2131755188;


        private style() {
        }
    }
}
