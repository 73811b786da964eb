package com.elteren.karaoke;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int default_landscape = 0x7f07008b;
        public static int ic_back = 0x7f070092;
        public static int ic_chevron_right = 0x7f070099;
        public static int ic_launcher = 0x7f07009f;
        public static int ic_search = 0x7f0700ad;
        public static int ic_settings = 0x7f0700af;
        public static int ic_music = 0x7f0700a7;
        public static int ic_refresh = 0x7f0700ac;
        public static int ic_prev = 0x7f0700ab;
        public static int ic_play = 0x7f0700aa;
        public static int ic_pause = 0x7f0700a9;
        public static int ic_next = 0x7f0700a8;
        public static int ic_folder = 0x7f07009d;
        public static int ic_edit = 0x7f07009c;
        public static int bg_card = 0x7f070079;
        public static int bg_play_button = 0x7f07007e;
        public static int bg_scrim = 0x7f070080;
        public static int bg_player_panel = 0x7f07007f;
        public static int bg_icon_circle = 0x7f07007c;
        public static int bg_search = 0x7f070081;
        public static int bg_card_ripple = 0x7f07007a;
        public static int bg_ctrl_ripple = 0x7f07007b;
        public static int bg_segment = 0x7f070082;
        public static int bg_icon_circle_soft = 0x7f07007d;
        public static int tab_bg = 0x7f0700f9;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001e;
        public static int activity_player = 0x7f0b001d;
        public static int item_song = 0x7f0b0033;
        public static int item_artist = 0x7f0b0032;
        public static int dialog_rename = 0x7f0b002f;
    }

    public static final class id {
        private id() {}
        public static int btn_choose_folder = 0x7f080069;
        public static int btn_settings = 0x7f08006f;
        public static int btn_refresh = 0x7f08006d;
        public static int btn_change_dir = 0x7f080068;
        public static int dir_path = 0x7f0800a5;
        public static int status_text = 0x7f0801c9;
        public static int scan_progress = 0x7f08018e;
        public static int tab_artist = 0x7f0801d1;
        public static int tab_all = 0x7f0801d0;
        public static int song_list = 0x7f0801b3;
        public static int empty_view = 0x7f0800c0;
        public static int bg_image_a = 0x7f08005f;
        public static int bg_image_b = 0x7f080060;
        public static int scrim = 0x7f080190;
        public static int btn_back = 0x7f080067;
        public static int panel = 0x7f08016d;
        public static int song_title = 0x7f0801b5;
        public static int song_subtitle = 0x7f0801b4;
        public static int lyric_state = 0x7f080108;
        public static int lyric_text = 0x7f080109;
        public static int seek_bar = 0x7f0801a1;
        public static int time_current = 0x7f0801f0;
        public static int time_total = 0x7f0801f1;
        public static int btn_prev = 0x7f08006c;
        public static int btn_play = 0x7f08006b;
        public static int btn_next = 0x7f08006a;
        public static int btn_rename = 0x7f08006e;
        public static int artist_letter = 0x7f080052;
        public static int artist_name = 0x7f080053;
        public static int artist_count = 0x7f080051;
        public static int layout_artist = 0x7f0800fe;
        public static int layout_song = 0x7f0800ff;
        public static int input_artist = 0x7f0800f3;
        public static int input_song = 0x7f0800f4;
        public static int search_input = 0x7f08019c;
        public static int empty_title = 0x7f0800bf;
        public static int empty_desc = 0x7f0800be;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
        public static int library_title = 0x7f0e0046;
        public static int settings = 0x7f0e00c7;
        public static int choose_folder = 0x7f0e0035;
        public static int change_dir = 0x7f0e0031;
        public static int refresh = 0x7f0e00b6;
        public static int tab_artist = 0x7f0e00cf;
        public static int tab_all = 0x7f0e00ce;
        public static int search_hint = 0x7f0e00c2;
        public static int search_empty_title = 0x7f0e00c1;
        public static int search_empty_desc = 0x7f0e00c0;
        public static int empty_songs_title = 0x7f0e003a;
        public static int empty_songs_desc = 0x7f0e0039;
        public static int no_folder_title = 0x7f0e00ae;
        public static int no_folder_desc = 0x7f0e00ad;
        public static int scanning = 0x7f0e00bf;
        public static int scan_need_dir = 0x7f0e00be;
        public static int retry_scan = 0x7f0e00bc;
        public static int folder_changed = 0x7f0e0040;
        public static int settings_title = 0x7f0e00c8;
        public static int current_dir = 0x7f0e0037;
        public static int not_set = 0x7f0e00b0;
        public static int usage_title = 0x7f0e00d1;
        public static int usage_text = 0x7f0e00d0;
        public static int about_title = 0x7f0e001c;
        public static int about_text = 0x7f0e001b;
        public static int rename = 0x7f0e00b7;
        public static int dialog_rename_title = 0x7f0e0038;
        public static int cancel = 0x7f0e0030;
        public static int save = 0x7f0e00bd;
        public static int hint_artist = 0x7f0e0042;
        public static int hint_song = 0x7f0e0043;
        public static int rename_tip = 0x7f0e00ba;
        public static int renaming = 0x7f0e00bb;
        public static int rename_success = 0x7f0e00b9;
        public static int rename_failed = 0x7f0e00b8;
        public static int artist_error_empty = 0x7f0e0021;
        public static int song_error_empty = 0x7f0e00cb;
        public static int artist_error_dash = 0x7f0e0020;
        public static int artist_error_illegal = 0x7f0e0022;
        public static int song_error_illegal = 0x7f0e00cc;
        public static int lyrics_ready = 0x7f0e0048;
        public static int lyrics_pending = 0x7f0e0047;
        public static int no_lyrics = 0x7f0e00af;
    }

    public static final class style {
        private style() {}
        public static int Theme_Karaoke = 0x7f0f0228;
        public static int Theme_Karaoke_Dialog = 0x7f0f0229;
        public static int Theme_Karaoke_Player = 0x7f0f022a;
        public static int TextAppearance_Karaoke_Header = 0x7f0f01d3;
    }

    public static final class dimen {
        private dimen() {}
        public static int page_pad = 0x7f06031b;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050025;
        public static int surface = 0x7f050305;
        public static int surface_alt = 0x7f050306;
        public static int surface_high = 0x7f050307;
        public static int divider = 0x7f05005e;
        public static int text_primary = 0x7f050310;
        public static int text_secondary = 0x7f050311;
        public static int text_dim = 0x7f05030f;
        public static int accent = 0x7f050019;
        public static int accent_dark = 0x7f05001c;
        public static int accent2 = 0x7f05001a;
        public static int accent2_dark = 0x7f05001b;
        public static int icon_bg = 0x7f050065;
        public static int tab_text = 0x7f05030e;
        public static int ripple = 0x7f0502fe;
    }
}
