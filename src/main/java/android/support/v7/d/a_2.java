/*
 * Holds named int constants grouped in three nested classes, with only static final fields and no
 * logic. In c, each int[] array is paired with index constants named after it, Foo_bar being the
 * position of bar's entry in array Foo; the other two classes hold standalone values. All fields
 * are compile-time constants, so code that reads them keeps copies of the values and must be
 * rebuilt if a value changes.
 */
package android.support.v7.d;

public final class a_2 {

    /**
     * The arrays and their index constants have the same shape as the ColorStateListItem array and
     * indices that AppCompatColorStateListInflater passes to obtainAttributes and reads back from
     * the TypedArray.
     */
    public static final class c {
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * The RecyclerView indices are declared out of order, but each position 0 through 10 of
         * the 11-element RecyclerView array is named exactly once; for example
         * RecyclerView_spanCount = 9 selects the tenth entry.
         */
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_android_orientation = 0;
        /**
         * Each array's entries rise in value and must stay aligned with the index constants above:
         * inserting an entry shifts every later position, and FontFamily_fontProviderQuery = 5
         * names the sixth and last of six entries.
         */
        public static final int[] FontFamily = {2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725};
        public static final int[] FontFamilyFont = {2130968718, 2130968726, 2130968727};
        public static final int[] RecyclerView = {16842948, 16842993, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968755, 2130968814, 2130968829, 2130968835};
    }

    /**
     * Standalone values declared in alphabetical order of name with strictly rising values, so all
     * of them are distinct.
     */
    public static final class b_2 {
        public static final int action_container = 2131296271;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296276;
        public static final int action_text = 2131296288;
        public static final int actions = 2131296289;
        public static final int async = 2131296297;
        public static final int blocking = 2131296305;
        public static final int chronometer = 2131296319;
        public static final int forever = 2131296360;
        public static final int icon = 2131296365;
        public static final int icon_group = 2131296366;
        public static final int info = 2131296369;
        public static final int italic = 2131296380;
        public static final int item_touch_helper_previous_elevation = 2131296385;
        public static final int line1 = 2131296406;
        public static final int line3 = 2131296407;
        public static final int normal = 2131296427;
        public static final int notification_background = 2131296428;
        public static final int notification_main_column = 2131296429;
        public static final int notification_main_column_container = 2131296430;
        public static final int right_icon = 2131296440;
        public static final int right_side = 2131296441;
        public static final int text = 2131296491;
        public static final int text2 = 2131296492;
        public static final int time = 2131296499;
        public static final int title = 2131296501;
    }

    /**
     * Values are all distinct, but declaration order does not follow value order, as the last
     * three entries show.
     */
    public static final class a_3 {
        public static final int compat_button_inset_horizontal_material = 2131165269;
        public static final int compat_button_inset_vertical_material = 2131165270;
        public static final int compat_button_padding_horizontal_material = 2131165271;
        public static final int compat_button_padding_vertical_material = 2131165272;
        public static final int compat_control_corner_material = 2131165273;
        public static final int fastscroll_default_thickness = 2131165314;
        public static final int fastscroll_margin = 2131165315;
        public static final int fastscroll_minimum_range = 2131165316;
        public static final int notification_action_icon_size = 2131165332;
        public static final int notification_action_text_size = 2131165333;
        public static final int notification_big_circle_margin = 2131165334;
        public static final int notification_content_margin_start = 2131165335;
        public static final int notification_large_icon_height = 2131165336;
        public static final int notification_large_icon_width = 2131165337;
        public static final int notification_main_column_padding_top = 2131165338;
        public static final int notification_media_narrow_margin = 2131165339;
        public static final int notification_right_icon_size = 2131165340;
        public static final int notification_right_side_padding_top = 2131165341;
        public static final int notification_small_icon_background_padding = 2131165342;
        public static final int notification_small_icon_size_as_large = 2131165343;
        public static final int notification_subtext_size = 2131165344;
        public static final int notification_top_pad = 2131165345;
        public static final int notification_top_pad_large_text = 2131165346;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165324;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165326;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165325;
    }
}
