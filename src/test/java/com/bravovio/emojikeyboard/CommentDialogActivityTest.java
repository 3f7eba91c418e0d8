/*
 * Drives the comment dialog activity under Robolectric. It covers opening with or without the
 * caller's extras, inserting emojis from the pager, showing tokens as images, and returning the
 * text as a result that reopens as a draft. Helpers find views by R ids, find a pager page by its
 * position argument, and check for an image span over an exact range. The last test swaps the
 * primary labels map and the activity's static emoticonSets field through reflection, and restores
 * both in a finally block.
 */
package com.bravovio.emojikeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.repository.EmoticonSetRepository;
import com.bravovio.emojikeyboard.labels.EmojiLabelsPrimary;
import com.bravovio.emojikeyboard.labels.EmojiLabelsSecondary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class CommentDialogActivityTest {

    /**
     * setup takes the activity through create, start, resume and visible; idling the main looper
     * then runs any work it posted before the test reads its views.
     */
    private static CommentDialogActivity open(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentDialogActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        CommentDialogActivity activity = Robolectric.buildActivity(CommentDialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bundle callerExtras(String draft) {
        Bundle extras = new Bundle();
        // Keys the activity reads: the input hint, the send button text, whether the emoji button
        // shows, and the draft text.
        extras.putString("COMMENT_INPUT_HINT", "Say something");
        extras.putString("COMMENT_BTN_HINT", "Post");
        extras.putBoolean("COMMENT_SHOW_EMO", true);
        extras.putString("KEY_EDITOR_CONTENT", draft);
        return extras;
    }

    /** The emoji grid of the page at position. */
    private static ViewGroup page(CommentDialogActivity activity, int position) {
        // Pages are fragments in the activity's fragment manager; the position argument that the
        // adapter's getItem sets tells them apart.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("position") == position) {
                return (ViewGroup) fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static EditText editor(Activity activity) {
        return (EditText) activity.findViewById(R.id.editor_et);
    }

    private static boolean showsImage(Editable text, int start, int end) {
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            if (text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
                return true;
            }
        }
        return false;
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensWithTheCallersExtrasAndTwoTabsOfEightEmojis() {
        CommentDialogActivity activity = open(callerExtras("[愛你] draft"));
        assertEquals("Say something", editor(activity).getHint().toString());
        assertEquals("Post", ((TextView) activity.findViewById(R.id.send_tv)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emoji_cb).getVisibility());
        assertEquals("[愛你] draft", editor(activity).getText().toString());
        // The token "[愛你]" is four characters long, so its image span covers exactly 0 to 4.
        assertTrue(showsImage(editor(activity).getText(), 0, 4));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panel_root).getVisibility());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.emoji_tb);
        assertEquals(2, tabs.getTabCount());
        assertEquals("panda", tabs.getTabAt(0).getText().toString());
        assertEquals("么么哒", tabs.getTabAt(1).getText().toString());
        assertEquals(8, page(activity, 0).getChildCount());
        assertEquals(8, page(activity, 1).getChildCount());
    }

    @Test
    public void withoutExtrasTheLayoutsOwnStateStays() {
        CommentDialogActivity activity = open(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emoji_cb).getVisibility());
        assertEquals("Send", ((TextView) activity.findViewById(R.id.send_tv)).getText().toString());
        assertEquals("", editor(activity).getText().toString());

        // Extras without COMMENT_SHOW_EMO hide the emoji button, so once any extras are given, a
        // missing flag counts as false.
        Bundle hideEmoji = new Bundle();
        hideEmoji.putString("COMMENT_INPUT_HINT", "Say something");
        assertEquals(View.GONE, open(hideEmoji).findViewById(R.id.emoji_cb).getVisibility());
    }

    @Test
    public void aTappedEmojiGoesInAtTheCursorAndShowsAsItsImage() {
        CommentDialogActivity activity = open(null);
        EditText editor = editor(activity);
        editor.setText("ab");
        // The cursor sits between "a" and "b", so the emoji text must land at index 1.
        editor.setSelection(1);
        page(activity, 1).getChildAt(0).performClick();

        // Builds the same set the page titled 么么哒 shows, to learn its first emoji's text. This
        // relies on loadSet iterating the map in the same order as when the activity built its
        // set.
        EmojiModel emoji = EmoticonSetRepository.loadSet("么么哒", EmojiLabelsPrimary.labels).emojis.get(0);
        assertEquals("a" + emoji.text + "b", editor.getText().toString());
        // The image span starts at the insert point and covers the whole inserted token.
        assertTrue(showsImage(editor.getText(), 1, 1 + emoji.text.length()));
    }

    @Test
    public void theFilterLeavesOtherTextAlone() {
        EditText editor = editor(open(null));
        // "[nope]" is a token with no known emoji, and "[]" does not match the token pattern, so
        // neither gets an image.
        editor.setText("[nope] [] plain");
        assertEquals(0, editor.getText().getSpans(0, editor.length(), ImageSpan.class).length);
    }

    @Test
    public void sendReturnsTheTextAndItComesBackAsTheDraft() {
        CommentDialogActivity activity = open(null);
        editor(activity).setText("hi [開心]");
        // Sending finishes with RESULT_OK, carrying the editor text under KEY_EDITOR_CONTENT and a
        // line count.
        activity.findViewById(R.id.send_tv).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("hi [開心]", result.getStringExtra("KEY_EDITOR_CONTENT"));
        assertTrue(result.hasExtra("INPUT_CONTENT_LINE_COUNT"));

        // The result's extras, passed back in as the next open's extras, must restore the draft.
        CommentDialogActivity again = open(result.getExtras());
        assertEquals("hi [開心]", editor(again).getText().toString());
        // "hi " is three characters long, so "[開心]" covers 3 to 7.
        assertTrue(showsImage(editor(again).getText(), 3, 7));
    }

    @Test
    public void backHidesAShowingPanelFirstThenSends() {
        CommentDialogActivity activity = open(null);
        editor(activity).setText("typed");
        // The panel shows at open, so the first back only hides it.
        back(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.panel_root).getVisibility());
        assertFalse(activity.isFinishing());

        // A second back, with no panel showing, finishes as a send and not as a cancel.
        back(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("typed", shadowOf(activity).getResultIntent().getStringExtra("KEY_EDITOR_CONTENT"));
    }

    @Test
    public void tappingTheEmptyAreaCancels() {
        CommentDialogActivity activity = open(callerExtras("draft"));
        // Tapping outside the dialog cancels even when a draft is present.
        activity.findViewById(R.id.empty_fl).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theCheckBoxSwitchesPanelAndKeyboardAndFollowsThePanel() {
        CommentDialogActivity activity = open(callerExtras(null));
        CheckBox emoji = (CheckBox) activity.findViewById(R.id.emoji_cb);
        View panel = activity.findViewById(R.id.panel_root);
        // Hides the panel shown at open, so the first click below shows it.
        back(activity);

        // Checking shows the panel, hides the soft keyboard and takes focus from the editor.
        emoji.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(emoji.isChecked());
        assertFalse(keyboardShown(activity));
        assertFalse(editor(activity).hasFocus());

        emoji.performClick();
        assertTrue(keyboardShown(activity));
        assertFalse(emoji.isChecked());
        assertTrue(editor(activity).hasFocus());
    }

    private static boolean keyboardShown(Activity activity) {
        // Robolectric's shadow input method manager records whether the soft input was last shown
        // or hidden.
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void aSetThatFailsToLoadIsLeftOut() throws Exception {
        // Keeps the real map so the finally block can put it back for later tests.
        HashMap<Integer, String> primary = EmojiLabelsPrimary.labels;
        Field sets = CommentDialogActivity.class.getDeclaredField("emoticonSets");
        sets.setAccessible(true);
        // An empty map makes loadSet return null for that set, and the activity is expected to
        // leave the set out.
        EmojiLabelsPrimary.labels = new HashMap<>();
        // Nulls the activity's static emoticonSets so that this open builds its sets from the
        // empty map.
        sets.set(null, null);
        try {
            TabLayout tabs = (TabLayout) open(null).findViewById(R.id.emoji_tb);
            assertEquals(1, tabs.getTabCount());
            assertEquals("panda", tabs.getTabAt(0).getText().toString());
        } finally {
            EmojiLabelsPrimary.labels = primary;
            // Nulled again so the next open rebuilds its sets from the restored map.
            sets.set(null, null);
        }
    }
}
