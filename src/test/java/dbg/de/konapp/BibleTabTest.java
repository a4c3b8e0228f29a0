package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.dialogs.BibleVersesDialog;
import dbg.de.konapp.managers.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibleTabTest {

    @Test
    public void firstStartImportsTheBibleAndTheBibleTabOpensAChapter() throws Exception {
        ProfileManager profileManager = ProfileManager.getInstance(RuntimeEnvironment.getApplication());
        // a fresh install (the profile object outlives earlier tests)
        profileManager.setBibleVersion(0);
        profileManager.setBibleBook(BibleFragment.BOOK_BB);
        Robolectric.buildActivity(MainActivity.class).setup();
        // the import runs on its own thread and sets version 4 when done
        for (int i = 0; i < 200 && profileManager.getBibleVersion() != 4; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, profileManager.getBibleVersion());

        profileManager.setIsInitialized(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openBible();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recyclerViewBible);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        // start entry, then the books of the default bible's old testament
        View book = list.getChildAt(1);
        assertEquals("1. Mose", ((TextView) book.findViewById(R.id.textBibleBookTitle)).getText().toString());
        book.findViewById(R.id.layoutBibleBookRoot).performClick();
        ((GridLayout) book.findViewById(R.id.layoutVersesBibleBook)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment verses = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BibleVersesDialog.TAG);
        View chapter = verses.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("1. Mose", ((TextView) chapter.findViewById(R.id.textBibleVerseHeadline)).getText().toString());
        assertTrue(((TextView) chapter.findViewById(R.id.textViewVerse)).getText().toString().contains("1 Zuerst gab es nur Gott."));
    }
}
