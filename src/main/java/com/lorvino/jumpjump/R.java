package com.lorvino.jumpjump;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f020001;
        public static final int ic_launcher_foreground = 0x7f020002;
        public static final int ic_launcher_monochrome = 0x7f020003;
        public static final int splash_logo            = 0x7f020004;
        public static final int brand_logo             = 0x7f020000;
    }

    public static final class raw {
        /** Menu BGM. */
        public static final int bgm = 0x7f040000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f070000;
    }

    public static final class color {
        public static final int accent = 0x7f080000;
        public static final int bg = 0x7f080001;
    }

    public static final class string {
        public static final int app_name = 0x7f05000f;
        // login
        public static final int login_title = 0x7f050045;
        public static final int login_subtitle = 0x7f050044;
        public static final int tab_login = 0x7f050079;
        public static final int tab_register = 0x7f05007a;
        public static final int field_email = 0x7f05002b;
        public static final int field_nickname = 0x7f05002c;
        public static final int field_nickname_hint = 0x7f05002d;
        public static final int field_password = 0x7f05002e;
        public static final int field_password_hint = 0x7f05002f;
        public static final int email_hint = 0x7f050029;
        public static final int login_action = 0x7f050042;
        public static final int register_action = 0x7f050066;
        public static final int auth_loading = 0x7f050010;
        public static final int or_text = 0x7f05004f;
        public static final int guest_enter = 0x7f050036;
        public static final int guest_hint = 0x7f050037;
        public static final int guest_login_hint = 0x7f050038;
        public static final int guest_no_rank = 0x7f050039;
        public static final int login_required = 0x7f050043;
        public static final int session_expired = 0x7f05006d;
        public static final int welcome_back = 0x7f0500ab;
        public static final int network_error = 0x7f050047;
        // register validation
        public static final int email_invalid = 0x7f05002a;
        public static final int password_too_short = 0x7f050056;
        public static final int password_mismatch = 0x7f050052;
        public static final int password_invalid = 0x7f050051;
        public static final int nickname_invalid = 0x7f05004c;
        // account section
        public static final int account_section = 0x7f05000c;
        public static final int account_avatar = 0x7f050008;
        public static final int account_login = 0x7f050009;
        public static final int account_nickname = 0x7f05000a;
        public static final int account_password = 0x7f05000b;
        public static final int nickname_edit = 0x7f05004a;
        public static final int nickname_title = 0x7f05004e;
        public static final int nickname_prefix = 0x7f05004d;
        public static final int nickname_hint = 0x7f05004b;
        public static final int password_title = 0x7f050055;
        public static final int password_old = 0x7f050054;
        public static final int password_new = 0x7f050053;
        public static final int password_confirm = 0x7f050050;
        public static final int save = 0x7f050069;
        public static final int cancel = 0x7f05001e;
        public static final int profile_saved = 0x7f050065;
        public static final int password_updated = 0x7f050057;
        public static final int avatar_updated = 0x7f050012;
        public static final int avatar_uploading = 0x7f050013;
        public static final int avatar_failed = 0x7f050011;
        // terms
        public static final int terms_welcome = 0x7f050084;
        public static final int terms_subtitle = 0x7f050081;
        public static final int declaration_title = 0x7f050024;
        public static final int declaration_text = 0x7f050023;
        public static final int got_it = 0x7f050035;
        public static final int terms_read_hint = 0x7f050080;
        public static final int terms_user_title = 0x7f050082;
        public static final int terms_privacy_title = 0x7f05007f;
        public static final int terms_agree = 0x7f05007b;
        public static final int terms_decline = 0x7f05007d;
        public static final int terms_decline_hint = 0x7f05007e;
        public static final int terms_check = 0x7f05007c;
        public static final int terms_view = 0x7f050083;
        public static final int terms_user_text = 0x7f0500ac;
        public static final int terms_privacy_text = 0x7f0500ad;
        // leaderboard
        public static final int leaderboard_title = 0x7f050040;
        public static final int scope_city = 0x7f05006a;
        public static final int scope_province = 0x7f05006b;
        public static final int latest_format = 0x7f05003e;
        public static final int found_format = 0x7f050030;
        public static final int unknown_region = 0x7f05008a;
        public static final int board_loading = 0x7f05001d;
        public static final int board_empty = 0x7f05001b;
        public static final int board_error = 0x7f05001c;
        public static final int retry = 0x7f050068;
        // game over submit
        public static final int submitting = 0x7f050078;
        public static final int submit_no_rank = 0x7f050073;
        public static final int submit_failed = 0x7f050072;
        public static final int submit_ok = 0x7f050074;
        public static final int submit_rank = 0x7f050075;
        public static final int submit_rank_city = 0x7f050076;
        public static final int submit_rank_province = 0x7f050077;
        // about/device/update
        public static final int about_us = 0x7f050007;
        public static final int device_format = 0x7f050025;
        public static final int current_version = 0x7f050022;
        public static final int check_update = 0x7f05001f;
        public static final int checking_update = 0x7f050020;
        // app update
        public static final int update_found_title = 0x7f050097;
        public static final int update_card_title = 0x7f05008d;
        public static final int update_now = 0x7f05009d;
        public static final int update_later = 0x7f05009a;
        public static final int update_default_notes = 0x7f05008f;
        public static final int update_permission_title = 0x7f0500a1;
        public static final int update_permission_body = 0x7f05009f;
        public static final int update_permission_open = 0x7f0500a0;
        public static final int update_downloading_title = 0x7f050093;
        public static final int update_cancel = 0x7f05008b;
        public static final int update_downloading = 0x7f050092;
        public static final int update_eta_min = 0x7f050095;
        public static final int update_eta = 0x7f050094;
        public static final int update_speed = 0x7f0500a9;
        public static final int update_sizes = 0x7f0500a8;
        public static final int update_need_permission = 0x7f05009c;
        public static final int update_install_opening = 0x7f050099;
        public static final int update_install_open_failed = 0x7f050098;
        public static final int update_check_failed = 0x7f05008e;
        public static final int update_failed_title = 0x7f050096;
        public static final int update_reason_network = 0x7f0500a4;
        public static final int update_reason_space = 0x7f0500a5;
        public static final int update_reason_http = 0x7f0500a2;
        public static final int update_reason_invalid = 0x7f0500a3;
        public static final int update_reason_unknown = 0x7f0500a6;
        public static final int update_later_btn = 0x7f05009b;
        public static final int update_ok_btn = 0x7f05009e;
        public static final int update_retry = 0x7f0500a7;
        public static final int update_downloaded = 0x7f050091;
        public static final int update_download_failed = 0x7f050090;
        public static final int update_cancelled = 0x7f05008c;
        // settings/menu
        public static final int settings = 0x7f05006e;
        public static final int themes_hint = 0x7f050087;
        public static final int themes_footer = 0x7f050086;
        public static final int themes_default_tag = 0x7f050085;
        public static final int prev_page = 0x7f050064;
        public static final int next_page = 0x7f050049;
        public static final int doc_page_format = 0x7f050028;
        public static final int about_desc = 0x7f050006;
        public static final int about_credit_dev = 0x7f050002;
        public static final int about_credit_music_public = 0x7f050005;
        public static final int about_credit_music_personal = 0x7f050004;
        public static final int about_credit_contact = 0x7f050000;
        public static final int about_credit_contact_personal = 0x7f050001;
        public static final int about_credit_license = 0x7f050003;
        public static final int block_bonus = 0x7f050016;
        public static final int block_moving = 0x7f050018;
        public static final int block_gold = 0x7f050017;
        public static final int block_pyramid = 0x7f05001a;
        public static final int block_prism = 0x7f050019;
        public static final int stats_footer = 0x7f050071;
        public static final int splash_tagline = 0x7f05006f;
        public static final int photo_section = 0x7f050063;
        public static final int photo_add = 0x7f050059;
        public static final int photo_limit = 0x7f050060;
        public static final int photo_empty = 0x7f05005d;
        public static final int photo_name = 0x7f050061;
        public static final int photo_delete_action = 0x7f05005b;
        public static final int photo_deleted = 0x7f05005c;
        public static final int image_read_failed = 0x7f05003d;
        public static final int photo_importing = 0x7f05005f;
        public static final int photo_permission_denied = 0x7f050062;
        public static final int photo_import_failed = 0x7f05005e;
        public static final int photo_delete = 0x7f05005a;
        public static final int score_label = 0x7f05006c;
        public static final int best = 0x7f050014;
        public static final int combo = 0x7f050021;
        public static final int perfect = 0x7f050058;
        public static final int new_record = 0x7f050048;
        public static final int game_over = 0x7f050033;
        public static final int this_score = 0x7f050088;
        public static final int best_record = 0x7f050015;
        public static final int replay = 0x7f050067;
        public static final int home = 0x7f05003c;
        public static final int hint = 0x7f05003a;
        public static final int version_format = 0x7f0500aa;
        // game mode quick-change
        public static final int game_difficulty = 0x7f050032;
        public static final int game_background = 0x7f050031;
        public static final int difficulty_spec = 0x7f050027;
        public static final int difficulty_hint = 0x7f050026;
        // overlay badges/stats
        public static final int total_score = 0x7f050089;
        public static final int games_played = 0x7f050034;
        public static final int history_best = 0x7f05003b;
        // menu tabs
        public static final int start_game = 0x7f050070;
        public static final int leaderboard = 0x7f05003f;
        public static final int my = 0x7f050046;
        // 我的 announcements
        public static final int announcement_title = 0x7f05000e;
        public static final int announcement_body = 0x7f05000d;
        // 我的 location
        public static final int location_format = 0x7f050041;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
