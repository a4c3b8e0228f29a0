/*
 * Runs the group and chat screens end to end under Robolectric, logged in as a group manager or a
 * member, against the test server and the profile set up by AppTestBase. Each test starts the app
 * with startAs and taps rows and buttons the way a user would. Because work goes through the
 * server and back, the tests poll with waitFor before they assert. They then check what the views
 * show, and also check the server through ServerState queries. The private helpers at the end lay
 * out a RecyclerView so that its rows exist, wait for the row that shows a given text, and collect
 * the visible TextView texts of a view tree in depth-first order.
 */
package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.ServerState;
import dbg.de.konapp.dialogs.GroupFeedDialog;
import dbg.de.konapp.dialogs.GroupInfoDialog;
import dbg.de.konapp.managers.DatabaseManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test uses the server, app and profile fields inherited from AppTestBase, and those fields
 * are seeded afresh by the base class.
 */
public class GroupChatJobsTest extends AppTestBase {

    /**
     * Display name of the group; the tests match list rows against it, while ServerState calls use
     * the key "STADTKIRCHE".
     */
    private static final String STADTKIRCHE = "Konfi-Gruppe Stadtkirche";
    private static final String VORJAHR = "Konfi-Gruppe Vorjahr";
    /**
     * Login of the group manager, used both to start the app and as the partner in the chatId
     * queries.
     */
    private static final String MANAGER = "sommer@konfi.example";

    @Test
    public void groupInfoListsManagersFirstWithCountDaysAndPortalButton() {
        MainActivity activity = startAs(MANAGER, "Konfi-Team-2025");
        // list() measures and lays out the RecyclerView first, so getChildAt(0) below is a bound
        // header row and not null.
        RecyclerView members = list(openGroupInfo(activity), R.id.recyclerViewGroupInfo);

        // Child 0 is the header row, which carries the subheadline and the manager-portal button.
        View start = members.getChildAt(0);
        assertEquals("3 Teilnehmende\nNoch 90 Tage bis zur Konfirmation.", text(start, R.id.textInfoSubheadline));
        assertEquals(View.VISIBLE, start.findViewById(R.id.buttonGoToManagerPortal).getVisibility());
        // the pending member (Clara) is not listed
        List<String> rows = texts(members);
        // The sublist starts at the first "Gruppenleitung" so that header texts are skipped; the
        // expected order is a heading, its managers, then a heading and the confirmed members.
        assertEquals(Arrays.asList("Gruppenleitung", "Pfarrerin Sommer", "Teilnehmende", "Anna", "Ben"),
                rows.subList(rows.indexOf("Gruppenleitung"), rows.size()));
    }

    @Test
    public void memberStartsAChatWithTheManagerFromTheMembersList() {
        // A member login, so the portal button must be hidden and the chat rules for members
        // apply.
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        View info = openGroupInfo(activity);
        assertEquals(View.GONE, list(info, R.id.recyclerViewGroupInfo).getChildAt(0).findViewById(R.id.buttonGoToManagerPortal).getVisibility());
        // chat mode 1: members may chat with managers only
        assertEquals(View.GONE, row(info, R.id.recyclerViewGroupInfo, "Anna").findViewById(R.id.buttonCreateChat).getVisibility());
        // Tapping the chat button of the manager's row creates the chat on the server, then opens
        // the dialog.
        row(info, R.id.recyclerViewGroupInfo, "Pfarrerin Sommer").findViewById(R.id.buttonCreateChat).performClick();

        waitFor("chat dialog", () -> dialog(activity, "CHAT_DIALOG") != null);
        assertEquals("Pfarrerin Sommer", text(dialog(activity, "CHAT_DIALOG").getView(), R.id.textChatHeadline));
        // chatId returns a positive id once the server holds a chat between the two logins; the
        // tests below treat -1 as no chat.
        assertTrue(ServerState.chatId(server, "ben.konfi", MANAGER) > 0);
    }

    @Test
    public void chatShowsBothSidesSendsTextWithPdfShowsReadMarkAndIsDeleted() throws Exception {
        MainActivity activity = startAs(MANAGER, "Konfi-Team-2025");
        View chat = openChat(activity);
        waitFor("messages of both sides", () -> texts(list(chat, R.id.recyclerViewChat)).containsAll(
                Arrays.asList("Hallo Anna, schön, dass du dabei bist!", "Danke! Ich freue mich schon.")));

        EditText message = chat.findViewById(R.id.editTextChatMessage);
        View send = chat.findViewById(R.id.imageButtonSend);
        // Send stays disabled while the message field is empty and becomes enabled once text is
        // entered.
        assertFalse(send.isEnabled());
        message.setText("Hier mein Plan");
        assertTrue(send.isEnabled());
        // The attachment menu has to be opened before the document row becomes tappable, and
        // tapping that row starts a picker activity that is answered below.
        chat.findViewById(R.id.imageButtonAddAttachment).performClick();
        chat.findViewById(R.id.layoutAddDocument).performClick();
        File pdf = File.createTempFile("plan", ".pdf");
        // The file begins with a PDF header, so the picked file reads as a document.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        // Delivers the picked file's Uri as the result of the activity the document row just
        // started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(pdf)));
        send.performClick();
        // The first wait ensures the message exists before its attachment kinds are compared,
        // because chatMessageKinds is null until then.
        waitFor("message on the server", () -> ServerState.chatMessageKinds(server, "Hier mein Plan") != null);
        assertEquals(Arrays.asList("document"), ServerState.chatMessageKinds(server, "Hier mein Plan"));
        waitFor("message in the chat", () -> texts(list(chat, R.id.recyclerViewChat)).contains("Hier mein Plan"));
        // No row ends in " ✓" yet, because the recipient has not fetched anything since the
        // message was sent.
        assertFalse(texts(list(chat, R.id.recyclerViewChat)).stream().anyMatch(t -> t.endsWith(" ✓")));
        // A successful send clears the input field.
        assertEquals("", message.getText().toString());

        // Anna's device fetches; the chat, opened again, marks the message as read
        ServerState.requestAs(server, "anna.konfi", "anna-2025", "GET", "/feeditems");
        ((DialogFragment) dialog(activity, "CHAT_DIALOG")).dismiss();
        View reopened = openChat(activity);
        waitFor("read mark", () -> texts(list(reopened, R.id.recyclerViewChat)).stream().anyMatch(t -> t.endsWith(" ✓")));
        // Anna, fetched meanwhile, has no picture: her message shows the icon, not an empty picture
        assertEquals(View.GONE, row(reopened, R.id.recyclerViewChat, "Danke! Ich freue mich schon.").findViewById(R.id.imageFeedEntryUser).getVisibility());

        // The More button opens a popup; its first list item starts the delete, and the positive
        // button of the alert confirms it.
        reopened.findViewById(R.id.buttonChatDialogMore).performClick();
        ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, 0, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // Both conditions must hold together: the dialog is gone and the main list no longer has
        // the chat row.
        waitFor("chat closed and gone from the list", () -> dialog(activity, "CHAT_DIALOG") == null
                && !texts(list(activity.findViewById(android.R.id.content), R.id.listGroupChat)).contains("Anna"));
        // The chat no longer exists on the server.
        assertEquals(-1, ServerState.chatId(server, "anna.konfi", MANAGER));
        // the chat closed before no longer follows the updates: its list was left as it was
        assertTrue(texts(list(chat, R.id.recyclerViewChat)).contains("Hier mein Plan"));
    }

    @Test
    public void aMessageTheServerRefusesShowsAnErrorAndTheSendButtonAgain() throws Exception {
        MainActivity activity = startAs(MANAGER, "Konfi-Team-2025");
        View chat = openChat(activity);
        // meanwhile Anna deletes the chat for both
        ServerState.requestAs(server, "anna.konfi", "anna-2025", "DELETE", "/chat/" + ServerState.chatId(server, "anna.konfi", MANAGER));
        ((EditText) chat.findViewById(R.id.editTextChatMessage)).setText("Noch da?");
        // an invalid link is refused on the spot, and the send button stays
        TextView link = chat.findViewById(R.id.editTextLink);
        // The space makes the link invalid, so the send is stopped locally and nothing goes to the
        // server.
        link.setText("www.jugend tag.de");
        chat.findViewById(R.id.imageButtonSend).performClick();
        assertEquals("Der eingegebene Link ist ungültig.", link.getError().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageButtonSend).getVisibility());
        // With the link cleared, the send reaches the server, which rejects it because the chat is
        // gone.
        link.setText("");
        chat.findViewById(R.id.imageButtonSend).performClick();
        // The error text is searched across the whole window, because it need not appear inside
        // the chat view.
        waitFor("error shown", () -> texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Beim Senden deiner Nachricht")));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.imageButtonSend).getVisibility());
    }

    @Test
    public void leavingAGroupAfterConfirmingRemovesItFromTheListAndTheServer() {
        MainActivity activity = startAs(MANAGER, "Konfi-Team-2025");
        // The logout button in the group info leaves the group, and the positive button confirms
        // it.
        openGroupInfo(activity).findViewById(R.id.buttonGroupInfoLogout).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Leaving makes the activity finish and start MainActivity again.
        waitFor("restart", activity::isFinishing);
        assertFalse(ServerState.isMember(server, MANAGER, "STADTKIRCHE"));

        // Builds the restarted activity from the intent the finishing one started, then waits for
        // its group list to load.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        waitFor("list after login", () -> texts(list(restarted.findViewById(android.R.id.content), R.id.listGroupChat)).contains(VORJAHR));
        assertFalse(texts(list(restarted.findViewById(android.R.id.content), R.id.listGroupChat)).contains(STADTKIRCHE));
    }

    @Test
    public void cleanupPromptAtLoginConfirmsOrLeavesOrDeletesTheAccount() throws Exception {
        // One pass for each of the three buttons of the clean-up prompt.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // The positive pass uses the seed from the base setup; each later pass stops the
            // server and starts over, so earlier choices do not carry into it.
            if (button != DialogInterface.BUTTON_POSITIVE) {
                // each choice on a fresh seed and device
                stopServer();
                freshDeviceAndServer();
            }
            MainActivity activity = startAs("anna.konfi", "anna-2025");
            // Polls until the latest dialog is showing and its message names the previous year's
            // group.
            waitFor("clean-up prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains(VORJAHR));
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // one prompt, though the start logs in twice; Back does not close it
                assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                        && text(d.getWindow().getDecorView(), android.R.id.message).contains(VORJAHR)).count());
                ShadowDialog.getLatestDialog().onBackPressed();
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
            }
            click(button);
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Confirming keeps the membership and records the acceptance on the server.
                waitFor("accepted", () -> ServerState.acceptedCleanup(server, VORJAHR, "anna.konfi"));
                assertTrue(ServerState.isMember(server, "anna.konfi", "VORJAHR"));
            } else {
                // "Abmelden" leaves the group, the other one deletes the account; both log out here
                waitFor("logged out", () -> !profile.isInitialized() && activity.isFinishing());
                assertFalse(ServerState.isMember(server, "anna.konfi", "VORJAHR"));
                // The account is expected to still exist after the negative button and to be gone
                // after the neutral one.
                assertEquals(button == DialogInterface.BUTTON_NEGATIVE, server.getPortal().findUserId("anna.konfi") > 0);
            }
        }
    }

    // ---- helpers: rows, dialogs and texts as a user sees them ----

    private View openGroupInfo(MainActivity activity) {
        // the group feed shows a bible verse, named from the bible the app imports at its first start
        importBible();
        // The id is read first so the wait below can query the local database for it.
        int groupId = ServerState.groupId(server, STADTKIRCHE);
        row(activity.findViewById(android.R.id.content), R.id.listGroupChat, STADTKIRCHE).performClick();
        // Waits until the local database holds the group's three members, so the info dialog
        // opened next can list them.
        waitFor("members of the group", () -> DatabaseManager.getInstance(app).getMembersOfGroup(groupId).size() == 3);
        dialog(activity, GroupFeedDialog.TAG).getView().findViewById(R.id.buttonGroupFeedInfo).performClick();
        waitFor("group info", () -> dialog(activity, GroupInfoDialog.FRAGMENT_TAG) != null);
        return dialog(activity, GroupInfoDialog.FRAGMENT_TAG).getView();
    }

    private View openChat(MainActivity activity) {
        row(activity.findViewById(android.R.id.content), R.id.listGroupChat, "Anna").performClick();
        waitFor("chat dialog", () -> dialog(activity, "CHAT_DIALOG") != null);
        return dialog(activity, "CHAT_DIALOG").getView();
    }

    private static DialogFragment dialog(MainActivity activity, String tag) {
        // Returns null when no fragment has the tag; the tests rely on that null in their waitFor
        // conditions.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A button of the alert dialog shown last. */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The list, measured and laid out so its rows exist. */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // A fixed 1080 by 6000 pixel size gives the list room to create and bind its rows without
        // a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    /** The row of the list that shows this text, once it does. */
    private static View row(View root, int listId, String text) {
        // A one-element array lets the lambda store the match, since local variables it captures
        // must be effectively final.
        View[] found = new View[1];
        waitFor("row " + text, () -> {
            // The list is laid out again on each poll, so rows that arrive later get bound.
            RecyclerView list = list(root, listId);
            for (int i = 0; i < list.getChildCount(); i++) {
                // There is no break, so when several rows contain the text, the last one wins.
                if (texts(list.getChildAt(i)).contains(text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts of all shown text views under the view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A TextView is included only when its own visibility is VISIBLE; a parent is read before
        // its children, so texts follow the view tree's order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
