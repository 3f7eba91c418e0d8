/*
 * Holds the listener that the emoji pager calls with the emoji a user tapped.
 */
package com.bravovio.emojikeyboard.ui.panel;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;

public class EmojiPanelCallbacks {
    public interface OnEmojiSelectedListener {
        void onEmojiSelected(EmojiModel emojiModel);
    }
}
