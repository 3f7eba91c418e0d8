/*
 * Turns a labels map of drawable ids to labels into an emoji set. It also defines the bracketed
 * text form that EmojiInputFilter uses to match tokens back to drawables.
 */
package com.bravovio.emojikeyboard.data.repository;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmoticonSetRepository {

    /**
     * Builds a set from a labels map (drawable id to label), one emoji an entry, its text the
     * label in brackets, e.g. "[愛你]". Null when there are no labels.
     */
    public static EmoticonSetEntity loadSet(String name, Map<Integer, String> labels) {
        if (labels == null || labels.isEmpty()) {
            return null;
        }
        List<EmojiModel> emojis = new ArrayList<>();
        // Emojis follow the map's own iteration order, so a HashMap gives no fixed order by label
        // or by id.
        for (Map.Entry<Integer, String> entry : labels.entrySet()) {
            emojis.add(new EmojiModel(textOf(entry.getValue()), entry.getKey()));
        }
        return new EmoticonSetEntity(name, emojis);
    }

    /**
     * The text an emoji puts into the editor: its label in brackets.
     */
    public static String textOf(String label) {
        // Plain concatenation, so a null label gives "[null]".
        return "[" + label + "]";
    }
}
