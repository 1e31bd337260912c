/*
 * Holds a fixed table of named int constants in one final class that has no methods and no
 * instance state. Every value is one more than the value declared just above it, so the numbers
 * form one unbroken run, and the names are listed in character-code order. All but one field are
 * set from literals. The exception, weather_icon, is a blank final that the static initializer at
 * the end of the class fills in with the value that keeps the run unbroken.
 */
package app.purchase;

/**
 * Declares no constructor, so Java supplies an implicit public no-argument one; an instance would
 * carry nothing, because every member is static. Being final, the class cannot be subclassed, so
 * no subtype can add or hide members. Every field is public static final int. Except for
 * weather_icon, each is initialized from a literal, which makes it a compile-time constant under
 * the language rules.
 */
public final class ViewIds {
  /**
   * Starts the run that every later field continues. A field's value is this number plus its
   * zero-based position in the listing. For example, SHIFT is at position 7, so its value is
   * 2131361792 + 7 = 2131361799, which matches its literal. Because the values climb strictly with
   * position, no two fields share a value, and a reverse lookup from a value finds exactly one
   * name.
   */
  public static final int ALT = 2131361792;

  /**
   * Compile-time constants like this one are copied into each class that reads them when that
   * class is compiled. If a literal here changes, any class already compiled against the old value
   * keeps the old number until it is compiled again. These fields can also serve as switch case
   * labels, because they are constants.
   */
  public static final int BOTTOM_END = 2131361793;

  public static final int BOTTOM_START = 2131361794;

  public static final int CTRL = 2131361795;

  public static final int FUNCTION = 2131361796;

  public static final int META = 2131361797;

  public static final int NO_DEBUG = 2131361798;

  public static final int SHIFT = 2131361799;

  /**
   * The SHOW_ names sort by the character after SHOW_: 'A' comes before 'P', and 'P' before 'R'.
   * So SHOW_ALL, SHOW_PATH and SHOW_PROGRESS take 2131361800, 2131361801 and 2131361802 in that
   * order.
   */
  public static final int SHOW_ALL = 2131361800;

  public static final int SHOW_PATH = 2131361801;

  public static final int SHOW_PROGRESS = 2131361802;

  public static final int SYM = 2131361803;

  public static final int TOP_END = 2131361804;

  public static final int TOP_START = 2131361805;

  /**
   * Upper-case letters come before lower-case ones in character codes. That is why all the
   * all-capital names come first, ending with TOP_START at 2131361805, and this first lower-case
   * name takes the next value, 2131361806.
   */
  public static final int accelerate = 2131361806;

  public static final int accessibility_action_clickable_span = 2131361807;

  public static final int accessibility_custom_action_0 = 2131361808;

  public static final int accessibility_custom_action_1 = 2131361809;

  /**
   * The custom action names are ordered as text, not by their numeric suffix. So _10 through _19
   * sit between _1 and _2. As a worked case, accessibility_custom_action_10 holds 2131361810 while
   * accessibility_custom_action_2 holds the larger 2131361820. Code that needs the value for
   * suffix n cannot compute it as the _0 value plus n.
   */
  public static final int accessibility_custom_action_10 = 2131361810;

  public static final int accessibility_custom_action_11 = 2131361811;

  public static final int accessibility_custom_action_12 = 2131361812;

  public static final int accessibility_custom_action_13 = 2131361813;

  public static final int accessibility_custom_action_14 = 2131361814;

  public static final int accessibility_custom_action_15 = 2131361815;

  public static final int accessibility_custom_action_16 = 2131361816;

  public static final int accessibility_custom_action_17 = 2131361817;

  public static final int accessibility_custom_action_18 = 2131361818;

  public static final int accessibility_custom_action_19 = 2131361819;

  public static final int accessibility_custom_action_2 = 2131361820;

  public static final int accessibility_custom_action_20 = 2131361821;

  public static final int accessibility_custom_action_21 = 2131361822;

  public static final int accessibility_custom_action_22 = 2131361823;

  public static final int accessibility_custom_action_23 = 2131361824;

  public static final int accessibility_custom_action_24 = 2131361825;

  public static final int accessibility_custom_action_25 = 2131361826;

  public static final int accessibility_custom_action_26 = 2131361827;

  public static final int accessibility_custom_action_27 = 2131361828;

  public static final int accessibility_custom_action_28 = 2131361829;

  public static final int accessibility_custom_action_29 = 2131361830;

  public static final int accessibility_custom_action_3 = 2131361831;

  public static final int accessibility_custom_action_30 = 2131361832;

  public static final int accessibility_custom_action_31 = 2131361833;

  public static final int accessibility_custom_action_4 = 2131361834;

  public static final int accessibility_custom_action_5 = 2131361835;

  public static final int accessibility_custom_action_6 = 2131361836;

  public static final int accessibility_custom_action_7 = 2131361837;

  public static final int accessibility_custom_action_8 = 2131361838;

  public static final int accessibility_custom_action_9 = 2131361839;

  /**
   * The digit '1' has a lower code than the letter 'b', so action_1_text sorts ahead of
   * action_bar. It takes 2131361840, one below action_bar's 2131361841.
   */
  public static final int action_1_text = 2131361840;

  public static final int action_bar = 2131361841;

  public static final int action_bar_activity_content = 2131361842;

  public static final int action_bar_container = 2131361843;

  public static final int action_bar_root = 2131361844;

  public static final int action_bar_spinner = 2131361845;

  public static final int action_bar_subtitle = 2131361846;

  public static final int action_bar_title = 2131361847;

  public static final int action_container = 2131361848;

  public static final int action_context_bar = 2131361849;

  public static final int action_divider = 2131361850;

  public static final int action_image = 2131361851;

  public static final int action_menu_divider = 2131361852;

  public static final int action_menu_presenter = 2131361853;

  public static final int action_mode_bar = 2131361854;

  public static final int action_mode_bar_stub = 2131361855;

  public static final int action_mode_close_button = 2131361856;

  public static final int action_play = 2131361857;

  public static final int action_root_view = 2131361858;

  public static final int action_skip_next = 2131361859;

  public static final int action_skip_prev = 2131361860;

  public static final int action_text = 2131361861;

  public static final int actions = 2131361862;

  public static final int activity_chooser_view_content = 2131361863;

  public static final int add = 2131361864;

  public static final int adjust_height = 2131361865;

  public static final int adjust_width = 2131361866;

  public static final int agenda_container = 2131361867;

  public static final int alertTitle = 2131361868;

  public static final int aligned = 2131361869;

  public static final int all = 2131361870;

  public static final int alpha = 2131361871;

  public static final int always = 2131361872;

  public static final int animateToEnd = 2131361873;

  public static final int animateToStart = 2131361874;

  public static final int animation_view = 2131361875;

  public static final int app_name_text = 2131361876;

  public static final int app_title = 2131361877;

  public static final int asConfigured = 2131361878;

  public static final int async = 2131361879;

  public static final int at_a_glance_view = 2131361880;

  public static final int auto = 2131361881;

  public static final int autoComplete = 2131361882;

  public static final int autoCompleteToEnd = 2131361883;

  public static final int autoCompleteToStart = 2131361884;

  public static final int automatic = 2131361885;

  public static final int background_view = 2131361886;

  public static final int badge = 2131361887;

  public static final int barrier = 2131361888;

  /**
   * A name that is a prefix of another sorts first. So barrier (2131361888) is directly followed
   * by barrier4 (2131361889).
   */
  public static final int barrier4 = 2131361889;

  public static final int baseline = 2131361890;

  public static final int battery_text = 2131361891;

  public static final int beginOnFirstDraw = 2131361892;

  public static final int beginning = 2131361893;

  public static final int big_picture = 2131361894;

  public static final int blocking = 2131361895;

  public static final int bottom = 2131361896;

  public static final int bottomLeft = 2131361897;

  public static final int bottomRight = 2131361898;

  public static final int bottom_button = 2131361899;

  public static final int bounce = 2131361900;

  public static final int browser_actions_header_text = 2131361901;

  public static final int browser_actions_menu_item_icon = 2131361902;

  public static final int browser_actions_menu_item_text = 2131361903;

  public static final int browser_actions_menu_items = 2131361904;

  public static final int browser_actions_menu_view = 2131361905;

  public static final int buttonPanel = 2131361906;

  public static final int button_icon = 2131361907;

  public static final int button_negative = 2131361908;

  public static final int button_positive = 2131361909;

  public static final int button_primary = 2131361910;

  public static final int button_secondary = 2131361911;

  public static final int button_touch_bounds = 2131361912;

  public static final int cancel_button = 2131361913;

  public static final int card_cover = 2131361914;

  public static final int card_view = 2131361915;

  public static final int center = 2131361916;

  public static final int center_horizontal = 2131361917;

  public static final int center_vertical = 2131361918;

  public static final int chain = 2131361919;

  public static final int chains = 2131361920;

  public static final int checkbox = 2131361921;

  public static final int checked = 2131361922;

  public static final int chip = 2131361923;

  public static final int chip1 = 2131361924;

  public static final int chip2 = 2131361925;

  public static final int chip3 = 2131361926;

  public static final int chip_group = 2131361927;

  public static final int chronometer = 2131361928;

  public static final int clear_all_view = 2131361929;

  public static final int clear_text = 2131361930;

  public static final int clip_horizontal = 2131361931;

  public static final int clip_vertical = 2131361932;

  public static final int clock = 2131361933;

  public static final int collapseActionView = 2131361934;

  public static final int compound_button = 2131361935;

  public static final int confirm_button = 2131361936;

  public static final int container = 2131361937;

  public static final int content = 2131361938;

  public static final int contentPanel = 2131361939;

  public static final int content_text_view = 2131361940;

  public static final int content_view_container = 2131361941;

  public static final int coordinator = 2131361942;

  public static final int cos = 2131361943;

  public static final int custom = 2131361944;

  public static final int customPanel = 2131361945;

  public static final int cut = 2131361946;

  public static final int dark = 2131361947;

  public static final int date = 2131361948;

  public static final int date_picker_actions = 2131361949;

  public static final int date_text_view = 2131361950;

  public static final int decelerate = 2131361951;

  public static final int decelerateAndComplete = 2131361952;

  public static final int decor_content_parent = 2131361953;

  public static final int default_activity_button = 2131361954;

  public static final int delete_image_view = 2131361955;

  public static final int deltaRelative = 2131361956;

  public static final int design_bottom_sheet = 2131361957;

  public static final int design_menu_item_action_area = 2131361958;

  public static final int design_menu_item_action_area_stub = 2131361959;

  public static final int design_menu_item_text = 2131361960;

  public static final int design_navigation_view = 2131361961;

  public static final int dialog = 2131361962;

  public static final int dialog_button = 2131361963;

  public static final int dialog_container = 2131361964;

  public static final int dialog_root_view = 2131361965;

  public static final int dimensions = 2131361966;

  public static final int direct = 2131361967;

  public static final int disableHome = 2131361968;

  public static final int disablePostScroll = 2131361969;

  public static final int disableScroll = 2131361970;

  public static final int dismiss_view = 2131361971;

  public static final int dragDown = 2131361972;

  public static final int dragEnd = 2131361973;

  public static final int dragLeft = 2131361974;

  public static final int dragRight = 2131361975;

  public static final int dragStart = 2131361976;

  public static final int dragUp = 2131361977;

  public static final int dropdown_menu = 2131361978;

  public static final int easeIn = 2131361979;

  public static final int easeInOut = 2131361980;

  public static final int easeOut = 2131361981;

  public static final int edit_query = 2131361982;

  public static final int edit_text = 2131361983;

  public static final int edit_view = 2131361984;

  public static final int elastic_drag_layout = 2131361985;

  public static final int end = 2131361986;

  public static final int enterAlways = 2131361987;

  public static final int enterAlwaysCollapsed = 2131361988;

  public static final int event_1 = 2131361989;

  public static final int event_2 = 2131361990;

  public static final int event_text_primary = 2131361991;

  public static final int event_text_secondary = 2131361992;

  public static final int exitUntilCollapsed = 2131361993;

  public static final int expand_activities_button = 2131361994;

  public static final int expand_arrow = 2131361995;

  public static final int expand_button = 2131361996;

  public static final int expanded_menu = 2131361997;

  public static final int fade = 2131361998;

  public static final int fill = 2131361999;

  public static final int fill_horizontal = 2131362000;

  public static final int fill_vertical = 2131362001;

  public static final int filled = 2131362002;

  public static final int fitToContents = 2131362003;

  public static final int fixed = 2131362004;

  public static final int flip = 2131362005;

  public static final int floating = 2131362006;

  public static final int floating_toolbar_menu_item_image = 2131362007;

  public static final int floating_toolbar_menu_item_text = 2131362008;

  public static final int forever = 2131362009;

  public static final int fragment_container_view_tag = 2131362010;

  public static final int ghost_view = 2131362011;

  public static final int ghost_view_holder = 2131362012;

  public static final int gone = 2131362013;

  public static final int graph = 2131362014;

  public static final int graph_wrap = 2131362015;

  public static final int group_divider = 2131362016;

  public static final int groups = 2131362017;

  public static final int guideline = 2131362018;

  public static final int guideline_bottom = 2131362019;

  public static final int guideline_left = 2131362020;

  public static final int guideline_right = 2131362021;

  public static final int guideline_top = 2131362022;

  public static final int hardware = 2131362023;

  public static final int header_text_view = 2131362024;

  public static final int header_view = 2131362025;

  public static final int help_button = 2131362026;

  public static final int hideable = 2131362027;

  public static final int home = 2131362028;

  public static final int homeAsUp = 2131362029;

  public static final int honorRequest = 2131362030;

  public static final int hsi_preview = 2131362031;

  public static final int hsi_preview_background = 2131362032;

  public static final int hsi_preview_container = 2131362033;

  public static final int icon = 2131362034;

  public static final int icon_frame = 2131362035;

  public static final int icon_group = 2131362036;

  public static final int icon_guideline_bottom = 2131362037;

  public static final int icon_guideline_left = 2131362038;

  public static final int icon_guideline_left2 = 2131362039;

  public static final int icon_guideline_right = 2131362040;

  public static final int icon_guideline_right2 = 2131362041;

  public static final int icon_guideline_top = 2131362042;

  public static final int icon_image_view = 2131362043;

  public static final int icon_only = 2131362044;

  public static final int ifRoom = 2131362045;

  public static final int ignore = 2131362046;

  public static final int ignoreRequest = 2131362047;

  public static final int image = 2131362048;

  public static final int image_frame = 2131362049;

  public static final int info = 2131362050;

  public static final int info_button = 2131362051;

  public static final int info_text_view = 2131362052;

  public static final int invisible = 2131362053;

  public static final int italic = 2131362054;

  public static final int item_touch_helper_previous_elevation = 2131362055;

  public static final int jumpToEnd = 2131362056;

  public static final int jumpToStart = 2131362057;

  public static final int labeled = 2131362058;

  public static final int largeLabel = 2131362059;

  public static final int large_fab = 2131362060;

  public static final int large_image_view = 2131362061;

  public static final int layout = 2131362062;

  public static final int left = 2131362063;

  public static final int light = 2131362064;

  public static final int line = 2131362065;

  public static final int line1 = 2131362066;

  public static final int line3 = 2131362067;

  public static final int linear = 2131362068;

  public static final int linearLayout = 2131362069;

  /**
   * Inside names, an upper-case letter sorts before the underscore. So linearLayout (2131362069)
   * comes before linear_layout (2131362070), even though both spell the same words, and the two
   * remain distinct constants with distinct values.
   */
  public static final int linear_layout = 2131362070;

  public static final int listMode = 2131362071;

  public static final int list_item = 2131362072;

  public static final int location_button = 2131362073;

  public static final int logo = 2131362074;

  public static final int lottie_layer_name = 2131362075;

  public static final int manage_sub_button = 2131362076;

  public static final int map_badge = 2131362077;

  public static final int map_bottom_barrier = 2131362078;

  public static final int map_btn_checked = 2131362079;

  public static final int map_btn_unchecked = 2131362080;

  public static final int map_icon_frame = 2131362081;

  public static final int map_image = 2131362082;

  public static final int map_image_scrim = 2131362083;

  public static final int map_selector = 2131362084;

  public static final int map_widget_frame = 2131362085;

  public static final int masked = 2131362086;

  public static final int max_height_layout = 2131362087;

  public static final int message = 2131362088;

  public static final int middle = 2131362089;

  public static final int mini = 2131362090;

  public static final int month_grid = 2131362091;

  public static final int month_navigation_bar = 2131362092;

  public static final int month_navigation_fragment_toggle = 2131362093;

  public static final int month_navigation_next = 2131362094;

  public static final int month_navigation_previous = 2131362095;

  public static final int month_title = 2131362096;

  public static final int motion_base = 2131362097;

  public static final int motion_layout = 2131362098;

  public static final int move_button = 2131362099;

  public static final int mtrl_calendar_day_selector_frame = 2131362100;

  public static final int mtrl_calendar_days_of_week = 2131362101;

  public static final int mtrl_calendar_frame = 2131362102;

  public static final int mtrl_calendar_main_pane = 2131362103;

  public static final int mtrl_calendar_months = 2131362104;

  public static final int mtrl_calendar_selection_frame = 2131362105;

  public static final int mtrl_calendar_text_input_frame = 2131362106;

  public static final int mtrl_calendar_year_selector_frame = 2131362107;

  public static final int mtrl_card_checked_layer_id = 2131362108;

  public static final int mtrl_child_content_container = 2131362109;

  public static final int mtrl_internal_children_alpha_tag = 2131362110;

  public static final int mtrl_motion_snapshot_view = 2131362111;

  public static final int mtrl_picker_fullscreen = 2131362112;

  public static final int mtrl_picker_header = 2131362113;

  public static final int mtrl_picker_header_selection_text = 2131362114;

  public static final int mtrl_picker_header_title_and_selection = 2131362115;

  public static final int mtrl_picker_header_toggle = 2131362116;

  public static final int mtrl_picker_text_input_date = 2131362117;

  public static final int mtrl_picker_text_input_range_end = 2131362118;

  public static final int mtrl_picker_text_input_range_start = 2131362119;

  public static final int mtrl_picker_title_text = 2131362120;

  public static final int multiply = 2131362121;

  public static final int navigation_header_container = 2131362122;

  public static final int never = 2131362123;

  public static final int niagara_logo = 2131362124;

  public static final int noScroll = 2131362125;

  public static final int none = 2131362126;

  public static final int normal = 2131362127;

  public static final int notification_background = 2131362128;

  public static final int notification_main_column = 2131362129;

  public static final int notification_main_column_container = 2131362130;

  public static final int off = 2131362131;

  public static final int on = 2131362132;

  public static final int outline = 2131362133;

  public static final int overflow = 2131362134;

  public static final int packed = 2131362135;

  public static final int parallax = 2131362136;

  public static final int parent = 2131362137;

  public static final int parentPanel = 2131362138;

  public static final int parentRelative = 2131362139;

  public static final int parent_matrix = 2131362140;

  public static final int password_toggle = 2131362141;

  public static final int path = 2131362142;

  public static final int pathRelative = 2131362143;

  public static final int peekHeight = 2131362144;

  public static final int percent = 2131362145;

  public static final int pin = 2131362146;

  public static final int position = 2131362147;

  public static final int postLayout = 2131362148;

  public static final int powered_by = 2131362149;

  public static final int pro_article = 2131362150;

  public static final int pro_badge = 2131362151;

  public static final int pro_description = 2131362152;

  public static final int pro_title = 2131362153;

  public static final int progress_bar = 2131362154;

  public static final int progress_circle = 2131362155;

  public static final int progress_circular = 2131362156;

  public static final int progress_horizontal = 2131362157;

  public static final int progress_text = 2131362158;

  public static final int promotion_image = 2131362159;

  public static final int promotion_layout = 2131362160;

  public static final int promotion_subtitle = 2131362161;

  public static final int promotion_title = 2131362162;

  public static final int purchase_date_text = 2131362163;

  public static final int radio = 2131362164;

  public static final int ratio = 2131362165;

  public static final int rectangles = 2131362166;

  public static final int recycler_view = 2131362167;

  public static final int recycler_view_2 = 2131362168;

  public static final int recycler_view_hourly = 2131362169;

  public static final int reply_box = 2131362170;

  public static final int reply_button_send = 2131362171;

  public static final int reply_edit_text = 2131362172;

  public static final int reply_group = 2131362173;

  public static final int resize_handle = 2131362174;

  public static final int resize_handle_padding = 2131362175;

  public static final int resize_handle_widget = 2131362176;

  public static final int restart = 2131362177;

  public static final int restore_button = 2131362178;

  public static final int reverse = 2131362179;

  public static final int reverseSawtooth = 2131362180;

  public static final int right = 2131362181;

  public static final int right_icon = 2131362182;

  public static final int right_side = 2131362183;

  public static final int root_view = 2131362184;

  public static final int rotation = 2131362185;

  public static final int rotation_x = 2131362186;

  public static final int rotation_y = 2131362187;

  public static final int rounded = 2131362188;

  public static final int row_index_key = 2131362189;

  public static final int rubber_band_layout = 2131362190;

  public static final int save_non_transition_alpha = 2131362191;

  public static final int save_overlay_view = 2131362192;

  public static final int sawtooth = 2131362193;

  public static final int scale = 2131362194;

  public static final int scale_x = 2131362195;

  public static final int scale_y = 2131362196;

  public static final int screen = 2131362197;

  public static final int screenshot_listener = 2131362198;

  public static final int scrim = 2131362199;

  public static final int scrim_view_bottom = 2131362200;

  public static final int scrim_view_top = 2131362201;

  public static final int scroll = 2131362202;

  public static final int scrollIndicatorDown = 2131362203;

  public static final int scrollIndicatorUp = 2131362204;

  public static final int scrollView = 2131362205;

  /**
   * The scroll names show three orders at once: 'I' and 'V' come before '_', and '_' comes before
   * lower-case 'a'. So scrollIndicatorDown, scrollIndicatorUp and scrollView come before
   * scroll_view, scroll_x and scroll_y, and scrollable follows all of them at 2131362209.
   */
  public static final int scroll_view = 2131362206;

  public static final int scroll_x = 2131362207;

  public static final int scroll_y = 2131362208;

  public static final int scrollable = 2131362209;

  public static final int scrollbar_handle = 2131362210;

  public static final int search_badge = 2131362211;

  public static final int search_bar = 2131362212;

  public static final int search_button = 2131362213;

  public static final int search_close_btn = 2131362214;

  public static final int search_edit_frame = 2131362215;

  public static final int search_go_btn = 2131362216;

  public static final int search_mag_icon = 2131362217;

  public static final int search_plate = 2131362218;

  public static final int search_src_text = 2131362219;

  public static final int search_voice_btn = 2131362220;

  public static final int secondary_icon_image_view = 2131362221;

  public static final int secondary_text_view = 2131362222;

  public static final int select_dialog_listview = 2131362223;

  public static final int selected = 2131362224;

  public static final int shortcut = 2131362225;

  public static final int showCustom = 2131362226;

  public static final int showHome = 2131362227;

  public static final int showTitle = 2131362228;

  public static final int sin = 2131362229;

  public static final int skipCollapsed = 2131362230;

  public static final int slide = 2131362231;

  public static final int smallLabel = 2131362232;

  public static final int small_image_view = 2131362233;

  public static final int smartAction = 2131362234;

  public static final int snackbar_action = 2131362235;

  public static final int snackbar_text = 2131362236;

  public static final int snap = 2131362237;

  public static final int snapMargins = 2131362238;

  public static final int software = 2131362239;

  public static final int spacer = 2131362240;

  public static final int spline = 2131362241;

  public static final int split_action_bar = 2131362242;

  public static final int spread = 2131362243;

  public static final int spread_inside = 2131362244;

  public static final int square = 2131362245;

  public static final int src_atop = 2131362246;

  public static final int src_in = 2131362247;

  public static final int src_over = 2131362248;

  public static final int standard = 2131362249;

  public static final int start = 2131362250;

  public static final int startHorizontal = 2131362251;

  public static final int startVertical = 2131362252;

  public static final int staticLayout = 2131362253;

  public static final int staticPostLayout = 2131362254;

  public static final int stop = 2131362255;

  public static final int stream_date = 2131362256;

  public static final int stream_recycler = 2131362257;

  public static final int stream_separator_line = 2131362258;

  public static final int stream_title = 2131362259;

  public static final int stream_vote_items = 2131362260;

  public static final int stream_vote_results = 2131362261;

  public static final int stretch = 2131362262;

  public static final int submenuarrow = 2131362263;

  public static final int submit_area = 2131362264;

  public static final int swipe_container = 2131362265;

  public static final int swipe_image_start = 2131362266;

  public static final int swipe_text_start = 2131362267;

  public static final int swipe_to_refresh = 2131362268;

  public static final int tabMode = 2131362269;

  public static final int tag_accessibility_actions = 2131362270;

  public static final int tag_accessibility_clickable_spans = 2131362271;

  public static final int tag_accessibility_heading = 2131362272;

  public static final int tag_accessibility_pane_title = 2131362273;

  public static final int tag_pending_end_listener = 2131362274;

  public static final int tag_screen_reader_focusable = 2131362275;

  public static final int tag_transition_group = 2131362276;

  public static final int tag_unhandled_key_event_manager = 2131362277;

  public static final int tag_unhandled_key_listeners = 2131362278;

  public static final int temperature_text_view = 2131362279;

  public static final int terms_container = 2131362280;

  public static final int test_checkbox_android_button_tint = 2131362281;

  public static final int test_checkbox_app_button_tint = 2131362282;

  public static final int test_radiobutton_android_button_tint = 2131362283;

  public static final int test_radiobutton_app_button_tint = 2131362284;

  public static final int text = 2131362285;

  /**
   * Digits come before capitals, capitals before '_', and '_' before lower case. That puts text2
   * ahead of textEnd, textField and textStart, then text_input_end_icon, then textinput_counter.
   * Across that stretch the values run from 2131362286 up to 2131362294.
   */
  public static final int text2 = 2131362286;

  public static final int textEnd = 2131362287;

  public static final int textField = 2131362288;

  public static final int textSpacerNoButtons = 2131362289;

  public static final int textSpacerNoTitle = 2131362290;

  public static final int textStart = 2131362291;

  public static final int text_input_end_icon = 2131362292;

  public static final int text_input_start_icon = 2131362293;

  public static final int textinput_counter = 2131362294;

  public static final int textinput_error = 2131362295;

  public static final int textinput_helper_text = 2131362296;

  public static final int textinput_placeholder = 2131362297;

  public static final int textinput_prefix_text = 2131362298;

  public static final int textinput_suffix_text = 2131362299;

  public static final int time = 2131362300;

  public static final int time_divider = 2131362301;

  public static final int time_text_view = 2131362302;

  public static final int time_until_text_view = 2131362303;

  public static final int title = 2131362304;

  public static final int titleDividerNoCustom = 2131362305;

  public static final int title_template = 2131362306;

  public static final int toggle = 2131362307;

  public static final int toolbar = 2131362308;

  public static final int toolbar_background = 2131362309;

  public static final int toolbar_search_view = 2131362310;

  public static final int toolbar_text = 2131362311;

  public static final int top = 2131362312;

  public static final int topLeft = 2131362313;

  public static final int topPanel = 2131362314;

  public static final int topRight = 2131362315;

  public static final int touch_outside = 2131362316;

  public static final int transitionToEnd = 2131362317;

  public static final int transitionToStart = 2131362318;

  public static final int transition_current_scene = 2131362319;

  public static final int transition_layout_save = 2131362320;

  public static final int transition_position = 2131362321;

  public static final int transition_scene_layoutid_cache = 2131362322;

  public static final int transition_transform = 2131362323;

  public static final int translation_x = 2131362324;

  public static final int translation_y = 2131362325;

  public static final int translation_z = 2131362326;

  public static final int triangle = 2131362327;

  public static final int unchecked = 2131362328;

  public static final int undo_button = 2131362329;

  public static final int undo_button_touch_target = 2131362330;

  public static final int uniform = 2131362331;

  public static final int unlabeled = 2131362332;

  public static final int up = 2131362333;

  public static final int usage_counter = 2131362334;

  /**
   * The prefix "usa" sorts before "use", and upper-case 'L' sorts before '_'. So usage_counter,
   * useLogo and use_metric_button hold 2131362334, 2131362335 and 2131362336.
   */
  public static final int useLogo = 2131362335;

  public static final int use_metric_button = 2131362336;

  public static final int view = 2131362337;

  public static final int view_offset_helper = 2131362338;

  public static final int visible = 2131362339;

  public static final int visible_removing_fragment_view_tag = 2131362340;

  /**
   * Has no initializer here, so it is a blank final and not a compile-time constant. Readers in
   * other classes fetch it at run time instead of having a copy compiled in. Such a read starts
   * this class's initialization, which reads of the literal fields do not. The field also cannot
   * be used as a switch case label. Its value comes from the static initializer below.
   */
  public static final int weather_icon;

  /**
   * Takes 2131362342, one more than the value given to weather_icon in the static initializer. So
   * the run has no gap even though the field above it has no literal.
   */
  public static final int weather_temperature = 2131362342;

  public static final int wide = 2131362343;

  public static final int widget_replace_clock_tutorial_image_view = 2131362344;

  public static final int withText = 2131362345;

  public static final int withinBounds = 2131362346;

  public static final int wrap = 2131362347;

  public static final int wrap_content = 2131362348;

  public static final int x = 2131362349;

  public static final int y = 2131362350;

  public static final int z = 2131362351;

  /**
   * Closes the run at 2131362352, which is 560 more than the starting value 2131361792, for 561
   * distinct values in all. It is well below the int maximum of 2147483647, so the run leaves room
   * to continue upward without overflow.
   */
  public static final int zero_corner_chip = 2131362352;

  static {
    // Runs once, when the class is initialized, and is the only assignment to weather_icon; a
    // blank final must be assigned exactly once before initialization completes. The value
    // 2131362341 is position 549 in the run, which matches weather_icon's place between
    // visible_removing_fragment_view_tag at 2131362340 and weather_temperature at 2131362342.
    weather_icon = 2131362341;
  }

}
