package com.jallanor.circlelibrary;

/** Auto-generated resource identifiers.
 */
public final class R {

	public static final class id {
		public static final int ad_rl = 0x7f0b00ef;
        public static final int adv_pager = 0x7f0b00f0;
        public static final int circles = 0x7f0b00f1;
        public static final int viewGroup2 = 0x7f0b00f2;
	}

    public static final class drawable {
        public static final int banner_dot_focus = 0x7f050055;
        public static final int banner_dot_normal = 0x7f050056;
	}

    public static final class string {
        public static final int app_name = 0x7f040000;
	}

    public static final class layout{
        public static final int ad_cycle_view = 0x7f020030;
    }

    public static final class color{
        public static final int backgroud_color = 0x7f080052;
        public static final int blue = 0x7f08004b;
        public static final int white = 0x7f080048;
        public static final int gray = 0x7f08004c;
        public static final int bg_page = 0x7f080054;
        public static final int orange = 0x7f080057;
        public static final int transparent = 0x7f08004e;
        public static final int black = 0x7f080049;
        public static final int bg_tab_pressed = 0x7f080055;
        public static final int text_gray = 0x7f08004f;
        public static final int btn_bg = 0x7f080056;
        public static final int text_black = 0x7f080051;
        public static final int blue_middle = 0x7f08005d;
        public static final int colorAccent = 0x7f080046;
        public static final int color_blue_light = 0x7f080047;
        public static final int half_transparent = 0x7f08005a;
        public static final int gray_light = 0x7f080053;
        public static final int green = 0x7f08004d;
        public static final int colorPrimaryDark = 0x7f080045;
        public static final int orange_light = 0x7f080058;
        public static final int text_green = 0x7f080050;
        public static final int colorPrimary = 0x7f080044;
        public static final int red = 0x7f08004a;
        public static final int comm_gray_low_small = 0x7f080059;
        public static final int second_progress_color = 0x7f08005b;
        public static final int reveal_color = 0x7f08005c;
    }
}
