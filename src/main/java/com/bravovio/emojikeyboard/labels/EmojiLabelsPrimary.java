/*
 * Maps emoji resource ids to display labels in a public static table filled once when the class
 * loads, with defaultCode set to the emoji_lovey id; CommentDialogActivity builds its second
 * emoticon set from it.
 */
package com.bravovio.emojikeyboard.labels;

import com.bravovio.emojikeyboard.ResIds;

import java.util.HashMap;

public class EmojiLabelsPrimary {
    public static HashMap<Integer, String> labels = new HashMap<>();
    public static final int defaultCode;

    static {
        labels.put(ResIds.EmojiIds.emoji_lovey, "愛你");
        labels.put(ResIds.EmojiIds.emoji_kneel, "給跪");
        labels.put(ResIds.EmojiIds.emoji_memeda, "麼麼噠");
        labels.put(ResIds.EmojiIds.emoji_thx, "謝謝");

        labels.put(ResIds.EmojiIds.emoji_good, "好的");
        labels.put(ResIds.EmojiIds.emoji_cry, "哭");
        labels.put(ResIds.EmojiIds.emoji_interesting, "因缺思廳");
        labels.put(ResIds.EmojiIds.emoji_ok, "OK");
        defaultCode = ResIds.EmojiIds.emoji_lovey;
    }
}
