/*
 * Declares a flat table of named int identifiers, one public static final field per name. Names
 * run in ASCII order, uppercase before lowercase, and values rise strictly from top to bottom, so
 * no two names share a value. Most fields are compile-time constants, which other classes copy
 * into their own code when compiled. The five fields assigned in the static block are read from
 * this class at run time instead. Changing any other value therefore has no effect on a class that
 * uses it until that class is recompiled.
 */
package app.purchase;

/**
 * Declared final and holds only static fields, so callers reach the constants through the class
 * name and need no instance.
 */
public final class ViewIds2 {
    /**
     * The four uppercase names come first because ASCII uppercase letters sort before lowercase
     * ones. Values skip 2131361799 between NO_DEBUG and SHOW_ALL, so the numbering has gaps and a
     * value cannot be worked out from its neighbour's.
     */
    public static final int NO_DEBUG = 2131361798;
    public static final int SHOW_ALL = 2131361800;
    public static final int SHOW_PATH = 2131361801;
    public static final int SHOW_PROGRESS = 2131361802;
    public static final int accelerate = 2131361806;
    public static final int accessibility_action_clickable_span = 2131361807;
    /**
     * The 32 names with suffixes 0 to 31 sort as text, so _10 through _19 come right after _1, and
     * _2 follows them. Values still climb by one per line, from 2131361808 to 2131361839. That
     * gives _2 the value 2131361820, not 2131361810.
     */
    public static final int accessibility_custom_action_0 = 2131361808;
    public static final int accessibility_custom_action_1 = 2131361809;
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
     * Within the action_ prefix the underscore sorts before letters, so action_bar precedes
     * actions. Values run without a break from 2131361841 to 2131361856 across these sixteen
     * names, then jump to 2131361861 at action_text.
     */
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
    public static final int action_text = 2131361861;
    public static final int actions = 2131361862;
    public static final int activity_chooser_view_content = 2131361863;
    public static final int add = 2131361864;
    public static final int alertTitle = 2131361868;
    public static final int aligned = 2131361869;
    public static final int animateToEnd = 2131361873;
    public static final int animateToStart = 2131361874;
    public static final int asConfigured = 2131361878;
    public static final int async = 2131361879;
    public static final int autoComplete = 2131361882;
    public static final int autoCompleteToEnd = 2131361883;
    public static final int autoCompleteToStart = 2131361884;
    public static final int baseline = 2131361890;
    public static final int blocking = 2131361895;
    public static final int bottom = 2131361896;
    public static final int bounce = 2131361900;
    public static final int buttonPanel = 2131361906;
    public static final int center = 2131361916;
    public static final int chain = 2131361919;
    public static final int checkbox = 2131361921;
    public static final int checked = 2131361922;
    public static final int chronometer = 2131361928;
    public static final int content = 2131361938;
    public static final int contentPanel = 2131361939;
    public static final int cos = 2131361943;
    public static final int custom = 2131361944;
    public static final int customPanel = 2131361945;
    public static final int decelerate = 2131361951;
    public static final int decelerateAndComplete = 2131361952;
    public static final int decor_content_parent = 2131361953;
    public static final int default_activity_button = 2131361954;
    public static final int deltaRelative = 2131361956;
    public static final int dialog_button = 2131361963;
    /**
     * The six drag names hold the consecutive values 2131361972 to 2131361977 in name order, from
     * dragDown to dragUp.
     */
    public static final int dragDown = 2131361972;
    public static final int dragEnd = 2131361973;
    public static final int dragLeft = 2131361974;
    public static final int dragRight = 2131361975;
    public static final int dragStart = 2131361976;
    public static final int dragUp = 2131361977;
    public static final int easeIn = 2131361979;
    public static final int easeInOut = 2131361980;
    public static final int easeOut = 2131361981;
    public static final int edit_query = 2131361982;
    public static final int end = 2131361986;
    public static final int expand_activities_button = 2131361994;
    public static final int expanded_menu = 2131361997;
    public static final int flip = 2131362005;
    public static final int forever = 2131362009;
    public static final int gone = 2131362013;
    public static final int group_divider = 2131362016;
    public static final int home = 2131362028;
    public static final int honorRequest = 2131362030;
    public static final int icon = 2131362034;
    public static final int icon_group = 2131362036;
    public static final int ignore = 2131362046;
    public static final int ignoreRequest = 2131362047;
    public static final int image = 2131362048;
    public static final int info = 2131362050;
    public static final int invisible = 2131362053;
    public static final int italic = 2131362054;
    public static final int item_touch_helper_previous_elevation = 2131362055;
    public static final int jumpToEnd = 2131362056;
    public static final int jumpToStart = 2131362057;
    public static final int layout = 2131362062;
    public static final int left = 2131362063;
    /**
     * line1 and line3 take the adjacent values 2131362066 and 2131362067, so a name's numeric
     * suffix says nothing about its value.
     */
    public static final int line1 = 2131362066;
    public static final int line3 = 2131362067;
    public static final int linear = 2131362068;
    public static final int listMode = 2131362071;
    public static final int list_item = 2131362072;
    /**
     * Declared without a value and assigned in the static block. It still lands at 2131362077,
     * between list_item at 2131362072 and map_bottom_barrier at 2131362078, so the ascending order
     * holds.
     */
    public static final int map_badge;
    public static final int map_bottom_barrier = 2131362078;
    public static final int map_btn_checked = 2131362079;
    public static final int map_btn_unchecked = 2131362080;
    /**
     * Also assigned in the static block, to 2131362081, which sits between map_btn_unchecked at
     * 2131362080 and map_image at 2131362082.
     */
    public static final int map_icon_frame;
    public static final int map_image = 2131362082;
    public static final int map_image_scrim = 2131362083;
    /**
     * map_selector and map_widget_frame are likewise blank finals. They receive 2131362084 and
     * 2131362085, continuing the run from map_image_scrim at 2131362083.
     */
    public static final int map_selector;
    public static final int map_widget_frame;
    public static final int message = 2131362088;
    public static final int middle = 2131362089;
    public static final int motion_base = 2131362097;
    public static final int multiply = 2131362121;
    public static final int none = 2131362126;
    public static final int normal = 2131362127;
    public static final int notification_background = 2131362128;
    public static final int notification_main_column = 2131362129;
    public static final int notification_main_column_container = 2131362130;
    public static final int off = 2131362131;
    public static final int on = 2131362132;
    public static final int packed = 2131362135;
    public static final int parent = 2131362137;
    public static final int parentPanel = 2131362138;
    public static final int parentRelative = 2131362139;
    public static final int path = 2131362142;
    public static final int pathRelative = 2131362143;
    public static final int percent = 2131362145;
    public static final int position = 2131362147;
    public static final int postLayout = 2131362148;
    public static final int progress_circular = 2131362156;
    public static final int progress_horizontal = 2131362157;
    /**
     * Blank final set to 2131362158 in the static block, directly after progress_horizontal at
     * 2131362157 and before radio at 2131362164.
     */
    public static final int progress_text;
    public static final int radio = 2131362164;
    public static final int rectangles = 2131362166;
    public static final int reverseSawtooth = 2131362180;
    public static final int right = 2131362181;
    public static final int right_icon = 2131362182;
    public static final int right_side = 2131362183;
    public static final int sawtooth = 2131362193;
    public static final int screen = 2131362197;
    public static final int scrollIndicatorDown = 2131362203;
    public static final int scrollIndicatorUp = 2131362204;
    public static final int scrollView = 2131362205;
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
    public static final int select_dialog_listview = 2131362223;
    public static final int shortcut = 2131362225;
    public static final int sin = 2131362229;
    /**
     * Names from spacer through stop hold sixteen consecutive values, 2131362240 to 2131362255.
     */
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
    public static final int submenuarrow = 2131362263;
    public static final int submit_area = 2131362264;
    public static final int tabMode = 2131362269;
    /**
     * The tag_ names run from 2131362270 to 2131362273, skip 2131362274, and resume at 2131362275
     * with tag_screen_reader_focusable.
     */
    public static final int tag_accessibility_actions = 2131362270;
    public static final int tag_accessibility_clickable_spans = 2131362271;
    public static final int tag_accessibility_heading = 2131362272;
    public static final int tag_accessibility_pane_title = 2131362273;
    public static final int tag_screen_reader_focusable = 2131362275;
    public static final int tag_transition_group = 2131362276;
    public static final int tag_unhandled_key_event_manager = 2131362277;
    public static final int tag_unhandled_key_listeners = 2131362278;
    /**
     * text and text2 sort before textSpacerNoButtons because the shorter name is a prefix of the
     * longer one, and digits sort before uppercase letters.
     */
    public static final int text = 2131362285;
    public static final int text2 = 2131362286;
    public static final int textSpacerNoButtons = 2131362289;
    public static final int textSpacerNoTitle = 2131362290;
    public static final int time = 2131362300;
    public static final int title = 2131362304;
    public static final int titleDividerNoCustom = 2131362305;
    public static final int title_template = 2131362306;
    public static final int top = 2131362312;
    public static final int topPanel = 2131362314;
    public static final int triangle = 2131362327;
    public static final int unchecked = 2131362328;
    public static final int uniform = 2131362331;
    public static final int up = 2131362333;
    public static final int visible = 2131362339;
    public static final int wrap = 2131362347;
    /**
     * This last field holds the highest value, 2131362348. An added name has to fit both the ASCII
     * name order and the rising values for the table's ordering to stay intact.
     */
    public static final int wrap_content = 2131362348;

    static {
        // Java requires each blank final static field to be assigned exactly once during class
        // initialisation, so dropping any of these five assignments stops compilation. Values set
        // here are not constant expressions. Other classes therefore read them at run time instead
        // of copying them, and a switch cannot use them as case labels.
        map_badge = 2131362077;
        map_icon_frame = 2131362081;
        map_selector = 2131362084;
        map_widget_frame = 2131362085;
        progress_text = 2131362158;
    }
}
