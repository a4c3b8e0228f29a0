/*
 * Robolectric tests that walk through the app's start and onboarding screens the way a user would.
 * They cover the first start's Bible import, an existing account's tabs, sync and forced logout,
 * and creating an account with its profile setup. They also cover joining a group by typed code,
 * link or QR scan, and logging in by one-time code or by mail and password. Each test builds
 * activities, clicks their views and follows the intents they start through nextStarted or
 * started. Background work is awaited with waitFor, and state lives in the profile, server and app
 * objects inherited from AppTestBase.
 */
package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import backend.ServerState;

import com.google.android.gms.vision.CameraSource;
import com.google.android.material.tabs.TabLayout;

import dbg.de.konapp.dialogs.QrScanDialog;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.ChatGroupListItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: start and onboarding, each job as a new user does it, against the backend stand-in. */
public class OnboardingJobsTest extends AppTestBase {

    @Test
    public void firstStartImportsTheBibleBehindWelcomeAndAHalfDoneImportRestartsFromTheLoadingScreen() {
        // setup() runs create, start and resume, so the import starts right away; the first start
        // must use the normal primary colour.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), themeColorPrimary(first));
        // The import ends by restarting MainActivity, so the test waits for that start before
        // checking the stored Bible version.
        waitFor("bible import and restart", () -> started(first).contains(MainActivity.class.getName()));
        assertEquals(4, profile.getBibleVersion());
        assertTrue(started(first).contains(WelcomeActivity.class.getName()));

        // Version 2 makes the next start see an import that was not finished; with high contrast
        // on, the theme's primary colour becomes colorPrimaryDark.
        profile.setBibleVersion(2);
        profile.setHighContrast(true);
        // The started list keeps entries across calls, so the first activity's MainActivity
        // restart must be cleared, or the wait below would pass at once.
        started.clear();
        MainActivity loading = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryDark), themeColorPrimary(loading));
        // The loading screen is the content view's first child, and its second child is the text
        // showing the loading string.
        ViewGroup screen = (ViewGroup) ((ViewGroup) loading.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.loading), ((TextView) screen.getChildAt(1)).getText().toString());
        waitFor("bible import and restart", () -> started(loading).contains(MainActivity.class.getName()));
        assertEquals(4, profile.getBibleVersion());
    }

    @Test
    public void anExistingAccountStartsWithFiveTabsSyncsItsGroupsAndFeedAndLogsOutOn1103() {
        // startAs comes from the base class and leaves the seeded account logged in with
        // MainActivity running.
        MainActivity main = startAs("anna.konfi", "anna-2025");
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabLayout)).getTabCount());
        assertTrue(titles().containsAll(java.util.Arrays.asList("Konfi-Gruppe Stadtkirche", "Konfi-Gruppe Vorjahr", "Pfarrerin Sommer")));
        // The feed sync is done once the stored last-update value exceeds this fixed threshold;
        // only then are the group's feed entries checked.
        waitFor("feed sync", () -> profile.getLastUpdate() > 1704711600);
        assertFalse(DatabaseManager.getInstance(app).getGroupFeedEntries(groupId("Konfi-Gruppe Stadtkirche")).isEmpty());

        // Changing the password on the server makes the stored login invalid; the pause and resume
        // cycle makes the activity contact the server again, which is expected to clear the
        // profile and the local group list and restart MainActivity.
        ServerState.changePassword(server, "anna.konfi", "neues-passwort");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor("logout", () -> !profile.isInitialized());
        assertTrue(DatabaseManager.getInstance(app).getChatGroupList().isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void aNameCreatesTheAccountAndTheProfileSetupSavesColourPictureAndRecoveryMail() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        View save = welcome.findViewById(R.id.buttonWelcomeProfileSave);
        EditText name = welcome.findViewById(R.id.editTextWelcomeName);
        // The name is set and then cleared to check that an empty name disables the save button.
        name.setText("Lena");
        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("Lena");
        save.performClick();
        Intent next = nextStarted(welcome);
        assertEquals(WelcomeProfileSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The login name is generated by the app, so the test reads it back and checks that the
        // portal knows it under the same user id.
        String login = profile.getLoginName();
        assertEquals(server.getPortal().findUserId(login), profile.getUserId());
        assertTrue(profile.isInitialized());

        WelcomeProfileSettingsActivity settings = Robolectric.buildActivity(WelcomeProfileSettingsActivity.class, next).setup().get();
        settings.findViewById(R.id.radioWelcomeColor2).performClick();
        assertEquals(2, profile.getColor());
        // With the media permissions already granted, clicking the chooser starts the picker at
        // once rather than asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        settings.findViewById(R.id.imageWelcomeProfileImageChooser).performClick();
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The provider registered under the "media" authority answers the image query, and the
        // stream supplier delivers the PNG bytes for the picked uri.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png()));
        // The picker's result is delivered by hand, answering the activity the chooser started.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(profile.hasProfileImage());

        EditText mail = settings.findViewById(R.id.editTextWelcomeSettingsMail);
        View saveProfile = settings.findViewById(R.id.buttonWelcomeProfileSave);
        // A mail without a domain part keeps the save button disabled.
        mail.setText("lena@");
        assertFalse(saveProfile.isEnabled());
        mail.setText("anna@konfi.example");
        // This mail belongs to another seeded account, so saving must show the "already in use"
        // alert and stay on the screen.
        saveProfile.performClick();
        assertTrue(alert().contains("bereits in Verwendung"));
        mail.setText("lena@konfi.example");
        saveProfile.performClick();
        assertEquals(ActivateActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
        // the picture shown from now on is tinted with the theme's tertiary colour
        assertEquals(app.getColor(R.color.colorTertiary), ((ColorStateList) ReflectionHelpers.callInstanceMethod(profile.getProfileImage(), "getTint")).getDefaultColor());
        // The server's record for the user holds the name at index 0, the picture's address at 1
        // and the mail at 2.
        String[] account = ServerState.user(server, login);
        assertEquals("Lena", account[0]);
        assertEquals("lena@konfi.example", account[2]);
        assertTrue(account[1].startsWith("http"));
    }

    @Test
    public void anInvitationJoinsTheGroupAndAWrongShortOrKnownCodeDoesNot() throws Exception {
        startAs("ben.konfi", "ben-2025");
        ActivateActivity typed = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        EditText code = typed.findViewById(R.id.edittextActivateCode);
        View go = typed.findViewById(R.id.buttonActivateGo);
        // Two characters are too short, so the Go button stays disabled.
        code.setText("VO");
        assertFalse(go.isEnabled());
        code.setText("FALSCH");
        go.performClick();
        assertEquals(app.getString(R.string.message_invalid_code), alert());
        // A lower-case code for a group the user already belongs to gives the "already a member"
        // alert, so matching ignores case.
        code.setText("stadtkirche");
        go.performClick();
        assertEquals("Du bist in dieser Gruppe bereits Mitglied!", alert());
        typed.findViewById(R.id.buttonActivateSkip).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(typed).getComponent().getClassName());

        dropSingletons(); // the link starts a new process: the account is stored, no login runs
        // The invitation link's last path segment fills the code field.
        ActivateActivity linked = Robolectric.buildActivity(ActivateActivity.class, link("/invitation/VORJAHR", ActivateActivity.class)).setup().get();
        assertEquals("VORJAHR", ((EditText) linked.findViewById(R.id.edittextActivateCode)).getText().toString());
        // A portal link with no path carries no code, so the field stays empty and Go stays
        // disabled.
        ActivateActivity bare = Robolectric.buildActivity(ActivateActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-portal.example"))).setup().get();
        assertFalse(bare.findViewById(R.id.buttonActivateGo).isEnabled());
        linked.findViewById(R.id.buttonActivateGo).performClick();
        Intent success = nextStarted(linked);
        ActivateSuccessActivity done = Robolectric.buildActivity(ActivateSuccessActivity.class, success).setup().get();
        assertTrue(((TextView) done.findViewById(R.id.textActivateSuccessBody)).getText().toString().contains("Konfi-Gruppe Vorjahr"));
        assertTrue(ServerState.isMember(server, "ben.konfi", "VORJAHR"));
        done.findViewById(R.id.buttonActivateSuccessNext).performClick();
        // The main screen started after success must list both groups and fetch the new group's
        // feed.
        Robolectric.buildActivity(MainActivity.class, nextStarted(done)).setup().get();
        waitFor("both groups listed, the new one with its feed", () -> titles().contains("Konfi-Gruppe Stadtkirche")
                && !DatabaseManager.getInstance(app).getGroupFeedEntries(groupId("Konfi-Gruppe Vorjahr")).isEmpty());
    }

    @Test
    public void theQrScannerAsksForTheCameraAndPutsTheScannedCodeIntoTheField() {
        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        activate.findViewById(R.id.buttonQrCode).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activate).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Denying the camera must lead to an alert instead of opening the scanner.
        activate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.message_qr_code_no_permission), alert());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activate.findViewById(R.id.buttonQrCode).performClick();
        // Idling the main looper lets the fragment transaction run so the scanner dialog is added.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment scanner = (DialogFragment) activate.getSupportFragmentManager().findFragmentByTag(QrScanDialog.FRAGMENT_TAG);
        SurfaceView surface = scanner.getDialog().findViewById(R.id.surfaceView);
        // Robolectric does not create real surfaces, so each registered callback is told that the
        // surface exists; the list is copied in case a callback changes it during iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        // A scanned address that is not an invitation is ignored and the scanner stays open.
        CameraSource.putInFrontOfCamera("https://www.example.org/konfi");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isAdded());
        CameraSource.putInFrontOfCamera("https://www.app-portal.example/invitation/STADTKIRCHE");
        CameraSource.putInFrontOfCamera(null);
        // After the invitation is scanned, its code fills the field, Go becomes enabled and the
        // scanner dialog is removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STADTKIRCHE", ((EditText) activate.findViewById(R.id.edittextActivateCode)).getText().toString());
        assertTrue(activate.findViewById(R.id.buttonActivateGo).isEnabled());
        assertNull(activate.getSupportFragmentManager().findFragmentByTag(QrScanDialog.FRAGMENT_TAG));
    }

    @Test
    public void anExistingUserLogsInWithTheOneTimeCodeFromItsLinkAndAWrongCodeShowsAnAlert() {
        // Version 4 marks the import as done, so the welcome screen does not start it.
        profile.setBibleVersion(4); // the first start's import is done
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.buttonExistingUser).performClick();
        ExistingUserActivity existing = Robolectric.buildActivity(ExistingUserActivity.class, nextStarted(welcome)).setup().get();
        EditText mailPhone = existing.findViewById(R.id.editTextMailPhone);
        View request = existing.findViewById(R.id.buttonCheckMailPhone);
        // A mail without a top-level domain keeps the request button disabled.
        mailPhone.setText("anna@konfi");
        assertFalse(request.isEnabled());
        mailPhone.setText("anna@konfi.example");
        request.performClick();
        waitFor("code requested", () -> existing.findViewById(R.id.layoutCodeSuccessful).getVisibility() == View.VISIBLE);
        String code = ServerState.oneTimeCode(server, "anna.konfi");
        ((EditText) existing.findViewById(R.id.editTextOneTimeCode)).setText("AAAA-BBBB-CCCC");
        existing.findViewById(R.id.buttonCheckOneTimeCode).performClick();
        assertTrue(alert().startsWith("Beim Einloggen mit dem Einmalcode"));

        ExistingUserActivity linked = Robolectric.buildActivity(ExistingUserActivity.class, link("/otlc/" + code, ExistingUserActivity.class)).setup().get();
        EditText field = linked.findViewById(R.id.editTextOneTimeCode);
        // The field shows the code in groups of four separated by dashes; a 12-character code
        // ABCDEFGHIJKL shows as ABCD-EFGH-IJKL.
        assertEquals(code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8), field.getText().toString());
        linked.findViewById(R.id.buttonCheckOneTimeCode).performClick();
        Intent main = nextStarted(linked);
        // Logging in with the valid code fills the profile with the account's name, login name and
        // portal user id.
        assertEquals("Anna", profile.getName());
        assertEquals("anna.konfi", profile.getLoginName());
        assertEquals(server.getPortal().findUserId("anna.konfi"), profile.getUserId());
        Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor("Anna's groups", () -> titles().contains("Konfi-Gruppe Vorjahr"));
    }

    @Test
    public void aManagerLogsInWithMailAndPasswordAndAWrongPasswordShowsAnAlert() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.buttonExistingManager).performClick();
        LoginManagerActivity login = Robolectric.buildActivity(LoginManagerActivity.class, nextStarted(welcome)).setup().get();
        EditText mail = login.findViewById(R.id.editTextMail);
        EditText password = login.findViewById(R.id.editTextPassword);
        View button = login.findViewById(R.id.buttonLoginManager);
        // Password first, then a mail without a top-level domain, so the button is still disabled
        // after both fields hold text.
        password.setText("falsch");
        mail.setText("sommer@konfi");
        assertFalse(button.isEnabled());
        mail.setText("sommer@konfi.example");
        button.performClick();
        assertTrue(alert().startsWith("Beim Einloggen ist ein Fehler"));
        // A failed manager login must leave the profile uninitialized.
        assertFalse(profile.isInitialized());

        password.setText("Konfi-Team-2025");
        button.performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("Pfarrerin Sommer", profile.getName());
        // The manager's user id is looked up by mail, and logging in also loads a profile picture.
        assertEquals(server.getPortal().findUserId("sommer@konfi.example"), profile.getUserId());
        assertTrue(profile.hasProfileImage());
    }

    /** A gallery with one upright picture (the media store the picker's uri points into). */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the query, it returns one row holding 0; addRow requires the row length to
         * equal the column count, so this fits a query for a single column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{0});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Nothing is written, so insert returns null and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap encoded as PNG; PNG ignores the quality argument.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int themeColorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true makes data hold the colour value itself rather than a resource
        // reference.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** The activity started last (waiting for the worker threads); taken off the list. */
    private static Intent nextStarted(Activity activity) {
        // Peeking does not remove the intent, so the wait can poll; getNextStartedActivity then
        // takes it off the shadow's list.
        waitFor("an activity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A link to the portal, as the system hands it to the activity the manifest names for it. */
    private Intent link(String path, Class<?> opens) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-portal.example" + path));
        // Checks that the manifest's intent filters send this link to the expected activity, so
        // changing a filter makes the test fail.
        assertEquals(opens.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    /**
     * Collects the class names drained from the shadow's started list, since draining removes
     * them; tests clear it themselves.
     */
    private final List<String> started = new ArrayList<>();

    /** The classes of all activities started so far. */
    private List<String> started(Activity activity) {
        // Takes intents until the shadow returns null, appending each class name to the shared
        // list.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /** The message of the alert shown next; it is closed. */
    private static String alert() {
        // Waits until the latest dialog is an AlertDialog that is showing.
        waitFor("alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Once dismissed it no longer counts as showing, so the next call waits for a new alert;
        // its message view can still be read.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads the group titles from the local database, not from the server.
        for (ChatGroupListItem item : DatabaseManager.getInstance(app).getChatGroupList()) titles.add(item.getTitle());
        return titles;
    }

    private int groupId(String title) {
        for (ChatGroupListItem item : DatabaseManager.getInstance(app).getChatGroupList()) {
            if (title.equals(item.getTitle())) return item.getId();
        }
        // Returns -1 when no group has this title, and callers pass that value on unchecked.
        return -1;
    }
}
