package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import backend.BackendServer;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the job tests: a fresh device (the app's singletons outlive a Robolectric test, so they
 * are dropped), the backend stand-in in this JVM with the app pointed at it, and waiting for the
 * app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected Application app;
    protected ProfileManager profile;
    /** Threads left by earlier tests (a request to their stopped server may still be timing out). */
    private java.util.Set<Thread> earlierThreads;

    @Before
    public void freshDeviceAndServer() throws Exception {
        dropSingletons();
        earlierThreads = Thread.getAllStackTraces().keySet();
        server = BackendServer.startLocal();
        app = RuntimeEnvironment.getApplication();
        profile = ProfileManager.getInstance(app);
    }

    /**
     * Pauses the activities still running (their feed timers would reach into later tests) and
     * drops the singletons again, for the test classes that don't drop them themselves.
     */
    @After
    public void stopServer() throws Exception {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        server.stop();
        dropSingletons();
    }

    /** As when a new process starts: the session id and the cached profile are gone. */
    protected static void dropSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{ProfileManager.class, ApiManager.class, MainActivity.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Idles the main looper until the condition holds (worker threads answer meanwhile), for about
     * ten seconds at most (counted in sleeps: Robolectric's clock is not the wall clock).
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            boolean held = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            // a callback run by this idle may undo it (e.g. start the next request): wait on then
            if (held && condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type in the tree, or null. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The list of the popup menu showing last. */
    protected static ListView menuList() {
        List<View> roots = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance"), "getWindowViews");
        return find(roots.get(roots.size() - 1), ListView.class);
    }

    /** The titles of the popup menu showing last. */
    protected static List<String> menuTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menuList().getAdapter().getCount(); i++) {
            titles.add(menuList().getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Clicks the item with this title in the popup menu that is open. */
    protected static void clickMenuItem(String title) {
        idle();
        int i = menuTitles().indexOf(title);
        assertTrue("no menu item " + title, i >= 0);
        menuList().performItemClick(null, i, i);
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The number of update listeners that the activity holds. */
    protected static int updateListeners(MainActivity activity) {
        return ((List<?>) ReflectionHelpers.getField(activity, "mListener")).size();
    }

    /** Runs the steps and fails on any exception that a thread left uncaught meanwhile. */
    protected static void withoutCrashes(Runnable steps) {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertEquals(List.of(), crashes);
    }

    /**
     * The rows of a list as its adapter's notifications tell them to the list: check() fails on a
     * range past those rows, or on rows that no longer add up to the adapter's count.
     */
    protected static class ListRows extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> adapter;
        private int rows;
        private String outside;

        protected ListRows(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            rows = adapter.getItemCount();
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            rows = adapter.getItemCount();
        }

        @Override
        public void onItemRangeChanged(int start, int count) {
            within("changed", start + count);
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            within("inserted", start);
            rows += count;
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            within("removed", start + count);
            rows -= count;
        }

        private void within(String what, int end) {
            if (end > rows && outside == null) outside = what + " up to " + end + " of " + rows + " rows";
        }

        protected void check() {
            assertNull(outside);
            assertEquals(adapter.getItemCount(), rows);
        }
    }

    /** The bible as the app's first start imports it. */
    protected void importBible() {
        DatabaseManager.getInstance(app).updateBible();
        profile.setBibleVersion(4);
    }

    /**
     * An existing account on this device (seed login), started as the app starts: MainActivity
     * logs in again on resume and stores the memberships.
     */
    protected MainActivity startAs(String loginName, String password) {
        profile.setBibleVersion(4);
        profile.setLastInstalledVersion(30);
        profile.setLoginName(loginName);
        profile.setLoginPassword(password);
        profile.setUserId(server.getPortal().findUserId(loginName));
        profile.setIsInitialized(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("login and group list", () -> !DatabaseManager.getInstance(app).getChatGroupList().isEmpty());
        waitFor("the start's requests", () -> !requestRunning());
        return activity;
    }

    /** Whether one of this test's requests (ApiManager runs each on a thread of its own) is under way. */
    protected boolean requestRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (earlierThreads.contains(thread.getKey())) continue;
            // a thread that a callback has just started shows no frame yet
            if (thread.getValue().length == 0) return true;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(ApiManager.class.getName())) return true;
            }
        }
        return false;
    }
}
