package androidx.asynclayoutinflater;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968630;
        public static int font = 2130969174;
        public static int fontProviderAuthority = 2130969176;
        public static int fontProviderCerts = 2130969177;
        public static int fontProviderFetchStrategy = 2130969179;
        public static int fontProviderFetchTimeout = 2130969180;
        public static int fontProviderPackage = 2130969181;
        public static int fontProviderQuery = 2130969182;
        public static int fontStyle = 2130969184;
        public static int fontVariationSettings = 2130969185;
        public static int fontWeight = 2130969186;
        public static int ttcIndex = 2130970021;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131100583;
        public static int notification_icon_bg_color = 2131100584;
        public static int ripple_material_light = 2131100596;
        public static int secondary_text_default_material_light = 2131100598;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165270;
        public static int compat_button_inset_vertical_material = 2131165271;
        public static int compat_button_padding_horizontal_material = 2131165272;
        public static int compat_button_padding_vertical_material = 2131165273;
        public static int compat_control_corner_material = 2131165274;
        public static int compat_notification_large_icon_max_height = 2131165275;
        public static int compat_notification_large_icon_max_width = 2131165276;
        public static int notification_action_icon_size = 2131166193;
        public static int notification_action_text_size = 2131166194;
        public static int notification_big_circle_margin = 2131166195;
        public static int notification_content_margin_start = 2131166196;
        public static int notification_large_icon_height = 2131166197;
        public static int notification_large_icon_width = 2131166198;
        public static int notification_main_column_padding_top = 2131166199;
        public static int notification_media_narrow_margin = 2131166200;
        public static int notification_right_icon_size = 2131166201;
        public static int notification_right_side_padding_top = 2131166202;
        public static int notification_small_icon_background_padding = 2131166203;
        public static int notification_small_icon_size_as_large = 2131166204;
        public static int notification_subtext_size = 2131166205;
        public static int notification_top_pad = 2131166206;
        public static int notification_top_pad_large_text = 2131166207;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131231138;
        public static int notification_bg = 2131231139;
        public static int notification_bg_low = 2131231140;
        public static int notification_bg_low_normal = 2131231141;
        public static int notification_bg_low_pressed = 2131231142;
        public static int notification_bg_normal = 2131231143;
        public static int notification_bg_normal_pressed = 2131231144;
        public static int notification_icon_background = 2131231145;
        public static int notification_template_icon_bg = 2131231147;
        public static int notification_template_icon_low_bg = 2131231148;
        public static int notification_tile_bg = 2131231149;
        public static int notify_panel_notification_icon_bg = 2131231150;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131296315;
        public static int action_divider = 2131296317;
        public static int action_image = 2131296318;
        public static int action_text = 2131296324;
        public static int actions = 2131296325;
        public static int async = 2131296350;
        public static int blocking = 2131296365;
        public static int chronometer = 2131296445;
        public static int forever = 2131296565;
        public static int icon = 2131296598;
        public static int icon_group = 2131296600;
        public static int info = 2131296612;
        public static int italic = 2131296617;
        public static int line1 = 2131296631;
        public static int line3 = 2131296632;
        public static int normal = 2131296727;
        public static int notification_background = 2131296729;
        public static int notification_main_column = 2131296730;
        public static int notification_main_column_container = 2131296731;
        public static int right_icon = 2131296812;
        public static int right_side = 2131296813;
        public static int tag_transition_group = 2131296916;
        public static int tag_unhandled_key_event_manager = 2131296917;
        public static int tag_unhandled_key_listeners = 2131296918;
        public static int text = 2131296921;
        public static int text2 = 2131296924;
        public static int time = 2131296959;
        public static int title = 2131296960;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361865;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131493065;
        public static int notification_action_tombstone = 2131493066;
        public static int notification_template_custom_big = 2131493073;
        public static int notification_template_icon_group = 2131493074;
        public static int notification_template_part_chronometer = 2131493078;
        public static int notification_template_part_time = 2131493079;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131886296;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131952152;
        public static int TextAppearance_Compat_Notification_Info = 2131952153;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952155;
        public static int TextAppearance_Compat_Notification_Time = 2131952158;
        public static int TextAppearance_Compat_Notification_Title = 2131952160;
        public static int Widget_Compat_NotificationActionContainer = 2131952559;
        public static int Widget_Compat_NotificationActionText = 2131952560;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968630, 2130969298};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969174, 2130969184, 2130969185, 2130969186, 2130970021};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
