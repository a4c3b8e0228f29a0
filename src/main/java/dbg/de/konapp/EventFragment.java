package dbg.de.konapp;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.adapters.EventAdapter;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.DateHelper;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.ScrollUtils;

import java.time.LocalDate;
import java.time.ZoneId;

import java.util.ArrayList;
import java.util.Date;

/**
 * Event list. Adapter positions 0 and 1 hold the headline and the start spacer, and event entries
 * begin at position 2.
 */
public class EventFragment extends Fragment {

    public static final String TAG = "EVENTS_FRAGMENT";

    private MainActivity mMainActivity;
    private ArrayList<FeedEntry> filteredEventEntries;
    private ArrayList<FeedEntry> allEvents;

    private RecyclerView mRecyclerView;
    private EventAdapter eventAdapter;
    private LinearLayoutManager mLayoutManager;

    private DatabaseManager databaseManager;

    /**
     * The default filter runs from today onward with no end date.
     */
    private Date fromDate = DateHelper.getToday();
    private Date toDate = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events, container, false);

        Log.d(TAG, "called onCreateView");

        databaseManager = DatabaseManager.getInstance(getActivity());
        allEvents = databaseManager.getEvents(-1, null, null);
        // The adapter receives both the unfiltered list and the filtered one. Only the filtered
        // list changes when a date is selected.
        filteredEventEntries = databaseManager.getEvents(-1, DateHelper.getToday(), null);

        final ImageButton button = view.findViewById(R.id.buttonOpenProfile);
        ButtonHandler.initProfileButton(getActivity(), button);

        AccessibilityHelper.toHeadline((TextView) view.findViewById(R.id.textEventsHeadline));

        mRecyclerView = view.findViewById(R.id.recyclerViewEvents);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);
        eventAdapter = new EventAdapter(getActivity(), filteredEventEntries, allEvents);

        eventAdapter.setOnSelectedDateListener(new EventAdapter.OnSelectedDateListener() {
            @Override
            public void onSelectedDate(LocalDate date) {
                // A null date clears the selection and goes back to the from-today-onward filter.
                if(date == null) {
                    fromDate = DateHelper.getToday();
                    toDate = null;
                }
                else {
                    // The LocalDate becomes local midnight. The filter then covers that whole day.
                    Date parsedDate = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
                    fromDate = DateHelper.getStartOfDay(parsedDate);
                    toDate = DateHelper.getEndOfDay(parsedDate);
                }

                updateFeed();
            }
        });

        EdgeToEdgeHelper.setTopInsetToListAdapter(mRecyclerView, eventAdapter);
        mRecyclerView.setAdapter(eventAdapter);

        Toolbar myToolbar = view.findViewById(R.id.toolbarEventsDialog);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), myToolbar);
        ScrollUtils.setScrollHandling(mRecyclerView, mLayoutManager, myToolbar);

        mMainActivity = (MainActivity) getActivity();
        if (mMainActivity != null) {
            mMainActivity.addOnUpdateListener(new MainActivity.OnUpdateDataListener() {
                @Override
                public void onUpdate() {
                    updateFeed();
                }
            });
        }

        return view;
    }

    public void updateFeed() {
        // The adapter keeps this list, so it is refilled rather than replaced.
        allEvents.clear();
        allEvents.addAll(databaseManager.getEvents(-1, null, null));
        ArrayList<FeedEntry> newFeedEntries = databaseManager.getEvents(-1, fromDate, toDate);

        // The entries count as unchanged when the sizes match and each list contains the other,
        // whatever their order. In that case only the two header items are refreshed.
        if(filteredEventEntries.size() == newFeedEntries.size()
                && filteredEventEntries.containsAll(newFeedEntries)
                && newFeedEntries.containsAll(filteredEventEntries)) {
            // the entries are unchanged, so only the two header items are refreshed
            eventAdapter.notifyItemRangeChanged(0, 2);
            return;
        }

        Log.i(TAG, "will refill list now");

        int feedEntriesSize = filteredEventEntries.size(); // storing the old list size

        // The entries are compared by index, and a differing entry is passed as the change
        // payload.
        if(!filteredEventEntries.containsAll(newFeedEntries) && feedEntriesSize == newFeedEntries.size()) {
            // same size but different entries: replace the changed ones in place
            for(int i = 0; i < filteredEventEntries.size(); i++) {
                if(!filteredEventEntries.get(i).equals(newFeedEntries.get(i))) {
                    filteredEventEntries.set(i, newFeedEntries.get(i));
                    eventAdapter.notifyItemChanged(i + 2, newFeedEntries.get(i)); // add 2 for headline & start spaces
                }
            }

            return;
        }

        // the size of the new list is different than the old one
        filteredEventEntries.clear();
        filteredEventEntries.addAll(newFeedEntries);

        // For example, going from 10 to 7 entries removes 3 items starting at adapter position 9
        // (7 + 2).
        if (feedEntriesSize > newFeedEntries.size()) {
            // entries were removed, therefore we remove the obsolete items and change the rest
            int removedItems = feedEntriesSize - newFeedEntries.size();
            int startPositionOfRemovedItems = newFeedEntries.size() + 2; // add 2 for headline and start spaces
            eventAdapter.notifyItemRangeRemoved(startPositionOfRemovedItems, removedItems);
        } else {
            // entries were added, therefore we insert the new items after the old ones and change the rest
            eventAdapter.notifyItemRangeInserted(feedEntriesSize + 2, newFeedEntries.size() - feedEntriesSize); // add 2 for headline and start spaces
        }

        int startPositionOfChangedItems = 2; // skip headline & start spaces
        // The count is the smaller of the old and new size, so every entry shown before and still
        // there is rebound.
        eventAdapter.notifyItemRangeChanged(startPositionOfChangedItems, Math.min(feedEntriesSize, filteredEventEntries.size())); // setting the new values
    }

    @Override
    public void onResume() {
        super.onResume();

        // Store the opening time and refresh the group feed off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The time is stored in seconds: milliseconds / 1000.
                ProfileManager.getInstance(getActivity()).setLastOpenedEventView((new java.util.Date()).getTime() / 1000);
                ApiManager.getInstance(getActivity()).updateGroupFeed();

                if (mMainActivity != null) {
                    mMainActivity.updateEventBadge();
                }
            }
        }).start();
    }
}
