/*
 * Gathers layout, view, color and drawable ids from R into nested static classes, so other code
 * refers to them through these constants. Each constant is a plain copy of the R field of the same
 * name, so renaming or removing a resource breaks compilation here.
 */
package com.bravovio.emojikeyboard;

/**
 * The resource ids the code looks up, each the R id of the resource of that name.
 */
public class ResIds {
    public static class LayoutIds {
        public static final int activity_comment_dialog = R.layout.activity_comment_dialog;
    }

    /**
     * Views the comment dialog's layout must hold; the test looks up editor_et, send_tv, emoji_cb,
     * panel_root, emoji_tb and empty_fl through R ids of the same names.
     */
    public static class ViewIds {
        public static final int panel_root = R.id.panel_root;
        public static final int emoji_cb = R.id.emoji_cb;
        public static final int editor_et = R.id.editor_et;
        public static final int send_tv = R.id.send_tv;
        public static final int emoji_tb = R.id.emoji_tb;
        public static final int emoji_vp = R.id.emoji_vp;
        public static final int empty_fl = R.id.empty_fl;
    }

    public static class ColorIds {
        public static final int tab_indicator_color = R.color.tab_indicator_color;
    }

    /**
     * Emoji drawables by name. An id shows as an emoji image only when a labels map holds it as a
     * key, because EmojiInputFilter builds its lookup from those maps alone.
     */
    public static class EmojiIds {
        public static final int emoji_lovey = R.drawable.emoji_lovey;
        public static final int emoji_kneel = R.drawable.emoji_kneel;
        public static final int emoji_memeda = R.drawable.emoji_memeda;
        public static final int emoji_thx = R.drawable.emoji_thx;
        public static final int emoji_good = R.drawable.emoji_good;
        public static final int emoji_cry = R.drawable.emoji_cry;
        public static final int emoji_interesting = R.drawable.emoji_interesting;
        public static final int emoji_ok = R.drawable.emoji_ok;
        public static final int emoji_dont_understand = R.drawable.emoji_dont_understand;
        public static final int emoji_crying = R.drawable.emoji_crying;
        public static final int emoji_happy = R.drawable.emoji_happy;
        public static final int emoji_angry = R.drawable.emoji_angry;
        public static final int emoji_anthomaniac = R.drawable.emoji_anthomaniac;
        public static final int emoji_fear = R.drawable.emoji_fear;
        public static final int emoji_bored = R.drawable.emoji_bored;
        public static final int emoji_hi = R.drawable.emoji_hi;
    }
}
