package com.elvaren.android.imageindicator;

public final class R {
    public static final class id
    {
        public static final int image_indicater_layout = 0x7f0c01f6;
        public static final int left_button = 0x7f0c01f4;
        public static final int right_button = 0x7f0c01f5;
        public static final int view_pager = 0x7f0c01f3;
    }
    public static final class layout
    {
        public static final int image_indicator_layout = 0x7f040070;
    }
    public static final class drawable
    {
        public static final int image_indicator_arrow_left = 0x7f0200a3;
        public static final int image_indicator_arrow_left_focus = 0x7f0200a4;
        public static final int image_indicator_arrow_left_selector = 0x7f0200a5;
        public static final int image_indicator_arrow_right = 0x7f0200a6;
        public static final int image_indicator_arrow_right_focus = 0x7f0200a7;
        public static final int image_indicator_arrow_right_selector = 0x7f0200a8;
        public static final int image_indicator_dot = 0x7f0200a9;
        public static final int image_indicator_dot_focus = 0x7f0200aa;
    }
}
