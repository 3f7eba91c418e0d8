/*
 * Immutable holder of a set's tab title and its emoji list; the list reference is stored as given
 * and is not copied.
 */
package com.bravovio.emojikeyboard.data.bean;

import java.util.List;

/**
 * A set of emojis shown as one tab of the panel, titled with its name.
 */
public class EmoticonSetEntity {
    public final String name;

    public final List<EmojiModel> emojis;

    public EmoticonSetEntity(String name, List<EmojiModel> emojis) {
        this.name = name;
        this.emojis = emojis;
    }
}
