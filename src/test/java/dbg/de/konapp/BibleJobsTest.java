/*
 * Robolectric tests that drive the bible screens end to end: browsing testaments, editions, books
 * and chapters, following links in the verse text, bookmarking and sharing ticked verses, and the
 * search and lexicon dialogs. Each test starts a logged-in activity with helpers inherited from
 * AppTestBase (startAs, importBible, idle, waitFor, text, ListRows). It lays views out at a fixed
 * screen size so RecyclerView and GridLayout children exist, then clicks by view id and reads
 * texts back. The helpers here find the newest fragment of a type, tap a ClickableSpan by the
 * words it covers, and reach the current chapter page through the verses dialog's ViewPager
 * adapter. Clicks are followed by idle() so the work they post has run before anything is
 * asserted.
 */
package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import backend.ServerState;
import dbg.de.konapp.adapters.BibleVersePagerAdapter;
import dbg.de.konapp.dialogs.BibleChooseDialog;
import dbg.de.konapp.dialogs.BibleLexiconDialog;
import dbg.de.konapp.dialogs.BibleLexiconEntryDialog;
import dbg.de.konapp.dialogs.BibleSearchDialog;
import dbg.de.konapp.dialogs.BibleVersesDialog;
import dbg.de.konapp.dialogs.LexiconEntrySmallDialog;
import dbg.de.konapp.dialogs.NoteDialog;
import dbg.de.konapp.dialogs.PrivateNotesDialog;
import dbg.de.konapp.dialogs.ProfileDialog;
import dbg.de.konapp.managers.DatabaseManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BibleJobsTest extends AppTestBase {

    /** Measures and lays out a view as a 1080 x 4000 screen would. */
    private static <T extends View> T layout(T view) {
        // A RecyclerView binds no rows until it has been measured and laid out, so getChildAt
        // would return null without this pass; the exact 4000 pixel height lets many rows be bound
        // at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Running idle() after the click lets the fragment transactions and view updates that the
        // click posts finish before the caller asserts.
        idle();
    }

    /** The newest shown fragment of this type. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        T found = null;
        // Fragments are visited in the manager's order and each match overwrites the previous one,
        // so the last one in the list is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) found = (T) f;
        }
        // Throwing instead of returning null makes a missing dialog fail the test with the type's
        // name.
        if (found == null) throw new AssertionError("no " + type.getSimpleName());
        return found;
    }

    /** Taps the link in the text that covers the given words. */
    private static void tapLink(TextView view, String words) {
        // The cast needs the TextView to hold styled text; plain String text would throw
        // ClassCastException.
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // This is a substring match and the first matching span wins, so "Wort" would also
            // pick a link that covers a longer word containing it.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().contains(words)) {
                // Calling onClick directly skips touch handling and link movement, so only the
                // span's own action is tested.
                span.onClick(view);
                idle();
                return;
            }
        }
        throw new AssertionError("no link on " + words);
    }

    /** The chapter page on screen in the newest verses dialog. */
    private static View chapterPage(FragmentActivity activity) {
        BibleVersesDialog verses = shown(activity, BibleVersesDialog.class);
        ViewPager pager = verses.getView().findViewById(R.id.bibleVerseViewPager);
        // The page is the view of the adapter item at the pager's current index, so it changes
        // whenever the pager moves or a new verses dialog opens.
        return ((BibleVersePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private MainActivity bibleTab() {
        // Logs in with the test account's credentials before the bible tab is opened.
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        activity.openBible();
        idle();
        return activity;
    }

    /** Johannes 1 of the default edition (BasisBibel), opened from the bible tab. */
    private MainActivity openJohannes1() {
        importBible();
        // Choosing the New Testament before the tab opens makes the list start with its books.
        profile.setBibleTestament(BibleFragment.TESTAMENT_NT);
        MainActivity activity = bibleTab();
        // Row 0 is the edition header, so child 2 is the second book row; the browse test shows
        // this is Johannes.
        View book = layout((RecyclerView) activity.findViewById(R.id.recyclerViewBible)).getChildAt(2);
        // The book has to be expanded by its root click before its chapter grid holds any cells.
        click(book, R.id.layoutBibleBookRoot);
        ((GridLayout) book.findViewById(R.id.layoutVersesBibleBook)).getChildAt(0).performClick();
        idle();
        return activity;
    }

    /** Opens the verse boxes with the given control and ticks the verses (1-based). */
    private static void tickVerses(View page, int control, int... verses) {
        click(page, control);
        // Advancing the main looper's clock by 600 ms runs the tasks that the control posts with a
        // delay, so the checkbox rows exist before they are ticked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ViewGroup boxes = page.findViewById(R.id.layoutCheckboxes);
        for (int verse : verses) {
            // Verse numbers are 1-based and the rows are 0-based, so verse 3 is child 2;
            // performClick toggles, so naming a verse twice would untick it again.
            boxes.getChildAt(verse - 1).findViewById(R.id.checkBox).performClick();
        }
    }

    @Test
    public void browseTestamentsEditionsBooksAndChapters() {
        // first start: the bible is imported while the welcome screen opens
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start runs the import in the background, so the test polls until the profile
        // records the imported version.
        waitFor("bible import", () -> profile.getBibleVersion() == 4);
        // the testaments of a bible differ in their number of books
        DatabaseManager.getInstance(app).getWritableDatabase().delete("bible_book", "bible = ? AND name = ?", new String[]{"BB", "Psalmen"});

        MainActivity activity = bibleTab();
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.recyclerViewBible));
        ListRows rows = new ListRows(list.getAdapter());
        // Row 0 shows the current edition and row 1 the first book of the Old Testament.
        assertEquals("BasisBibel", text(list.getChildAt(0), R.id.textBibleBook));
        assertEquals("1. Mose", text(list.getChildAt(1), R.id.textBibleBookTitle));

        // New Testament, then the Lutherbibel
        click(list.getChildAt(0), R.id.textToggleNt);
        // After the toggle the list is laid out again so its rows are bound to the New Testament
        // books.
        assertEquals("Markus", text(layout(list).getChildAt(1), R.id.textBibleBookTitle));
        rows.check();
        // The edition name opens the choose dialog; ticking the other radio button and confirming
        // switches the edition the list shows.
        click(list.getChildAt(0), R.id.layoutBibleChoose);
        View choose = shown(activity, BibleChooseDialog.class).getView();
        ((RadioButton) choose.findViewById(R.id.radioButtonLut)).setChecked(true);
        click(choose, R.id.button);
        assertEquals("Lutherbibel 2017", text(layout(list).getChildAt(0), R.id.textBibleBook));

        // expand Johannes: its chapter cells show on screen
        View book = list.getChildAt(2);
        assertEquals("Johannes", text(book, R.id.textBibleBookTitle));
        // Expanding the book changes the row's height, so the list has to be laid out again before
        // the cell sizes mean anything.
        click(book, R.id.layoutBibleBookRoot);
        layout(list);
        // Cell 1 reads "3", so the test data has chapters 1 and 3 of Johannes and the second cell
        // opens chapter 3.
        View cell = ((GridLayout) book.findViewById(R.id.layoutVersesBibleBook)).getChildAt(1);
        assertEquals("3", ((TextView) cell).getText().toString());
        // A zero width or height would mean the grid has no room on screen even though the cell
        // exists.
        assertTrue("chapter cell " + cell.getWidth() + "x" + cell.getHeight(), cell.getHeight() > 0 && cell.getWidth() > 0);
        cell.performClick();
        idle();

        // chapter 3: headline, heading in capitals, verse numbers raised; then back to chapter 1
        View page = chapterPage(activity);
        assertEquals("Johannes", text(page, R.id.textBibleVerseHeadline));
        Spanned verses = (Spanned) ((TextView) page.findViewById(R.id.textViewVerse)).getText();
        assertTrue(verses.toString().startsWith("JESUS UND NIKODEMUS\n"));
        assertTrue(verses.toString().contains("\n16 Denn so sehr hat Gott die Welt geliebt"));
        StringBuilder raised = new StringBuilder();
        // Each superscript span covers a verse number and its trailing space, so for verses 1, 2,
        // 3, 16 and 17 the joined text is "1 2 3 16 17 ".
        for (SuperscriptSpan number : verses.getSpans(0, verses.length(), SuperscriptSpan.class)) {
            raised.append(verses.subSequence(verses.getSpanStart(number), verses.getSpanEnd(number)));
        }
        assertEquals("1 2 3 16 17 ", raised.toString());
        ((ViewPager) shown(activity, BibleVersesDialog.class).getView().findViewById(R.id.bibleVerseViewPager)).setCurrentItem(0);
        idle();
        assertTrue(text(chapterPage(activity), R.id.textViewVerse).startsWith("DAS WORT WURDE MENSCH\n"));
    }

    @Test
    public void wordsNotesAndReferencesInTheTextOpenWhatTheyLinkTo() {
        MainActivity activity = openJohannes1();
        TextView verses = chapterPage(activity).findViewById(R.id.textViewVerse);

        // A word with a lexicon entry is a link and opens the small entry dialog first.
        tapLink(verses, "Wort");
        View small = shown(activity, LexiconEntrySmallDialog.class).getView();
        assertEquals("Wort", text(small, R.id.textRowHeadlineHeadline2));
        assertEquals("Ein Name für Jesus Christus im Johannesevangelium.", text(small, R.id.textViewLexiconEntry));
        // The small dialog's button opens the full entry, whose text is longer than the short
        // form.
        click(small, R.id.button);
        View full = shown(activity, BibleLexiconEntryDialog.class).getView();
        assertTrue(text(full, R.id.textViewLexiconEntry).contains("Das Johannesevangelium nennt Jesus Christus das Wort."));

        // Footnotes show as the "[note]" link, and the note dialog shows the footnote's text with
        // its cross reference.
        tapLink(verses, "[note]");
        TextView note = shown(activity, NoteDialog.class).getView().findViewById(R.id.textViewNote);
        assertEquals("1,1 1. Mose 1,1", note.getText().toString());
        // 1. Mose 1 ends in a heading and a paragraph with an unstyled verse element and a name inside a name
        DatabaseManager.getInstance(app).getWritableDatabase().execSQL("UPDATE bible_verse SET xml = xml || ? WHERE uid = ?", new Object[]{
                "<para style=\"s1\">Der Abend</para><para style=\"p\"><verse number=\"6\"><char style=\"it\">Abend</char> und <char style=\"k\">Morgen</char></verse> <char style=\"nd\">Herr <char style=\"nd\">Gott</char></char></para>", "BB_AT_GEN.1.5"});
        // Tapping the reference inside the note opens that chapter in a new verses dialog, so
        // chapterPage now returns the first page of 1. Mose.
        tapLink(note, "1. Mose 1,1");
        View page = chapterPage(activity);
        assertEquals("1. Mose", text(page, R.id.textBibleVerseHeadline));
        assertTrue(text(page, R.id.textViewVerse).contains("1 Zuerst gab es nur Gott."));
        TextView genesis = page.findViewById(R.id.textViewVerse);
        // Traced from the appended XML: the s1 heading comes out in capitals followed by an empty
        // line, the it and k styles keep their letters, the verse element adds no number, and both
        // nested nd names are in capitals.
        assertTrue(genesis.getText().toString().endsWith("\nDER ABEND\n\nAbend und Morgen HERR GOTT"));
        // with a screen reader: the last paragraph is read to its end, and focusing it scrolls it up
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 400);
        AccessibilityManager screenReader = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The shadow reports an enabled screen reader with touch exploration, which the verse view
        // checks before it offers virtual nodes.
        shadowOf(screenReader).setEnabled(true);
        shadowOf(screenReader).setTouchExplorationEnabled(true);
        // The text view's node provider exposes the paragraphs as virtual children of the host
        // node.
        AccessibilityNodeProvider items = genesis.getAccessibilityNodeProvider();
        // The last child index is used as the virtual view id of the last paragraph.
        int lastParagraph = items.createAccessibilityNodeInfo(AccessibilityNodeProvider.HOST_VIEW_ID).getChildCount() - 1; // then its link
        assertEquals("Abend und Morgen HERR GOTT", items.createAccessibilityNodeInfo(lastParagraph).getText().toString());
        // Giving the paragraph accessibility focus should scroll it into view; the scroll is
        // checked after the looper has run for a second.
        items.performAction(lastParagraph, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        // One second of looper time lets a posted or animated scroll finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((ScrollView) page.findViewById(R.id.scrollViewBibleVerse)).getScrollY() > 0);
        // The k-styled word must be a link as well, since tapLink fails when no span covers
        // "Morgen".
        tapLink(genesis, "Morgen");

        // the note is still open when the app goes to the background: its saved state parcels
        Bundle state = new Bundle();
        // Saving state while the note dialog is open includes the fragment state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // Writing the bundle into a Parcel and reading it back fails on any value that cannot be
        // parcelled, as when the process ends; setDataPosition(0) rewinds before reading.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // and after the process ended, the note brought back from that state closes
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(parcel.readBundle(getClass().getClassLoader())).get();
        idle();
        assertTrue(again.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof NoteDialog));
    }

    @Test
    public void bookmarkOnVersesShowsInThePrivateNotes() {
        MainActivity activity = openJohannes1();
        View page = chapterPage(activity);

        // nothing ticked: no note
        tickVerses(page, R.id.btnBookmark);
        // Pressing OK with no verse ticked must not open the add entry dialog.
        click(page, R.id.btnOk);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ADD_ENTRY_DIALOG"));
        // a verse ticked and cancelled is not part of the next selection
        tickVerses(page, R.id.btnBookmark, 3);
        click(page, R.id.btnCancel);

        // Verses are ticked in the order 2 then 1, yet the label reads "1,1-2", so the selection
        // is sorted and adjacent verses are joined into a range.
        tickVerses(page, R.id.btnBookmark, 2, 1);
        assertEquals("Johannes 1,1-2", text(page, R.id.textSaveVerse));
        click(page, R.id.btnOk);
        View add = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_ENTRY_DIALOG")).getView();
        assertEquals("Neue Notiz", text(add, R.id.textAddEntryHeadline));
        // The add entry dialog shows the book's short code rather than its name.
        assertEquals("JHN 1,1-2", text(add, R.id.textAddBibleVerse));
        ((TextView) add.findViewById(R.id.editText)).setText("Mein Anfang");
        // Saving closes the dialog, which the next assertion checks by its tag.
        click(add, R.id.btnAddEntrySave);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ADD_ENTRY_DIALOG"));

        // profile, then the private notes
        click(page.getRootView(), R.id.buttonBibleVerseBack);
        click(activity.findViewById(R.id.recyclerViewBible).getRootView(), R.id.buttonOpenProfile);
        click(shown(activity, ProfileDialog.class).getView(), R.id.buttonProfileNotes);
        RecyclerView notes = layout((RecyclerView) shown(activity, PrivateNotesDialog.class).getView().findViewById(R.id.recyclerViewDiary));
        // Child 2 of the laid-out notes list holds the new note, with the verse label as its
        // source.
        View row = notes.getChildAt(2);
        assertEquals("Mein Anfang", text(row, R.id.textFeedEntryBody));
        assertEquals("Johannes 1,1-2", text(row, R.id.textFeedEntryClaimSource));
    }

    @Test
    public void sharedVersesArePostedIntoAGroup() {
        MainActivity activity = openJohannes1();
        // The entry control opens the same verse boxes, but its OK leads to sharing instead of a
        // private note.
        tickVerses(chapterPage(activity), R.id.btnEntry, 3);
        click(chapterPage(activity), R.id.btnOk);

        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG");
        RecyclerView targets = layout((RecyclerView) share.getView().findViewById(R.id.listShareDialog));
        // Child 1 of the share list is the group row the test posts into.
        View group = targets.getChildAt(1);
        assertEquals("Konfi-Gruppe Stadtkirche", text(group, R.id.textGroupTitle));
        // Choosing a group opens the add entry dialog, already filled with the ticked verse.
        click(group, R.id.layoutGroupRow);

        View add = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_ENTRY_DIALOG")).getView();
        assertEquals("JHN 1,3", text(add, R.id.textAddBibleVerse));
        ((TextView) add.findViewById(R.id.editText)).setText("Alles durch das Wort");
        click(add, R.id.btnAddEntrySave);
        // Saving posts to the server in the background, so the test polls the server state until
        // the entry arrives.
        waitFor("entry on the server", () -> ServerState.hasItem(server, "Alles durch das Wort"));
        assertEquals("JHN 1,3", ServerState.bibleSourceOf(server, "Alles durch das Wort"));
    }

    @Test
    public void searchOpensReferencesAndFindsText() {
        importBible();
        MainActivity activity = bibleTab();
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.recyclerViewBible));
        click(list.getChildAt(0), R.id.btnSearch);
        RecyclerView results = layout((RecyclerView) shown(activity, BibleSearchDialog.class).getView().findViewById(R.id.recyclerViewSearch));
        ListRows rows = new ListRows(results.getAdapter());
        // With no search term, row 1 asks for one and row 0 holds the search field.
        assertEquals("Bitte Suchbegriff eingeben", text(results.getChildAt(1), R.id.textRowHeadlineHeadline));
        TextView field = results.getChildAt(0).findViewById(R.id.textSearch);

        // A reference such as "Psalmen 23,2" opens the chapter directly instead of listing hits;
        // the label names the chapter without the verse.
        field.setText("Psalmen 23,2");
        click(results.getChildAt(0), R.id.btnSearch);
        assertEquals("Psalmen 23", text(chapterPage(activity), R.id.textSaveVerse));
        // scrolled back to the top, the page stays there while the verse boxes open
        ScrollView scroll = chapterPage(activity).findViewById(R.id.scrollViewBibleVerse);
        // With the page scrolled to the top, opening the verse boxes must not move the scroll
        // position.
        scroll.scrollTo(0, 0);
        tickVerses(chapterPage(activity), R.id.btnBookmark);
        assertEquals(0, scroll.getScrollY());
        field.setText("1. Mose 2");
        click(results.getChildAt(0), R.id.btnSearch);
        assertEquals("1. Mose 2", text(chapterPage(activity), R.id.textSaveVerse));

        // A plain word runs a text search; row 1 then gives the number of hits, and child 3 of the
        // list is the Psalmen 23,2 hit.
        field.setText("Wasser");
        click(results.getChildAt(0), R.id.btnSearch);
        layout(results);
        assertEquals("2 Treffer", text(results.getChildAt(1), R.id.textRowHeadlineHeadline));
        assertEquals("Psalmen 23,2", text(results.getChildAt(3), R.id.textSearchResultEntryTitle));

        // An empty search brings back the prompt row.
        field.setText("");
        click(results.getChildAt(0), R.id.btnSearch);
        assertEquals("Bitte Suchbegriff eingeben", text(layout(results).getChildAt(1), R.id.textRowHeadlineHeadline));
        rows.check();
    }

    @Test
    public void lexiconListsSearchesAndOpensEntries() {
        importBible();
        MainActivity activity = bibleTab();
        RecyclerView list = layout((RecyclerView) activity.findViewById(R.id.recyclerViewBible));
        click(list.getChildAt(0), R.id.btnLexicon);
        RecyclerView lexicon = layout((RecyclerView) shown(activity, BibleLexiconDialog.class).getView().findViewById(R.id.recyclerViewLexicon));
        ListRows rows = new ListRows(lexicon.getAdapter());
        // Row 1 is the letter header of the first entries and row 2 is the first entry, so the
        // full list is grouped by initial letter.
        assertEquals("G", text(lexicon.getChildAt(1), R.id.textRowHeadlineHeadline));
        assertEquals("Geist Gottes", text(lexicon.getChildAt(2), R.id.textLexiconEntryTitle));

        ((TextView) lexicon.getChildAt(0).findViewById(R.id.textLexiconSearch)).setText("reich");
        click(lexicon.getChildAt(0), R.id.btnSearch);
        layout(lexicon);
        assertEquals(3, lexicon.getChildCount());
        assertEquals("R", text(lexicon.getChildAt(1), R.id.textRowHeadlineHeadline));
        // Clicking the entry row opens the full entry dialog.
        click(lexicon.getChildAt(2), R.id.layoutLexiconEntryRoot);
        View entry = shown(activity, BibleLexiconEntryDialog.class).getView();
        assertEquals("Reich Gottes", text(entry, R.id.textBibleLexiconEntryHeadline2));
        assertTrue(text(entry, R.id.textViewLexiconEntry).contains("Das Reich Gottes ist dort, wo Gott herrscht"));

        // a word without an entry leaves only the search row, with the word still in it
        ((TextView) lexicon.getChildAt(0).findViewById(R.id.textLexiconSearch)).setText("Zebra");
        // With no matching entry the list keeps only the search row, and the rebound row must
        // still show the typed word.
        click(lexicon.getChildAt(0), R.id.btnSearch);
        layout(lexicon);
        assertEquals(1, lexicon.getChildCount());
        assertEquals("Zebra", text(lexicon.getChildAt(0), R.id.textLexiconSearch));
        // an empty search lists all entries again
        ((TextView) lexicon.getChildAt(0).findViewById(R.id.textLexiconSearch)).setText("");
        click(lexicon.getChildAt(0), R.id.btnSearch);
        // The empty search restores the first entry at row 2.
        assertEquals("Geist Gottes", text(layout(lexicon).getChildAt(2), R.id.textLexiconEntryTitle));
        rows.check();
    }
}
