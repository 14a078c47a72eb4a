package com.sonyericsson.android.ambienttime;

public final class R {
    public static final class attr {
    }

    public static final class drawable {
        public static final int ambienttime_lite_splash = 0x7f020000;
        public static final int clock_colon = 0x7f020001;
        public static final int clock_meridiem_am = 0x7f020002;
        public static final int clock_meridiem_pm = 0x7f020003;
        public static final int clock_num_0 = 0x7f020004;
        public static final int clock_num_1 = 0x7f020005;
        public static final int clock_num_2 = 0x7f020006;
        public static final int clock_num_3 = 0x7f020007;
        public static final int clock_num_4 = 0x7f020008;
        public static final int clock_num_5 = 0x7f020009;
        public static final int clock_num_6 = 0x7f02000a;
        public static final int clock_num_7 = 0x7f02000b;
        public static final int clock_num_8 = 0x7f02000c;
        public static final int clock_num_9 = 0x7f02000d;
        public static final int date_day_0 = 0x7f02000e;
        public static final int date_day_1 = 0x7f02000f;
        public static final int date_day_2 = 0x7f020010;
        public static final int date_day_3 = 0x7f020011;
        public static final int date_day_4 = 0x7f020012;
        public static final int date_day_5 = 0x7f020013;
        public static final int date_day_6 = 0x7f020014;
        public static final int date_month_01 = 0x7f020015;
        public static final int date_month_02 = 0x7f020016;
        public static final int date_month_03 = 0x7f020017;
        public static final int date_month_04 = 0x7f020018;
        public static final int date_month_05 = 0x7f020019;
        public static final int date_month_06 = 0x7f02001a;
        public static final int date_month_07 = 0x7f02001b;
        public static final int date_month_08 = 0x7f02001c;
        public static final int date_month_09 = 0x7f02001d;
        public static final int date_month_10 = 0x7f02001e;
        public static final int date_month_11 = 0x7f02001f;
        public static final int date_month_12 = 0x7f020020;
        public static final int date_num_0 = 0x7f020021;
        public static final int date_num_1 = 0x7f020022;
        public static final int date_num_2 = 0x7f020023;
        public static final int date_num_3 = 0x7f020024;
        public static final int date_num_4 = 0x7f020025;
        public static final int date_num_5 = 0x7f020026;
        public static final int date_num_6 = 0x7f020027;
        public static final int date_num_7 = 0x7f020028;
        public static final int date_num_8 = 0x7f020029;
        public static final int date_num_9 = 0x7f02002a;
        public static final int date_year_num_0 = 0x7f02002b;
        public static final int date_year_num_1 = 0x7f02002c;
        public static final int date_year_num_2 = 0x7f02002d;
        public static final int date_year_num_3 = 0x7f02002e;
        public static final int date_year_num_4 = 0x7f02002f;
        public static final int date_year_num_5 = 0x7f020030;
        public static final int date_year_num_6 = 0x7f020031;
        public static final int date_year_num_7 = 0x7f020032;
        public static final int date_year_num_8 = 0x7f020033;
        public static final int date_year_num_9 = 0x7f020034;
        public static final int icon = 0x7f020035;
        public static final int object_light = 0x7f020036;
    }

    public static final class id {
        public static final int cancel_button = 0x7f050003;
        public static final int color_dialog = 0x7f050000;
        public static final int color_view = 0x7f050001;
        public static final int justrun_check = 0x7f050008;
        public static final int main_view = 0x7f050004;
        public static final int ok_button = 0x7f050002;
        public static final int preferred_dialog = 0x7f050005;
        public static final int radio_group = 0x7f050006;
        public static final int run_button = 0x7f050009;
        public static final int setdef_check = 0x7f050007;
    }

    public static final class layout {
        public static final int colordialog = 0x7f030000;
        public static final int main = 0x7f030001;
        public static final int preferreddialog = 0x7f030002;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int pererred_dialog_title = 0x7f040001;
        public static final int radio_text_clear_default = 0x7f040002;
        public static final int radio_text_just_run = 0x7f040003;
    }
}
