/*
 * Opens a book as a swipeable pager with one page per chapter, starting at the chapter given in
 * the arguments. onCreateView takes the chapter uid and an optional verse from the arguments and
 * derives the book uid from the part before the first dot. It then creates a BibleVerseDialog page
 * for each chapter uid the database returns for that book. Only the requested chapter's page
 * receives the verse, and the pager opens at that page. A listener must be set before the view is
 * created for the pages to get a forwarding callback.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import dbg.de.konapp.R;
import dbg.de.konapp.adapters.BibleVersePagerAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.utils.KonAppDialogFragment;

/**
 * Shows the chapters of a book in a view pager, starting at the selected chapter
 */
public class BibleVersesDialog extends KonAppDialogFragment {

    public static String TAG = "BIBLE_VERSES_DIALOG";

    //Listener
    private OnSelectedVersesListener mListener;

    /*
        Setters
     */

    /**
     * Sets the OnSelectedVersesListener
     * @param l The given OnSelectedVersesListener
     */
    public void setOnSelectedVersesListener(OnSelectedVersesListener l) {

        //set listener
        mListener = l;
    }

    /*
        UI
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //create
        View rootView = inflater.inflate(R.layout.dialog_bible_verses, container, false);

        //set view pager
        ViewPager viewPager = rootView.findViewById(R.id.bibleVerseViewPager);
        // Pages are fragments nested inside this dialog, so they are managed by the child fragment
        // manager.
        BibleVersePagerAdapter pagerAdapter = new BibleVersePagerAdapter(getChildFragmentManager());

        //get arguments
        Bundle args = getArguments();
        int positionInList = 0;

        //get data
        String verseChapterUid = args.getString("verse_chapter_uid");
        // split takes a regular expression, so the dot is escaped; "book.3" gives ["book", "3"]
        // and only the first element is used.
        String[] chapterData = verseChapterUid.split("\\.");
        String selectedVerse = args.getString("verse");

        //check for interface
        Boolean showWithInterface = mListener != null;

        //get all chapters of the book
        int chapterIndex = 0;
        // Pages follow the order in which the database returns the chapter uids.
        for (String item : DatabaseManager.getInstance(getActivity()).getChapterUidsByBookUid(chapterData[0])){

            //create args
            Bundle chapterArgs = new Bundle();
            // If the requested uid is not among the book's chapters, the pager stays at page 0 and
            // no page receives the verse.
            if (item.equals(verseChapterUid)) {
                if(selectedVerse != null)
                    chapterArgs.putString("verse", selectedVerse);
                positionInList = chapterIndex;
            }

            //create bible verse dialog
            BibleVerseDialog verseDialog = new BibleVerseDialog();
            chapterArgs.putString("verse_chapter_uid", item);

            //set interface
            if(showWithInterface) {
                verseDialog.setOnSelectedVersesListener(new BibleVerseDialog.OnSelectedVersesListener() {
                    @Override
                    public void onSelectedVerses(String bibleChapter, String selectedVerse, String selectedEndVerse) {
                        // The wrapper reads mListener when a verse is picked, so it forwards to
                        // whatever listener is current at that moment.
                        if(mListener != null) {
                            mListener.onSelectedVerses(bibleChapter, selectedVerse, selectedEndVerse);
                        }
                    }
                });
            }
            verseDialog.setArguments(chapterArgs);
            pagerAdapter.addVerseFragment(verseDialog);
            chapterIndex++;
        }
        // Keeps one page on each side of the visible chapter loaded.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(positionInList);

        //return view
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Dialog
        Dialog dialog = super.onCreateDialog(savedInstanceState);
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
