package com.example.bt232;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int listentries=0x7f060000;
        public static final int listvalues=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int rs232=0x7f020000;
    }
    public static final class id {
        public static final int my_layout=0x7f0a0000;
        public static final int text_messages=0x7f0a0001;
        public static final int pref=0x7f0a0002;
    }
    public static final class layout {
        public static final int activity_bt232=0x7f030000;
    }
    public static final class menu {
        public static final int activity_bt232=0x7f090000;
    }
    public static final class raw {
        public static final int beep7=0x7f050000;
        public static final int deskbell=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int menu_settings=0x7f070001;
        public static final int title_activity_bt232=0x7f070002;
        public static final int settings_label=0x7f070003;
        public static final int settings_title=0x7f070004;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
