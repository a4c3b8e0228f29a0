/*
 * Robolectric tests that drive MainActivity through profile editing, bible claims, private notes,
 * logout, account deletion, push registration and notification taps, then check the screen, the
 * test server's ServerState and the device's DatabaseManager. Each test signs in with startAs and
 * reaches dialogs by their fragment tags through dialogView, settling queued work with idle or
 * polling with waitFor. File choices never open a real picker: pick answers the app's started
 * activity with a content URI that the nested Gallery provider serves from the cache dir, where
 * image() and the PDF step write their files. Holding the server portal's monitor in a
 * synchronized block delays the server's answer until the block ends, which lets a test close a
 * dialog before the reply arrives.
 */
package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.ServerState;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.dialogs.EditFilterDialog;
import dbg.de.konapp.dialogs.InfoContentDialog;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.MediaFeedEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Profile, private notes, account and notifications (jobs 36-40, 42, 43). */
public class ProfileJobsTest extends AppTestBase {

    /**
     * Runs the edit dialog through three saves: an unchanged save that closes with no request, a
     * save the server refuses because the mail belongs to another user, and a full save checked
     * both on screen and in ServerState.
     */
    @Test
    public void editingTheProfileSavesNameColourPictureAndRecoveryMailOnTheServer() throws Exception {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        // Granted before the image chooser is clicked, because pick() takes the next activity
        // started for a result and expects it to be the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        View profileView = openProfile(activity);
        profileMenu(profileView, "Profil bearbeiten");
        View edit = dialogView(activity, "EDIT_PROFILE_DIALOG");
        // Ben set a phone number, no mail: only the phone is masked
        assertEquals("*********", ((EditText) edit.findViewById(R.id.editTextProfileEditPhone)).getHint().toString());
        EditText mail = edit.findViewById(R.id.editTextProfileEditMail);
        // No mail is set, so the mail hint is not the mask that the phone field shows.
        assertFalse("*********".equals(mail.getHint().toString()));

        // nothing changed: the dialog closes without a request
        edit.findViewById(R.id.buttonProfileEditSave).performClick();
        // idle lets the dismissal run, and the missing ProgressDialog shows that no request went
        // out.
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("EDIT_PROFILE_DIALOG"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        profileMenu(profileView, "Profil bearbeiten");
        edit = dialogView(activity, "EDIT_PROFILE_DIALOG");
        // A second name for the same view is needed because edit is reassigned and cannot be
        // captured by the waitFor lambda, while again can.
        View again = edit;
        mail = edit.findViewById(R.id.editTextProfileEditMail);
        View save = edit.findViewById(R.id.buttonProfileEditSave);
        mail.setText("ben@konfi");
        // An address with no dot after the @ keeps save disabled, so the format check happens
        // while typing, before any request.
        assertFalse(save.isEnabled());
        mail.setText("anna@konfi.example");
        save.performClick();
        // waitFor polls until the refusal text shows in the snackbar of the dialog's window;
        // snackbar() returns null until then, which never equals the expected text.
        waitFor("1107 message", () -> "Die gewählte E-Mail bzw. Mobilnummer wurde bereits für einen anderen Nutzenden verwendet!".equals(snackbar(again)));

        mail.setText("ben@konfi.example");
        ((EditText) edit.findViewById(R.id.editTextProfileEditNickname)).setText("Benny");
        // The third colour button is stored as colour 3, as the profile check below shows.
        edit.findViewById(R.id.radioEditColor3).performClick();
        edit.findViewById(R.id.imageProfileEditImageChooser).performClick();
        // Writes a 200x100 PNG to the cache dir and hands it back as the picker's result.
        pick(activity, image(200, 100));
        save.performClick();
        // The dialog only disappears once the server has accepted the save, so its absence is the
        // signal that the request finished.
        waitFor("saved", () -> activity.getSupportFragmentManager().findFragmentByTag("EDIT_PROFILE_DIALOG") == null);

        // The name on the open profile updates without reopening it.
        assertEquals("Benny", text(profileView, R.id.textProfileName));
        assertEquals(3, profile.getColor());
        assertNotNull(profile.getProfileImage());
        // only the background copy of the picture is greyed, also when the profile opens again
        assertNull(((ImageView) profileView.findViewById(R.id.imageProfileImage)).getDrawable().getColorFilter());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PROFILE_FRAGMENT")).dismiss();
        // Reopening the profile must again leave the foreground picture without a colour filter.
        assertNull(((ImageView) openProfile(activity).findViewById(R.id.imageProfileImage)).getDrawable().getColorFilter());
        // By the asserts, the returned array holds the nickname at index 0, the picture at index 1
        // and the recovery mail at index 2.
        String[] user = ServerState.user(server, "ben.konfi");
        assertEquals("Benny", user[0]);
        assertNotNull(user[1]);
        assertEquals("ben@konfi.example", user[2]);

        // a refusal that arrives after the dialog was closed does not crash the app
        withoutCrashes(() -> {
            // The profile fragment is still open from above, so its menu is used again.
            profileMenu(dialogView(activity, "PROFILE_FRAGMENT"), "Profil bearbeiten");
            View closing = dialogView(activity, "EDIT_PROFILE_DIALOG");
            ((EditText) closing.findViewById(R.id.editTextProfileEditMail)).setText("anna@konfi.example");
            // While this thread holds the portal's monitor the server cannot answer, so the save
            // goes out, the dialog is dismissed and only then does the refusal arrive.
            synchronized (server.getPortal()) {
                closing.findViewById(R.id.buttonProfileEditSave).performClick();
                ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EDIT_PROFILE_DIALOG")).dismiss();
                idle();
            }
            // Waiting until no request is running ensures the late refusal was handled inside
            // withoutCrashes.
            waitFor("refused", () -> !requestRunning());
        });
    }

    @Test
    public void managersHaveNoRecoveryInputsAndNoDeleteInTheirMenu() {
        MainActivity activity = startAs("sommer@konfi.example", "Konfi-Team-2025");
        View profileView = openProfile(activity);
        profileView.findViewById(R.id.buttonProfileMore).performClick();
        idle();
        assertEquals(Arrays.asList("Profil bearbeiten", "Abmelden"), menuTitles());
        clickMenuItem("Profil bearbeiten");
        assertEquals(View.GONE, dialogView(activity, "EDIT_PROFILE_DIALOG").findViewById(R.id.layoutRecoveryInputs).getVisibility());
    }

    @Test
    public void claimsAreStoredAndShownAgain() {
        // The name is set before sign-in so the confirmation label reads "Konfirmationsspruch von
        // Ben".
        profile.setName("Ben");
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        View profileView = openProfile(activity);
        // The baptism claim line stays hidden while no claim is stored.
        assertEquals(View.GONE, profileView.findViewById(R.id.textProfileBaptismClaim).getVisibility());
        profileMenu(profileView, "Profil bearbeiten");
        saveClaim(activity, R.id.buttonProfileEditBaptism, "Fürchte dich nicht", "Jesaja 43,1");
        saveClaim(activity, R.id.buttonProfileEditConfirmation, "Ich bin bei euch", "Matthäus 28,20");

        assertEquals(View.VISIBLE, profileView.findViewById(R.id.textProfileBaptismClaim).getVisibility());
        // The claim is shown in quotes, while its source is shown as typed.
        assertEquals("\"Fürchte dich nicht\"", text(profileView, R.id.textProfileBaptismClaim));
        assertEquals("Jesaja 43,1", text(profileView, R.id.textProfileBaptismClaimSource));
        assertEquals("Konfirmationsspruch von Ben", text(profileView, R.id.textProfileConfirmationClaimLabel));
        assertEquals("Matthäus 28,20", text(profileView, R.id.textProfileConfirmationClaimSource));

        // shown again in a profile opened later and in the claim's edit dialog
        assertEquals("\"Ich bin bei euch\"", text(openProfile(activity), R.id.textProfileConfirmationClaim));
        profileMenu(dialogView(activity, "PROFILE_FRAGMENT"), "Profil bearbeiten");
        dialogView(activity, "EDIT_PROFILE_DIALOG").findViewById(R.id.buttonProfileEditBaptism).performClick();
        View claim = dialogView(activity, "EDIT_CLAIM_DIALOG");
        // The claim dialog is filled with the stored text, without the quotes added for display.
        assertEquals("Fürchte dich nicht", text(claim, R.id.editText));
        assertEquals("Jesaja 43,1", text(claim, R.id.editText2));
    }

    @Test
    public void privateNotesAreAddedFilteredEditedAndDeletedOnTheDevice() throws Exception {
        // Imports the bible so the chosen verse can be resolved to its text for the claim line of
        // the verse note.
        importBible();
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The listener count is taken before the notes open; comparing it after they close shows
        // that the notes unregister their listener.
        int listeners = updateListeners(activity);
        openProfile(activity).findViewById(R.id.buttonProfileNotes).performClick();
        View notes = dialogView(activity, "PRIVATE_NOTE_FRAGMENT");

        // a note with text, link and picture
        notes.findViewById(R.id.buttonAddPrivateNote).performClick();
        View add = dialogView(activity, "ADD_ENTRY_DIALOG");
        ((TextView) add.findViewById(R.id.editText)).setText("Gedanken zur Freizeit");
        ((TextView) add.findViewById(R.id.editTextLink)).setText("konfi.example/freizeit");
        add.findViewById(R.id.layoutAddEntryImage).performClick();
        pick(activity, image(300, 200));
        add.findViewById(R.id.btnAddEntrySave).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ADD_ENTRY_DIALOG"));

        // a note with a bible passage and a PDF
        notes.findViewById(R.id.buttonAddPrivateNote).performClick();
        add = dialogView(activity, "ADD_ENTRY_DIALOG");
        ((TextView) add.findViewById(R.id.editText)).setText("Mein Vers");
        // what the verse picker hands back when Johannes 3,16 is chosen
        ((AddEntryDialog) activity.getSupportFragmentManager().findFragmentByTag("ADD_ENTRY_DIALOG")).getAttachmentHelper().setSelectedVerse("LUT_NT_JHN.3", "16", null);
        add.findViewById(R.id.layoutAddDocument).performClick();
        // The PDF must sit in the cache dir under its own name because Gallery maps the URI's last
        // segment to a file there, and the .pdf ending gives it the PDF type.
        File pdf = new File(app.getCacheDir(), "Freizeitplan.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 Plan".getBytes());
        pick(activity, pdf);
        add.findViewById(R.id.btnAddEntrySave).performClick();
        idle();

        // newest first, below the start and filter rows
        RecyclerView list = notes.findViewById(R.id.recyclerViewDiary);
        // Laying the list out 1080 by 20000 pixels makes every row a child, so child index equals
        // adapter position: 0 is the start row, 1 the filter row, then the notes newest first.
        layout(list);
        // Four rows: start row, filter row and the two notes.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Mein Vers", text(list.getChildAt(2), R.id.textFeedEntryBody));
        assertTrue(text(list.getChildAt(2), R.id.textFeedEntryClaim).startsWith("\"Denn so sehr hat Gott die Welt geliebt"));
        assertEquals("Freizeitplan.pdf", text(list.getChildAt(2), R.id.textViewDocument));
        assertEquals("Gedanken zur Freizeit", text(list.getChildAt(3), R.id.textFeedEntryBody));
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.imageFeedEntryPhotoImage).getVisibility());
        // picture and PDF are stored on the device
        List<FeedEntry> stored = DatabaseManager.getInstance(app).getPrivateFeedEntries();
        File storedPdf = new File(stored.get(0).getDocument().getLink());
        // The PDF is copied byte for byte into the app's own storage.
        assertEquals("%PDF-1.4 Plan", new String(Files.readAllBytes(storedPdf.toPath())));
        assertTrue(new File(((MediaFeedEntry) stored.get(1)).getImageUrl()).exists());
        assertEquals("https://konfi.example/freizeit", stored.get(1).getLink());

        // only bible notes
        list.getChildAt(1).findViewById(R.id.filterRowButton).performClick();
        idle();
        // The filter dialog is found by its type among all fragments, not by a tag.
        EditFilterDialog filter = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditFilterDialog) filter = (EditFilterDialog) f;
        }
        RecyclerView cells = filter.getView().findViewById(R.id.recyclerViewEditFilter);
        layout(cells);
        // Picking the third cell leaves only the verse note, as the count of three rows below
        // shows.
        cells.getChildAt(2).findViewById(R.id.layoutFilterCell).performClick();
        filter.getView().findViewById(R.id.buttonEditFilterSave).performClick();
        idle();
        layout(list);
        // Three rows: start, filter and the one bible note.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Mein Vers", text(list.getChildAt(2), R.id.textFeedEntryBody));

        // edit it, then delete it
        list.getChildAt(2).findViewById(R.id.btnMore).performClick();
        clickMenuItem("Bearbeiten");
        add = dialogView(activity, "ADD_ENTRY_DIALOG");
        ((TextView) add.findViewById(R.id.editText)).setText("Mein Lieblingsvers");
        add.findViewById(R.id.btnAddEntrySave).performClick();
        idle();
        layout(list);
        assertEquals("Mein Lieblingsvers", text(list.getChildAt(2), R.id.textFeedEntryBody));
        list.getChildAt(2).findViewById(R.id.btnMore).performClick();
        clickMenuItem("Löschen");
        // Deleting asks for confirmation; confirm() clicks the positive button of the newest
        // dialog.
        confirm();
        assertEquals(2, list.getAdapter().getItemCount());
        // Deleting the note also deletes its stored PDF.
        assertFalse(storedPdf.exists());
        // Only the picture note is left in the database, since the filter hid it from the list but
        // not from storage.
        assertEquals(1, DatabaseManager.getInstance(app).getPrivateFeedEntries().size());

        // closed, the notes no longer get updates
        notes.findViewById(R.id.buttonPrivateNotesBack).performClick();
        idle();
        assertEquals(listeners, updateListeners(activity));
    }

    @Test
    public void logoutUnregistersPushClearsTheDeviceAndShowsTheWelcomeScreen() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        // Registers push first so the test can see that logout removes the token on the server.
        activity.registerPushService(true);
        waitFor("push registered", () -> !ServerState.pushTokens(server, "ben.konfi").isEmpty());
        DatabaseManager db = DatabaseManager.getInstance(app);
        // A private note saved directly in the database, so the cleanup on logout can be checked.
        db.savePrivateEntry(1, "Meine Notiz", null, null, null, null, null, null);

        profileMenu(openProfile(activity), "Abmelden");
        confirm();
        waitFor("push unregistered", () -> ServerState.pushTokens(server, "ben.konfi").isEmpty());
        assertTrue(db.getChatGroupList().isEmpty());
        assertTrue(db.getPrivateFeedEntries().isEmpty());
        // Logout also resets the profile, which must read bible version 4 afterwards.
        assertEquals(4, profile.getBibleVersion());
        // Logout restarts MainActivity; building it from that intent shows it forwards to
        // WelcomeActivity because nobody is signed in.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());

        // signing in again with a one-time code is not refused as "already signed in"
        Robolectric.buildActivity(ExistingUserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-portal.example/otlc/ABCDEFGHJKLM"))).setup();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletingTheAccountRemovesItOnTheServerAndLogsOut() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        View profileView = openProfile(activity);
        profileMenu(profileView, "Profil löschen");
        // the server answers only after the profile is closed
        synchronized (server.getPortal()) {
            confirm();
            profileView.findViewById(R.id.buttonProfileBack).performClick();
            idle();
        }
        // The activity finishing is the sign that the logout after deletion ran.
        waitFor("logged out", activity::isFinishing);
        // findUserId gives -1 for a user the server no longer knows.
        assertEquals(-1, server.getPortal().findUserId("ben.konfi"));
        assertFalse(profile.isInitialized());
        assertTrue(DatabaseManager.getInstance(app).getChatGroupList().isEmpty());
    }

    @Test
    public void deletingTheAccountWithoutConnectionShowsAMessageAndKeepsIt() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        View profileView = openProfile(activity);
        // With the server stopped before the confirmation, the delete request fails.
        server.stop();
        profileMenu(profileView, "Profil löschen");
        confirm();
        // The failure message goes to the snackbar of the main layout, since nothing is deleted
        // and the activity stays.
        waitFor("message", () -> "Dein Profil konnte leider nicht gelöscht werden.\nVersuch es später noch einmal...".equals(snackbar(activity.findViewById(R.id.mainLayout))));
        assertTrue(profile.isInitialized());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pushTokenReachesTheServerAtStartAndFromTheSettingsAndAFailureClearsIt() {
        startAs("ben.konfi", "ben-2025");
        // The token the app reads from FirebaseMessaging, which the server is expected to receive.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // started after an update from a version without push: the app asks to notify, the user allows
        profile.setLastInstalledVersion(18);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not deliver the permission answer itself, so the test calls
        // onRequestPermissionsResult with a grant, which starts the registration.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_POST_NOTIFICATIONS,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("registered at start", () -> ServerState.pushTokens(server, "ben.konfi").contains(token));

        // settings: off unregisters, on registers again
        Switch push = openSettings(activity).findViewById(R.id.switchSettingsRow);
        // The switch is on because registration succeeded at start.
        assertTrue(push.isChecked());
        push.performClick();
        waitFor("unregistered", () -> ServerState.pushTokens(server, "ben.konfi").isEmpty());
        push.performClick();
        waitFor("registered from the settings", () -> ServerState.pushTokens(server, "ben.konfi").contains(token));
        assertEquals(token, profile.getPushToken());

        // a registration that fails clears the token and turns the switch off
        push.performClick();
        waitFor("unregistered", () -> ServerState.pushTokens(server, "ben.konfi").isEmpty());
        server.stop();
        push.performClick();
        // With the server stopped, the registration fails; the stored token becomes empty and the
        // switch turns itself off.
        waitFor("token cleared", () -> profile.getPushToken().isEmpty() && !push.isChecked());
    }

    @Test
    public void aNotificationTapOpensTheGroupFeedTheChatOrTheEventsTab() {
        importBible();
        startAs("anna.konfi", "anna-2025");
        // Both ids stay -1 if the list has no matching chat or group.
        int groupId = -1, chatId = -1;
        for (ChatGroupListItem item : DatabaseManager.getInstance(app).getChatGroupList()) {
            if (item.isChat()) chatId = item.getId();
            else if (item.getTitle().equals("Konfi-Gruppe Stadtkirche")) groupId = item.getId();
        }
        // the tap starts the app
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("g_id", String.valueOf(groupId)).putExtra("google.message_id", "0:1")).setup();
        MainActivity activity = controller.get();
        assertEquals("Konfi-Gruppe Stadtkirche", text(dialogView(activity, "GROUP_FRAGMENT"), R.id.textGroupFeedHeadline));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("GROUP_FRAGMENT")).dismiss();
        // a tab chosen after the tap stays when the app pauses and resumes
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(MainActivity.TAB_LEARN).select();
        // Pausing and resuming must not apply the tap again and reset the tab to the group's.
        controller.pause().resume();
        idle();
        assertEquals(MainActivity.TAB_LEARN, tabs.getSelectedTabPosition());

        // taps while the app runs: it pauses, gets the tap and resumes; the first tap is not handled again
        controller.pause().newIntent(new Intent().putExtra("c_id", String.valueOf(chatId))).resume();
        assertEquals("Pfarrerin Sommer", text(dialogView(activity, "CHAT_DIALOG"), R.id.textChatHeadline));
        // The group fragment was dismissed above, so its absence shows the first tap's g_id was
        // not handled a second time.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GROUP_FRAGMENT"));
        // A tap with type 4 selects the events tab, as asserted below.
        controller.pause().newIntent(new Intent().putExtra("fi_type", "4")).resume();
        idle();
        assertEquals(MainActivity.TAB_EVENTS, ((TabLayout) activity.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("EVENTS_FRAGMENT").isVisible());
    }

    // ---- helpers ----

    private static View dialogView(MainActivity activity, String tag) {
        // Settles pending fragment transactions first, then fails with the tag as message if no
        // such dialog is attached.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    /** The profile button on the tab header opens the profile. */
    private static View openProfile(MainActivity activity) {
        activity.findViewById(R.id.buttonOpenProfile).performClick();
        return dialogView(activity, "PROFILE_FRAGMENT");
    }

    /** In the profile's edit dialog: opens a claim, types it and its source, saves. */
    private static void saveClaim(MainActivity activity, int button, String claim, String source) {
        // Each call reopens the claim dialog from the edit dialog, which stays open between calls.
        dialogView(activity, "EDIT_PROFILE_DIALOG").findViewById(button).performClick();
        View edit = dialogView(activity, "EDIT_CLAIM_DIALOG");
        ((EditText) edit.findViewById(R.id.editText)).setText(claim);
        ((EditText) edit.findViewById(R.id.editText2)).setText(source);
        edit.findViewById(R.id.buttonEditClaimSave).performClick();
        idle();
    }

    /** Confirms the dialog asking last. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void layout(RecyclerView list) {
        // Exact measure specs force the RecyclerView to create and place all rows, which a test
        // has no real window to do.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** Info tab, settings row: the settings' view. */
    private static View openSettings(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(MainActivity.TAB_INFO).select();
        idle();
        RecyclerView info = activity.findViewById(R.id.recyclerViewInfo);
        layout(info);
        info.getChildAt(1).findViewById(R.id.layoutLearningContentRoot).performClick();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InfoContentDialog) return f.getView();
        }
        // Reached only if clicking the row opened no InfoContentDialog.
        throw new AssertionError("no settings");
    }

    /** Clicks an item of the profile's menu. */
    private static void profileMenu(View profileView, String title) {
        // The menu is a popup; idle lets it show before clickMenuItem looks up the title.
        profileView.findViewById(R.id.buttonProfileMore).performClick();
        idle();
        clickMenuItem(title);
    }

    /** The text of the snackbar shown in the window of this view, or null. */
    private static String snackbar(View view) {
        // Searches from the root view, since the snackbar is attached to the window rather than to
        // the given view.
        TextView text = view.getRootView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** The user picks this file in the picker the app started (a gallery or files app). */
    private void pick(Activity activity, File file) {
        // Registers the Gallery provider before each pick so the content URI resolves when the app
        // reads it.
        Robolectric.buildContentProvider(Gallery.class).create(Gallery.AUTHORITY);
        // Takes the picker intent the app started; if the app started nothing, this call fails, so
        // the chooser must be clicked first.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://" + Gallery.AUTHORITY + "/" + file.getName());
        // Returns RESULT_OK with a content URI named after the file, as a gallery or files app
        // would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Stands in for the gallery/files app: serves the files of the cache dir, with name, type, orientation. */
    public static class Gallery extends ContentProvider {
        static final String AUTHORITY = "konapp.test.gallery";

        private File file(Uri uri) {
            // The URI's last segment names a file in the cache dir; if it is missing, openFile
            // throws FileNotFoundException.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection only the display name is returned; every other requested
            // column, such as size or orientation, reads 0.
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? uri.getLastPathSegment() : (Object) 0;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            // Exactly one row, so a reader that moves to the first row always finds the name.
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Type is chosen only by the ending: .pdf gives application/pdf and every other name
            // is treated as a PNG image.
            return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files are served read-only; the write methods below change nothing.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File image(int width, int height) throws Exception {
        // Always writes bild.png, so a second call overwrites the first picture.
        File file = new File(app.getCacheDir(), "bild.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG compression is lossless, so the quality argument of 100 has no effect on the
            // output.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
