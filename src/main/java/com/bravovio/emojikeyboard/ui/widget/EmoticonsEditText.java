/*
 * An edit text that keeps a list of emoji filters and re-runs all of them over its whole text on
 * every change. This keeps the image spans in step with the current tokens.
 */
package com.bravovio.emojikeyboard.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.bravovio.emojikeyboard.ui.filter.EmojiInputFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment editor: after every change of its text, typed, inserted or set, its emoticon
 * filters show the emoji tokens as images.
 */
public class EmoticonsEditText extends AppCompatEditText {
    /**
     * Created lazily by the first addEmoticonFilter; nothing stops it from holding the same filter
     * twice.
     */
    private List<EmojiInputFilter> filters;

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addEmoticonFilter(EmojiInputFilter filter) {
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(filter);
        // Runs at once, so text already present, such as a restored draft, shows its images
        // without waiting for an edit.
        filter.filter(this, getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Null while TextView's constructor sets the first text.
        if (filters != null) {
            for (EmojiInputFilter filter : filters) {
                filter.filter(this, getText());
            }
        }
    }
}
