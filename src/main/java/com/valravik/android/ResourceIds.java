/*
 * Groups fixed int constants under nested holder classes for views, layouts and strings, so other
 * code can refer to each value by a member name. Every member is a public static final int with a
 * literal value, so the compiler inlines it into the code that reads it. Changing a value
 * therefore has no effect on already-compiled callers until they are rebuilt.
 */
package com.valravik.android;

/**
 * Final and with only nested classes, so it serves purely as a namespace; it holds no state and no
 * methods.
 */
public final class ResourceIds {
    /**
     * Constants named after view elements; the members mix "final static" and "static final"
     * ordering, which mean the same thing in Java.
     */
    public final static class ViewIds {
        public final static int action0=2131296270;
        public final static int action_container=2131296278;
        public final static int action_divider=2131296280;
        public final static int action_image=2131296281;
        public final static int action_text=2131296288;
        public final static int actions=2131296291;
        public final static int adjust_height=2131296299;
        public final static int adjust_width=2131296300;
        public final static int firstButton=2131296623;
        public final static int icon=2131296713;
        public final static int secondButton=2131297223;
        public final static int status_bar_latest_event_content=2131297290;
        public final static int text=2131297328;
        public final static int text2=2131297330;
        public final static int thirdButton=2131297368;
        public final static int time=2131297370;
        public final static int title=2131297376;
        /**
         * The members from here on use the other modifier order but are the same kind of
         * compile-time constant as those above.
         */
        public static final int bottom_bar_container_0 = 2131296352;
        public static final int notification_background = 2131296946;
        public static final int notification_main_column = 2131296947;
        public static final int notification_main_column_container = 2131296948;
        public static final int right_icon = 2131297160;
        public static final int right_side = 2131297161;
        public static final int chronometer=2131296413;
        public static final int end_padder=2131296584;
        public static final int media_actions=2131296885;
        public static final int async=2131296313;
        public static final int auto=2131296318;
        public static final int blocking=2131296350;
        public static final int dark=2131296476;
        public static final int forever=2131296628;
        public static final int info=2131296777;
        public static final int italic=2131296781;
        public static final int light=2131296800;
        public static final int line1=2131296801;
        public static final int line3=2131296802;
        public static final int none=2131296941;
        public static final int normal=2131296942;
        public static final int standard=2131297284;
        public static final int wide=2131297441;
        public static final int cancel_action=2131296393;
        public static final int icon_group=2131296714;
        /**
         * Each name here is a separate constant with its own value, so renaming a member breaks
         * callers at compile time rather than at run time.
         */
        public final static int topImageview=2131297384;
        public final static int mainImage=2131296876;
        public final static int headerTextview=2131296707;
        public final static int headerTextview1=2131296708;
        public final static int msgTextview=2131296907;
        public final static int btn_container=2131296367;
        public final static int btn_next=2131296370;
        public final static int btn_previous=2131296371;
        public final static int counter_textview=2131296447;
        public final static int icon_only=2131296715;
        public final static int in_app_image_download_progress=2131296753;
        public final static int in_app_outer_space=2131296754;
        public final static int in_app_scroll_view=2131296755;

    }
    /**
     * Constants named after layouts, kept apart from the view ids so a layout value cannot be
     * mixed up with a view value by member name.
     */
    public final static class LayoutIds {
        public final static int bottom_bar_layout=2131427379;
        public final static int fragment_in_app_notification_layout=2131427470;

        /**
         * Members in this run are grouped by their shared name prefix, not by kind, so a new entry
         * can go in any position without affecting the others.
         */
        public final static int notification_action=2131427557;
        public final static int notification_action_tombstone=2131427558;
        public static final int notification_media_action = 2131427559;
        public static final int notification_media_cancel_action = 2131427560;
        public static final int notification_template_big_media = 2131427561;
        public static final int notification_template_big_media_custom = 2131427562;
        public static final int notification_template_big_media_narrow = 2131427563;
        public static final int notification_template_big_media_narrow_custom = 2131427564;
        public static final int notification_template_custom_big = 2131427565;
        public static final int notification_template_icon_group = 2131427566;
        public static final int notification_template_lines_media = 2131427567;
        public static final int notification_template_media = 2131427568;
        public static final int notification_template_media_custom = 2131427569;
        public static final int notification_template_part_chronometer = 2131427570;
        public static final int notification_template_part_time = 2131427571;
    }


    /**
     * Constants named after text entries, with related names kept next to each other in small
     * groups separated by blank lines.
     */
    public final static class StringIds {
        /**
         * Values in this group rise with the member order, and each member holds a distinct value.
         */
        public static final int common_google_play_services_enable_button = 2131558691;
        public static final int common_google_play_services_enable_text = 2131558692;
        public static final int common_google_play_services_enable_title = 2131558693;
        public static final int common_google_play_services_install_button = 2131558694;
        public static final int common_google_play_services_install_text = 2131558695;
        public static final int common_google_play_services_install_title = 2131558696;
        public static final int common_google_play_services_notification_channel_name = 2131558697;
        public static final int common_google_play_services_notification_ticker = 2131558698;
        public static final int common_google_play_services_unknown_issue = 2131558699;
        public static final int common_google_play_services_unsupported_text = 2131558700;
        public static final int common_google_play_services_update_button = 2131558701;
        public static final int common_google_play_services_update_text = 2131558702;
        public static final int common_google_play_services_update_title = 2131558703;
        public static final int common_google_play_services_updating_text = 2131558704;
        public static final int common_google_play_services_wear_update_text = 2131558705;
        public static final int common_open_on_phone = 2131558710;

        public static final int fcm_fallback_notification_channel_label = 2131558823;

        public final static int status_bar_notification_info_overflow=2131560048;

        public static final int common_signin_button_text = 2131558716;
        public static final int common_signin_button_text_long = 2131558717;

        /**
         * The leading and trailing underscores are part of these member names, so callers must
         * spell them exactly as declared.
         */
        public final static int _inappmessages=2131558401;
        public final static int _of_=2131558402;
        public final static int showing_=2131560015;

        public final static int tab_previous=2131560053;
        public final static int tab_new=2131560052;

        /**
         * A run of seven members whose values rise by one in declaration order.
         */
        public final static int s1=2131559649;
        public final static int s2=2131559650;
        public final static int s3=2131559651;
        public final static int s4=2131559652;
        public final static int s5=2131559653;
        public final static int s6=2131559654;
        public final static int s7=2131559655;
    }
}
