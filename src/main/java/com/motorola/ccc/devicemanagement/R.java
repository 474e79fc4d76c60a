package com.motorola.ccc.devicemanagement;

public final class R {

    public static final class array {
        public static final int overlayed_configs = 0x7f0a0000;
        public static final int overlayed_configs_values = 0x7f0a0001;
    }

    public static final class attr {
        public static final int motoid_actionBarMode = 0x7f010000;
    }

    public static final class bool {
        public static final int check_WIFI_for_BOTA = 0x7f080000;
        public static final int device_admin_activate_prechecked = 0x7f080001;
    }

    public static final class color {
        public static final int motoid_primary = 0x7f060000;
        public static final int motoid_primary_dark = 0x7f060001;
        public static final int motoid_accent = 0x7f060002;
        public static final int motoid_alert = 0x7f060003;
        public static final int green = 0x7f060004;
        public static final int gray = 0x7f060005;
        public static final int primary_dark = 0x7f060006;
        public static final int primary_light = 0x7f060007;
        public static final int white = 0x7f060008;
        public static final int notif_accent = 0x7f060009;
    }

    public static final class dimen {
        public static final int motoid_content_padding_vertical = 0x7f090000;
        public static final int motoid_content_padding_horizontal = 0x7f090001;
        public static final int motoid_primary_content_vertical_gap = 0x7f090002;
        public static final int motoid_secondary_content_vertical_gap = 0x7f090003;
        public static final int motoid_edittext_margin_horizontal = 0x7f090004;
        public static final int motoid_action_bar_normal_height = 0x7f090005;
        public static final int motoid_action_bar_large_min_height = 0x7f090006;
        public static final int motoid_action_bar_button_min_size = 0x7f090007;
        public static final int motoid_action_bar_button_menu_min_size = 0x7f090008;
        public static final int motoid_action_bar_button_back_width = 0x7f090009;
        public static final int motoid_action_bar_title_padding_horizontal = 0x7f09000a;
        public static final int motoid_action_bar_normal_title_text_size = 0x7f09000b;
        public static final int motoid_action_bar_large_title_text_size = 0x7f09000c;
        public static final int motoid_primary_text_size = 0x7f09000d;
        public static final int motoid_secondary_text_size = 0x7f09000e;
        public static final int motoid_title_text_size = 0x7f09000f;
        public static final int motoid_button_text_size = 0x7f090010;
        public static final int content_padding = 0x7f090011;
        public static final int content_padding_20dp = 0x7f090012;
        public static final int paragraph_spacing = 0x7f090013;
        public static final int paragraph_double_spacing = 0x7f090014;
        public static final int screen_padding = 0x7f090015;
        public static final int screen_padding_half = 0x7f090016;
        public static final int h1_spacing = 0x7f090017;
        public static final int h2_spacing = 0x7f090018;
        public static final int txtSizeA = 0x7f090019;
        public static final int txtSizeB = 0x7f09001a;
    }

    public static final class drawable {
        public static final int icon = 0x7f020003;
        public static final int icon_notification = 0x7f020004;
        public static final int motoid_actionbar_background = 0x7f020005;
        public static final int motoid_btn_google_signin = 0x7f020006;
        public static final int motoid_btn_google_signin_normal = 0x7f020007;
        public static final int motoid_btn_google_signin_pressed = 0x7f020008;
        public static final int motoid_edittext = 0x7f020009;
        public static final int motoid_edittext_activated = 0x7f02000a;
        public static final int motoid_edittext_default = 0x7f02000b;
        public static final int motoid_ic_google = 0x7f02000c;
        public static final int motoid_ic_hide_password = 0x7f02000d;
        public static final int motoid_ic_large = 0x7f02000e;
        public static final int motoid_ic_notification = 0x7f02000f;
        public static final int motoid_ic_show_password = 0x7f020010;
        public static final int motoid_ic_small = 0x7f020011;
        public static final int stat_notify_logo = 0x7f020012;
        public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 0x7f020001;
        public static final int abc_ic_ab_back_mtrl_am_alpha = 0x7f020000;
        public static final int ic_settings_sso = 0x7f020002;
    }

    public static final class id {
        public static final int view1 = 0x7f0d0004;
        public static final int vertical_devider = 0x7f0d0005;
        public static final int signin = 0x7f0d0006;
        public static final int optout = 0x7f0d0007;
        public static final int horizontal_devider = 0x7f0d0008;
        public static final int done = 0x7f0d0009;
        public static final int alert_update_txt = 0x7f0d000a;
        public static final int alert_update_chkbox = 0x7f0d000b;
        public static final int CurrentCloud = 0x7f0d000c;
        public static final int yes = 0x7f0d000d;
        public static final int no = 0x7f0d000e;
        public static final int reminder_text = 0x7f0d000f;
        public static final int notify_msg = 0x7f0d0010;
        public static final int phone_num = 0x7f0d0011;
        public static final int buttonPanel = 0x7f0d0012;
        public static final int ok_button = 0x7f0d0013;
        public static final int result = 0x7f0d0014;
        public static final int title = 0x7f0d0002;
        public static final int text = 0x7f0d0003;
        public static final int action_bar_large = 0x7f0d0016;
        public static final int action_bar_large_icon = 0x7f0d0017;
        public static final int action_bar_large_title = 0x7f0d0018;
        public static final int action_bar_normal = 0x7f0d0019;
        public static final int action_bar_back = 0x7f0d001a;
        public static final int action_bar_normal_title = 0x7f0d001b;
        public static final int action_bar_menu = 0x7f0d001c;
        public static final int custom_action_bar = 0x7f0d001d;
        public static final int change_password_layout = 0x7f0d001e;
        public static final int current_password_editor = 0x7f0d001f;
        public static final int new_password_editor = 0x7f0d0020;
        public static final int forgot_password_button = 0x7f0d0021;
        public static final int change_password_button = 0x7f0d0022;
        public static final int confirm_password_layout = 0x7f0d0023;
        public static final int confirm_password_prompt = 0x7f0d0024;
        public static final int email = 0x7f0d0025;
        public static final int email_error = 0x7f0d0026;
        public static final int password_editor = 0x7f0d0027;
        public static final int sign_in_button = 0x7f0d0028;
        public static final int settings_layout = 0x7f0d0029;
        public static final int setup_panel = 0x7f0d002a;
        public static final int create_account_prompt = 0x7f0d002b;
        public static final int create_account_button = 0x7f0d002c;
        public static final int account_panel = 0x7f0d002d;
        public static final int provider_logo = 0x7f0d002e;
        public static final int login = 0x7f0d002f;
        public static final int verification_panel = 0x7f0d0030;
        public static final int warning = 0x7f0d0031;
        public static final int resend_email_prompt = 0x7f0d0032;
        public static final int resend_email_button = 0x7f0d0033;
        public static final int sign_out_button = 0x7f0d0034;
        public static final int password_outer_hint = 0x7f0d0036;
        public static final int password = 0x7f0d0035;
        public static final int password_error = 0x7f0d0037;
        public static final int privacy_consent_layout = 0x7f0d0038;
        public static final int email_optin_checkbox = 0x7f0d0039;
        public static final int email_optin_title = 0x7f0d003a;
        public static final int email_optin_prompt = 0x7f0d003b;
        public static final int privacy_policy_prompt = 0x7f0d003c;
        public static final int done_button = 0x7f0d003d;
        public static final int progress_bar = 0x7f0d003e;
        public static final int reset_password_layout = 0x7f0d003f;
        public static final int reset_password_prompt = 0x7f0d0040;
        public static final int send_email_button = 0x7f0d0041;
        public static final int sign_in_layout = 0x7f0d0042;
        public static final int moto_sign_in_panel = 0x7f0d0043;
        public static final int moto_sign_in_prompt = 0x7f0d0044;
        public static final int moto_sign_in_error = 0x7f0d0045;
        public static final int moto_sign_in_button = 0x7f0d0046;
        public static final int third_party_sign_in_panel = 0x7f0d0048;
        public static final int third_party_sign_in_prompt = 0x7f0d0047;
        public static final int google_sign_in_button = 0x7f0d0049;
        public static final int moto_sign_up_panel = 0x7f0d004a;
        public static final int moto_sign_up_prompt = 0x7f0d004b;
        public static final int moto_sign_up_button = 0x7f0d004c;
        public static final int sign_up_layout = 0x7f0d004d;
        public static final int sign_up_prompt = 0x7f0d004e;
        public static final int name = 0x7f0d004f;
        public static final int name_error = 0x7f0d0050;
        public static final int sign_up_button = 0x7f0d0051;
        public static final int large = 0x7f0d0000;
        public static final int normal = 0x7f0d0001;
        public static final int action_bar_menu_anchor = 0x7f0d0015;
        public static final int privacy_policy_text = 0x7f0d0070;
    }

    public static final class integer {
        public static final int moto_mod_services_version = 0x7f0c0000;
    }

    public static final class layout {
        public static final int account_setup = 0x7f030000;
        public static final int account_setup_optout = 0x7f030001;
        public static final int alert_update = 0x7f030002;
        public static final int cloudpicker = 0x7f030003;
        public static final int device_admin_setup = 0x7f030004;
        public static final int device_setup_confirmation = 0x7f030005;
        public static final int finder_notifiaction_layout = 0x7f030006;
        public static final int main = 0x7f030007;
        public static final int motoid_action_bar = 0x7f030008;
        public static final int motoid_change_password = 0x7f030009;
        public static final int motoid_confirm_password = 0x7f03000a;
        public static final int motoid_main_settings = 0x7f03000b;
        public static final int motoid_password_editor = 0x7f03000c;
        public static final int motoid_privacy_consent = 0x7f03000d;
        public static final int motoid_progress_dialog = 0x7f03000e;
        public static final int motoid_reset_password = 0x7f03000f;
        public static final int motoid_sign_in = 0x7f030010;
        public static final int motoid_sign_up = 0x7f030011;
        public static final int notification = 0x7f030012;
        public static final int progress_dialog = 0x7f030013;
        public static final int email_optin = 0x7f030020;
    }

    public static final class xml {
        public static final int device_admin = 0x7f040000;
        public static final int motoid_account_authenticator = 0x7f040001;
        public static final int motoid_account_helper = 0x7f040002;
        public static final int motoid_settings_dynamic_header = 0x7f040003;
    }

    public static final class raw {
        public static final int blur = 0x7f050000;
        public static final int cert = 0x7f050001;
        public static final int key = 0x7f050002;
        public static final int marine = 0x7f050003;
    }

    public static final class string {
        public static final int validMasters = 0x7f070000;
        public static final int validIndigoMasters = 0x7f070001;
        public static final int IS_CLOUDPICKER_FOR_SMALL_SCREEN = 0x7f070003;
        public static final int motoid_account_name = 0x7f070004;
        public static final int motoid_supported_providers = 0x7f070002;
        public static final int motoid_settings_title = 0x7f070005;
        public static final int motoid_settings_intro = 0x7f070006;
        public static final int motoid_settings_create_account_prompt = 0x7f070007;
        public static final int motoid_settings_reminder = 0x7f070008;
        public static final int motoid_settings_resend_verification_email_prompt = 0x7f070009;
        public static final int motoid_sign_in_title = 0x7f07000a;
        public static final int motoid_sign_in_with_moto_prompt = 0x7f07000b;
        public static final int motoid_sign_in_with_third_party_prompt = 0x7f07000c;
        public static final int motoid_sign_in_never_did_prompt = 0x7f07000d;
        public static final int motoid_sign_up_title = 0x7f07000e;
        public static final int motoid_sign_up_with_moto_prompt = 0x7f07000f;
        public static final int motoid_change_password_title = 0x7f070010;
        public static final int motoid_confirm_password_title = 0x7f070011;
        public static final int motoid_confirm_password_prompt = 0x7f070012;
        public static final int motoid_reset_password_title = 0x7f070013;
        public static final int motoid_reset_password_prompt = 0x7f070014;
        public static final int motoid_privacy_consent_title = 0x7f070015;
        public static final int motoid_privacy_consent_email_optin_title = 0x7f070016;
        public static final int motoid_privacy_consent_email_optin_prompt = 0x7f070017;
        public static final int motoid_privacy_consent_policy_prompt = 0x7f070018;
        public static final int motoid_privacy_policy = 0x7f070019;
        public static final int motoid_name_hint = 0x7f07001a;
        public static final int motoid_email_hint = 0x7f07001b;
        public static final int motoid_password_hint = 0x7f07001c;
        public static final int motoid_current_password_hint = 0x7f07001d;
        public static final int motoid_new_password_hint = 0x7f07001e;
        public static final int motoid_min_characters_hint = 0x7f07001f;
        public static final int motoid_max_characters_hint = 0x7f070020;
        public static final int ok = 0x7f070021;
        public static final int cancel = 0x7f070022;
        public static final int motoid_next = 0x7f070023;
        public static final int motoid_submit = 0x7f070025;
        public static final int motoid_sign_up = 0x7f070028;
        public static final int motoid_sign_in_with_google = 0x7f070027;
        public static final int motoid_sign_in = 0x7f070026;
        public static final int motoid_sign_out = 0x7f070029;
        public static final int motoid_change_account = 0x7f07002a;
        public static final int motoid_forgot_password = 0x7f07002b;
        public static final int motoid_send_reset_password_email = 0x7f07002d;
        public static final int motoid_resend_verification_email = 0x7f07002c;
        public static final int motoid_sign_out_menu = 0x7f07002f;
        public static final int motoid_change_password_menu = 0x7f07002e;
        public static final int motoid_done = 0x7f070024;
        public static final int motoid_error_dialog_title = 0x7f07003d;
        public static final int perm_get_accounts_title = 0x7f07003e;
        public static final int perm_get_accounts_desc = 0x7f07003f;
        public static final int perm_get_accounts_denied = 0x7f070040;
        public static final int perm_get_accounts_denied_desc = 0x7f070041;
        public static final int goto_settings = 0x7f070042;
        public static final int motoid_error_no_network_nocode = 0x7f070043;
        public static final int motoid_error_account_locked_nocode = 0x7f070044;
        public static final int motoid_error_account_disabled_nocode = 0x7f070045;
        public static final int motoid_error_invalid_input_params_nocode = 0x7f070046;
        public static final int motoid_error_server_connection_nocode = 0x7f070047;
        public static final int motoid_error_server_connection = 0x7f070048;
        public static final int motoid_error_server_data_access = 0x7f070049;
        public static final int motoid_error_internal = 0x7f07004a;
        public static final int motoid_inline_error_account_unverified = 0x7f07004b;
        public static final int motoid_inline_error_empty_name = 0x7f07004c;
        public static final int motoid_inline_error_bad_name_format = 0x7f07004d;
        public static final int motoid_inline_error_empty_email = 0x7f07004e;
        public static final int motoid_inline_error_bad_email_format = 0x7f07004f;
        public static final int motoid_inline_error_email_already_taken = 0x7f070050;
        public static final int motoid_inline_error_empty_password = 0x7f070051;
        public static final int motoid_inline_error_bad_password_format = 0x7f070052;
        public static final int motoid_inline_error_empty_current_password = 0x7f070053;
        public static final int motoid_inline_error_empty_new_password = 0x7f070054;
        public static final int motoid_inline_error_new_password_same_as_current = 0x7f070055;
        public static final int motoid_inline_error_wrong_password = 0x7f070056;
        public static final int motoid_inline_error_wrong_credentials = 0x7f070057;
        public static final int motoid_already_exists_dialog_title = 0x7f070032;
        public static final int motoid_already_exists_dialog_text = 0x7f070033;
        public static final int motoid_sign_up_complete_dialog_title = 0x7f070034;
        public static final int motoid_sign_up_complete_dialog_text = 0x7f070035;
        public static final int motoid_sign_out_dialog_title = 0x7f070036;
        public static final int motoid_sign_out_dialog_text = 0x7f070037;
        public static final int motoid_verification_email_sent_dialog_text = 0x7f070038;
        public static final int motoid_password_reset_email_sent_dialog_text = 0x7f070039;
        public static final int motoid_verification_required_dialog_text = 0x7f07003a;
        public static final int motoid_password_changed_dialog_title = 0x7f07003b;
        public static final int motoid_password_changed_dialog_text = 0x7f07003c;
        public static final int motoid_sign_in_error_notification_title = 0x7f070030;
        public static final int motoid_sign_in_error_notification_text = 0x7f070031;
        public static final int read_settings = 0x7f07008e;
        public static final int write_settings = 0x7f07008d;
        public static final int txt_app_unavbl = 0x7f07008c;
        public static final int txt_d_chk = 0x7f07008b;
        public static final int txt_delete = 0x7f070085;
        public static final int txt_delete_permanently = 0x7f070086;
        public static final int txt_update = 0x7f070087;
        public static final int txt_notify_delete = 0x7f070088;
        public static final int txt_notify_update = 0x7f070089;
        public static final int txt_notify_enable = 0x7f07008a;
        public static final int permlab_password_protection = 0x7f070066;
        public static final int permdesc_password_protection = 0x7f070067;
        public static final int blur_account_error = 0x7f070068;
        public static final int device_admin_setup_title = 0x7f070069;
        public static final int device_admin_setup_text = 0x7f07006a;
        public static final int device_admin_setup_nothing_ready = 0x7f07006b;
        public static final int device_admin_setup_account_ready = 0x7f07006c;
        public static final int device_admin_location_permission_text = 0x7f07006d;
        public static final int device_admin_setup_all_ready = 0x7f07006e;
        public static final int device_admin_setup_yes = 0x7f07006f;
        public static final int device_admin_setup_no = 0x7f070070;
        public static final int device_admin_setup_complete_toast = 0x7f070071;
        public static final int account_setup_text = 0x7f070072;
        public static final int account_setup_signin = 0x7f070073;
        public static final int account_setup_optout = 0x7f070074;
        public static final int account_setup_optout_text = 0x7f070075;
        public static final int reminder_text = 0x7f070076;
        public static final int email_optin_text = 0x7f070077;
        public static final int privacy_policy_text = 0x7f070078;
        public static final int privacy_policy = 0x7f070079;
        public static final int done = 0x7f07007a;
        public static final int device_admin_setup_unverified_account_dialog_title = 0x7f07007b;
        public static final int device_admin_setup_unverified_account_dialog_text = 0x7f07007c;
        public static final int device_admin_setup_notification_title = 0x7f07007d;
        public static final int device_admin_setup_notification_text = 0x7f07007e;
        public static final int device_admin_resume_setup_notification_title = 0x7f07007f;
        public static final int device_admin_resume_setup_notification_text = 0x7f070080;
        public static final int device_admin_deactivated_notification_title = 0x7f070081;
        public static final int device_admin_deactivated_notification_text = 0x7f070082;
        public static final int device_admin_no_account_notification_title = 0x7f070083;
        public static final int device_admin_no_account_notification_text = 0x7f070084;
        public static final int please_call = 0x7f070062;
        public static final int default_notify_msg = 0x7f070061;
        public static final int finder_ui_ok_button = 0x7f070060;
        public static final int app_name = 0x7f070065;
        public static final int device_admin_label = 0x7f070063;
        public static final int device_admin_description = 0x7f070064;
        public static final int error_title = 0x7f07008f;
        public static final int error_try_again = 0x7f070090;
        public static final int error_invalid_credentials = 0x7f070091;
        public static final int error_account_name_must_be_unique = 0x7f070092;
        public static final int error_connect_timeout = 0x7f070093;
        public static final int error_socket_timeout = 0x7f070094;
        public static final int error_service_data_error = 0x7f070095;
        public static final int error_restore = 0x7f070096;
        public static final int error_invalid_params = 0x7f070097;
        public static final int error_service_busy = 0x7f070098;
        public static final int error_radio_down = 0x7f070099;
        public static final int error_unauthorized = 0x7f07009a;
        public static final int error_account_locked = 0x7f07009b;
        public static final int error_account_not_found = 0x7f07009c;
        public static final int error_account_disabled = 0x7f07009d;
        public static final int error_internal_server = 0x7f07009e;
        public static final int error_no_server_response = 0x7f07009f;
        public static final int error_unknown = 0x7f0700a0;
        public static final int error_name_format = 0x7f0700a1;
        public static final int error_password_format = 0x7f0700a2;
        public static final int error_too_many = 0x7f0700a3;
        public static final int error_invalid_verification_code = 0x7f0700a4;
        public static final int error_ssl_error = 0x7f0700a5;
        public static final int error_wrong_password = 0x7f0700a6;
        public static final int error_wrong_device = 0x7f0700a7;
        public static final int service_unavailable_title = 0x7f0700a8;
        public static final int service_unavailable_text = 0x7f0700a9;
    }

    public static final class style {
        public static final int MotoId = 0x7f0b0000;
        public static final int MotoId_ActionBar = 0x7f0b0001;
        public static final int MotoId_ActionBar_Title = 0x7f0b0002;
        public static final int MotoId_ActionBar_Icon = 0x7f0b0003;
        public static final int MotoId_ActionBar_ButtonBackground = 0x7f0b0004;
        public static final int MotoId_ActionBar_Button = 0x7f0b0005;
        public static final int MotoId_ActionBar_Button_Back = 0x7f0b0006;
        public static final int MotoId_ActionBar_Button_Menu = 0x7f0b0007;
        public static final int MotoId_Layout = 0x7f0b0008;
        public static final int MotoId_ScrollView = 0x7f0b0009;
        public static final int MotoId_ContentLayout = 0x7f0b000a;
        public static final int MotoId_ContentLayout_Focusable = 0x7f0b000b;
        public static final int MotoId_ContentText = 0x7f0b000c;
        public static final int MotoId_ContentText_Title = 0x7f0b000d;
        public static final int MotoId_ContentText_Title_Alert = 0x7f0b000e;
        public static final int MotoId_ContentText_Primary = 0x7f0b000f;
        public static final int MotoId_ContentText_Primary_Alert = 0x7f0b0010;
        public static final int MotoId_ContentText_Secondary = 0x7f0b0011;
        public static final int MotoId_ContentText_Secondary_Alert = 0x7f0b0012;
        public static final int MotoId_EditText = 0x7f0b0013;
        public static final int MotoId_FlatButton = 0x7f0b0014;
        public static final int MotoId_FlatButton_Colored = 0x7f0b0015;
        public static final int MotoId_LongButton = 0x7f0b0016;
        public static final int MotoId_LongButton_GoogleSignIn = 0x7f0b0017;
        public static final int MotoId_Holo_Light_Dialog = 0x7f0b0018;
        public static final int MotoId_Holo_Light_Dialog_TextAppearance = 0x7f0b0019;
        public static final int MotoId_Holo_Light_Dialog_TextAppearance_Title = 0x7f0b001a;
        public static final int MotoId_Holo_Light_Dialog_Title = 0x7f0b001b;
        public static final int MotoId_Holo_Light_Dialog_ButtonBar = 0x7f0b001c;
        public static final int MotoId_Holo_Light_Dialog_Button = 0x7f0b001d;
        public static final int MotoId_Holo_Light_PopupMenu_TextAppearance = 0x7f0b001e;
        public static final int Theme_MotoId = 0x7f0b001f;
        public static final int Theme_MotoId_Transparent = 0x7f0b0020;
        public static final int Theme_MotoId_Translucent = 0x7f0b0021;
        public static final int Theme_MotoId_Dialog = 0x7f0b0022;
        public static final int Theme_MotoId_Dialog_Alert = 0x7f0b0023;
        public static final int TextAppearance_Medium = 0x7f0b0026;
        public static final int TextAppearance_Medium_Light = 0x7f0b0027;
        public static final int TextAppearance = 0x7f0b0024;
        public static final int TextAppearance_Holo = 0x7f0b0025;
        public static final int TextAppearance_Holo_Large = 0x7f0b002a;
        public static final int TextAppearance_Holo_Large_ItalicCondensed = 0x7f0b002b;
        public static final int TextAppearance_Holo_Medium = 0x7f0b0028;
        public static final int TextAppearance_Holo_Medium_ItalicCondensed = 0x7f0b0029;
        public static final int TextAppearance_Holo_Huge = 0x7f0b002c;
        public static final int TextAppearance_Holo_Huge_Thin = 0x7f0b002d;
        public static final int DMButton = 0x7f0b002e;
        public static final int DMButton_Right = 0x7f0b002f;
        public static final int DMButton_Center = 0x7f0b0030;
        public static final int Theme_Material_Light_NoTitleBar = 0x7f0b0031;
        public static final int TextAppearance_Material_Display1_Green = 0x7f0b0032;
        public static final int ButtonBar_NoPadding = 0x7f0b0033;
        public static final int Theme_Default_Transparent = 0x7f0b0034;
    }

    public static final class styleable {
        public static final int[] CustomActionBar = {android.R.attr.title, R.attr.motoid_actionBarMode};
        public static final int CustomActionBar_android_title = 0x00000000;
        public static final int CustomActionBar_motoid_actionBarMode = 0x00000001;
        public static final int[] PasswordEditor = {android.R.attr.hint};
        public static final int PasswordEditor_android_hint = 0x00000000;
    }
}
