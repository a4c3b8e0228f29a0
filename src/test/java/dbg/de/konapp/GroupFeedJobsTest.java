/*
 * Exercises the group feed under Robolectric for member and manager logins. The tests cover the
 * group list with its unread badge, the feed's order and sync, filters, posting entries with a
 * link, PDF, image, video or bible verse, editing and deleting entries and task answers, survey
 * voting, and opening media and documents. Each test logs in with start, which also waits for the
 * first stored feed update. It then opens the group with openGroup and acts through the views.
 * Results are checked against the rendered texts and against the test server through ServerState.
 * Files are "picked" by writing them to the cache directory, serving them through the Gallery
 * content provider, and answering the chooser activity with their content Uri. laidOut, texts and
 * row reduce each list to a newline-joined text dump, which the assertions search.
 */
package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import backend.ServerState;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.dialogs.AddAnswerDialog;
import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.dialogs.BibleSearchDialog;
import dbg.de.konapp.dialogs.BibleVersesDialog;
import dbg.de.konapp.dialogs.EditFilterDialog;
import dbg.de.konapp.dialogs.GroupFeedDialog;
import dbg.de.konapp.dialogs.SurveyDialog;
import dbg.de.konapp.dialogs.TaskAnswerFeedDialog;
import dbg.de.konapp.dialogs.VideoDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.MediaFeedEntry;
import dbg.de.konapp.utils.AttachmentHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shares the server, app and profile fields, startAs, waitFor, idle, importBible and clickMenuItem
 * with AppTestBase.
 */
public class GroupFeedJobsTest extends AppTestBase {

    /** Lays the list out tall enough to bind every row. */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // The 30000 pixel height is far taller than any feed here, so every entry gets bound and
        // texts() sees the whole feed at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    /** All texts shown in the view's tree, one a line. */
    private static String texts(View view) {
        // An INVISIBLE or GONE view returns "" for its entire subtree, so hidden children never
        // appear.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews too, so their labels (such as "Zur Aufgabe") appear in the dump;
        // each text ends with "\n", which the multi-line assertions rely on.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The row of the list that shows this text. */
    private static View row(RecyclerView list, String text) {
        // Returns the first matching row; when none matches, it fails with the list's whole text
        // so the failure shows what was there.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + text + " in\n" + texts(list));
    }

    private static View feedRow(GroupFeedDialog feed, String text) {
        return row(laidOut(feed.getView(), R.id.recyclerViewGroup), text);
    }

    /** startAs, and the first feed update stored. */
    private MainActivity start(String loginName, String password) {
        MainActivity activity = startAs(loginName, password);
        // A last-update value above 0 means the first feed response has been stored, so the lists
        // have content before any test acts.
        waitFor("feed items", () -> profile.getLastUpdate() > 0);
        return activity;
    }

    private GroupFeedDialog openGroup(MainActivity activity) {
        RecyclerView groups = laidOut(activity.findViewById(R.id.mainLayout), R.id.listGroupChat);
        // The tap goes to the inner layoutGroupRow, because that view, not the row root, handles
        // clicks.
        row(groups, "Konfi-Gruppe Stadtkirche").findViewById(R.id.layoutGroupRow).performClick();
        waitFor("group feed", () -> activity.getSupportFragmentManager().findFragmentByTag(GroupFeedDialog.TAG) != null);
        return (GroupFeedDialog) activity.getSupportFragmentManager().findFragmentByTag(GroupFeedDialog.TAG);
    }

    @Test
    public void mainTabListsGroupsWithLastMessageAndUnreadBadge() {
        // Adds the member to the previous year's group; with false as the last argument, the
        // assertions below expect the row to show as waiting for approval.
        ServerState.addMember(server, "VORJAHR", "ben.konfi", false);
        MainActivity activity = start("ben.konfi", "ben-2025");
        RecyclerView groups = laidOut(activity.findViewById(R.id.mainLayout), R.id.listGroupChat);

        // the survey two days ago is the latest entry; six entries of others are unread
        String shown = texts(row(groups, "Konfi-Gruppe Stadtkirche"));
        // The date two days ago: 2 × 24 × 3600 × 1000 = 172,800,000 ms before now, formatted as
        // day and month, for example "05.03.".
        String date = new SimpleDateFormat("dd.MM.").format(new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        // The row text is passed as the message so that a failure shows what was rendered.
        assertTrue(shown, shown.contains(date) && shown.contains("Umfrage") && shown.contains("6"));
        assertEquals("6", texts(((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(0).view.findViewById(R.id.layoutBadge)).trim());

        View pending = row(groups, "Konfi-Gruppe Vorjahr");
        assertTrue(texts(pending).contains("Warten auf Freischaltung"));
        // The waiting row is dimmed to 0.7 alpha, within a tolerance of 0.01, and cannot be
        // clicked.
        assertEquals(0.7f, pending.findViewById(R.id.layoutGroupRow).getAlpha(), 0.01f);
        assertFalse(pending.findViewById(R.id.layoutGroupRow).isClickable());
        // a row that showed the unread group, bound again to the waiting one, shows only what that one shows
        RecyclerView.ViewHolder reused = groups.getAdapter().createViewHolder(groups, 1);
        groups.getAdapter().bindViewHolder(reused, groups.getChildAdapterPosition(row(groups, "Konfi-Gruppe Stadtkirche")));
        groups.getAdapter().bindViewHolder(reused, groups.getChildAdapterPosition(pending));
        assertEquals(texts(pending), texts(reused.itemView));

        // Child 0 of the group list carries the add-group button, which starts ActivateActivity.
        groups.getChildAt(0).findViewById(R.id.buttonAddGroup).performClick();
        assertEquals(ActivateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void groupFeedShowsEveryEntryNewestFirstAndSyncs() {
        importBible();
        MainActivity activity = start("ben.konfi", "ben-2025");
        // The listener count is taken before the feed opens, so the last assertion can show that
        // closing unregistered the feed.
        int listeners = updateListeners(activity);
        GroupFeedDialog feed = openGroup(activity);
        String shown = texts(laidOut(feed.getView(), R.id.recyclerViewGroup));
        String[] newestFirst = {"Wohin soll der Ausflug gehen?", "Was bedeutet Gemeinschaft", "Denn so sehr hat Gott die Welt geliebt",
                "Johannes 3,16", "Video vom Jugendgottesdienst", "Fotos vom Kennenlerntag", "Herzlich willkommen", "www.example.org", "Ablaufplan.pdf"};
        // Each string must appear before the next one; a missing later string gives indexOf -1,
        // which fails the comparison too.
        for (int i = 1; i < newestFirst.length; i++) {
            assertTrue(shown, shown.indexOf(newestFirst[i - 1]) >= 0 && shown.indexOf(newestFirst[i - 1]) < shown.indexOf(newestFirst[i]));
        }
        assertEquals(View.VISIBLE, feedRow(feed, "Fotos vom Kennenlerntag").findViewById(R.id.imageFeedEntryPhotoImage).getVisibility());
        assertEquals(View.VISIBLE, feedRow(feed, "Video vom Jugendgottesdienst").findViewById(R.id.imagePlayBtn).getVisibility());
        // a media row that showed a video entry without image or video, bound again to one with only a video, shows its video area
        MediaFeedEntry videoOnly = new MediaFeedEntry(activity, new FeedEntry(activity, 2, "Nur ein Video", new Date(), 6));
        videoOnly.setVideoUrl("https://www.example.org/nur.mp4");
        FeedAdapter media = new FeedAdapter(new ArrayList<>(List.of(new MediaFeedEntry(activity, new FeedEntry(activity, 1, "Ohne Medien", new Date(), 6)), videoOnly)), activity);
        RecyclerView.ViewHolder reused = media.createViewHolder(laidOut(feed.getView(), R.id.recyclerViewGroup), 6);
        media.bindViewHolder(reused, 0);
        media.bindViewHolder(reused, 1);
        assertEquals(View.VISIBLE, reused.itemView.findViewById(R.id.imageFeedEntryPhotoImage).getVisibility());
        // opening the group has read it
        RecyclerView groups = laidOut(activity.findViewById(R.id.mainLayout), R.id.listGroupChat);
        // Opening the feed marked it as read, so the row badge and the first tab's badge are both
        // hidden.
        assertEquals(View.GONE, row(groups, "Konfi-Gruppe Stadtkirche").findViewById(R.id.layoutEntryBatch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabLayout).findViewById(R.id.layoutBadge).getVisibility());

        int lastUpdate = profile.getLastUpdate();
        ServerState.addItem(server, "STADTKIRCHE", "sommer@konfi.example", "Treffpunkt am Samstag: Bahnhof", 0);
        // Adding a new server item and syncing explicitly should put it above the previous newest
        // entry, the survey.
        ApiManager.getInstance(activity).updateGroupFeed();
        waitFor("new item in the feed", () -> texts(laidOut(feed.getView(), R.id.recyclerViewGroup)).contains("Treffpunkt am Samstag"));
        shown = texts(laidOut(feed.getView(), R.id.recyclerViewGroup));
        assertTrue(shown, shown.indexOf("Treffpunkt am Samstag") < shown.indexOf("Wohin soll der Ausflug gehen?"));
        assertTrue(profile.getLastUpdate() >= lastUpdate);

        // closed, the feed no longer gets updates
        feed.getView().findViewById(R.id.buttonGroupFeedBack).performClick();
        // idle() lets the dismissal finish before the listener count is compared with the one
        // taken before opening.
        idle();
        assertEquals(listeners, updateListeners(activity));
    }

    @Test
    public void filteringTheFeedByTypeAndClearingIt() {
        importBible();
        MainActivity activity = start("ben.konfi", "ben-2025");
        GroupFeedDialog feed = openGroup(activity);
        // The filter row at the top of the feed opens EditFilterDialog.
        feedRow(feed, "Filtern").findViewById(R.id.filterRowButton).performClick();
        waitFor("filter dialog", () -> dialog(activity, EditFilterDialog.class) != null);
        EditFilterDialog filter = dialog(activity, EditFilterDialog.class);
        RecyclerView tiles = laidOut(filter.getView(), R.id.recyclerViewEditFilter);
        // Tapping the two tiles activates the media and survey filters; they are tapped again
        // later to clear them.
        row(tiles, "Medien").findViewById(R.id.layoutFilterCell).performClick();
        row(tiles, "Umfragen").findViewById(R.id.layoutFilterCell).performClick();
        filter.getView().findViewById(R.id.buttonEditFilterSave).performClick();
        waitFor("filter closed", () -> dialog(activity, EditFilterDialog.class) == null);

        String shown = texts(laidOut(feed.getView(), R.id.recyclerViewGroup));
        assertTrue(shown, shown.contains("Filter aktiv") && shown.contains("Alle Medien & Umfragen"));
        // the header still shows the group's picture (Ben has none of his own)
        ((RecyclerView) feed.getView().findViewById(R.id.recyclerViewGroup)).scrollToPosition(0);
        waitFor("group picture in the header", () -> ((ImageView) laidOut(feed.getView(), R.id.recyclerViewGroup).getChildAt(0)
                .findViewById(R.id.imageBackgroundGroup)).getDrawable() != null);
        assertTrue(shown, shown.contains("Fotos vom Kennenlerntag") && shown.contains("Video vom Jugendgottesdienst") && shown.contains("Wohin soll"));
        // Plain posts, tasks and bible verses are all hidden while the filter is active.
        assertFalse(shown, shown.contains("Herzlich willkommen") || shown.contains("Zur Aufgabe") || shown.contains("Johannes 3,16"));

        feedRow(feed, "Filter aktiv").findViewById(R.id.filterRowButton).performClick();
        waitFor("filter dialog", () -> dialog(activity, EditFilterDialog.class) != null);
        filter = dialog(activity, EditFilterDialog.class);
        tiles = laidOut(filter.getView(), R.id.recyclerViewEditFilter);
        // a tile that showed the active "Medien", bound again to the inactive first one, has that one's plain background
        RecyclerView.ViewHolder tile = tiles.getAdapter().createViewHolder(tiles, 0);
        tiles.getAdapter().bindViewHolder(tile, tiles.getChildAdapterPosition(row(tiles, "Medien")));
        tiles.getAdapter().bindViewHolder(tile, 0);
        assertSame(tiles.getChildAt(0).findViewById(R.id.imageFilterCell).getBackground().getConstantState(), tile.itemView.findViewById(R.id.imageFilterCell).getBackground().getConstantState());
        // Tapping both tiles a second time deactivates them, so saving clears the filter.
        row(tiles, "Medien").findViewById(R.id.layoutFilterCell).performClick();
        row(tiles, "Umfragen").findViewById(R.id.layoutFilterCell).performClick();
        filter.getView().findViewById(R.id.buttonEditFilterSave).performClick();
        waitFor("filter closed", () -> dialog(activity, EditFilterDialog.class) == null);
        shown = texts(laidOut(feed.getView(), R.id.recyclerViewGroup));
        assertTrue(shown, shown.contains("Filtern") && shown.contains("Alle Inhalte werden angezeigt"));
        assertTrue(shown, shown.contains("Herzlich willkommen") && shown.contains("Zur Aufgabe") && shown.contains("Johannes 3,16"));
    }

    /**
     * Stand-in for the gallery or file app whose content Uri a chooser hands back: the files of the
     * app's cache, each a row with its name (other columns, e.g. orientation, 0).
     */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getLastPathSegment()); }
        /**
         * Returns one row for any Uri.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // With no columns requested, the cursor has only DISPLAY_NAME.
            MatrixCursor cursor = new MatrixCursor(columns != null ? columns : new String[]{OpenableColumns.DISPLAY_NAME});
            Object[] row = new Object[cursor.getColumnCount()];
            // DISPLAY_NAME is the Uri's last path segment, and every other requested column is 0.
            for (int i = 0; i < row.length; i++) row[i] = cursor.getColumnName(i).equals(OpenableColumns.DISPLAY_NAME) ? uri.getLastPathSegment() : 0;
            cursor.addRow(row);
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same-named file from the app's cache directory read-only; once that file
            // is deleted, this throws FileNotFoundException, which a later test relies on.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private Uri file(String name, byte[] bytes) throws IOException {
        // Writes the file into the cache directory, where Gallery.openFile looks for it, and
        // registers the provider under the authority "gallery" used in the returned Uri.
        Files.write(new File(app.getCacheDir(), name).toPath(), bytes);
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        return Uri.parse("content://gallery/" + name);
    }

    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black 320 × 240 RGB image encoded as PNG, so the picker gets a real decodable
        // image.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Taps the attachment row and answers the chooser it starts with the file. */
    private static void pick(MainActivity activity, View add, int row, Uri uri) {
        add.findViewById(row).performClick();
        // Takes the chooser intent the row just started, so the result is delivered to the
        // matching request.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        // the image row shows a preview (and reads a video's frame) once Glide has loaded it
        waitFor("picked file", () -> row != R.id.layoutAddEntryImage || ((ImageView) add.findViewById(R.id.imageAddEntryImage)).getDrawable() != null);
    }

    private static View openAddEntry(MainActivity activity, GroupFeedDialog feed, String text, String link) {
        // The add button opens AddEntryDialog, and its text and link fields are filled before any
        // attachment is picked.
        feed.getView().findViewById(R.id.buttonAddEntry).performClick();
        waitFor("add entry dialog", () -> dialog(activity, AddEntryDialog.class) != null);
        View add = dialog(activity, AddEntryDialog.class).getView();
        ((TextView) add.findViewById(R.id.editText)).setText(text);
        ((TextView) add.findViewById(R.id.editTextLink)).setText(link);
        return add;
    }

    private static String save(MainActivity activity, GroupFeedDialog feed, View add, String text) {
        // Waits until the dialog is gone and the feed shows the text, then returns that row's text
        // for checks on the link, file name or verse.
        add.findViewById(R.id.btnAddEntrySave).performClick();
        waitFor("saved entry in the feed", () -> dialog(activity, AddEntryDialog.class) == null
                && texts(laidOut(feed.getView(), R.id.recyclerViewGroup)).contains(text));
        return texts(feedRow(feed, text));
    }

    @Test
    public void postingEntriesWithLinkPdfImageVideoAndBibleText() throws Exception {
        importBible();
        // The image and video pickers need these media permissions, or they do not start a
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = start("ben.konfi", "ben-2025");
        GroupFeedDialog feed = openGroup(activity);

        View add = openAddEntry(activity, feed, "Wer kommt mit zum Jugendtag?", "www.jugendtag.example.org");
        pick(activity, add, R.id.layoutAddDocument, file("Anmeldung.pdf", "%PDF-1.4 Anmeldung".getBytes()));
        String shown = save(activity, feed, add, "Wer kommt mit zum Jugendtag?");
        assertTrue(shown, shown.contains("www.jugendtag.example.org") && shown.contains("Anmeldung.pdf"));
        assertTrue(texts(feed.getView().getRootView()), texts(feed.getView().getRootView()).contains("Eintrag erfolgreich gespeichert."));
        // describeItem reports the server's stored form of the entry, which is compared as a plain
        // string.
        assertEquals("1 document", ServerState.describeItem(server, "Wer kommt mit zum Jugendtag?"));

        add = openAddEntry(activity, feed, "Unser Gruppenfoto", "");
        pick(activity, add, R.id.layoutAddEntryImage, file("foto.png", png()));
        save(activity, feed, add, "Unser Gruppenfoto");
        assertEquals("2 image", ServerState.describeItem(server, "Unser Gruppenfoto"));

        add = openAddEntry(activity, feed, "Unser Anspiel", "");
        pick(activity, add, R.id.layoutAddEntryImage, file("anspiel.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}));
        // the video's frame, which the save sends as its image, comes in a load of its own
        AttachmentHelper attachments = dialog(activity, AddEntryDialog.class).getAttachmentHelper();
        // Reads the private field mTempBitmap by reflection and waits until the video frame has
        // loaded, so the save sends it along.
        waitFor("video frame", () -> ReflectionHelpers.getField(attachments, "mTempBitmap") != null);
        save(activity, feed, add, "Unser Anspiel");
        assertEquals("6 image video", ServerState.describeItem(server, "Unser Anspiel"));

        // the verse picker: first book, first chapter, verses 1 to 2 ticked
        add = openAddEntry(activity, feed, "Unser Vers für die Freizeit", "");
        add.findViewById(R.id.layoutAddBibleVerse).performClick();
        waitFor("verse picker", () -> activity.getSupportFragmentManager().findFragmentByTag("BIBLE_FRAGMENT") != null);
        // Row 0 of the bible list holds the search button, so row 1 is the first book.
        View book = laidOut(activity.getSupportFragmentManager().findFragmentByTag("BIBLE_FRAGMENT").getView(), R.id.recyclerViewBible).getChildAt(1);
        book.findViewById(R.id.layoutBibleBookRoot).performClick();
        ((GridLayout) book.findViewById(R.id.layoutVersesBibleBook)).getChildAt(0).performClick();
        // Box indexes 0 and 1 are verses 1 and 2, so the attached reference reads "1,1-2".
        tickAndAccept(activity, 0, 1);
        shown = save(activity, feed, add, "Unser Vers für die Freizeit");
        assertTrue(shown, shown.contains("1. Mose 1,1-2"));
        assertEquals("7 bible", ServerState.describeItem(server, "Unser Vers für die Freizeit"));

        // the picker's search by reference attaches the ticked verse too
        add = openAddEntry(activity, feed, "Bereitet den Weg", "");
        add.findViewById(R.id.layoutAddBibleVerse).performClick();
        waitFor("verse picker", () -> activity.getSupportFragmentManager().findFragmentByTag("BIBLE_FRAGMENT") != null);
        // The search button of row 0 opens BibleSearchDialog; the reference typed there opens its
        // chapter in the verse dialog.
        laidOut(activity.getSupportFragmentManager().findFragmentByTag("BIBLE_FRAGMENT").getView(), R.id.recyclerViewBible).getChildAt(0).findViewById(R.id.btnSearch).performClick();
        idle();
        RecyclerView search = laidOut(dialog(activity, BibleSearchDialog.class).getView(), R.id.recyclerViewSearch);
        ((TextView) search.getChildAt(0).findViewById(R.id.textSearch)).setText("Markus 1,3");
        search.getChildAt(0).findViewById(R.id.btnSearch).performClick();
        // Box index 2 is verse 3 of the chapter that opened, so the attached verse is "MRK 1,3".
        tickAndAccept(activity, 2);
        assertEquals("MRK 1,3", text(add, R.id.textAddBibleVerse));
        // Accepting the verse attaches it to the entry and does not open a share dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG"));
    }

    /** Ticks the verse boxes (0-based) in the chapter that opened and accepts them. */
    private static void tickAndAccept(MainActivity activity, int... verses) {
        waitFor("chapter", () -> dialog(activity, BibleVersesDialog.class) != null);
        // One second of main-looper time lets the chapter's child fragment create its view before
        // getFragments().get(0) reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View chapter = dialog(activity, BibleVersesDialog.class).getChildFragmentManager().getFragments().get(0).getView();
        ViewGroup boxes = chapter.findViewById(R.id.layoutCheckboxes);
        // Each index selects the child at that position inside layoutCheckboxes, and its checkBox
        // is clicked.
        for (int verse : verses) boxes.getChildAt(verse).findViewById(R.id.checkBox).performClick();
        chapter.findViewById(R.id.btnAccept).performClick();
        idle();
    }

    @Test
    public void addEntryRefusesBadLinkAndWrongFileAndReportsTooLargeVideo() throws Exception {
        importBible();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity activity = start("ben.konfi", "ben-2025");
        GroupFeedDialog feed = openGroup(activity);
        View add = openAddEntry(activity, feed, "Unser Anspiel", "www.jugend tag.de");
        // The link is checked on save, so the error appears right away, with no server call.
        add.findViewById(R.id.btnAddEntrySave).performClick();
        assertEquals("Der eingegebene Link ist ungültig.", ((TextView) add.findViewById(R.id.editTextLink)).getError().toString());

        // A document is picked first, so the image row is tried while a document is already
        // attached.
        pick(activity, add, R.id.layoutAddDocument, file("Anmeldung.pdf", "%PDF-1.4".getBytes()));
        add.findViewById(R.id.layoutAddEntryImage).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A PDF returned from the image chooser is rejected with a prompt, which is closed before
        // going on.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file("Noten.pdf", "%PDF-1.4".getBytes())));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Bitte wähle ein Bild oder ein Video aus."));
        ShadowDialog.getLatestDialog().dismiss();

        // With the server body limit at 1000 bytes, the 2000-byte video below is too large and the
        // save reports it.
        ServerState.limitBodyBytes(server, 1000);
        ((TextView) add.findViewById(R.id.editTextLink)).setText("");
        pick(activity, add, R.id.layoutAddEntryImage, file("anspiel.mp4", new byte[2000]));
        add.findViewById(R.id.btnAddEntrySave).performClick();
        waitFor("error message", () -> texts(add.getRootView()).contains("Bitte nutze ein kleineres Video."));
        // A refused save leaves no item on the server.
        assertEquals(null, ServerState.describeItem(server, "Unser Anspiel"));

        // a picked video that can no longer be read is reported, not sent (once the first message has gone)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the file is deleted, Gallery.openFile throws, so the picked video can no longer be
        // read.
        new File(app.getCacheDir(), "anspiel.mp4").delete();
        add.findViewById(R.id.btnAddEntrySave).performClick();
        waitFor("error message", () -> texts(add.getRootView()).contains("Bitte überprüfe deine Internetverbindung..."));
        assertEquals(null, ServerState.describeItem(server, "Unser Anspiel"));
    }

    @Test
    public void editingAndDeletingOwnEntries() throws Exception {
        importBible();
        ServerState.addItem(server, "STADTKIRCHE", "ben.konfi", "Ich bringe Kuchen mit.", 60);
        ServerState.addItem(server, "STADTKIRCHE", "ben.konfi", "Wer hat meine Jacke gesehen?", 60);
        MainActivity activity = start("ben.konfi", "ben-2025");
        GroupFeedDialog feed = openGroup(activity);

        // btnMore opens the entry's menu; clickMenuItem picks an entry by its label.
        feedRow(feed, "Ich bringe Kuchen mit.").findViewById(R.id.btnMore).performClick();
        clickMenuItem("Bearbeiten");
        View edit = dialog(activity, AddEntryDialog.class).getView();
        assertEquals("Eintrag bearbeiten", ((TextView) edit.findViewById(R.id.textAddEntryHeadline)).getText().toString());
        ((TextView) edit.findViewById(R.id.editText)).setText("Ich bringe zwei Kuchen mit.");
        String shown = save(activity, feed, edit, "Ich bringe zwei Kuchen mit.");
        // An edited entry is marked "bearbeitet", and the server holds only the new text.
        assertTrue(shown, shown.contains("bearbeitet"));
        assertTrue(ServerState.hasItem(server, "Ich bringe zwei Kuchen mit.") && !ServerState.hasItem(server, "Ich bringe Kuchen mit."));

        feedRow(feed, "Wer hat meine Jacke gesehen?").findViewById(R.id.btnMore).performClick();
        clickMenuItem("Löschen");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("entry gone", () -> !texts(laidOut(feed.getView(), R.id.recyclerViewGroup)).contains("Wer hat meine Jacke gesehen?"));
        assertFalse(ServerState.hasItem(server, "Wer hat meine Jacke gesehen?"));
        assertTrue(texts(laidOut(feed.getView(), R.id.recyclerViewGroup)).contains("Ich bringe zwei Kuchen mit."));
    }

    private static RecyclerView answers(MainActivity activity) {
        waitFor("answers of the task", () -> dialog(activity, TaskAnswerFeedDialog.class) != null);
        // Waits for the answer feed dialog and returns its laid-out list, so each call reflects
        // the current answers.
        return laidOut(dialog(activity, TaskAnswerFeedDialog.class).getView(), R.id.recyclerViewTaskAnswerFeed);
    }

    private static View answerDialog(MainActivity activity, String text) {
        // Waits for AddAnswerDialog and fills its text field, returning the dialog's view so the
        // caller can save.
        waitFor("answer dialog", () -> dialog(activity, AddAnswerDialog.class) != null);
        View answer = dialog(activity, AddAnswerDialog.class).getView();
        ((TextView) answer.findViewById(R.id.editText)).setText(text);
        return answer;
    }

    @Test
    public void answeringATaskAndEditingAndDeletingAnswers() throws Exception {
        importBible();
        MainActivity activity = start("ben.konfi", "ben-2025");
        GroupFeedDialog feed = openGroup(activity);
        // The primary button of the task entry opens the answers of that task.
        feedRow(feed, "Zur Aufgabe").findViewById(R.id.buttonFeedEntryPrimary).performClick();
        RecyclerView answers = answers(activity);
        assertTrue(texts(answers), texts(answers).contains("Was bedeutet Gemeinschaft") && texts(answers).contains("Zusammen lachen"));

        // Row 0 of the answer list is the task header, which carries the new-answer button.
        answers.getChildAt(0).findViewById(R.id.buttonNewEntry).performClick();
        View answer = answerDialog(activity, "Gemeinsam singen.");
        ((TextView) answer.findViewById(R.id.editTextLink)).setText("www.lie der.de");
        answer.findViewById(R.id.btnAddAnswerSave).performClick();
        assertEquals("Der eingegebene Link ist ungültig.", ((TextView) answer.findViewById(R.id.editTextLink)).getError().toString());
        ((TextView) answer.findViewById(R.id.editTextLink)).setText("www.lieder.example.org");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // A 2000-byte video against a 1000-byte limit makes the first save fail with the "too
        // large" text.
        pick(activity, answer, R.id.layoutAddAnswerImage, file("singen.mp4", new byte[2000]));
        ServerState.limitBodyBytes(server, 1000);
        answer.findViewById(R.id.btnAddAnswerSave).performClick();
        waitFor("too large", () -> texts(activity.getWindow().getDecorView()).contains("Deine Antwort kann leider nicht gespeichert werden. \nBitte nutze ein kleineres Video."));
        // 64L << 20 is 67,108,864 bytes, so the same video now goes through.
        ServerState.limitBodyBytes(server, 64L << 20);
        answer.findViewById(R.id.btnAddAnswerSave).performClick();
        waitFor("new answer listed", () -> dialog(activity, AddAnswerDialog.class) == null && texts(answers(activity)).contains("Gemeinsam singen."));
        // Answers are listed in order; the new one follows the seeded answer.
        assertEquals("[Zusammen lachen und füreinander da sein., Gemeinsam singen.]", ServerState.answers(server).toString());

        row(answers(activity), "Gemeinsam singen.").findViewById(R.id.btnMore).performClick();
        clickMenuItem("Bearbeiten");
        answerDialog(activity, "Gemeinsam laut singen.").findViewById(R.id.btnAddAnswerSave).performClick();
        waitFor("edited answer listed", () -> dialog(activity, AddAnswerDialog.class) == null && texts(answers(activity)).contains("Gemeinsam laut singen."));
        assertEquals("[Zusammen lachen und füreinander da sein., Gemeinsam laut singen.]", ServerState.answers(server).toString());

        row(answers(activity), "Zusammen lachen").findViewById(R.id.btnMore).performClick();
        clickMenuItem("Löschen");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button confirms, only the edited answer remains on the server.
        waitFor("answer deleted", () -> texts(activity.getWindow().getDecorView()).contains("Dein Eintrag wurde erfolgreich gelöscht"));
        assertEquals("[Gemeinsam laut singen.]", ServerState.answers(server).toString());
    }

    private static View survey(MainActivity activity, GroupFeedDialog feed) {
        // The secondary button of the survey entry opens SurveyDialog.
        feedRow(feed, "Zur Umfrage").findViewById(R.id.buttonFeedEntrySecondary).performClick();
        waitFor("survey", () -> dialog(activity, SurveyDialog.class) != null);
        return dialog(activity, SurveyDialog.class).getView();
    }

    @Test
    public void votingInASurveyShowsThePercentages() {
        importBible();
        // Anna has not voted yet (Ben and Clara have); her clean-up prompt stays open meanwhile
        MainActivity activity = start("anna.konfi", "anna-2025");
        GroupFeedDialog feed = openGroup(activity);
        View survey = survey(activity, feed);
        // Saving with nothing selected sends nothing, and the options stay shown.
        survey.findViewById(R.id.buttonSurveySave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, survey.findViewById(R.id.radioGroupSurvey).getVisibility());

        RadioGroup options = survey.findViewById(R.id.radioGroupSurvey);
        // The survey has three options; option 0 is checked before saving.
        assertEquals(3, options.getChildCount());
        ((RadioButton) options.getChildAt(0)).setChecked(true);
        survey.findViewById(R.id.buttonSurveySave).performClick();
        waitFor("results", () -> texts(survey).contains("3 Antworten der Gruppe"));
        // With 3 votes, 2 give round(66.7) = 67 % and 1 gives round(33.3) = 33 %; options are
        // listed in order with a value on each line.
        assertTrue(texts(survey), texts(survey).contains("Kletterwald\n67 %\nSchwimmbad\n33 %\nKino\n0 %"));
        assertEquals("{Kletterwald=2, Schwimmbad=1, Kino=0}", ServerState.votes(server).toString());

        // Takes the survey id from the dialog's arguments, so the local database can be checked
        // for the stored vote.
        int surveyId = dialog(activity, SurveyDialog.class).getArguments().getInt("survey_id");
        dialog(activity, SurveyDialog.class).dismiss();
        waitFor("vote stored", () -> DatabaseManager.getInstance(app).getSurveyById(surveyId).isVotedByMe());
        // Reopening the survey shows the stored results straight away, not the options.
        String results = texts(survey(activity, feed));
        assertTrue(results, results.contains("3 Antworten der Gruppe") && results.contains("Kletterwald\n67 %"));
    }

    @Test
    public void aSurveyClosedBeforeTheServerAnswersKeepsTheVote() {
        importBible();
        MainActivity activity = start("anna.konfi", "anna-2025");
        View survey = survey(activity, openGroup(activity));
        int surveyId = dialog(activity, SurveyDialog.class).getArguments().getInt("survey_id");
        ((RadioButton) ((RadioGroup) survey.findViewById(R.id.radioGroupSurvey)).getChildAt(1)).setChecked(true);
        // the server answers only after the survey is closed
        synchronized (server.getPortal()) {
            // The save and the close both run while this thread holds the portal's monitor, so any
            // server code locking the same object waits until the block ends.
            survey.findViewById(R.id.buttonSurveySave).performClick();
            survey.findViewById(R.id.textSurveyClose).performClick();
            idle();
        }
        waitFor("vote stored", () -> DatabaseManager.getInstance(app).getSurveyById(surveyId).isVotedByMe());
        // The vote still reached the server and the local survey, even though the dialog closed
        // before the reply.
        assertEquals("{Kletterwald=1, Schwimmbad=2, Kino=0}", ServerState.votes(server).toString());
    }

    @Test
    public void openingImageVideoVerseLinkAndPdf() {
        importBible();
        MainActivity activity = start("ben.konfi", "ben-2025");
        GroupFeedDialog feed = openGroup(activity);

        feedRow(feed, "Fotos vom Kennenlerntag").findViewById(R.id.imageFeedEntryPhotoImage).performClick();
        // 200 ms of looper time lets the tap start ImageDetailActivity before its intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Builds the detail activity from the intent the tap started, then waits for its image to
        // load.
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor("full-screen image", () -> ((ImageView) detail.findViewById(R.id.imageViewDetail)).getDrawable() != null);

        feedRow(feed, "Video vom Jugendgottesdienst").findViewById(R.id.imageFeedEntryPhotoImage).performClick();
        waitFor("video dialog", () -> dialog(activity, VideoDialog.class) != null);
        ShadowVideoView video = shadowOf((android.widget.VideoView) dialog(activity, VideoDialog.class).getView().findViewById(R.id.videoView));
        assertTrue(video.getVideoURIString().endsWith("/gottesdienst.mp4"));
        // Firing the prepared callback starts playback; an error callback with what 1 and extra 0
        // closes the dialog and shows a toast.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnErrorListener().onError(null, 1, 0);
        waitFor("video dialog closed", () -> dialog(activity, VideoDialog.class) == null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Das Video kann gerade leider nicht wiedergegeben werden."));

        feedRow(feed, "Johannes 3,16").findViewById(R.id.textFeedEntryClaimSource).performClick();
        waitFor("verse dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(BibleVersesDialog.TAG) != null);
        ViewPager pages = activity.getSupportFragmentManager().findFragmentByTag(BibleVersesDialog.TAG).getView().findViewById(R.id.bibleVerseViewPager);
        // The pager's adapter returns the fragment for the current page, whose view holds the
        // chapter text.
        View chapter = ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getView();
        assertTrue(texts(chapter), texts(chapter).contains("Johannes") && texts(chapter).contains("Denn so sehr hat Gott die Welt geliebt"));

        feedRow(feed, "Herzlich willkommen").findViewById(R.id.textViewLink).performClick();
        assertEquals(Uri.parse("https://www.example.org/konfi"), shadowOf(activity).getNextStartedActivity().getData());
        feedRow(feed, "Herzlich willkommen").findViewById(R.id.textViewDocument).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().endsWith("/Ablaufplan.pdf"));
        // without an app for PDFs
        shadowOf(app).checkActivities(true);
        feedRow(feed, "Herzlich willkommen").findViewById(R.id.textViewDocument).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("Du hast keine passende App installiert um diese Datei öffnen zu können.", ShadowToast.getTextOfLatestToast());
        // downloaded: its completion is told once, and not again when a later download completes
        feedRow(feed, "Herzlich willkommen").findViewById(R.id.textViewDocument).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The first recorded download request is marked successful before the completion broadcast
        // is sent.
        shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download von Ablaufplan.pdf erfolgreich abgeschlossen."));
        ShadowToast.reset();
        // The second broadcast shows no toast, so a download's completion is announced only once.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T dialog(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type that is added and not being removed, or null; the
        // unchecked cast only follows an isInstance check.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving()) return (T) f;
        }
        return null;
    }
}
