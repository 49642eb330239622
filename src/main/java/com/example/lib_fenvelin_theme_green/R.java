package com.example.lib_fenvelin_theme_green;

public final class R {
    public static final class style {
        public static final int _FenvelinGreenTheme = 0x7f0d017a;
        public static final int _FenvelinGreenTheme_NoActionBar = 0x7f0d017b;
        public static final int AutoCompleteTextViewFenvelinGreenTheme = 0x7f0d009d;
        public static final int ButtonFenvelinGreenTheme = 0x7f0d00ce;
        public static final int FenvelinGreenTheme = 0x7f0d00d1;
        public static final int FenvelinGreenTheme_NoActionBar = 0x7f0d00d2;
        public static final int ImageButtonFenvelinGreenTheme = 0x7f0d00d3;
        public static final int ProgressBarFenvelinGreenTheme = 0x7f0d00d5;
        public static final int RatingBarBigFenvelinGreenTheme = 0x7f0d00d6;
        public static final int RatingBarFenvelinGreenTheme = 0x7f0d00d7;
        public static final int RatingBarSmallFenvelinGreenTheme = 0x7f0d00d8;
        public static final int SeekBarFenvelinGreenTheme = 0x7f0d00d9;
        public static final int SpinnerFenvelinGreenTheme = 0x7f0d00df;
        public static final int TabFenvelinGreenTheme = 0x7f0d00e0;
        public static final int TabTextFenvelinGreenTheme = 0x7f0d00e1;
        public static final int ToggleFenvelinGreenTheme = 0x7f0d0131;
    }
    public static final class drawable {
        public static final int geolivesgreentheme_activated_background_holo_light = 0x7f0200e0;
        public static final int geolivesgreentheme_btn_check_holo_light = 0x7f0200e1;
        public static final int geolivesgreentheme_btn_check_off_disabled_focused_holo_light = 0x7f0200e2;
        public static final int geolivesgreentheme_btn_check_off_disabled_holo_light = 0x7f0200e3;
        public static final int geolivesgreentheme_btn_check_off_focused_holo_light = 0x7f0200e4;
        public static final int geolivesgreentheme_btn_check_off_holo_light = 0x7f0200e5;
        public static final int geolivesgreentheme_btn_check_off_pressed_holo_light = 0x7f0200e6;
        public static final int geolivesgreentheme_btn_check_on_disabled_focused_holo_light = 0x7f0200e7;
        public static final int geolivesgreentheme_btn_check_on_disabled_holo_light = 0x7f0200e8;
        public static final int geolivesgreentheme_btn_check_on_focused_holo_light = 0x7f0200e9;
        public static final int geolivesgreentheme_btn_check_on_holo_light = 0x7f0200ea;
        public static final int geolivesgreentheme_btn_check_on_pressed_holo_light = 0x7f0200eb;
        public static final int geolivesgreentheme_btn_default_disabled_focused_holo_light = 0x7f0200ec;
        public static final int geolivesgreentheme_btn_default_disabled_holo_light = 0x7f0200ed;
        public static final int geolivesgreentheme_btn_default_focused_holo_light = 0x7f0200ee;
        public static final int geolivesgreentheme_btn_default_holo_light = 0x7f0200ef;
        public static final int geolivesgreentheme_btn_default_normal_holo_light = 0x7f0200f0;
        public static final int geolivesgreentheme_btn_default_pressed_holo_light = 0x7f0200f1;
        public static final int geolivesgreentheme_btn_radio_holo_light = 0x7f0200f2;
        public static final int geolivesgreentheme_btn_radio_off_disabled_focused_holo_light = 0x7f0200f3;
        public static final int geolivesgreentheme_btn_radio_off_disabled_holo_light = 0x7f0200f4;
        public static final int geolivesgreentheme_btn_radio_off_focused_holo_light = 0x7f0200f5;
        public static final int geolivesgreentheme_btn_radio_off_holo_light = 0x7f0200f6;
        public static final int geolivesgreentheme_btn_radio_off_pressed_holo_light = 0x7f0200f7;
        public static final int geolivesgreentheme_btn_radio_on_disabled_focused_holo_light = 0x7f0200f8;
        public static final int geolivesgreentheme_btn_radio_on_disabled_holo_light = 0x7f0200f9;
        public static final int geolivesgreentheme_btn_radio_on_focused_holo_light = 0x7f0200fa;
        public static final int geolivesgreentheme_btn_radio_on_holo_light = 0x7f0200fb;
        public static final int geolivesgreentheme_btn_radio_on_pressed_holo_light = 0x7f0200fc;
        public static final int geolivesgreentheme_btn_rating_star_off_focused_holo_light = 0x7f0200fd;
        public static final int geolivesgreentheme_btn_rating_star_off_normal_holo_light = 0x7f0200fe;
        public static final int geolivesgreentheme_btn_rating_star_off_pressed_holo_light = 0x7f0200ff;
        public static final int geolivesgreentheme_btn_rating_star_on_focused_holo_light = 0x7f020100;
        public static final int geolivesgreentheme_btn_rating_star_on_normal_holo_light = 0x7f020101;
        public static final int geolivesgreentheme_btn_rating_star_on_pressed_holo_light = 0x7f020102;
        public static final int geolivesgreentheme_btn_toggle_holo_light = 0x7f020103;
        public static final int geolivesgreentheme_btn_toggle_off_disabled_focused_holo_light = 0x7f020104;
        public static final int geolivesgreentheme_btn_toggle_off_disabled_holo_light = 0x7f020105;
        public static final int geolivesgreentheme_btn_toggle_off_focused_holo_light = 0x7f020106;
        public static final int geolivesgreentheme_btn_toggle_off_normal_holo_light = 0x7f020107;
        public static final int geolivesgreentheme_btn_toggle_off_pressed_holo_light = 0x7f020108;
        public static final int geolivesgreentheme_btn_toggle_on_disabled_focused_holo_light = 0x7f020109;
        public static final int geolivesgreentheme_btn_toggle_on_disabled_holo_light = 0x7f02010a;
        public static final int geolivesgreentheme_btn_toggle_on_focused_holo_light = 0x7f02010b;
        public static final int geolivesgreentheme_btn_toggle_on_normal_holo_light = 0x7f02010c;
        public static final int geolivesgreentheme_btn_toggle_on_pressed_holo_light = 0x7f02010d;
        /** Background drawable for edit text boxes. */
        public static final int geolivesgreentheme_edit_text_holo_light = 0x7f02010e;
        /** Thumb drawable for a fast scroller. */
        public static final int geolivesgreentheme_fastscroll_thumb_default_holo = 0x7f02010f;
        public static final int geolivesgreentheme_fastscroll_thumb_holo = 0x7f020110;
        public static final int geolivesgreentheme_fastscroll_thumb_pressed_holo = 0x7f020111;
        public static final int geolivesgreentheme_ic_navigation_drawer = 0x7f020112;
        public static final int geolivesgreentheme_item_background_holo_light = 0x7f020113;
        public static final int geolivesgreentheme_list_activated_holo = 0x7f020114;
        public static final int geolivesgreentheme_list_focused_holo = 0x7f020115;
        public static final int geolivesgreentheme_list_longpressed_holo = 0x7f020116;
        public static final int geolivesgreentheme_list_pressed_holo_light = 0x7f020117;
        public static final int geolivesgreentheme_list_selector_background_transition_holo_light = 0x7f020118;
        public static final int geolivesgreentheme_list_selector_disabled_holo_light = 0x7f020119;
        public static final int geolivesgreentheme_list_selector_holo_light = 0x7f02011a;
        public static final int geolivesgreentheme_progress_bg_holo_light = 0x7f02011b;
        public static final int geolivesgreentheme_progress_horizontal_holo_light = 0x7f02011c;
        public static final int geolivesgreentheme_progress_indeterminate_horizontal_holo_light = 0x7f02011d;
        public static final int geolivesgreentheme_progress_primary_holo_light = 0x7f02011e;
        public static final int geolivesgreentheme_progress_secondary_holo_light = 0x7f02011f;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo1 = 0x7f020120;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo2 = 0x7f020121;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo3 = 0x7f020122;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo4 = 0x7f020123;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo5 = 0x7f020124;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo6 = 0x7f020125;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo7 = 0x7f020126;
        public static final int geolivesgreentheme_progressbar_indeterminate_holo8 = 0x7f020127;
        public static final int geolivesgreentheme_rate_star_big_half_holo_light = 0x7f020128;
        public static final int geolivesgreentheme_rate_star_big_off_holo_light = 0x7f020129;
        public static final int geolivesgreentheme_rate_star_big_on_holo_light = 0x7f02012a;
        public static final int geolivesgreentheme_rate_star_small_half_holo_light = 0x7f02012b;
        public static final int geolivesgreentheme_rate_star_small_off_holo_light = 0x7f02012c;
        public static final int geolivesgreentheme_rate_star_small_on_holo_light = 0x7f02012d;
        public static final int geolivesgreentheme_ratingbar_full_empty_holo_light = 0x7f02012e;
        public static final int geolivesgreentheme_ratingbar_full_filled_holo_light = 0x7f02012f;
        public static final int geolivesgreentheme_ratingbar_full_holo_light = 0x7f020130;
        public static final int geolivesgreentheme_ratingbar_holo_light = 0x7f020131;
        public static final int geolivesgreentheme_ratingbar_small_holo_light = 0x7f020132;
        public static final int geolivesgreentheme_scrubber_control_disabled_holo = 0x7f020133;
        public static final int geolivesgreentheme_scrubber_control_focused_holo = 0x7f020134;
        public static final int geolivesgreentheme_scrubber_control_normal_holo = 0x7f020135;
        public static final int geolivesgreentheme_scrubber_control_pressed_holo = 0x7f020136;
        public static final int geolivesgreentheme_scrubber_control_selector_holo_light = 0x7f020137;
        public static final int geolivesgreentheme_scrubber_primary_holo = 0x7f020138;
        public static final int geolivesgreentheme_scrubber_progress_horizontal_holo_light = 0x7f020139;
        public static final int geolivesgreentheme_scrubber_secondary_holo = 0x7f02013a;
        public static final int geolivesgreentheme_scrubber_track_holo_light = 0x7f02013b;
        public static final int geolivesgreentheme_spinner_background_holo_light = 0x7f02013c;
        public static final int geolivesgreentheme_spinner_default_holo_light = 0x7f02013d;
        public static final int geolivesgreentheme_spinner_disabled_holo_light = 0x7f02013e;
        public static final int geolivesgreentheme_spinner_focused_holo_light = 0x7f02013f;
        public static final int geolivesgreentheme_spinner_pressed_holo_light = 0x7f020140;
        public static final int geolivesgreentheme_switch_bg_disabled_holo_light = 0x7f020141;
        public static final int geolivesgreentheme_switch_bg_focused_holo_light = 0x7f020142;
        public static final int geolivesgreentheme_switch_bg_holo_light = 0x7f020143;
        public static final int geolivesgreentheme_switch_inner_holo_light = 0x7f020144;
        public static final int geolivesgreentheme_switch_thumb_activated_holo_light = 0x7f020145;
        public static final int geolivesgreentheme_switch_thumb_disabled_holo_light = 0x7f020146;
        public static final int geolivesgreentheme_switch_thumb_holo_light = 0x7f020147;
        public static final int geolivesgreentheme_switch_thumb_pressed_holo_light = 0x7f020148;
        public static final int geolivesgreentheme_switch_track_holo_light = 0x7f020149;
        public static final int geolivesgreentheme_tab_indicator_holo = 0x7f02014a;
        public static final int geolivesgreentheme_tab_selected_focused_holo = 0x7f02014b;
        public static final int geolivesgreentheme_tab_selected_holo = 0x7f02014c;
        public static final int geolivesgreentheme_tab_selected_pressed_holo = 0x7f02014d;
        public static final int geolivesgreentheme_tab_unselected_focused_holo = 0x7f02014e;
        public static final int geolivesgreentheme_tab_unselected_holo = 0x7f02014f;
        public static final int geolivesgreentheme_tab_unselected_pressed_holo = 0x7f020150;
        public static final int geolivesgreentheme_text_select_handle_left = 0x7f020151;
        public static final int geolivesgreentheme_text_select_handle_middle = 0x7f020152;
        public static final int geolivesgreentheme_text_select_handle_right = 0x7f020153;
        public static final int geolivesgreentheme_textfield_activated_holo_light = 0x7f020154;
        public static final int geolivesgreentheme_textfield_default_holo_light = 0x7f020155;
        public static final int geolivesgreentheme_textfield_disabled_focused_holo_light = 0x7f020156;
        public static final int geolivesgreentheme_textfield_disabled_holo_light = 0x7f020157;
        public static final int geolivesgreentheme_textfield_focused_holo_light = 0x7f020158;
    }
    public static final class dimen {
        /** Default height for new tabs. */
        public static final int tab_host_default_height = 0x7f0b005e;
    }
    public static final class color {
        public static final int geolivesgreentheme_color = 0x7f0a003c;
    }
    public static final class layout {
    	/** Custom view for an individual tab in a TabWidget. */
    	public static final int geolivesgreentheme_tab_indicator_holo = 0x7f030032;
    }
}
