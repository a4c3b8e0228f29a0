/*
 * Shows a feed list for searching the bible chosen in the profile and opens a chapter view when
 * the typed text reads as a reference. The list's first entry is a start entry, followed by a
 * header and the search results. When the adapter reports a term, onSearch first tries to read it
 * as "book chapter" or "book chapter,verse", resolving book names of one to three words. If the
 * reference exists in the database it opens a BibleVersesDialog; otherwise updateList runs a text
 * search and rewrites the shared list in place. A verse-selection listener set before the view is
 * created is passed on to both the adapter and any opened verses dialog.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

/**
 * Dialog for searching the bible
 */
public class BibleSearchDialog extends KonAppDialogFragment {

    public static String TAG = "BIBLE_VERSE_SEARCH";

    //Listener
    private BibleVersesDialog.OnSelectedVersesListener mListener;

    /**
     * Both managers are fetched in onCreate and used by the search and reference lookups.
     */
    private ProfileManager mProfileManager;
    private DatabaseManager databaseManager;

    /**
     * The same list object is handed to FeedAdapter, so updateList must change it in place rather
     * than replace it. After the first update, index 0 always holds the start entry.
     */
    private ArrayList<FeedEntry> feedEntries;
    private FeedAdapter feedAdapter;

    /*
        Setters
     */

    /**
     * Sets the OnSelectedVersesListener
     * @param l Listener for verse selection
     */
    public void setOnSelectedVersesListener(BibleVersesDialog.OnSelectedVersesListener l) {

        //listener
        mListener = l;
    }

    /*
        Initialization
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //default
        super.onCreate(savedInstanceState);

        //managers
        mProfileManager = ProfileManager.getInstance(getActivity());
        databaseManager = DatabaseManager.getInstance(getActivity());

        //prepare feed
        feedEntries = new ArrayList<>();
        // Runs before onCreateView, so feedAdapter is still null and no notifications are sent;
        // the list starts as the start entry plus the "enter a term" header.
        updateList("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //content view
        View contentView = inflater.inflate(R.layout.dialog_bible_search, container, false);

        //light navigation bar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        //set entries to recyclerview
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerViewSearch);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        feedAdapter = new FeedAdapter(feedEntries, getActivity());
        EdgeToEdgeHelper.setTopInsetToListAdapterAndBottomPadding(getActivity(), recyclerView,
                feedAdapter, -1);

        //set listener
        feedAdapter.setOnSearchListener(new FeedAdapter.OnSearchListener() {
            @Override
            public void onSearch(String searchTerm) {

                //check for book dialog with verse selection through string
                boolean openedBookDialog = false;
                // Reference parsing is only tried when the term has a space, since the book name
                // and the chapter must be separate words.
                if(searchTerm.contains(" ") && searchTerm.length() > 1) {

                    //create string array for splitting
                    String[] stringArray = searchTerm.split(" ");

                    //get book uid by name
                    String bookUid = databaseManager.getBibleBookUidByNameAndBible(stringArray[0], mProfileManager.getBibleBook());
                    // After the lookups, amount is the index of the first word after the book
                    // name. One-word book: 0 then 1. Two words: 1 then 2. Three words: 2 then 3.
                    // Example: for "1 Mose 3", if "1" matches no book but "1 Mose" does, amount
                    // ends at 2 and stringArray[2] = "3" is the chapter.
                    int amount = 0;

                    //check for book with two & three strings
                    if(bookUid == null && stringArray.length > 1) {
                        bookUid = databaseManager.getBibleBookUidByNameAndBible(stringArray[0]+" "+stringArray[1], mProfileManager.getBibleBook());
                        if(bookUid != null)
                            amount++;
                    }
                    // Only tried when the one-word and two-word names both failed, so at most one
                    // increment is applied to amount.
                    if(bookUid == null && stringArray.length > 2) {
                        bookUid = databaseManager.getBibleBookUidByNameAndBible(stringArray[0]+" "+stringArray[1]+" "+stringArray[2], mProfileManager.getBibleBook());
                        if(bookUid != null)
                            amount += 2;
                    }
                    amount++;

                    //check chapter
                    if(bookUid != null) {
                        // A book name with nothing after it falls through to the text search.
                        if(stringArray.length > amount) {
                            if(isNumber(stringArray[amount])) {

                                //open chapter dialog
                                if (databaseManager.isExistingChapter(bookUid + "." + stringArray[amount])) {
                                    openedBookDialog = true;
                                    openBibleVerseDialog(bookUid + "." + stringArray[amount], null);
                                }

                                //check chapter #1 with verse
                                else if (databaseManager.isExistingChapter(bookUid + ".1")) {
                                    if (databaseManager.isExistingVerse(bookUid + ".1" + "." + stringArray[amount])) {
                                        openedBookDialog = true;
                                        openBibleVerseDialog(bookUid + ".1", stringArray[amount]);
                                    }
                                }
                            }
                            //check for verse selection through ","
                            else if(stringArray[amount].contains(",")) {

                                //create second string array for split
                                String[] verseArray = stringArray[amount].split(",");

                                //check if there are numbers
                                if(verseArray.length > 1 && isNumber(verseArray[0]) && isNumber(verseArray[1])) {

                                    //check for existence of chapter & verse
                                    if (databaseManager.isExistingVerse(bookUid + "." + verseArray[0] + "." + verseArray[1])) {
                                        // Example: "3,16" splits into ["3","16"]; verse uid
                                        // bookUid.3.16 is checked, then chapter bookUid.3 opens at
                                        // verse 16. Parts after the second are ignored.
                                        openedBookDialog = true;
                                        openBibleVerseDialog(bookUid + "." + verseArray[0], verseArray[1]);
                                    }
                                }
                            }
                        }
                    }
                }

                //check state
                if(!openedBookDialog) {
                    // Any term that did not open a dialog becomes a text search, including terms
                    // without a space and references that do not exist.
                    updateList(searchTerm);
                }
            }
        });

        //set selection listener
        if(mListener != null) {

            //set listener
            feedAdapter.setOnSelectedVersesListener(new FeedAdapter.OnSelectedVersesListener() {
                // Forwarding is wired only if a listener was set before the view was built;
                // setting one later does not reach the adapter.
                @Override
                public void onSelectedVerses(String bibleChapter, String selectedVerse, String selectedEndVerse) {

                    //call listener of BibleSearchDialog
                    mListener.onSelectedVerses(bibleChapter, selectedVerse, selectedEndVerse);
                }
            });
        }

        //set adapter
        recyclerView.setAdapter(feedAdapter);

        //disable item animations
        recyclerView.setItemAnimator(null);

        //get toolbar
        Toolbar toolbar = contentView.findViewById(R.id.toolbarBibleSearch);

        //scroll handling
        ScrollUtils.setScrollHandling(recyclerView, layoutManager, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        //set texts
        TextView textBibleHeadline = contentView.findViewById(R.id.textBibleSearchHeadline);
        AccessibilityHelper.toHeadline(textBibleHeadline);

        //button
        ButtonHandler.initDialogBackButton(this, contentView.findViewById(R.id.buttonBibleSearchBack));

        //return content view
        return contentView;
    }

    /**
     * Opens the BibleVersesDialog
     * @param bibleChapter Uid of the chaptor that should be opened
     * @param selectedVerse The verse of that chapter
     */
    private void openBibleVerseDialog(String bibleChapter, String selectedVerse) {

        //get fragment manager
        FragmentManager fm = getActivity().getSupportFragmentManager();

        //set args
        Bundle args = new Bundle();
        // BibleVersesDialog reads this key and takes the part before the first dot as the book
        // uid, so the value must be a chapter uid of the form book.chapter.
        args.putString("verse_chapter_uid", bibleChapter);
        if(selectedVerse != null)
            args.putString("verse", selectedVerse);

        //create bible verse dialog
        BibleVersesDialog versesDialog = new BibleVersesDialog();
        versesDialog.setArguments(args);
        // The picker's listener is handed on, so ticked verses are attached, not shared.
        if(mListener != null)
            versesDialog.setOnSelectedVersesListener(mListener);
        // The verses dialog is shown on top, and this search dialog stays open underneath.
        versesDialog.show(fm.beginTransaction(), BibleVersesDialog.TAG);
    }

    /**
     * Updates the feed list by inserting new search term
     * @param searchTerm String (keywords) of the search
     */
    private void updateList(String searchTerm) {

        //copy feed entries
        ArrayList<FeedEntry> feedEntriesCopy = new ArrayList<>();
        // Only the old size is used later, to work out which rows changed, were inserted or were
        // removed.
        feedEntriesCopy.addAll(feedEntries);

        //add start entry
        if(feedEntries.size() < 1)
            feedEntries.add(getStartEntry());
        else
            feedEntries.subList(1, feedEntries.size()).clear();

        //check search term
        if(searchTerm.length() > 0) {

            //search data
            ArrayList<FeedEntry> searchResults = databaseManager.getBibleSearchResultsByBookAndSearchTerm(mProfileManager.getBibleBook(), searchTerm, 1001);
            // One more result than the limit is requested so that more than 1000 hits can be
            // detected. All returned results, up to 1001, are still added below the header.
            if(searchResults.size() > 1000)
                feedEntries.add(new HeaderEntry(getActivity(), "1000+ Treffer"));
            else
                feedEntries.add(new HeaderEntry(getActivity(), searchResults.size() + " Treffer"));
            feedEntries.addAll(searchResults);
        }
        else
            feedEntries.add(new HeaderEntry(getActivity(), "Bitte Suchbegriff eingeben"));

        //notify adapter
        if(feedAdapter != null) {
            // Position 0, the start entry, is never notified. Example: growing from 5 to 8 entries
            // marks rows 1–4 as changed and inserts 3 rows at position 5.
            if(feedEntries.size() > feedEntriesCopy.size()) {
                feedAdapter.notifyItemRangeChanged(1, feedEntriesCopy.size() - 1);
                feedAdapter.notifyItemRangeInserted(feedEntriesCopy.size(), feedEntries.size() - feedEntriesCopy.size());
            }
            else {
                // Shrinking from 8 to 3 removes 5 rows starting at position 3 and then marks rows
                // 1–2 as changed. With equal sizes the removed count is 0.
                feedAdapter.notifyItemRangeRemoved(feedEntries.size(), feedEntriesCopy.size() - feedEntries.size());
                feedAdapter.notifyItemRangeChanged(1, feedEntries.size() - 1);
            }
        }
    }

    /**
     * Builds the fixed first list entry, typed so the adapter renders it as the bible search
     * start.
     */
    private StartEntry getStartEntry() {

        //create entry
        StartEntry entry = new StartEntry(getActivity());

        //set type (bible search)
        entry.setType(FeedEntry.Type.BIBLE_SEARCH_START);

        //return entry
        return entry;
    }

    /**
     * Integer.parseInt accepts a leading sign, so "+3" and "-3" count as numbers. Values outside
     * the int range, empty strings and null return false.
     */
    public static boolean isNumber(String in) {

        //try to convert string to int
        try {
            Integer.parseInt(in);
            return true;
        }
        catch (NumberFormatException ex) { }
        catch (NullPointerException ex) { }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog's content is set, so it happens here rather than in
        // onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /*
        Listeners
     */

    public interface OnSelectedVersesListener {
        void onSelectedVerses(String bibleChapter, String selectedVerse, String selectedEndVerse);
    }
}
