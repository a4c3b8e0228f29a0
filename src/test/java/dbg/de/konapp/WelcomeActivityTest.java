package dbg.de.konapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import backend.BackendServer;
import dbg.de.konapp.managers.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.startLocal();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void savingANameCreatesTheAccountAndLogsIn() throws Exception {
        // a fresh install (the profile object outlives earlier tests)
        ProfileManager.getInstance(RuntimeEnvironment.getApplication()).setIsInitialized(false);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextWelcomeName)).setText("Lena");
        activity.findViewById(R.id.buttonWelcomeProfileSave).performClick();

        ProfileManager profile = ProfileManager.getInstance(activity);
        for (int i = 0; i < 200 && !profile.isInitialized(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(profile.isInitialized());
        int userId = server.getPortal().findUserId(profile.getLoginName());
        assertTrue(userId > 0);
        assertEquals(userId, profile.getUserId());
        assertEquals(WelcomeProfileSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
