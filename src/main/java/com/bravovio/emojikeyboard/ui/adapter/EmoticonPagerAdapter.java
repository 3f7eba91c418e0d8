/*
 * Feeds a ViewPager one fragment page per emoticon set; each page builds a four-column grid of
 * emoji images and reports taps to the adapter's listener. Pages carry only their position in
 * their arguments. When a page creates its view, it reads the set list and the listener back from
 * the pager's adapter. So setEmoticonSets must be called before pages are created.
 */
package com.bravovio.emojikeyboard.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.bravovio.emojikeyboard.data.bean.EmojiModel;
import com.bravovio.emojikeyboard.data.bean.EmoticonSetEntity;
import com.bravovio.emojikeyboard.ui.panel.EmojiPanelCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * One page a set, titled with the set's name, showing its emojis in a grid.
 */
public class EmoticonPagerAdapter extends FragmentPagerAdapter {
    /**
     * Starts empty so getCount is 0 before any sets arrive; setEmoticonSets replaces the list
     * whole and does not copy it.
     */
    private List<EmoticonSetEntity> emoticonSets = new ArrayList<>();

    private EmojiPanelCallbacks.OnEmojiSelectedListener onEmojiSelectedListener;

    public EmoticonPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setEmoticonSets(List<EmoticonSetEntity> emoticonSets) {
        this.emoticonSets = emoticonSets;
        // Makes the pager re-read getCount and the page titles.
        notifyDataSetChanged();
    }

    public void setOnEmojiSelectedListener(EmojiPanelCallbacks.OnEmojiSelectedListener listener) {
        onEmojiSelectedListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // Only the index is stored, which keeps the arguments small and restorable. The fragment
        // resolves the index against the adapter's current list, so reordering the sets changes
        // what a restored page shows.
        args.putInt("position", position);
        Fragment fragment = new EmoticonPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return emoticonSets.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return emoticonSets.get(position).name;
    }

    /**
     * Reads its set from the adapter of the pager it is added to, so a page restored by the
     * fragment manager finds its set too.
     */
    public static class EmoticonPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // container is the ViewPager that hosts the page, so its adapter holds both the sets
            // and the listener.
            final EmoticonPagerAdapter adapter = (EmoticonPagerAdapter) ((ViewPager) container).getAdapter();
            EmoticonSetEntity set = adapter.emoticonSets.get(getArguments().getInt("position"));
            GridLayout grid = new GridLayout(inflater.getContext());
            grid.setColumnCount(4);
            // 8 dp converted to pixels: at density 2.0 this gives 16 px on each side of every
            // image.
            int padding = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density);
            for (final EmojiModel emoji : set.emojis) {
                ImageView view = new ImageView(inflater.getContext());
                view.setImageResource(emoji.drawableId);
                view.setPadding(padding, padding, padding, padding);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener field is read at tap time, so a listener set after the page
                        // was built still receives the tap.
                        adapter.onEmojiSelectedListener.onEmojiSelected(emoji);
                    }
                });
                grid.addView(view);
            }
            return grid;
        }
    }
}
