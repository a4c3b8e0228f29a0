/*
 * Robolectric tests for the learning, events and info tabs and the settings and news dialogs. Each
 * test logs in with startAs, selects a tab and lays its RecyclerView out 20000 pixels tall so that
 * every row is bound, then finds rows through a recursive walk of the view tree and clicks or taps
 * them. The test's server state is changed and read through ServerState, and waitFor polls until
 * background requests have shown their result in the UI. Alerts are read from Robolectric's list
 * of shown dialogs, and started activities from the activity shadow.
 */
package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import backend.ServerState;

import com.google.android.material.tabs.TabLayout;
import com.kizitonwose.calendarview.CalendarView;

import dbg.de.konapp.dialogs.EventDetailDialog;
import dbg.de.konapp.dialogs.InfoContentDialog;
import dbg.de.konapp.dialogs.LearningContentDialog;
import dbg.de.konapp.dialogs.NewsContentDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.EventEntry;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.utils.DateHelper;
import dbg.de.konapp.utils.DialogUtils;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EventsInfoJobsTest extends AppTestBase {

    /** Opens the tab and lays out its list so its rows exist. */
    private static RecyclerView openTab(MainActivity activity, int tab, int listId) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Running the main looper lets the tab switch attach its fragment before the list is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return layout(activity.findViewById(listId));
    }

    private static RecyclerView layout(RecyclerView list) {
        // The very tall exact height lets the list bind rows far down, so the finders can see more
        // than one screen of events.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    /** The views in the tree that match, in order. */
    private static List<View> find(View view, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        // This is a pre-order walk: a view comes before its children, so the matches come in
        // top-to-bottom tree order.
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), match));
            }
        }
        return found;
    }

    /** Titles of the event rows the list shows. */
    private static List<String> eventTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // The list is laid out first, so rows reflect the adapter's latest data, for example after
        // the calendar filter.
        for (View v : find(layout(list), v -> v.getId() == R.id.textEventTitle)) titles.add(((TextView) v).getText().toString());
        return titles;
    }

    private static View eventRow(RecyclerView list, String title) {
        // get(0) throws IndexOutOfBoundsException when no event row has that title, which fails
        // the test.
        return find(layout(list), v -> v.getId() == R.id.layoutEventRow && text(v, R.id.textEventTitle).equals(title)).get(0);
    }

    /** The last dialog fragment of this class. */
    private static <T extends DialogFragment> T shown(MainActivity activity, Class<T> type) {
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Unlike a throwing lookup, this one returns null when no fragment matches, which the
            // news test relies on.
            if (type.isInstance(f)) found = type.cast(f);
        }
        return found;
    }

    /** Title of the alert on top, or null. */
    private static String alertTitle() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The shown dialogs are scanned from newest to oldest, and dismissed or non-alert dialogs
        // are skipped, so the top visible alert wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) return text(dialogs.get(i).getWindow().getDecorView(), R.id.alertTitle);
        }
        return null;
    }

    /** A finger's tap on the middle of the view, given to its row as the screen would. */
    private static void tap(View view) {
        // The touch goes to the parent row so that the row decides who handles it, as on screen;
        // performClick on the button would skip that.
        View row = (View) view.getParent();
        // getLeft and getTop are in the parent's coordinates, so x and y are the view's centre in
        // the row's space.
        float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event 50 ms after the down at the same point makes a short tap, not a long press.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View badge(MainActivity activity, int tab) {
        // The badge sits inside the tab's own view.
        return ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).view.findViewById(R.id.layoutBadge);
    }

    @Test
    public void learningTabListsTextsAndOpensOne() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        RecyclerView list = openTab(activity, MainActivity.TAB_LEARN, R.id.recyclerViewLearning);

        // Row 0 holds the count line, row 1 the first topic header and row 2 its first text.
        assertEquals("27 Stoffe zum Lernen", text(list.getChildAt(0), R.id.textInfoSubheadline));
        assertEquals("Die Taufe", text(list.getChildAt(1), R.id.textRowHeadlineHeadline));
        View row = list.getChildAt(2);
        assertEquals("Der Auftrag zur Taufe", text(row, R.id.textLearningContentTitle));
        row.findViewById(R.id.layoutLearningContentRoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = shown(activity, LearningContentDialog.class).getView();
        assertEquals("Die Taufe", text(dialog, R.id.textInfoHeadline2));
        assertEquals("Der Auftrag zur Taufe", text(dialog, R.id.textInfoSubheadline));
        assertTrue(text(dialog, R.id.textRowTextOnlyText).startsWith("Jesus spricht: Mir ist gegeben alle Gewalt"));
    }

    @Test
    public void eventsTabListsComingEventsFiltersByCalendarDayAndClearsItsBadge() throws Exception {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        waitFor("event badge", () -> badge(activity, MainActivity.TAB_EVENTS).getVisibility() == View.VISIBLE);
        // Five new events show on the events badge before the tab has been opened.
        assertEquals("5", text(badge(activity, MainActivity.TAB_EVENTS), R.id.textViewBadge));

        RecyclerView list = openTab(activity, MainActivity.TAB_EVENTS, R.id.recyclerViewEvents);
        ListRows rows = new ListRows(list.getAdapter());
        // Opening the tab marks the events as seen, so the badge hides.
        waitFor("badge cleared", () -> badge(activity, MainActivity.TAB_EVENTS).getVisibility() == View.GONE);
        List<String> all = eventTitles(list);
        // The coming events are listed in this order; the list is kept to compare with after the
        // filter is closed.
        assertEquals(List.of("Kirchturmführung", "Konfi-Gottesdienst", "Elternabend", "Konfi-Freizeit"), all);

        // the calendar shows a dot on the tour's day; tapping it shows only that day
        View calendarRow = list.getChildAt(1);
        // The filter button opens the calendar in row 1.
        calendarRow.findViewById(R.id.filterCalendarButton).performClick();
        LocalDate tourDay = null;
        // The tour's start is read from the local database and turned into a date in the device's
        // zone, the same day the calendar marks.
        for (FeedEntry e : DatabaseManager.getInstance(app).getEvents(-1, null, null)) {
            if (e instanceof EventEntry && ((EventEntry) e).getTitle().equals("Kirchturmführung")) {
                tourDay = ((EventEntry) e).getEventStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            }
        }
        // The calendar opens on the current month, so it moves one month on when the tour falls in
        // the next month.
        if (!YearMonth.from(tourDay).equals(YearMonth.now())) calendarRow.findViewById(R.id.buttonCalendarNext).performClick();
        String day = DateHelper.localDateToHumanReadableString(tourDay) + ", 1 Termin";
        // The day cell is found by its content description, date plus ", 1 Termin"; the dot for
        // the event is in its parent's events text.
        assertEquals("\u25CF", text((View) find(calendarRow, v -> day.equals(v.getContentDescription())).get(0).getParent(), R.id.textViewCalendarEvents));

        // the portal moves the tour by a day, within the month; after a sync its dot moves too
        int days = tourDay.getDayOfMonth() > 1 ? -1 : 1;
        ServerState.moveEvent(server, "Kirchturmführung", days);
        // A feed sync fetches the moved event; requestRunning tells when it has finished.
        ApiManager.getInstance(activity).updateGroupFeed();
        waitFor("sync", () -> !requestRunning());
        // a month forth and back
        list.getChildAt(1).findViewById(R.id.buttonCalendarNext).performClick();
        list.getChildAt(1).findViewById(R.id.buttonCalendarPrev).performClick();
        String movedDay = DateHelper.localDateToHumanReadableString(tourDay.plusDays(days)) + ", 1 Termin";
        waitFor("dot on the new day", () -> !find(layout(list).getChildAt(1), v -> movedDay.equals(v.getContentDescription())).isEmpty());
        View cell = find(list.getChildAt(1), v -> movedDay.equals(v.getContentDescription())).get(0);
        // Clicking the marked day filters the list to that day's single event.
        cell.performClick();
        assertEquals(List.of("Kirchturmführung"), eventTitles(list));
        // swiped three months on from today's month, the previous month's button shows the month before the one shown
        ((CalendarView) list.getChildAt(1).findViewById(R.id.calendarView)).scrollToMonth(YearMonth.now().plusMonths(3));
        list.getChildAt(1).findViewById(R.id.buttonCalendarPrev).performClick();
        assertEquals(YearMonth.now().plusMonths(2).format(DateTimeFormatter.ofPattern("MMMM yyyy")), text(list.getChildAt(1), R.id.headerTextView));

        // closing the calendar shows all again
        calendarRow.findViewById(R.id.filterCalendarButton).performClick();
        assertEquals(all, eventTitles(list));
        rows.check();
    }

    @Test
    public void eventDetailAcceptsAndDeclinesWithTheServersCountAndSaysWhenFull() throws Exception {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        RecyclerView list = openTab(activity, MainActivity.TAB_EVENTS, R.id.recyclerViewEvents);
        assertEquals("1/1", text(eventRow(list, "Kirchturmführung"), R.id.textEventGroupCount));
        // the row's own button opens the detail like the rest of the row
        tap(eventRow(list, "Kirchturmführung").findViewById(R.id.buttonEventMakeDecision));
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("EVENT_DETAIL_DIALOG").getView();
        assertEquals("1/1 Teilnehmende", text(dialog, R.id.textEventDetailGroupCount));

        dialog.findViewById(R.id.buttonEventDetailDecline).performClick();
        waitFor("declined", () -> text(dialog, R.id.textEventDetailGroupCount).equals("0/1 Teilnehmende"));
        // The server stores 2 for a decline and 1 for an accept, as the assertions after each
        // click show.
        assertEquals(Integer.valueOf(2), ServerState.eventAnswer(server, "Kirchturmführung", "ben.konfi"));
        // The list row refreshes to the server's count after the answer.
        waitFor("list row updated", () -> text(eventRow(list, "Kirchturmführung"), R.id.textEventGroupCount).equals("0/1"));
        assertEquals("Abgesagt", text(eventRow(list, "Kirchturmführung"), R.id.buttonEventMakeDecision));
        dialog.findViewById(R.id.buttonEventDetailAccept).performClick();
        waitFor("accepted", () -> text(dialog, R.id.textEventDetailGroupCount).equals("1/1 Teilnehmende"));
        assertEquals(Integer.valueOf(1), ServerState.eventAnswer(server, "Kirchturmführung", "ben.konfi"));
        dialog.findViewById(R.id.buttonEventDetailDecline).performClick();
        waitFor("declined again", () -> text(dialog, R.id.textEventDetailGroupCount).equals("0/1 Teilnehmende"));

        // meanwhile Anna takes the free place
        ServerState.answerEvent(server, "Kirchturmführung", "anna.konfi", "anna-2025", 1);
        dialog.findViewById(R.id.buttonEventDetailAccept).performClick();
        // The accept is refused as full, so an alert appears and the dialog takes the server's
        // count of 1/1.
        waitFor("full alert", () -> "Veranstaltung ausgebucht".equals(alertTitle()));
        assertEquals("1/1 Teilnehmende", text(dialog, R.id.textEventDetailGroupCount));
        // The decision buttons hide and the stored answer stays the earlier decline.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutDecisionButtons).getVisibility());
        assertEquals(Integer.valueOf(2), ServerState.eventAnswer(server, "Kirchturmführung", "ben.konfi"));

        // an event that is gone from the device
        ShadowDialog.getLatestDialog().dismiss();
        Bundle args = new Bundle();
        // No event has this id in the local database.
        args.putInt(EventDetailDialog.BUNDLE_KEY_EVENT_ID, 987654);
        EventDetailDialog unknown = new EventDetailDialog();
        DialogUtils.openDialog(activity, activity.getSupportFragmentManager(), unknown, EventDetailDialog.FRAGMENT_TAG, args);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Termin nicht gefunden", alertTitle());
        // For an unknown event the dialog shows an alert and removes itself instead of staying
        // open empty.
        assertFalse(unknown.isAdded());
    }

    @Test
    public void anEventDetailClosedBeforeTheServerAnswersLetsTheAnswerArriveWithoutACrash() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        RecyclerView list = openTab(activity, MainActivity.TAB_EVENTS, R.id.recyclerViewEvents);
        withoutCrashes(() -> {
            for (int button : new int[]{R.id.buttonEventDetailAccept, R.id.buttonEventDetailDecline}) {
                // Each pass opens the detail dialog afresh from the row.
                eventRow(list, "Kirchturmführung").performClick();
                shadowOf(Looper.getMainLooper()).idle();
                EventDetailDialog detail = shown(activity, EventDetailDialog.class);
                // the server answers only after the dialog is closed
                synchronized (server.getPortal()) {
                    detail.getView().findViewById(button).performClick();
                    detail.dismiss();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The wait is outside the block, so the request can finish and its answer can
                // reach the closed dialog.
                waitFor("answer saved", () -> !requestRunning());
            }
        });
        // Accept then decline runs in that order, so the decline's 2 is the answer left on the
        // server.
        assertEquals(Integer.valueOf(2), ServerState.eventAnswer(server, "Kirchturmführung", "ben.konfi"));
        waitFor("list row updated", () -> text(eventRow(list, "Kirchturmführung"), R.id.textEventGroupCount).equals("0/1"));
    }

    @Test
    public void settingsSwitchPushAtTheServerAndHighContrastRecreatesTheScreens() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        RecyclerView list = openTab(activity, MainActivity.TAB_INFO, R.id.recyclerViewInfo);
        assertEquals("Einstellungen", text(list.getChildAt(1), R.id.textLearningContentTitle));
        list.getChildAt(1).findViewById(R.id.layoutLearningContentRoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = shown(activity, InfoContentDialog.class).getView().findViewById(R.id.layoutLearningContent);
        // The settings rows are picked by position: push at 1, managers only at 2, high contrast
        // at 4, display at 5.
        View push = rows.getChildAt(1), managersOnly = rows.getChildAt(2), contrast = rows.getChildAt(4), display = rows.getChildAt(5);
        Switch pushSwitch = push.findViewById(R.id.switchSettingsRow);
        assertFalse(pushSwitch.isChecked());

        push.performClick();
        // Turning push on registers at the server with the value "0"; the managers-only row
        // changes it to "1", and turning push off removes it.
        waitFor("push registered", () -> "0".equals(ServerState.pushRegistration(server, "ben.konfi")));
        assertTrue(pushSwitch.isChecked());
        managersOnly.performClick();
        waitFor("managers only", () -> "1".equals(ServerState.pushRegistration(server, "ben.konfi")));
        push.performClick();
        waitFor("push unregistered", () -> ServerState.pushRegistration(server, "ben.konfi") == null);
        // Turning push off also clears the managers-only switch.
        assertFalse(((Switch) managersOnly.findViewById(R.id.switchSettingsRow)).isChecked());

        // notifications blocked for the app: the switch stays off, the alert leads to the system settings
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        push.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pushSwitch.isChecked());
        assertEquals("Benachrichtigungen", alertTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(ServerState.pushRegistration(server, "ben.konfi"));

        display.performClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Turning high contrast on stores it in the profile and recreates the activity, which must
        // then use the high-contrast theme.
        contrast.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.getHighContrast());
        MainActivity recreated = MainActivity.getInstance();
        assertTrue(recreated != activity);
        assertEquals(Integer.valueOf(R.style.AppTheme_HighContrast), shadowOf(recreated).callGetThemeResId());
    }

    @Test
    public void infoTabOpensImprintAboutAndWebLinks() {
        MainActivity activity = startAs("ben.konfi", "ben-2025");
        RecyclerView list = openTab(activity, MainActivity.TAB_INFO, R.id.recyclerViewInfo);

        // Row 2 opens the imprint and row 3 the about text.
        list.getChildAt(2).findViewById(R.id.layoutLearningContentRoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View imprint = shown(activity, InfoContentDialog.class).getView();
        assertEquals("Impressum", text(imprint, R.id.textInfoHeadline2));
        assertTrue(text(imprint, R.id.textRowTextOnlyText).startsWith("Angaben gemäß §5 TMG:"));
        // The imprint is dismissed and the list laid out again before the next row is clicked.
        shown(activity, InfoContentDialog.class).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);

        list.getChildAt(3).findViewById(R.id.layoutLearningContentRoot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View about = shown(activity, InfoContentDialog.class).getView();
        assertEquals("Über die App", text(about, R.id.textInfoHeadline2));
        assertTrue(text(about, R.id.textRowTextOnlyText).startsWith("„KonApp“ wird von der Beispielstiftung"));

        assertEquals("Datenschutz", text(list.getChildAt(5), R.id.textLearningContentTitle));
        // The privacy row starts a view intent for a web page instead of opening a dialog.
        list.getChildAt(5).findViewById(R.id.layoutLearningContentRoot).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.app-site.example/rechtliches/Datenschutz/datenschutz-fuer-jugendliche.html", link.getDataString());
    }

    @Test
    public void newsDialogShowsOnceAfterAnUpdateFromAnOldVersion() {
        // After a first start with no older version stored, no news dialog shows.
        startAs("ben.konfi", "ben-2025").finish();
        assertNull(shown(MainActivity.getInstance(), NewsContentDialog.class));

        // Storing an older installed version makes the next start count as an update, so the news
        // dialog shows.
        profile.setLastInstalledVersion(17);
        MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewsContentDialog news = shown(updated, NewsContentDialog.class);
        assertEquals("Neuigkeiten", text(news.getView(), R.id.textInfoHeadline2));
        news.getView().findViewById(R.id.buttonRowButtonOnly).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(news.isAdded());
        // Closing the news stores the current version, 30 here, so the next start shows no news.
        assertEquals(30, profile.getLastInstalledVersion());

        updated.finish();
        assertNull(shown(Robolectric.buildActivity(MainActivity.class).setup().get(), NewsContentDialog.class));
    }
}
