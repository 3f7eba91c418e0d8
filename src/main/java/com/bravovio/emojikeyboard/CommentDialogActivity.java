/*
 * Hosts a comment editor with an emoji panel that is set up from the launching Intent's extras and
 * returns the typed text as its result. onCreate binds views from the chosen layout and feeds the
 * shared emoticon sets into a pager whose emoji clicks insert text at the cursor. It also links
 * the panel, checkbox and editor through the KPSwitch helpers. The send view, and a back release
 * while the panel is gone, both go through sendResult; tapping the empty area finishes with no
 * result.
 */
package com.bravovio.emojikeyboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil;
import cn.dreamtobe.kpswitch.util.KeyboardUtil;
import cn.dreamtobe.kpswitch.widget.KPSwitchPanelLinearLayout;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.data.repository.EmoticonSetRepository;
import com.bravovio.emojikeyboard.labels.EmojiLabelsPrimary;
import com.bravovio.emojikeyboard.labels.EmojiLabelsSecondary;
import com.bravovio.emojikeyboard.ui.adapter.EmoticonPagerAdapter;
import com.bravovio.emojikeyboard.ui.filter.EmojiInputFilter;
import com.bravovio.emojikeyboard.ui.panel.EmojiPanelCallbacks;
import com.bravovio.emojikeyboard.ui.widget.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

public class CommentDialogActivity extends AppCompatActivity {
    private KPSwitchPanelLinearLayout panelRoot;
    private CheckBox emojiCheckBox;
    private EmoticonsEditText editText;
    private View sendView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private EmoticonPagerAdapter pagerAdapter;

    /**
     * Static, so the sets are built once per process and shared by every instance;
     * loadEmoticonSets fills it on first use.
     */
    private static List<EmoticonSetEntity> emoticonSets;


    private EmojiPanelCallbacks.OnEmojiSelectedListener emojiSelectListener = new EmojiPanelCallbacks.OnEmojiSelectedListener() {
        @Override
        public void onEmojiSelected(EmojiModel emojiModel) {

            // Inserts at the selection start without replacing any selected range: with text "ab"
            // and the cursor after "a", the result is "a", then the emoji text, then "b".
            String content = emojiModel.text;
            int index = editText.getSelectionStart();
            Editable editable = editText.getText();
            editable.insert(index, content);
        }
    };

    private void loadEmoticonSets() {
        // Returning early means the repository is read only once, and later activities reuse the
        // first list.
        if (emoticonSets != null) {
            return;
        }

        emoticonSets = new ArrayList<>();
        EmoticonSetEntity e1 = EmoticonSetRepository.loadSet("panda", EmojiLabelsSecondary.labels);
        EmoticonSetEntity e2 = EmoticonSetRepository.loadSet("么么哒", EmojiLabelsPrimary.labels);
        // A null set is skipped, so the list may hold zero, one or two sets, with the set built
        // from EmojiLabelsSecondary first.
        if (null != e1) {
            emoticonSets.add(e1);
        }

        if (null != e2) {
            emoticonSets.add(e2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Zero resources turn off the transition animation as this activity leaves.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the back key's release is handled. A VISIBLE panel is closed along with the
        // keyboard, and a GONE panel means the text is sent. Both cases consume the event, so the
        // default back handling never runs for them; an INVISIBLE panel falls through to super.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (panelRoot.getVisibility() == View.VISIBLE) {
                KPSwitchConflictUtil.hidePanelAndKeyboard(panelRoot);
                return true;
            }else if(panelRoot.getVisibility() == View.GONE){
                sendResult();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void sendResult() {
        String contents = editText.getText().toString();
        Intent data = new Intent();
        data.putExtra("KEY_EDITOR_CONTENT", contents);
        // The line count comes from the editor's current layout and travels with the raw text,
        // which uses the same key that seeds the editor in onCreate.
        data.putExtra("INPUT_CONTENT_LINE_COUNT", editText.getLineCount());
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId = ResIds.LayoutIds.activity_comment_dialog;

        Intent intent = getIntent();
        if (intent != null) {
            // A caller may supply its own layout, but it must contain every view id looked up
            // below with the matching view types, or the casts and calls fail.
            layoutId = intent.getIntExtra("layoutId", layoutId);
        }
        setContentView(layoutId);

        panelRoot = (KPSwitchPanelLinearLayout) findViewById(ResIds.ViewIds.panel_root);
        emojiCheckBox = (CheckBox) findViewById(ResIds.ViewIds.emoji_cb);
        editText = (EmoticonsEditText) findViewById(ResIds.ViewIds.editor_et);
        sendView = findViewById(ResIds.ViewIds.send_tv);
        tabLayout = (TabLayout) findViewById(ResIds.ViewIds.emoji_tb);
        viewPager = (ViewPager) findViewById(ResIds.ViewIds.emoji_vp);
        editText.addEmoticonFilter(new EmojiInputFilter());

        loadEmoticonSets();
        pagerAdapter = new EmoticonPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setOnEmojiSelectedListener(emojiSelectListener);
        pagerAdapter.setEmoticonSets(emoticonSets);
        // The adapter is set before setupWithViewPager so the tabs are built from its pages.
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(ResIds.ColorIds.tab_indicator_color));

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResult();
            }
        });

        KeyboardUtil.attach(this, panelRoot, new KeyboardUtil.OnKeyboardShowingListener() {
            @Override
            public void onKeyboardShowing(boolean showing) {
            }
        });
        // When the switch toggles, the checkbox mirrors the panel state. Focus leaves the editor
        // while the panel shows and returns to it when the keyboard comes back.
        KPSwitchConflictUtil.attach(panelRoot, emojiCheckBox, editText, new KPSwitchConflictUtil.SwitchClickListener() {
            @Override
            public void onClickSwitch(boolean showing) {
                emojiCheckBox.setChecked(showing);
                if (showing) {
                    editText.clearFocus();
                } else {
                    editText.requestFocus();
                }
            }
        });

        //监听空白区域
        this.findViewById(ResIds.ViewIds.empty_fl).setOnClickListener(new View.OnClickListener() {
            // No result is set here, so the caller receives RESULT_CANCELED and none of the typed
            // text.
            @Override
            public void onClick(View v) {
                //释放掉输入中的内容
                finish();
            }
        });

        Intent input = getIntent();
        Bundle bundle = input.getExtras();
        if (bundle != null) {
            String inputHint = bundle.getString("COMMENT_INPUT_HINT");
            String btnHint = bundle.getString("COMMENT_BTN_HINT");
            // A missing flag reads as false, which hides the emoji checkbox; with no extras at
            // all, the checkbox keeps its layout visibility.
            boolean showEmo = bundle.getBoolean("COMMENT_SHOW_EMO");

            emojiCheckBox.setVisibility(showEmo ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(inputHint)) {
                editText.setHint(inputHint);
            }
            // The button label is applied only when the send view is a TextView.
            if (!TextUtils.isEmpty(btnHint) && sendView instanceof TextView) {
                ((TextView) sendView).setText(btnHint);
            }


            // This reads the same key that sendResult writes, so returned extras can seed a new
            // dialog.
            String contents = bundle.getString("KEY_EDITOR_CONTENT");
            if (!TextUtils.isEmpty(contents)) {
                editText.setText(contents);
            }
        }
        // The panel starts visible whatever the extras say, so the first back release closes it
        // rather than sending.
        panelRoot.setVisibility(View.VISIBLE);
    }
}
