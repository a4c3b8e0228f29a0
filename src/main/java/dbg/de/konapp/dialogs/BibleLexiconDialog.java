/*
 * Shows a searchable bible lexicon as a recycler list whose first row is a start entry and whose
 * remaining rows are lexicon entries from the database. onCreate fetches the managers and fills
 * the list for an empty query before any view exists. onCreateView then builds the FeedAdapter
 * over that list and routes the adapter's search callback back into updateList. Each search
 * rewrites the same list object in place, keeping the start entry at position 0. It then sends
 * range notifications sized from the old and new lengths, so the adapter redraws only the affected
 * positions.
 */
package dbg.de.konapp.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

public class BibleLexiconDialog extends KonAppDialogFragment {

    private ProfileManager profileManager;
    /**
     * Mutated in place by updateList and handed to the adapter; after the first updateList,
     * position 0 always holds the start entry.
     */
    private ArrayList<FeedEntry> feedEntries;
    /**
     * Stays null until onCreateView runs, which is how updateList knows to skip notifications
     * during onCreate.
     */
    private FeedAdapter feedAdapter;
    private DatabaseManager databaseManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.profileManager = ProfileManager.getInstance(getActivity());
        // Must be set before the updateList call below, which queries it.
        this.databaseManager = DatabaseManager.getInstance(getActivity());

        // Prepare data list
        feedEntries = new ArrayList<FeedEntry>();

        // Update entries
        updateList("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_bible_lexicon, container, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        RecyclerView feedView = result.findViewById(R.id.recyclerViewLexicon);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        feedView.setLayoutManager(layoutManager);
        feedAdapter = new FeedAdapter(feedEntries, getActivity());
        EdgeToEdgeHelper.setTopInsetToListAdapterAndBottomPadding(getActivity(), feedView, feedAdapter, -1);
        // Every search query from the adapter reruns updateList, which rewrites the list this
        // adapter was built with.
        feedAdapter.setOnSearchListener(new FeedAdapter.OnSearchListener() {
            @Override
            public void onSearch(String query) {
                updateList(query);
            }
        });
        feedView.setAdapter(feedAdapter);
        // With no item animator, the changed and inserted ranges sent by updateList redraw without
        // animation.
        feedView.setItemAnimator(null);
        Toolbar toolbar = result.findViewById(R.id.toolbarLexicon);
        ScrollUtils.setScrollHandling(feedView, layoutManager, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        TextView headline = result.findViewById(R.id.textLexiconHeadline);
        AccessibilityHelper.toHeadline(headline);

        ImageButton backButton = result.findViewById(R.id.buttonLexiconBack);
        ButtonHandler.initDialogBackButton(this, backButton);

        return result;
    }

    /**
     * Replaces every row after the start entry with the lexicon entries for query, then notifies
     * the adapter of the difference.
     */
    private void updateList(String query) {
        // Save the old data
        ArrayList<FeedEntry> oldEntries = new ArrayList<FeedEntry>();
        // A snapshot is needed because feedEntries is changed in place below; only its old size is
        // read afterwards.
        oldEntries.addAll(feedEntries);

        // Reduce the list to the start entry
        if (feedEntries.size() < 1) {
            // Add start entry
            feedEntries.add(getStartEntry());
        } else {
            // Keep only the start entry
            feedEntries.subList(1, feedEntries.size()).clear();
        }

        // Get lexicon entries
        feedEntries.addAll(databaseManager.getLexiconEntries(query));

        // Inform the recycler view
        if (feedAdapter != null) {
            // Growth marks the old positions from 1 on changed and inserts the rest. Worked
            // example for the else branch: old size 6 and new size 4 give a removal starting at 4
            // with count 2, then positions 1 to 3 are marked changed. Equal sizes remove 0 items.
            if (feedEntries.size() > oldEntries.size()) {
                feedAdapter.notifyItemRangeChanged(1, oldEntries.size() - 1);
                // Worked example for the growth branch: old size 3 and new size 7 mark positions 1
                // to 2 as changed and insert 4 rows starting at position 3.
                feedAdapter.notifyItemRangeInserted(oldEntries.size(), feedEntries.size() - oldEntries.size());
            } else {
                feedAdapter.notifyItemRangeRemoved(feedEntries.size(), oldEntries.size() - feedEntries.size());
                feedAdapter.notifyItemRangeChanged(1, feedEntries.size() - 1);
            }
        }
    }

    /**
     * Creates the row kept at position 0, flagged as the bible lexicon start.
     */
    private StartEntry getStartEntry() {
        StartEntry result = new StartEntry(getActivity());
        result.setBibleLexiconStart(true);
        return result;
    }

}
