/*
 * Holds named int constants in one nested class, StringIds, with no logic. All are static final
 * compile-time constants, so code that reads them keeps copies of the values and must be rebuilt
 * if one changes.
 */
package app.ble;

public final class ResourceIds {

    /**
     * Entries are declared in alphabetical order of name with strictly rising values, so every
     * value is distinct; a new entry has to keep values unique.
     */
    public static final class StringIds {
        /**
         * The abc_ entries take 31 consecutive values with no gaps, one per name in order.
         */
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_home_description_format = 2131755009;
        public static final int abc_action_bar_home_subtitle_description_format = 2131755010;
        public static final int abc_action_bar_up_description = 2131755011;
        public static final int abc_action_menu_overflow_description = 2131755012;
        public static final int abc_action_mode_done = 2131755013;
        public static final int abc_activity_chooser_view_see_all = 2131755014;
        public static final int abc_activitychooserview_choose_application = 2131755015;
        public static final int abc_capital_off = 2131755016;
        public static final int abc_capital_on = 2131755017;
        public static final int abc_font_family_body_1_material = 2131755018;
        public static final int abc_font_family_body_2_material = 2131755019;
        public static final int abc_font_family_button_material = 2131755020;
        public static final int abc_font_family_caption_material = 2131755021;
        public static final int abc_font_family_display_1_material = 2131755022;
        public static final int abc_font_family_display_2_material = 2131755023;
        public static final int abc_font_family_display_3_material = 2131755024;
        public static final int abc_font_family_display_4_material = 2131755025;
        public static final int abc_font_family_headline_material = 2131755026;
        public static final int abc_font_family_menu_material = 2131755027;
        public static final int abc_font_family_subhead_material = 2131755028;
        public static final int abc_font_family_title_material = 2131755029;
        public static final int abc_search_hint = 2131755030;
        public static final int abc_searchview_description_clear = 2131755031;
        public static final int abc_searchview_description_query = 2131755032;
        public static final int abc_searchview_description_search = 2131755033;
        public static final int abc_searchview_description_submit = 2131755034;
        public static final int abc_searchview_description_voice = 2131755035;
        public static final int abc_shareactionprovider_share_with = 2131755036;
        public static final int abc_shareactionprovider_share_with_application = 2131755037;
        public static final int abc_toolbar_collapse_description = 2131755038;
        /**
         * Values from here on leave gaps between neighbours; for example bluetooth_not_available
         * is 29 above app_name.
         */
        public static final int app_name = 2131755071;
        public static final int bluetooth_not_available = 2131755100;
        public static final int device_incompatible = 2131755132;
        public static final int device_not_compatible = 2131755133;
        public static final int error_bluetooth_not_supported = 2131755136;
        public static final int failed_to_get_bluetooth = 2131755137;
        public static final int no_le = 2131755188;
        public static final int search_menu_title = 2131755203;
        public static final int status_bar_notification_info_overflow = 2131755218;
    }
}
