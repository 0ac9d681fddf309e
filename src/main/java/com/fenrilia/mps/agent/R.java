package com.fenrilia.mps.agent;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2130771968;
        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2130837504;
        public static int ic_launcher_foreground = 2130837505;

        public static int ic_stat_print = 2130837507;
        public static int ic_launcher_monochrome = 2130837506;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130903040;

        public static int ic_launcher_round = 2130903041;
        private mipmap() { }
    }

    public static final class raw {
        public static int vi_new_order = 2130968576;
        public static int vi_print_failed = 2130968577;
        public static int zh_new_order = 2130968578;
        public static int zh_print_failed = 2130968579;
        private raw() { }
    }

    public static final class string {
        public static int app_name = 2131034148;
        public static int common_status_online = 2131034193;
        public static int common_status_offline = 2131034192;
        public static int common_status_connecting = 2131034191;
        public static int common_status_starting = 2131034194;
        public static int common_status_stopped = 2131034195;
        public static int common_device_this_machine = 2131034150;
        public static int common_tooltip_online = 2131034202;
        public static int common_tooltip_offline = 2131034201;
        public static int common_tooltip_connecting = 2131034200;
        public static int common_stats_printed = 2131034190;
        public static int common_stats_failed = 2131034189;
        public static int common_pairing_starting = 2131034167;
        public static int common_pairing_revoked = 2131034165;
        public static int common_pairing_connecting = 2131034161;
        public static int common_pairing_paired = 2131034164;
        public static int common_network_add = 2131034156;
        public static int common_network_invalid = 2131034157;
        public static int common_network_placeholder = 2131034158;
        public static int common_encoding_auto = 2131034151;
        public static int common_encoding_utf8 = 2131034155;
        public static int common_encoding_big5 = 2131034152;
        public static int common_encoding_gbk = 2131034154;
        public static int common_encoding_cp1258 = 2131034153;
        public static int common_printer_network_name = 2131034173;
        public static int common_test_sent = 2131034199;
        public static int common_test_failed = 2131034197;

        public static int android_service_start_failed = 2131034127;
        public static int android_pairing_start_failed = 2131034120;
        public static int android_pairing_not_running = 2131034119;
        public static int android_status_not_running = 2131034138;
        public static int android_state_summary = 2131034136;
        public static int android_state_connecting = 2131034130;
        public static int android_state_pending = 2131034134;
        public static int android_state_revoked = 2131034135;
        public static int android_state_trusted = 2131034137;
        public static int android_state_online = 2131034133;
        public static int android_state_offline = 2131034132;
        public static int android_state_not_running = 2131034131;
        public static int android_log_empty = 2131034116;
        public static int android_printer_request_permission = 2131034124;
        public static int android_printer_name = 2131034121;
        public static int android_printer_none = 2131034123;
        public static int android_printer_network_kind = 2131034122;
        public static int android_test_sent = 2131034141;
        public static int android_test_build_failed = 2131034140;
        public static int android_log_title = 2131034117;
        public static int android_log_view = 2131034118;
        public static int android_service_stop = 2131034129;
        public static int android_dialog_close = 2131034114;
        public static int android_advanced_collapse = 2131034112;
        public static int android_advanced_expand = 2131034113;
        public static int android_service_starting = 2131034128;
        public static int android_service_channel = 2131034125;
        public static int android_info_status = 2131034115;
        public static int android_service_restart = 2131034126;
        public static int android_voice_no_settings = 2131034142;
        public static int android_voice_settings = 2131034143;
        public static int android_voice_tts_init = 2131034144;
        public static int android_voice_tts_missing = 2131034145;
        public static int android_voice_tts_ready = 2131034146;
        public static int android_voice_tts_unavailable = 2131034147;
        public static int android_system_autostart = 2131034139;

        public static int common_pairing_code = 2131034160;
        public static int common_pairing_expires = 2131034162;
        public static int common_pairing_revoked_hint = 2131034166;
        public static int common_pairing_hint = 2131034163;
        public static int common_printer_title = 2131034185;
        public static int common_printer_label = 2131034172;
        public static int common_printer_receipt = 2131034174;
        public static int common_printer_test_label = 2131034183;
        public static int common_printer_flipped = 2131034171;
        public static int common_printer_remove = 2131034176;
        public static int common_printer_count = 2131034170;
        public static int common_printer_test_page = 2131034184;
        public static int common_printer_refresh = 2131034175;
        public static int common_printer_state_offline = 2131034180;
        public static int common_printer_state_no_permission = 2131034179;
        public static int common_printer_state_last_failed = 2131034178;
        public static int common_printer_state_error = 2131034177;
        public static int common_printer_state_paper_out = 2131034182;
        public static int common_printer_state_online = 2131034181;
        public static int common_advanced_title = 2131034149;
        public static int common_network_title = 2131034159;
        public static int common_paper_width = 2131034169;
        public static int common_paper_hint = 2131034168;
        public static int common_server_title = 2131034188;
        public static int common_server_save = 2131034187;
        public static int common_server_reset = 2131034186;
        public static int common_voice_title = 2131034209;
        public static int common_voice_enable = 2131034203;
        public static int common_voice_lang = 2131034205;
        public static int common_voice_lang_vi = 2131034207;
        public static int common_voice_lang_zh = 2131034208;
        public static int common_voice_lang_both = 2131034206;
        public static int common_voice_try_new_order = 2131034211;
        public static int common_voice_try_failed = 2131034210;
        public static int common_voice_hint = 2131034204;
        public static int common_system_title = 2131034196;
        public static int common_test_printing = 2131034198;

        public static int common_vp_title = 2131034227;
        public static int common_vp_desc = 2131034212;
        public static int common_vp_enable = 2131034213;
        public static int common_vp_start_failed = 2131034224;
        public static int common_vp_off = 2131034221;
        public static int common_vp_stopped = 2131034226;
        public static int common_vp_listening = 2131034220;
        public static int common_vp_starting = 2131034225;
        public static int common_vp_fonts_ready = 2131034217;
        public static int common_vp_fonts_loading = 2131034216;
        public static int common_vp_jobs = 2131034218;
        public static int common_vp_encoding = 2131034214;
        public static int common_vp_last_encoding = 2131034219;
        public static int common_vp_output = 2131034222;
        public static int common_vp_output_none = 2131034223;
        public static int common_vp_failed = 2131034215;

        private string() { }
    }
}
