package com.melmeno.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_banner_background = 2131099740;

    public static int ic_launcher_background = 2131099741;

    private color() {}
  }

  public static final class dimen {
    public static int home_meta_text = 2131165355;

    public static int home_padding = 2131165356;

    public static int home_section_text = 2131165357;

    public static int home_title_text = 2131165358;

    public static int poster_h = 2131165639;

    public static int poster_text = 2131165640;

    public static int poster_w = 2131165641;

    public static int safe_padding_h = 2131165642;

    public static int safe_padding_v = 2131165643;

    private dimen() {}
  }

  public static final class drawable {
    public static int avatar_circle = 2131230799;

    public static int btn_info_bg = 2131230804;

    public static int btn_watch_bg = 2131230809;

    public static int card_live = 2131230810;

    public static int card_series = 2131230811;

    public static int card_vod = 2131230812;

    public static int dot_indicator = 2131230888;

    public static int focus_border = 2131230970;

    public static int ic_banner = 2131230975;

    public static int ic_download = 2131230985;

    public static int input_field_bg = 2131231164;

    public static int login_button_bg = 2131231215;

    public static int menu_card_bg = 2131231216;

    public static int pill_button_bg = 2131231260;

    public static int play_button_bg = 2131231261;

    public static int row_bg = 2131231303;

    public static int row_bg_selected = 2131231304;

    public static int scrim_bottom = 2131231305;

    public static int scrim_hero = 2131231306;

    public static int season_tab_selected = 2131231307;

    private drawable() {}
  }

  public static final class id {
    public static int avatar_bg = 2131427413;

    public static int btn_add = 2131427437;

    public static int btn_aspect = 2131427438;

    public static int btn_audio = 2131427439;

    public static int btn_audio_track = 2131427440;

    public static int btn_back = 2131427441;

    public static int btn_cast = 2131427442;

    public static int btn_close = 2131427443;

    public static int btn_close_settings = 2131427444;

    public static int btn_code = 2131427445;

    public static int btn_demo = 2131427446;

    public static int btn_download = 2131427447;

    public static int btn_home = 2131427448;

    public static int btn_lock = 2131427449;

    public static int btn_login = 2131427450;

    public static int btn_pip = 2131427451;

    public static int btn_play = 2131427452;

    public static int btn_qr = 2131427453;

    public static int btn_restart = 2131427454;

    public static int btn_retry = 2131427455;

    public static int btn_subs = 2131427456;

    public static int btn_subtitle_track = 2131427457;

    public static int btn_trailer = 2131427458;

    public static int card_live = 2131427468;

    public static int card_series = 2131427469;

    public static int card_vod = 2131427470;

    public static int cast = 2131427471;

    public static int cast_indicator = 2131427484;

    public static int category = 2131427487;

    public static int category_list = 2131427488;

    public static int channel_list = 2131427492;

    public static int clock = 2131427498;

    public static int container = 2131427501;

    public static int content_grid = 2131427510;

    public static int continue_section = 2131427512;

    public static int count = 2131427519;

    public static int dashboard_row = 2131427524;

    public static int date = 2131427525;

    public static int download_btn = 2131427543;

    public static int download_progress = 2131427544;

    public static int duration = 2131427546;

    public static int empty = 2131427549;

    public static int episode_list = 2131427554;

    public static int expiry = 2131427609;

    public static int extra_controls = 2131427612;

    public static int fav = 2131427614;

    public static int gesture_indicator = 2131427624;

    public static int gesture_overlay = 2131427625;

    public static int grid = 2131427626;

    public static int grid_title = 2131427628;

    public static int initial = 2131427670;

    public static int list = 2131427711;

    public static int list_header = 2131427713;

    public static int live_badge = 2131427715;

    public static int live_card = 2131427716;

    public static int live_poster = 2131427720;

    public static int live_preview = 2131427721;

    public static int live_subtitle = 2131427722;

    public static int live_title = 2131427723;

    public static int loading = 2131427724;

    public static int lock = 2131427726;

    public static int logo = 2131427727;

    public static int meta = 2131427745;

    public static int name = 2131427810;

    public static int nav_downloads = 2131427811;

    public static int nav_reload = 2131427812;

    public static int nav_settings = 2131427813;

    public static int nav_switch = 2131427814;

    public static int night_overlay = 2131427817;

    public static int num = 2131427823;

    public static int overlay_panel = 2131427828;

    public static int password = 2131427832;

    public static int percent = 2131427834;

    public static int player_view = 2131427840;

    public static int plot = 2131427842;

    public static int poster = 2131427844;

    public static int preview_player = 2131427845;

    public static int progress = 2131427846;

    public static int qr_image = 2131427850;

    public static int quality_alta = 2131427851;

    public static int quality_auto = 2131427852;

    public static int quality_baja = 2131427853;

    public static int rating = 2131427855;

    public static int row = 2131427860;

    public static int row_continue = 2131427862;

    public static int row_latest = 2131427865;

    public static int saved_accounts = 2131427866;

    public static int saved_section = 2131427867;

    public static int season_tabs = 2131427884;

    public static int series_name = 2131427892;

    public static int settings_panel = 2131427893;

    public static int status = 2131427909;

    public static int sub_connections = 2131427912;

    public static int sub_expiry = 2131427913;

    public static int sub_mac = 2131427914;

    public static int sub_status = 2131427915;

    public static int sub_username = 2131427916;

    public static int switch_night_mode = 2131427921;

    public static int tab_all = 2131427923;

    public static int tab_favorites = 2131427924;

    public static int title = 2131427948;

    public static int toggle_password = 2131427955;

    public static int topbar = 2131427961;

    public static int username = 2131427969;

    public static int video_info = 2131427971;

    public static int weather_temp = 2131427980;

    private id() {}
  }

  public static final class layout {
    public static int activity_account_switcher = 2131623964;

    public static int activity_episode_detail = 2131623965;

    public static int activity_home = 2131623966;

    public static int activity_live_tv = 2131623967;

    public static int activity_loading = 2131623968;

    public static int activity_login = 2131623969;

    public static int activity_movie_detail = 2131623970;

    public static int activity_parental_control = 2131623971;

    public static int activity_player = 2131623972;

    public static int activity_qr_pairing = 2131623973;

    public static int activity_series_detail = 2131623974;

    public static int activity_vod_categories = 2131623975;

    public static int activity_vod_grid = 2131623976;

    public static int dialog_downloads = 2131623984;

    public static int item_account = 2131623997;

    public static int item_category = 2131623998;

    public static int item_channel = 2131623999;

    public static int item_continue = 2131624000;

    public static int item_episode = 2131624001;

    public static int item_hero = 2131624002;

    public static int item_poster = 2131624003;

    public static int item_saved_account_chip = 2131624004;

    public static int topbar_nav = 2131624098;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_banner = 2131689472;

    public static int ic_banner_foreground = 2131689473;

    public static int ic_launcher = 2131689474;

    public static int ic_launcher_foreground = 2131689475;

    public static int ic_launcher_monochrome = 2131689476;

    public static int ic_launcher_round = 2131689477;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131886108;

    public static int gcm_defaultSenderId = 2131886231;

    public static int google_api_key = 2131886232;

    public static int google_app_id = 2131886233;

    public static int google_crash_reporting_api_key = 2131886234;

    public static int google_storage_bucket = 2131886235;

    public static int project_id = 2131886311;

    private string() {}
  }

  public static final class style {
    public static int MenuCard = 2131951813;

    public static int MenuCardIcon = 2131951814;

    public static int MenuCardText = 2131951815;

    public static int NavPill = 2131951816;

    private style() {}
  }
}
