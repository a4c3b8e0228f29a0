/*
 * Lists the private feed entries in a RecyclerView through a FeedAdapter, with a start entry and a
 * private filter entry fixed at the top. onCreate builds the first list, and onCreateView hands
 * that same list to the adapter. Two triggers refresh it: a filter change reported by the filter
 * entry, and an update from MainActivity. Both go through updateFeed with the active filter
 * values, which rebuilds the list from the database and swaps it in only when it differs. The host
 * activity must be a MainActivity, since it is cast to one for listeners and the add-entry dialog.
 */
package dbg.de.konapp.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.FilterEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

public class PrivateNotesDialog extends KonAppDialogFragment {
    public static final String TAG = "PRIVATE_NOTE_FRAGMENT";

    private FeedAdapter feedAdapter;
    private ArrayList<FeedEntry> feedEntries;
    /**
     * Created once in onCreate and put into every rebuilt list, so the same instance stays at
     * position 1 across refreshes.
     */
    private FilterEntry filterEntry;
    private DatabaseManager databaseManager;
    /**
     * Last filter values reported by the filter entry; empty means unfiltered. It is kept so
     * MainActivity updates can reapply the current filter.
     */
    private ArrayList<Integer> mActiveFilters;
    private MainActivity.OnUpdateDataListener updateListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty so an update arriving before any filter change shows all entries.
        mActiveFilters = new ArrayList<>();

        filterEntry = new FilterEntry(getActivity());
        filterEntry.setIsPrivate(true);
        filterEntry.setOnFilterChangedListener(new FilterEntry.OnFilterChangedListener() {
            @Override
            public void onFilterChanged(ArrayList<Integer> filters) {
                mActiveFilters = filters;
                if (filters.size() > 0) {
                    Log.d("FILTER", "should filter now");
                    updateFeed(filters);
                } else
                    updateFeed();
            }
        });
        // Same order that updateFeed builds: start entry, filter entry, then the database rows.
        feedEntries = new ArrayList<>();
        feedEntries.add(getStartEntry());
        feedEntries.add(filterEntry);
        databaseManager = DatabaseManager.getInstance(getActivity());
        feedEntries.addAll(databaseManager.getPrivateFeedEntries());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedinstanceState) {
        View v = inflater.inflate(R.layout.dialog_private_notes, container, false);
        Log.d(TAG, "called onCreateView");

        ImageButton button = v.findViewById(R.id.buttonPrivateNotesBack);
        ButtonHandler.initDialogBackButton(this, button);
        RecyclerView recyclerView = v.findViewById(R.id.recyclerViewDiary);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        // The adapter receives feedEntries itself; updateFeed later changes this list's contents,
        // never the field.
        feedAdapter = new FeedAdapter(feedEntries, getActivity());

        EdgeToEdgeHelper.setTopInsetToListAdapterAndBottomPadding(getActivity(), recyclerView, feedAdapter, R.dimen.groupfeed_recycler_view_padding_bottom);

        recyclerView.setAdapter(feedAdapter);

        Toolbar toolbar = v.findViewById(R.id.toolbarPrivateNotes);

        ScrollUtils.setScrollHandling(recyclerView, manager, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        // Refreshes without a filter, which picks up database changes made between onCreate and
        // view creation; if nothing changed, the adapter is not notified.
        updateFeed();

        // Removed again in onDestroyView.
        updateListener = new MainActivity.OnUpdateDataListener() {
            @Override
            public void onUpdate() {
                if (mActiveFilters.size() > 0) {
                    Log.d("FILTER", "should filter now");
                    updateFeed(mActiveFilters);
                } else
                    updateFeed();
            }
        };
        ((MainActivity) getActivity()).addOnUpdateListener(updateListener);

        ImageButton addButton = v.findViewById(R.id.buttonAddPrivateNote);
        EdgeToEdgeHelper.updateBottomViewMargin(getActivity(), addButton, R.dimen.fab_button_margin_bottom);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Passes global=false to the add-entry dialog; the flag reported back in onSaved
                // is forwarded unchanged to MainActivity.onNewEntrySaved.
                bundle.putBoolean("global", false);
                ((MainActivity) requireActivity()).openAddEntryDialog(bundle, new AddEntryDialog.OnSavedListener() {
                    @Override
                    public void onSaved(boolean global) {
                        ((MainActivity) requireActivity()).onNewEntrySaved(global);
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) requireActivity()).removeOnUpdateListener(updateListener);
        super.onDestroyView();
    }

    /**
     * Example: with filters [2, 5] the list becomes start entry, filter entry, then the rows the
     * database returns for those filters; with an empty list it falls back to all private rows.
     */
    private void updateFeed(@NonNull ArrayList<Integer> filters) {
        Log.i("DIARY_FRAGMENT", "update feed");

        ArrayList<FeedEntry> newEntries = new ArrayList<>();
        newEntries.add(getStartEntry());
        newEntries.add(filterEntry);

        if (filters.size() == 0)
            newEntries.addAll(databaseManager.getPrivateFeedEntries());
        else {
            Log.d("FILTER", "get filtered entries");
            newEntries.addAll(databaseManager.getPrivateFeedEntriesByType(MainActivity.convertIntegers(filters), -1));
        }

        boolean shouldUpdate = false;
        // A refresh happens only when the count differs or any entry differs.
        if (feedEntries.size() != newEntries.size()) {
            shouldUpdate = true;
        } else if (!newEntries.equals(feedEntries)) {
            shouldUpdate = true;
        }

        if (shouldUpdate) {
            // Cleared and refilled in place so the list instance held by the adapter stays the
            // same; notifyDataSetChanged then rebinds all rows.
            feedEntries.clear();
            feedEntries.addAll(newEntries);
            feedAdapter.notifyDataSetChanged();
            Log.d("DIARY_FRAGMENT", "should have updated Feed");
        }
    }

    private void updateFeed() {
        updateFeed(new ArrayList<Integer>());
    }

    /**
     * Each call returns a new StartEntry built the same way, so every rebuilt list gets its own
     * instance.
     */
    private StartEntry getStartEntry() {
        StartEntry startEntry = new StartEntry(getActivity(), null, null, false);
        startEntry.setBody("");
        return startEntry;
    }
}
