package com.callevik.aiassistant;

public final class R {
  private R() {}

  public static final class color {
    public static int background = 2131034141;

    public static int botBubble = 2131034146;

    public static int colorAccent = 2131034161;

    public static int colorPrimary = 2131034162;

    public static int colorPrimaryDark = 2131034163;

    public static int golden = 2131034210;

    public static int goldenDeep = 2131034211;

    public static int goldenDim = 2131034212;

    public static int goldenLight = 2131034213;

    public static int input_bg = 2131034216;

    public static int surface = 2131034884;

    public static int surfaceBright = 2131034885;

    public static int textHint = 2131034892;

    public static int textPrimary = 2131034893;

    public static int userBubble = 2131034896;

    public static int white = 2131034897;

    private color() {}
  }

  public static final class drawable {
    public static int bg_input = 2131165305;

    public static int ic_launcher = 2131165329;

    private drawable() {}
  }

  public static final class id {
    public static int accessibilityButton = 2131230735;

    public static int accessibilityStatusText = 2131230736;

    public static int actionsCheckList = 2131230788;

    public static int activateButton = 2131230789;

    public static int activationKeyText = 2131230790;

    public static int addRoutineButton = 2131230793;

    public static int aliSmmLink = 2131230795;

    public static int appNotifButton = 2131230801;

    public static int assistantNameEditText = 2131230804;

    public static int briefingSwitch = 2131230817;

    public static int briefingTimeButton = 2131230818;

    public static int buyKeyButton = 2131230820;

    public static int charlieView = 2131230829;

    public static int customInstructionsEditText = 2131230850;

    public static int customModelEditText = 2131230851;

    public static int customModelLayout = 2131230852;

    public static int deactivateButton = 2131230856;

    public static int devCredit = 2131230867;

    public static int emptyText = 2131230890;

    public static int hotwordSwitch = 2131230927;

    public static int keyEditText = 2131230943;

    public static int languageSpinner = 2131230945;

    public static int logoImage = 2131230955;

    public static int modelSpinner = 2131230984;

    public static int notifAccessButton = 2131231027;

    public static int notifStatusText = 2131231028;

    public static int personalitySpinner = 2131231061;

    public static int progressBar = 2131231067;

    public static int reminderCountText = 2131231073;

    public static int routineNameEditText = 2131231081;

    public static int routinesListView = 2131231082;

    public static int saveButton = 2131231084;

    public static int serverUrlEditText = 2131231108;

    public static int settingsButton = 2131231109;

    public static int speakSwitch = 2131231122;

    public static int statusText = 2131231139;

    public static int visitNowLink = 2131231202;

    public static int webhookTokenEditText = 2131231203;

    public static int webhookUrlEditText = 2131231204;

    public static int writeSettingsButton = 2131231210;

    public static int writeSettingsStatusText = 2131231211;

    private id() {}
  }

  public static final class layout {
    public static int activity_activation = 2131427356;

    public static int activity_routine_editor = 2131427357;

    public static int activity_settings = 2131427358;

    public static int activity_voice = 2131427359;

    public static int dialog_add_routine = 2131427376;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_description = 2131689499;

    public static int accessibility_disabled = 2131689500;

    public static int accessibility_enabled = 2131689501;

    public static int accessibility_hint = 2131689502;

    public static int accessibility_label = 2131689503;

    public static int accessibility_section_label = 2131689504;

    public static int activate = 2131689505;

    public static int activation_checking = 2131689506;

    public static int activation_hint = 2131689507;

    public static int activation_key_hint = 2131689508;

    public static int activation_key_masked = 2131689509;

    public static int activation_key_none = 2131689510;

    public static int activation_net_error = 2131689511;

    public static int activation_success = 2131689512;

    public static int activation_title = 2131689513;

    public static int add_routine = 2131689514;

    public static int ali_smm_panel = 2131689515;

    public static int api_key_hint = 2131689517;

    public static int api_key_label = 2131689518;

    public static int app_name = 2131689519;

    public static int app_notifications_label = 2131689520;

    public static int assistant_name_hint = 2131689522;

    public static int briefing_channel_name = 2131689529;

    public static int briefing_hint = 2131689530;

    public static int briefing_label = 2131689531;

    public static int briefing_off = 2131689532;

    public static int briefing_on = 2131689533;

    public static int briefing_set_time = 2131689534;

    public static int briefing_title = 2131689535;

    public static int clear_chat = 2131689546;

    public static int custom_instructions_hint = 2131689548;

    public static int custom_model_hint = 2131689549;

    public static int custom_model_option = 2131689550;

    public static int deactivate = 2131689551;

    public static int delete = 2131689552;

    public static int delete_routine_message = 2131689553;

    public static int delete_routine_title = 2131689554;

    public static int dev_credit = 2131689555;

    public static int enable_accessibility = 2131689556;

    public static int enable_app_notifications = 2131689557;

    public static int enable_notif_access = 2131689558;

    public static int get_key_hint = 2131689564;

    public static int grant_write_settings = 2131689565;

    public static int hotword_channel_name = 2131689567;

    public static int hotword_hint = 2131689568;

    public static int hotword_label = 2131689569;

    public static int hotword_listening = 2131689570;

    public static int hotword_no_mic = 2131689571;

    public static int hotword_no_recognizer = 2131689572;

    public static int hotword_off = 2131689573;

    public static int hotword_on = 2131689574;

    public static int hotword_stop = 2131689575;

    public static int language_hint = 2131689578;

    public static int language_label = 2131689579;

    public static int mic = 2131689618;

    public static int model_label = 2131689619;

    public static int my_routines = 2131689682;

    public static int my_routines_hint = 2131689683;

    public static int no_routines = 2131689684;

    public static int notif_access_disabled = 2131689685;

    public static int notif_access_enabled = 2131689686;

    public static int notification_listener_label = 2131689687;

    public static int offline_mode_indicator = 2131689688;

    public static int pending_reminders = 2131689694;

    public static int personality_hint = 2131689695;

    public static int personality_label = 2131689696;

    public static int reminders_label = 2131689697;

    public static int routine_builtin_hint = 2131689698;

    public static int routine_delete_hint = 2131689699;

    public static int routine_deleted = 2131689700;

    public static int routine_name_hint = 2131689701;

    public static int routine_name_required = 2131689702;

    public static int routine_pick_actions = 2131689703;

    public static int routine_saved = 2131689704;

    public static int routine_steps_required = 2131689705;

    public static int routine_steps_title = 2131689706;

    public static int save = 2131689707;

    public static int send = 2131689712;

    public static int server_section_hint = 2131689713;

    public static int server_section_label = 2131689714;

    public static int server_url_hint = 2131689715;

    public static int settings = 2131689716;

    public static int smarthome_hint = 2131689719;

    public static int smarthome_label = 2131689720;

    public static int speak_replies_label = 2131689721;

    public static int type_message = 2131689723;

    public static int voice_label = 2131689724;

    public static int voice_listening = 2131689725;

    public static int voice_speaking = 2131689726;

    public static int voice_tap_hint = 2131689727;

    public static int voice_thinking = 2131689728;

    public static int wake_greeting = 2131689729;

    public static int wake_greeting_named = 2131689730;

    public static int webhook_token_hint = 2131689731;

    public static int webhook_url_hint = 2131689732;

    public static int welcome_message = 2131689733;

    public static int welcome_message_named = 2131689734;

    public static int whatsapp_notif_label = 2131689735;

    public static int write_settings_disabled = 2131689736;

    public static int write_settings_enabled = 2131689737;

    public static int write_settings_label = 2131689738;

    private string() {}
  }

  public static final class style {
    public static int Theme_Charlie = 2131755553;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_config = 2131886080;

    private xml() {}
  }
}
