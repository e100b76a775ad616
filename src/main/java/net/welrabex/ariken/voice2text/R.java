package net.welrabex.ariken.voice2text;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558433;
        public static int status_disconnected = 2131558570;
        public static int status_connecting = 2131558569;
        public static int status_connected_to = 2131558568;
        public static int status_failed = 2131558571;
        public static int status_reconnecting = 2131558572;
        public static int connect_title = 2131558453;
        public static int connect_subtitle = 2131558452;
        public static int connect_host_label = 2131558450;
        public static int connect_host_clear = 2131558449;
        public static int connect_port_label = 2131558451;
        public static int connect_button = 2131558443;
        public static int connect_history_label = 2131558448;
        public static int connect_desktop_download_hint = 2131558446;
        public static int connect_desktop_download_copy = 2131558445;
        public static int connect_desktop_download_copied = 2131558444;
        public static int connect_desktop_download_url = 2131558447;
        public static int input_clear = 2131558479;
        public static int input_disconnect = 2131558480;
        public static int input_hint_wechat_ime = 2131558483;
        public static int input_floating_settings = 2131558481;
        public static int input_floating_settings_ok = 2131558482;
        public static int discovery_scanning = 2131558465;
        public static int discovery_none_found = 2131558462;
        public static int discovery_pick = 2131558463;
        public static int discovery_verifying_saved = 2131558466;
        public static int discovery_rescan = 2131558464;
        public static int notification_channel_connection_name = 2131558544;
        public static int notification_channel_connection_description = 2131558543;
        public static int notification_reconnecting = 2131558551;
        public static int notification_connected_to = 2131558545;
        public static int notification_connecting_to = 2131558547;
        public static int notification_connecting = 2131558546;
        public static int notification_failed = 2131558549;
        public static int notification_disconnected = 2131558548;
        public static int notification_floating_active = 2131558550;
        public static int contact_feedback_action = 2131558454;
        public static int contact_feedback_hint = 2131558456;
        public static int contact_feedback_qr_desc = 2131558457;
        public static int contact_feedback_save_success = 2131558459;
        public static int contact_feedback_save_failed = 2131558458;
        public static int contact_feedback_close = 2131558455;
        public static int privacy_policy_entry = 2131558558;
        public static int privacy_policy_close = 2131558557;
        public static int privacy_policy_url = 2131558559;
        public static int account_deletion_entry = 2131558430;
        public static int account_deletion_title = 2131558431;
        public static int account_deletion_confirm_body = 2131558429;
        public static int account_deletion_cancel = 2131558427;
        public static int account_deletion_confirm = 2131558428;
        public static int privacy_consent_title = 2131558556;
        public static int privacy_consent_body = 2131558553;
        public static int privacy_consent_read_full = 2131558555;
        public static int privacy_consent_agree = 2131558552;
        public static int privacy_consent_disagree = 2131558554;
        public static int floating_icon_alpha_label = 2131558468;
        public static int floating_icon_enable = 2131558470;
        public static int floating_icon_content_desc = 2131558469;
        public static int floating_icon_section_title = 2131558475;
        public static int floating_icon_section_desc = 2131558474;
        public static int floating_icon_usage_permission_optional = 2131558476;
        public static int floating_icon_permission_required = 2131558473;
        public static int floating_icon_open_system_settings = 2131558471;
        public static int floating_icon_open_usage_settings = 2131558472;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034167;
        public static int ic_launcher_foreground = 2131034168;
        public static int background_dark = 2131034141;
        public static int background_light = 2131034144;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_floating_icon_bg = 2131165278;
        public static int feedback_qr = 2131165271;
    }

    public static final class layout {
        private layout() {}
        public static int floating_icon = 2131427357;
    }

    public static final class id {
        private id() {}
        public static int floating_icon_image = 2131230807;
    }

    public static final class style {
        private style() {}
        public static int Theme_Voice2Text = 2131624207;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
}
