/*
 * One page of the app grid. The fragment reads its page index from its arguments and shows
 * application group index plus one in a grid RecyclerView, so group 0 never appears here. The host
 * must implement AppAdapter.ActionListener, or onAttach throws, and must be MainActivity.
 * MainActivity is handed the adapter when the view is built and has it removed in onDestroyView.
 * The view and adapter references are dropped on destroy.
 */
package com.selsarix.i7launcher.ui.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.customviews.recyclerview.CellItemAnimator;
import com.selsarix.i7launcher.ui.customviews.recyclerview.CustomGridLayoutManager;

public class AppListFragment extends Fragment {

    public RecyclerView recyclerView;
    public int sectionNumber;
    private AppAdapter.ActionListener callback;
    private AppAdapter adapter;

    public static AppListFragment newInstance(int sectionNumber) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_app_list, container, false);
        // newInstance always sets this argument; a page may still move to section 0 in
        // setupRecyclerView.
        sectionNumber = getArguments().getInt("section_number");
        setupRecyclerView(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppAdapter.ActionListener) {
            this.callback = (AppAdapter.ActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AppAdapter.CallBack");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * No super call, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Populate every apps view grid
     */
    private void setupRecyclerView(View v) {
        if (getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            MyApplication app = (MyApplication) activity.getApplication();
            // At least two groups are needed because index 0 is skipped; otherwise recyclerView
            // and adapter stay null.
            if (app.getAppGroups() != null && app.getAppGroups().size() > 1) {
                recyclerView = v.findViewById(R.id.recyclerView);
                recyclerView.setHasFixedSize(true);

                recyclerView.setLayoutManager(new CustomGridLayoutManager(activity, ScreenParams.getColumns()));
                recyclerView.setItemAnimator(new CellItemAnimator());

                // A page past the end falls back to the first page. With 3 groups, section 2 would
                // need group 3, so section 0 with group 1 is used.
                if (sectionNumber + 1 >= app.getAppGroups().size()) {
                    sectionNumber = 0;
                }
                // The adapter gets the listener from onAttach, which is cleared again in onDetach.
                adapter = new AppAdapter(app.getAppGroups().get(sectionNumber + 1), callback, sectionNumber);
                recyclerView.setAdapter(adapter);
                activity.addAdapter(adapter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            // Cells are cleared before the adapter is handed back to the activity.
            adapter.clearCells();
        }

        if (getActivity() != null) {
            // An IllegalStateException from removeAdapter is reported and swallowed so the rest of
            // the teardown still runs.
            try {
                ((MainActivity) getActivity()).removeAdapter(adapter);
            } catch (IllegalStateException e) {
                CrashReporter.logException(e);
            }

        }

        if (recyclerView != null) {
            recyclerView = null;
        }

        if (adapter != null) {
            adapter = null;
        }
    }

    public AppAdapter getAdapter() {
        return adapter;
    }

}
