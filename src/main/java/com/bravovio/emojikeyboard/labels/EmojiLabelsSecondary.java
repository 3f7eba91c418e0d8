/*
 * Maps emoji resource ids to display labels in a public static table filled once at class load,
 * with defaultCode set to the emoji_dont_understand id; CommentDialogActivity builds its first
 * emoticon set from this table.
 */
package com.bravovio.emojikeyboard.labels;

import com.bravovio.emojikeyboard.ResIds;

import java.util.HashMap;

public class EmojiLabelsSecondary {
    public static HashMap<Integer, String> labels = new HashMap<>();
    public static final int defaultCode;

    static {
        labels.put(ResIds.EmojiIds.emoji_dont_understand, "不懂");
        labels.put(ResIds.EmojiIds.emoji_crying, "大哭");
        labels.put(ResIds.EmojiIds.emoji_happy, "開心");
        labels.put(ResIds.EmojiIds.emoji_angry, "生氣2");
        labels.put(ResIds.EmojiIds.emoji_anthomaniac, "花癡");
        labels.put(ResIds.EmojiIds.emoji_fear, "驚恐2");
        labels.put(ResIds.EmojiIds.emoji_bored, "無聊");
        labels.put(ResIds.EmojiIds.emoji_hi, "HI");

        defaultCode = ResIds.EmojiIds.emoji_dont_understand;
    }
}
