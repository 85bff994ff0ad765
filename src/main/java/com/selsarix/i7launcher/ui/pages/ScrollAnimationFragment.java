/*
 * A settings page that shows the scroll-animation entries from a string array in a three-column
 * grid. A tap goes through the adapter listener to SetScrollingActivity.applyScrollAnimation with
 * the entry's position. The host's page callbacks log visibility and refresh the adapter when the
 * page is shown, so onPageShown needs onCreateView to have run with an activity attached. The host
 * must be SetScrollingActivity.
 */
package com.selsarix.i7launcher.ui.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.ui.adapters.ScrollEffectAdapter;
import com.selsarix.i7launcher.ui.activities.settings.SetScrollingActivity;
import com.selsarix.i7launcher.ui.customviews.recyclerview.CellItemAnimator;

public class ScrollAnimationFragment extends Fragment implements SetScrollingActivity.PageVisibility {
    private ScrollEffectAdapter adapter;
    private String[] entries;

    private ScrollEffectAdapter.ScrollEffectListener listener = new ScrollEffectAdapter.ScrollEffectListener() {
        @Override
        public void onEffectSelected(int pos) {
            selectAnimation(pos);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug("onCreateView");
        View v = inflater.inflate(R.layout.fragment_set_scrolling, container, false);
        // Loaded before setupRecyclerView, which hands the entries to the adapter.
        entries = getResources().getStringArray(R.array.arr_entries_scroll_animation);

        setupRecyclerView(v);
        return v;
    }

    /**
     * No super call, so nothing is saved into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void setupRecyclerView(View v) {
        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // Without an activity, no layout manager or adapter is set and adapter stays null.
        if (getActivity() != null) {
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity().getApplicationContext(), 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new CellItemAnimator());
            adapter = new ScrollEffectAdapter(entries, listener);
            recyclerView.setAdapter(adapter);

        }

    }

    private void selectAnimation(int pos) {
        if (getActivity() != null) {
            SetScrollingActivity activity = (SetScrollingActivity) getActivity();
            activity.applyScrollAnimation(pos);
        }
    }

    @Override
    public void onPageHidden() {
        Logger.logDebug("onPageUnSelected");
    }

    @Override
    public void onPageShown() {
        Logger.logDebug("onPageSelected");
        // Each time the page is shown, the adapter refreshes so the grid reflects the current
        // selection.
        adapter.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reference is dropped with the view; a later onPageShown would need onCreateView to
        // rebuild it.
        if (adapter != null) {
            adapter = null;
        }
    }
}
