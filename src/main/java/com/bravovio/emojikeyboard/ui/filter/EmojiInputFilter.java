/*
 * Maps each bracketed emoji text to its drawable id, built once from both label maps. On each call
 * it scans a text for bracketed tokens and covers the known ones with image spans sized to the
 * view's text size. EmoticonsEditText calls it after every change to its text.
 */
package com.bravovio.emojikeyboard.ui.filter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.bravovio.emojikeyboard.data.repository.EmoticonSetRepository;
import com.bravovio.emojikeyboard.labels.EmojiLabelsPrimary;
import com.bravovio.emojikeyboard.labels.EmojiLabelsSecondary;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows each emoji token of a text, e.g. "[愛你]", as that emoji's image; the text itself stays
 * plain, and tokens of no known emoji are left alone.
 */
public class EmojiInputFilter {
    /**
     * An opening bracket, one or more characters that are not brackets, then a closing bracket:
     * "[愛你]" matches, while "[]" does not, and in "[a[b]" only "[b]" matches.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[[^\\[\\]]+\\]");

    private static final Map<String, Integer> drawableIds = new HashMap<>();

    static {
        // If both maps hold the same label, the secondary map's drawable wins, because it is put
        // later.
        for (Map<Integer, String> labels : Arrays.asList(EmojiLabelsPrimary.labels, EmojiLabelsSecondary.labels)) {
            for (Map.Entry<Integer, String> label : labels.entrySet()) {
                drawableIds.put(EmoticonSetRepository.textOf(label.getValue()), label.getKey());
            }
        }
    }

    /**
     * Lays the images anew over the whole text, sized to the view's text.
     */
    public void filter(TextView view, Spannable text) {
        // Old image spans are removed first, so an edit never leaves an image over text that no
        // longer forms its token.
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            text.removeSpan(span);
        }
        int size = (int) view.getTextSize();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            Integer drawableId = drawableIds.get(matcher.group());
            if (drawableId != null) {
                Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableId);
                drawable.setBounds(0, 0, size, size);
                text.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
