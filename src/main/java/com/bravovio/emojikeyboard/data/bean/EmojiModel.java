/*
 * Immutable pair of an emoji's editor text and its drawable resource id, both fixed at
 * construction.
 */
package com.bravovio.emojikeyboard.data.bean;

/**
 * One emoji: the text that goes into the editor and the drawable it shows.
 */
public class EmojiModel {
    public final String text;

    public final int drawableId;

    public EmojiModel(String text, int drawableId) {
        this.text = text;
        this.drawableId = drawableId;
    }
}
