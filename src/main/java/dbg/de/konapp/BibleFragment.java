/*
 * Shows a list of Bible entries in a RecyclerView, either as a tab screen or as a dialog that
 * passes selected verses on to a listener. The list always holds one start entry at index 0,
 * followed by database entries chosen by the testament and book values stored in the profile.
 * updateList rebuilds that same list in place, so the adapter built over it in onCreateView only
 * needs to be told which ranges changed. A settings change reported by the adapter reruns
 * updateList, and the activity's update callback rebinds only the start entry.
 */
package dbg.de.konapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class BibleFragment extends KonAppDialogFragment {

    public static final String TAG = "BIBLE_FRAGMENT";

    public static String TESTAMENT_AT = "AT";
    public static String TESTAMENT_NT = "NT";

    public static String BOOK_LUT = "LUT";
    public static String BOOK_BB = "BB";

    private FeedAdapter feedAdapter;
    private ArrayList<FeedEntry> feedEntries;
    private ProfileManager profileManager;
    private DatabaseManager databaseManager;

    /**
     * Read from the "is_dialog" argument in onCreate, before onCreateView uses it to choose
     * between dialog wiring and the profile button.
     */
    private Boolean isDialog = false;

    /**
     * Last values read from the profile in updateList; they are not read back anywhere in this
     * class.
     */
    private String book;
    private String testament;

    private OnSelectedVersesListener mListener;
    private MainActivity.OnUpdateDataListener onUpdateDataListener;

    public interface OnSelectedVersesListener {
        void onSelectedVerses(String text, String startVerse, String endVerse);
    }

    public void setOnSelectedVersesListener(OnSelectedVersesListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // updateList runs here, before onCreateView creates the adapter, so this first call only
        // fills the list and sends no notifications.
        profileManager = ProfileManager.getInstance(getActivity());
        databaseManager = DatabaseManager.getInstance(getActivity());
        feedEntries = new ArrayList<>();
        Bundle args = this.getArguments();
        if (args != null && args.getBoolean("is_dialog")) {
            isDialog = true;
        }
        updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bible, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewBible);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the same list object that updateList changes in place, so later
        // rebuilds need no new adapter.
        feedAdapter = new FeedAdapter(feedEntries, getActivity());
        EdgeToEdgeHelper.setTopInsetToListAdapter(recyclerView, feedAdapter);

        AccessibilityHelper.toHeadline((TextView) view.findViewById(R.id.textBibleTitle));

        if(isDialog) {
            // Both dialog actions close the dialog, so going back and dismissing behave the same.
            feedAdapter.setOnDialogActionListener(new FeedAdapter.OnDialogActionListener() {
                @Override
                public void onDismiss() {
                    dismiss();
                }

                @Override
                public void onGoBack() {
                    dismiss();
                }
            });

            feedAdapter.setOnSelectedVersesListener(new FeedAdapter.OnSelectedVersesListener() {
                @Override
                public void onSelectedVerses(String text, String startDocumentNumber, String endDocumentNumber) {
                    // Without a registered listener, selected verses are dropped.
                    if (mListener != null) {
                        mListener.onSelectedVerses(text, startDocumentNumber, endDocumentNumber);
                    }
                }
            });

            ((MainActivity) getActivity()).hideKeyboard();
        }

        recyclerView.setAdapter(feedAdapter);
        recyclerView.setItemAnimator(null);

        // A settings change in the list reruns updateList, which reads the testament and book from
        // the profile again.
        feedAdapter.setOnChangedBibleSettingsListener(new FeedAdapter.OnChangedBibleSettingsListener() {
            @Override
            public void onChanged() {
                updateList();
            }
        });

        Toolbar myToolbar = view.findViewById(R.id.toolbarBible);

        ScrollUtils.setScrollHandling(recyclerView, mLayoutManager, myToolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), myToolbar);

        ImageButton buttonOpenProfile = view.findViewById(R.id.buttonOpenProfile);
        ImageButton buttonBack = view.findViewById(R.id.buttonBibleBack);

        // INVISIBLE rather than GONE hides the unused button but keeps its place in the toolbar
        // layout.
        if(isDialog) {
            ButtonHandler.initDialogBackButton(this, buttonBack);
            buttonOpenProfile.setVisibility(View.INVISIBLE);
        }
        else {
            buttonBack.setVisibility(View.INVISIBLE);
            ButtonHandler.initProfileButton(getActivity(), buttonOpenProfile);
        }

        // Kept in a field so onDestroyView can remove this exact instance; an update rebinds only
        // position 0, the start entry.
        onUpdateDataListener = new MainActivity.OnUpdateDataListener() {
            @Override
            public void onUpdate() {
                feedAdapter.notifyItemChanged(0);
            }
        };
        ((MainActivity) getActivity()).addOnUpdateListener(onUpdateDataListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // As a dialog this view goes before the next tab switch clears the activity's listeners.
        ((MainActivity) getActivity()).removeOnUpdateListener(onUpdateDataListener);
    }

    private void updateList() {
        // Copy of the old contents, used only for its size when working out the notification
        // ranges below.
        ArrayList<FeedEntry> oldFeedEntries = new ArrayList<>();
        oldFeedEntries.addAll(feedEntries);

        // The first call creates the start entry; later calls keep that same object at index 0 and
        // drop only the entries after it.
        if(feedEntries.size() < 1) {
            feedEntries.add(getStartEntry());
        }
        else {
            feedEntries.subList(1, feedEntries.size()).clear();
        }

        testament = profileManager.getBibleTestament();
        book = profileManager.getBibleBook();

        feedEntries.addAll(databaseManager.getBibleBooksFeedEntriesByTestamentAndBook(testament, book));

        if (feedAdapter != null) {
            // Example: 5 old items (start plus 4) and 8 new ones rebind positions 1 to 4 and
            // insert 3 items at position 5.
            if (feedEntries.size() > oldFeedEntries.size()) {
                feedAdapter.notifyItemRangeChanged(1, oldFeedEntries.size() - 1);
                feedAdapter.notifyItemRangeInserted(oldFeedEntries.size(), feedEntries.size() - oldFeedEntries.size());
            } else {
                // Also taken when the sizes are equal, which removes nothing and rebinds positions
                // 1 to size-1. Example: 8 old and 5 new remove 3 items at position 5, then rebind
                // positions 1 to 4.
                feedAdapter.notifyItemRangeRemoved(feedEntries.size(), oldFeedEntries.size() - feedEntries.size());
                feedAdapter.notifyItemRangeChanged(1, feedEntries.size() - 1);
            }
        }
    }

    /**
     * Marks the start entry as the Bible variant, so the adapter can tell it apart from other
     * start entries.
     */
    private StartEntry getStartEntry() {
        StartEntry se = new StartEntry(getActivity());
        se.setBibleStart(true);
        return se;
    }
}
