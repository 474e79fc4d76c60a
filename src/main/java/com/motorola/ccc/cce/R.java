package com.motorola.ccc.cce;

public final class R {
    public static final class array {
        public static final int overlayed_configs = 2131361792;
        public static final int overlayed_configs_values = 2131361793;
    }

    public static final class attr {
        public static final int motoid_actionBarMode = 2130771968;
    }

    public static final class bool {
        public static final int check_WIFI_for_BOTA = 2131230720;
        public static final int device_admin_activate_prechecked = 2131230721;
    }

    public static final class color {
        public static final int gray = 2131099653;
        public static final int green = 2131099652;
        public static final int motoid_accent = 2131099650;
        public static final int motoid_alert = 2131099651;
        public static final int motoid_primary = 2131099648;
        public static final int motoid_primary_dark = 2131099649;
        public static final int notif_accent = 2131099657;
        public static final int primary_dark = 2131099654;
        public static final int primary_light = 2131099655;
        public static final int white = 2131099656;
    }

    public static final class dimen {
        public static final int content_padding = 2131296273;
        public static final int content_padding_20dp = 2131296274;
        public static final int h1_spacing = 2131296279;
        public static final int h2_spacing = 2131296280;
        public static final int motoid_action_bar_button_back_width = 2131296265;
        public static final int motoid_action_bar_button_menu_min_size = 2131296264;
        public static final int motoid_action_bar_button_min_size = 2131296263;
        public static final int motoid_action_bar_large_min_height = 2131296262;
        public static final int motoid_action_bar_large_title_text_size = 2131296268;
        public static final int motoid_action_bar_normal_height = 2131296261;
        public static final int motoid_action_bar_normal_title_text_size = 2131296267;
        public static final int motoid_action_bar_title_padding_horizontal = 2131296266;
        public static final int motoid_button_text_size = 2131296272;
        public static final int motoid_content_padding_horizontal = 2131296257;
        public static final int motoid_content_padding_vertical = 2131296256;
        public static final int motoid_edittext_margin_horizontal = 2131296260;
        public static final int motoid_primary_content_vertical_gap = 2131296258;
        public static final int motoid_primary_text_size = 2131296269;
        public static final int motoid_secondary_content_vertical_gap = 2131296259;
        public static final int motoid_secondary_text_size = 2131296270;
        public static final int motoid_title_text_size = 2131296271;
        public static final int paragraph_double_spacing = 2131296276;
        public static final int paragraph_spacing = 2131296275;
        public static final int screen_padding = 2131296277;
        public static final int screen_padding_half = 2131296278;
        public static final int txtSizeA = 2131296281;
        public static final int txtSizeB = 2131296282;
    }

    public static final class drawable {
        public static final int abc_ic_ab_back_mtrl_am_alpha = 2130837504;
        public static final int abc_ic_menu_moreoverflow_mtrl_alpha = 2130837505;
        public static final int ic_settings_sso = 2130837506;
        public static final int icon = 2130837507;
        public static final int icon_notification = 2130837508;
        public static final int motoid_actionbar_background = 2130837509;
        public static final int motoid_btn_google_signin = 2130837510;
        public static final int motoid_btn_google_signin_normal = 2130837511;
        public static final int motoid_btn_google_signin_pressed = 2130837512;
        public static final int motoid_edittext = 2130837513;
        public static final int motoid_edittext_activated = 2130837514;
        public static final int motoid_edittext_default = 2130837515;
        public static final int motoid_ic_google = 2130837516;
        public static final int motoid_ic_hide_password = 2130837517;
        public static final int motoid_ic_large = 2130837518;
        public static final int motoid_ic_notification = 2130837519;
        public static final int motoid_ic_show_password = 2130837520;
        public static final int motoid_ic_small = 2130837521;
        public static final int stat_notify_logo = 2130837522;
    }

    public static final class id {
        public static final int CurrentCloud = 2131558412;
        public static final int account_panel = 2131558445;
        public static final int action_bar_back = 2131558426;
        public static final int action_bar_large = 2131558422;
        public static final int action_bar_large_icon = 2131558423;
        public static final int action_bar_large_title = 2131558424;
        public static final int action_bar_menu = 2131558428;
        public static final int action_bar_menu_anchor = 2131558421;
        public static final int action_bar_normal = 2131558425;
        public static final int action_bar_normal_title = 2131558427;
        public static final int alert_update_chkbox = 2131558411;
        public static final int alert_update_txt = 2131558410;
        public static final int buttonPanel = 2131558418;
        public static final int change_password_button = 2131558434;
        public static final int change_password_layout = 2131558430;
        public static final int confirm_password_layout = 2131558435;
        public static final int confirm_password_prompt = 2131558436;
        public static final int create_account_button = 2131558444;
        public static final int create_account_prompt = 2131558443;
        public static final int current_password_editor = 2131558431;
        public static final int custom_action_bar = 2131558429;
        public static final int done = 2131558409;
        public static final int done_button = 2131558461;
        public static final int email = 2131558437;
        public static final int email_error = 2131558438;
        public static final int email_optin_checkbox = 2131558457;
        public static final int email_optin_prompt = 2131558459;
        public static final int email_optin_title = 2131558458;
        public static final int forgot_password_button = 2131558433;
        public static final int google_sign_in_button = 2131558473;
        public static final int horizontal_devider = 2131558408;
        public static final int large = 2131558400;
        public static final int login = 2131558447;
        public static final int moto_sign_in_button = 2131558470;
        public static final int moto_sign_in_error = 2131558469;
        public static final int moto_sign_in_panel = 2131558467;
        public static final int moto_sign_in_prompt = 2131558468;
        public static final int moto_sign_up_button = 2131558476;
        public static final int moto_sign_up_panel = 2131558474;
        public static final int moto_sign_up_prompt = 2131558475;
        public static final int name = 2131558479;
        public static final int name_error = 2131558480;
        public static final int new_password_editor = 2131558432;
        public static final int no = 2131558414;
        public static final int normal = 2131558401;
        public static final int notify_msg = 2131558416;
        public static final int ok_button = 2131558419;
        public static final int optout = 2131558407;
        public static final int password = 2131558453;
        public static final int password_editor = 2131558439;
        public static final int password_error = 2131558455;
        public static final int password_outer_hint = 2131558454;
        public static final int phone_num = 2131558417;
        public static final int privacy_consent_layout = 2131558456;
        public static final int privacy_policy_prompt = 2131558460;
        public static final int progress_bar = 2131558462;
        public static final int provider_logo = 2131558446;
        public static final int reminder_text = 2131558415;
        public static final int resend_email_button = 2131558451;
        public static final int resend_email_prompt = 2131558450;
        public static final int reset_password_layout = 2131558463;
        public static final int reset_password_prompt = 2131558464;
        public static final int result = 2131558420;
        public static final int send_email_button = 2131558465;
        public static final int settings_layout = 2131558441;
        public static final int setup_panel = 2131558442;
        public static final int sign_in_button = 2131558440;
        public static final int sign_in_layout = 2131558466;
        public static final int sign_out_button = 2131558452;
        public static final int sign_up_button = 2131558481;
        public static final int sign_up_layout = 2131558477;
        public static final int sign_up_prompt = 2131558478;
        public static final int signin = 2131558406;
        public static final int text = 2131558403;
        public static final int third_party_sign_in_panel = 2131558472;
        public static final int third_party_sign_in_prompt = 2131558471;
        public static final int title = 2131558402;
        public static final int verification_panel = 2131558448;
        public static final int vertical_devider = 2131558405;
        public static final int view1 = 2131558404;
        public static final int warning = 2131558449;
        public static final int yes = 2131558413;
        public static final int privacy_policy_text = 2131558512;
    }

    public static final class integer {
        public static final int moto_mod_services_version = 2131492864;
    }

    public static final class layout {
        public static final int account_setup = 2130903040;
        public static final int account_setup_optout = 2130903041;
        public static final int alert_update = 2130903042;
        public static final int cloudpicker = 2130903043;
        public static final int device_admin_setup = 2130903044;
        public static final int device_setup_confirmation = 2130903045;
        public static final int finder_notifiaction_layout = 2130903046;
        public static final int main = 2130903047;
        public static final int motoid_action_bar = 2130903048;
        public static final int motoid_change_password = 2130903049;
        public static final int motoid_confirm_password = 2130903050;
        public static final int motoid_main_settings = 2130903051;
        public static final int motoid_password_editor = 2130903052;
        public static final int motoid_privacy_consent = 2130903053;
        public static final int motoid_progress_dialog = 2130903054;
        public static final int motoid_reset_password = 2130903055;
        public static final int motoid_sign_in = 2130903056;
        public static final int motoid_sign_up = 2130903057;
        public static final int notification = 2130903058;
        public static final int progress_dialog = 2130903059;
        public static final int email_optin = 2130903072;
    }

    public static final class raw {
        public static final int blur = 2131034112;
        public static final int cert = 2131034113;
        public static final int key = 2131034114;
        public static final int marine = 2131034115;
    }

    public static final class string {
        public static final int IS_CLOUDPICKER_FOR_SMALL_SCREEN = 2131165187;
        public static final int account_setup_optout = 2131165300;
        public static final int account_setup_optout_text = 2131165301;
        public static final int account_setup_signin = 2131165299;
        public static final int account_setup_text = 2131165298;
        public static final int app_name = 2131165285;
        public static final int blur_account_error = 2131165288;
        public static final int cancel = 2131165218;
        public static final int default_notify_msg = 2131165281;
        public static final int device_admin_deactivated_notification_text = 2131165314;
        public static final int device_admin_deactivated_notification_title = 2131165313;
        public static final int device_admin_description = 2131165284;
        public static final int device_admin_label = 2131165283;
        public static final int device_admin_location_permission_text = 2131165293;
        public static final int device_admin_no_account_notification_text = 2131165316;
        public static final int device_admin_no_account_notification_title = 2131165315;
        public static final int device_admin_resume_setup_notification_text = 2131165312;
        public static final int device_admin_resume_setup_notification_title = 2131165311;
        public static final int device_admin_setup_account_ready = 2131165292;
        public static final int device_admin_setup_all_ready = 2131165294;
        public static final int device_admin_setup_complete_toast = 2131165297;
        public static final int device_admin_setup_no = 2131165296;
        public static final int device_admin_setup_nothing_ready = 2131165291;
        public static final int device_admin_setup_notification_text = 2131165310;
        public static final int device_admin_setup_notification_title = 2131165309;
        public static final int device_admin_setup_text = 2131165290;
        public static final int device_admin_setup_title = 2131165289;
        public static final int device_admin_setup_unverified_account_dialog_text = 2131165308;
        public static final int device_admin_setup_unverified_account_dialog_title = 2131165307;
        public static final int device_admin_setup_yes = 2131165295;
        public static final int done = 2131165306;
        public static final int email_optin_text = 2131165303;
        public static final int error_account_disabled = 2131165341;
        public static final int error_account_locked = 2131165339;
        public static final int error_account_name_must_be_unique = 2131165330;
        public static final int error_account_not_found = 2131165340;
        public static final int error_connect_timeout = 2131165331;
        public static final int error_internal_server = 2131165342;
        public static final int error_invalid_credentials = 2131165329;
        public static final int error_invalid_params = 2131165335;
        public static final int error_invalid_verification_code = 2131165348;
        public static final int error_name_format = 2131165345;
        public static final int error_no_server_response = 2131165343;
        public static final int error_password_format = 2131165346;
        public static final int error_radio_down = 2131165337;
        public static final int error_restore = 2131165334;
        public static final int error_service_busy = 2131165336;
        public static final int error_service_data_error = 2131165333;
        public static final int error_socket_timeout = 2131165332;
        public static final int error_ssl_error = 2131165349;
        public static final int error_title = 2131165327;
        public static final int error_too_many = 2131165347;
        public static final int error_try_again = 2131165328;
        public static final int error_unauthorized = 2131165338;
        public static final int error_unknown = 2131165344;
        public static final int error_wrong_device = 2131165351;
        public static final int error_wrong_password = 2131165350;
        public static final int finder_ui_ok_button = 2131165280;
        public static final int goto_settings = 2131165250;
        public static final int motoid_account_name = 2131165188;
        public static final int motoid_already_exists_dialog_text = 2131165235;
        public static final int motoid_already_exists_dialog_title = 2131165234;
        public static final int motoid_change_account = 2131165226;
        public static final int motoid_change_password_menu = 2131165230;
        public static final int motoid_change_password_title = 2131165200;
        public static final int motoid_confirm_password_prompt = 2131165202;
        public static final int motoid_confirm_password_title = 2131165201;
        public static final int motoid_current_password_hint = 2131165213;
        public static final int motoid_done = 2131165220;
        public static final int motoid_email_hint = 2131165211;
        public static final int motoid_error_account_disabled_nocode = 2131165253;
        public static final int motoid_error_account_locked_nocode = 2131165252;
        public static final int motoid_error_dialog_title = 2131165245;
        public static final int motoid_error_internal = 2131165258;
        public static final int motoid_error_invalid_input_params_nocode = 2131165254;
        public static final int motoid_error_no_network_nocode = 2131165251;
        public static final int motoid_error_server_connection = 2131165256;
        public static final int motoid_error_server_connection_nocode = 2131165255;
        public static final int motoid_error_server_data_access = 2131165257;
        public static final int motoid_forgot_password = 2131165227;
        public static final int motoid_inline_error_account_unverified = 2131165259;
        public static final int motoid_inline_error_bad_email_format = 2131165263;
        public static final int motoid_inline_error_bad_name_format = 2131165261;
        public static final int motoid_inline_error_bad_password_format = 2131165266;
        public static final int motoid_inline_error_email_already_taken = 2131165264;
        public static final int motoid_inline_error_empty_current_password = 2131165267;
        public static final int motoid_inline_error_empty_email = 2131165262;
        public static final int motoid_inline_error_empty_name = 2131165260;
        public static final int motoid_inline_error_empty_new_password = 2131165268;
        public static final int motoid_inline_error_empty_password = 2131165265;
        public static final int motoid_inline_error_new_password_same_as_current = 2131165269;
        public static final int motoid_inline_error_wrong_credentials = 2131165271;
        public static final int motoid_inline_error_wrong_password = 2131165270;
        public static final int motoid_max_characters_hint = 2131165216;
        public static final int motoid_min_characters_hint = 2131165215;
        public static final int motoid_name_hint = 2131165210;
        public static final int motoid_new_password_hint = 2131165214;
        public static final int motoid_next = 2131165219;
        public static final int motoid_password_changed_dialog_text = 2131165244;
        public static final int motoid_password_changed_dialog_title = 2131165243;
        public static final int motoid_password_hint = 2131165212;
        public static final int motoid_password_reset_email_sent_dialog_text = 2131165241;
        public static final int motoid_privacy_consent_email_optin_prompt = 2131165207;
        public static final int motoid_privacy_consent_email_optin_title = 2131165206;
        public static final int motoid_privacy_consent_policy_prompt = 2131165208;
        public static final int motoid_privacy_consent_title = 2131165205;
        public static final int motoid_privacy_policy = 2131165209;
        public static final int motoid_resend_verification_email = 2131165228;
        public static final int motoid_reset_password_prompt = 2131165204;
        public static final int motoid_reset_password_title = 2131165203;
        public static final int motoid_send_reset_password_email = 2131165229;
        public static final int motoid_settings_create_account_prompt = 2131165191;
        public static final int motoid_settings_intro = 2131165190;
        public static final int motoid_settings_reminder = 2131165192;
        public static final int motoid_settings_resend_verification_email_prompt = 2131165193;
        public static final int motoid_settings_title = 2131165189;
        public static final int motoid_sign_in = 2131165222;
        public static final int motoid_sign_in_error_notification_text = 2131165233;
        public static final int motoid_sign_in_error_notification_title = 2131165232;
        public static final int motoid_sign_in_never_did_prompt = 2131165197;
        public static final int motoid_sign_in_title = 2131165194;
        public static final int motoid_sign_in_with_google = 2131165223;
        public static final int motoid_sign_in_with_moto_prompt = 2131165195;
        public static final int motoid_sign_in_with_third_party_prompt = 2131165196;
        public static final int motoid_sign_out = 2131165225;
        public static final int motoid_sign_out_dialog_text = 2131165239;
        public static final int motoid_sign_out_dialog_title = 2131165238;
        public static final int motoid_sign_out_menu = 2131165231;
        public static final int motoid_sign_up = 2131165224;
        public static final int motoid_sign_up_complete_dialog_text = 2131165237;
        public static final int motoid_sign_up_complete_dialog_title = 2131165236;
        public static final int motoid_sign_up_title = 2131165198;
        public static final int motoid_sign_up_with_moto_prompt = 2131165199;
        public static final int motoid_submit = 2131165221;
        public static final int motoid_supported_providers = 2131165186;
        public static final int motoid_verification_email_sent_dialog_text = 2131165240;
        public static final int motoid_verification_required_dialog_text = 2131165242;
        public static final int ok = 2131165217;
        public static final int perm_get_accounts_denied = 2131165248;
        public static final int perm_get_accounts_denied_desc = 2131165249;
        public static final int perm_get_accounts_desc = 2131165247;
        public static final int perm_get_accounts_title = 2131165246;
        public static final int permdesc_password_protection = 2131165287;
        public static final int permlab_password_protection = 2131165286;
        public static final int please_call = 2131165282;
        public static final int privacy_policy = 2131165305;
        public static final int privacy_policy_text = 2131165304;
        public static final int read_settings = 2131165326;
        public static final int reminder_text = 2131165302;
        public static final int service_unavailable_text = 2131165353;
        public static final int service_unavailable_title = 2131165352;
        public static final int txt_app_unavbl = 2131165324;
        public static final int txt_d_chk = 2131165323;
        public static final int txt_delete = 2131165317;
        public static final int txt_delete_permanently = 2131165318;
        public static final int txt_notify_delete = 2131165320;
        public static final int txt_notify_enable = 2131165322;
        public static final int txt_notify_update = 2131165321;
        public static final int txt_update = 2131165319;
        public static final int validIndigoMasters = 2131165185;
        public static final int validMasters = 2131165184;
        public static final int write_settings = 2131165325;
    }

    public static final class style {
        public static final int ButtonBar_NoPadding = 2131427379;
        public static final int DMButton = 2131427374;
        public static final int DMButton_Center = 2131427376;
        public static final int DMButton_Right = 2131427375;
        public static final int MotoId = 2131427328;
        public static final int MotoId_ActionBar = 2131427329;
        public static final int MotoId_ActionBar_Button = 2131427333;
        public static final int MotoId_ActionBar_ButtonBackground = 2131427332;
        public static final int MotoId_ActionBar_Button_Back = 2131427334;
        public static final int MotoId_ActionBar_Button_Menu = 2131427335;
        public static final int MotoId_ActionBar_Icon = 2131427331;
        public static final int MotoId_ActionBar_Title = 2131427330;
        public static final int MotoId_ContentLayout = 2131427338;
        public static final int MotoId_ContentLayout_Focusable = 2131427339;
        public static final int MotoId_ContentText = 2131427340;
        public static final int MotoId_ContentText_Primary = 2131427343;
        public static final int MotoId_ContentText_Primary_Alert = 2131427344;
        public static final int MotoId_ContentText_Secondary = 2131427345;
        public static final int MotoId_ContentText_Secondary_Alert = 2131427346;
        public static final int MotoId_ContentText_Title = 2131427341;
        public static final int MotoId_ContentText_Title_Alert = 2131427342;
        public static final int MotoId_EditText = 2131427347;
        public static final int MotoId_FlatButton = 2131427348;
        public static final int MotoId_FlatButton_Colored = 2131427349;
        public static final int MotoId_Holo_Light_Dialog = 2131427352;
        public static final int MotoId_Holo_Light_Dialog_Button = 2131427357;
        public static final int MotoId_Holo_Light_Dialog_ButtonBar = 2131427356;
        public static final int MotoId_Holo_Light_Dialog_TextAppearance = 2131427353;
        public static final int MotoId_Holo_Light_Dialog_TextAppearance_Title = 2131427354;
        public static final int MotoId_Holo_Light_Dialog_Title = 2131427355;
        public static final int MotoId_Holo_Light_PopupMenu_TextAppearance = 2131427358;
        public static final int MotoId_Layout = 2131427336;
        public static final int MotoId_LongButton = 2131427350;
        public static final int MotoId_LongButton_GoogleSignIn = 2131427351;
        public static final int MotoId_ScrollView = 2131427337;
        public static final int TextAppearance = 2131427364;
        public static final int TextAppearance_Holo = 2131427365;
        public static final int TextAppearance_Holo_Huge = 2131427372;
        public static final int TextAppearance_Holo_Huge_Thin = 2131427373;
        public static final int TextAppearance_Holo_Large = 2131427370;
        public static final int TextAppearance_Holo_Large_ItalicCondensed = 2131427371;
        public static final int TextAppearance_Holo_Medium = 2131427368;
        public static final int TextAppearance_Holo_Medium_ItalicCondensed = 2131427369;
        public static final int TextAppearance_Material_Display1_Green = 2131427378;
        public static final int TextAppearance_Medium = 2131427366;
        public static final int TextAppearance_Medium_Light = 2131427367;
        public static final int Theme_Default_Transparent = 2131427380;
        public static final int Theme_Material_Light_NoTitleBar = 2131427377;
        public static final int Theme_MotoId = 2131427359;
        public static final int Theme_MotoId_Dialog = 2131427362;
        public static final int Theme_MotoId_Dialog_Alert = 2131427363;
        public static final int Theme_MotoId_Translucent = 2131427361;
        public static final int Theme_MotoId_Transparent = 2131427360;
    }

    public static final class styleable {
        public static final int[] CustomActionBar = {16843233, 2130771968};
        public static final int CustomActionBar_android_title = 0;
        public static final int CustomActionBar_motoid_actionBarMode = 1;
        public static final int[] PasswordEditor = {16843088};
        public static final int PasswordEditor_android_hint = 0;
    }

    public static final class xml {
        public static final int device_admin = 2130968576;
        public static final int motoid_account_authenticator = 2130968577;
        public static final int motoid_account_helper = 2130968578;
        public static final int motoid_settings_dynamic_header = 2130968579;
    }
}
