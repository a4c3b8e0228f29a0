/*
 * Hosts the app's five tabs and routes start-up: onCreate sends the user to the welcome screen, to
 * a loading screen while the bible table is rebuilt, or on to startMainApp, which builds the tab
 * bar and opens the main fragment. Each resume logs in through ApiManager, starts a timer that
 * refreshes the group feed every 30 seconds, and acts on push notification extras, while the
 * response listener saves memberships and forwards every data change to the registered
 * OnUpdateDataListeners on the UI thread. Tab changes swap fragments by tag through attach and
 * detach, and picked images or PDFs are handed to whichever attachment dialog is visible, found by
 * its tag. Other classes reach the activity through the static instance set in onCreate.
 */
package dbg.de.konapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import dbg.de.konapp.dialogs.AddAnswerDialog;
import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.dialogs.ChatDialog;
import dbg.de.konapp.dialogs.ConfirmDialog;
import dbg.de.konapp.dialogs.EditProfileDialog;
import dbg.de.konapp.dialogs.GroupFeedDialog;
import dbg.de.konapp.dialogs.NewsContentDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.models.Document;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.notification.NotificationHelper;
import dbg.de.konapp.utils.Colors;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.FileHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; being
     * public, other classes can pass them as well.
     */
    public final static int
            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1,
            PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2,
            PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 3;
    /**
     * Tab positions: they must follow the order of the tabs in the layout and of fragmentTags in
     * initTabLayout, because onTabSelected maps a position to a tag and the badge methods look
     * tabs up by TAB_MAIN and TAB_EVENTS.
     */
    public final static int
            TAB_MAIN = 0,
            TAB_BIBLE = 1,
            TAB_LEARN = 2,
            TAB_EVENTS = 3,
            TAB_INFO = 4;
    // for activity results
    private final int RESULT_LOAD_IMAGE = 0;
    /**
     * Request codes for startActivityForResult; RESULT_LOAD_IMAGE is used both for gallery picks
     * and for the any-file picker, and onActivityResult tells the two results apart by request
     * code only.
     */
    private final int RESULT_LOAD_DOCUMENT = 2;
    // profileManager
    private ProfileManager profileManager;
    // main singleton instance
    private static MainActivity mInstance;
    // bible is updating
    private boolean bibleIsUpdating = false;
    // tab layout
    private TabLayout tabLayout;
    // selected tab
    private int selectedTab = 0;
    // apiManager
    private ApiManager apiManager;
    // array with all fragment tags
    private ArrayList<String> fragmentTags;
    // timer to update group feed periodically
    private Timer mUpdateTimer;
    // Groups whose clean-up prompt is on screen; both logins of a start post one per group.
    private final HashSet<Integer> openCleanupPrompts = new HashSet<>();
    // array of all listeners waiting for data changes
    private ArrayList<OnUpdateDataListener> mListener;

    /**
     * Chooses the start path from the stored bible version and the initialized flag; only a bible
     * version of 4 or more together with an initialized profile reaches startMainApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash screen and the theme are both set before super.onCreate, so the theme is in
        // place before any view is inflated.
        SplashScreen.installSplashScreen(this);

        // get profile manager
        profileManager = ProfileManager.getInstance(this);

        // theming
        if (!profileManager.getHighContrast()) {
            this.setTheme(R.style.AppTheme);
        } else {
            this.setTheme(R.style.AppTheme_HighContrast);
        }

        super.onCreate(savedInstanceState);

        Log.d("MAIN_ACTIVITY", "called onCreate");

        // Set before the branches below, so getInstance returns this activity even while the
        // loading screen is shown or the welcome screen is being opened.
        mInstance = this;

        // A restart creates a new activity, so every instance starts with an empty listener list.
        mListener = new ArrayList<>();
        apiManager = ApiManager.getInstance(this);

        // get profile manager
        profileManager = ProfileManager.getInstance(this);

        // A testride start clears the initialized flag, so once the bible check passes, the branch
        // below opens the welcome screen; for example, a stored bible version of 4 with testride
        // set ends in WelcomeActivity.
        if (getIntent().getBooleanExtra("testride", false)) {
            profileManager.setIsInitialized(false);
        }

        Log.d("MAIN_ACTIVITY", String.valueOf(profileManager.getBibleVersion()));
        Log.d("MAIN_ACTIVITY", String.valueOf(4));
        // The application context is used because this manager is captured by the background
        // thread and the listeners below, which can outlive this activity.
        DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());

        // start welcome activity if necessary
        if (profileManager.getBibleVersion() == 0) {
            // Version 0 means no bible data yet; the listener is registered before the update
            // thread starts, so the completion callback cannot fire before it is in place.
            db.setOnBibleUpdatedListener(new DatabaseManager.OnBibleUpdatedListener() {
                @Override
                public void onUpdatedData() {
                    // set bible version
                    profileManager.setBibleVersion(4);
                    bibleIsUpdating = false;

                    // trigger restart
                    triggerRestart();
                }
            });

            // update bible table in database
            new Thread(new Runnable() {
                // updateBible runs on its own thread, so onCreate can return at once; completion
                // is reported only through the listener set above.
                @Override
                public void run() {
                    // update bible texts
                    db.updateBible();
                }
            }).start();

            // The welcome screen is shown while the update runs, and the return keeps startMainApp
            // from running in this finished activity.
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        } else if (profileManager.getBibleVersion() < 4) {
            // Versions 1 to 3 keep the app on the loading layout; the flag makes onResume skip the
            // login, the welcome check, the timer and the notification handling while no tab bar
            // exists.
            bibleIsUpdating = true;
            setContentView(R.layout.activity_loading);

            // After the update the stored version becomes 4 and the activity relaunches; for
            // example, a stored version 3 leads to the loading screen, then version 4, then a
            // restart that passes this check and reaches startMainApp.
            db.setOnBibleUpdatedListener(new DatabaseManager.OnBibleUpdatedListener() {
                @Override
                public void onUpdatedData() {
                    // set bible version
                    profileManager.setBibleVersion(4);
                    bibleIsUpdating = false;

                    // trigger restart
                    triggerRestart();
                }
            });

            // update bible table in database
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // update bible texts
                    db.updateBible();
                }
            }).start();

            // Returning here leaves tabLayout null, which is why the bibleIsUpdating guard in
            // onResume has to keep handleNotificationIntent from running.
            return;
        } else if (!profileManager.isInitialized()) {
            // The bible data is current but no profile is set up, so the welcome flow takes over.
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }

        startMainApp(savedInstanceState);
    }

    /**
     * The news dialog, the push registration and the last-update reset all read the previously
     * installed version, so they must run before setLastInstalledVersion overwrites it with the
     * current version code; each upgrade step therefore runs once, on the first start after an
     * upgrade.
     */
    protected void startMainApp(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        // get profile manager
        ProfileManager profileManager = ProfileManager.getInstance(this);

        // initialize FirebaseApp
        FirebaseApp.initializeApp(this);

        // Reads the old installed version, so it has to stay above the line that stores the
        // current version code.
        showNewsDialogIfNecessary(profileManager);

        // log last installed version
        Log.d("MAIN_ACTIVITY", "last installed version was " + profileManager.getLastInstalledVersion());

        registerPushServiceIfNecessary(profileManager);


        // A fresh install has a stored version of 0, so it takes this branch as well as any
        // upgrade from below 23.
        if (profileManager.getLastInstalledVersion() < 23) {
            // reset last update to a fixed date => reload data since then
            profileManager.setLastUpdate(1704711600);
        }

        // set last installed version to newest version
        profileManager.setLastInstalledVersion(BuildConfig.VERSION_CODE);

        // selectedTab has to be restored before initTabLayout, which selects that tab when it
        // builds the bar.
        if (savedInstanceState != null) {
            // restore last selected tab
            selectedTab = savedInstanceState.getInt("selectedTab", 0);
        }

        // The tab views must exist before updateNotificationBadge, which looks up the badge inside
        // the main tab's custom view.
        initTabLayout(profileManager);
        updateNotificationBadge();

        // On recreation the FragmentManager restores the tagged fragments, and the tab selection
        // in initTabLayout happens before its listener is added, so only a fresh start opens the
        // main fragment here.
        if (savedInstanceState == null) {
            // open main fragment as default
            openFragmentByTag("MAIN_FRAGMENT");
        }
    }

    /**
     * Builds the tag list, restores the selected tab, then styles every tab; the selection
     * listener is added last, so the restoring select call opens no fragment.
     */
    private void initTabLayout(final ProfileManager profileManager) {
        fragmentTags = new ArrayList<>();
        fragmentTags.add("MAIN_FRAGMENT");
        fragmentTags.add("BIBLE_FRAGMENT");
        fragmentTags.add("LEARNING_FRAGMENT");
        fragmentTags.add("EVENTS_FRAGMENT");
        fragmentTags.add("INFO_FRAGMENT");

        // get tab layout
        tabLayout = findViewById(R.id.tabLayout);

        // change selected tab
        tabLayout.getTabAt(selectedTab).select();
        // The bottom padding view and the keyboard handling are set up through the helper once the
        // layout is inflated.
        EdgeToEdgeHelper.updateBottomViewHeight(findViewById(R.id.bottomPadding));
        EdgeToEdgeHelper.handleKeyboard(this);

        // Each tab gets the tab_layout custom view, which holds the badge (layoutBadge,
        // textViewBadge) and the label (text1) used below and by the badge methods.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // get tab
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.tab_layout);

            // mutate gives this tab its own drawable state, so tinting one icon does not change
            // other drawables that share the same resource.
            Drawable icon = tabLayout.getTabAt(i).getIcon().mutate();
            int selectedColor = profileManager.getColorFromResource();
            // In high contrast the badge is darkened by 0.2 and the selected label and icon are
            // lightened by 0.3, both starting from the profile's color.
            int badgeColor = profileManager.getColorFromResource();
            if (profileManager.getHighContrast()) {
                badgeColor = Colors.darkenColor(selectedColor, 0.2f);
                selectedColor = Colors.lightenColor(selectedColor, 0.3f);
            }
            // SRC_ATOP keeps the badge background's shape and alpha and replaces only its color.
            tab.view.findViewById(R.id.layoutBadge).getBackground().setColorFilter(badgeColor, PorterDuff.Mode.SRC_ATOP);

            // The selected tab gets the profile color at full alpha; the other tabs stay white,
            // with alpha 150 of 255 and translucent labels in normal mode, or fully opaque in high
            // contrast.
            if (tab.getPosition() == tabLayout.getSelectedTabPosition()) {
                // change text color
                ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(selectedColor);
                icon.setTint(selectedColor);
                icon.setAlpha(255);
            } else {
                // default
                ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#88FFFFFF"));
                icon.setTint(Color.WHITE);
                if (profileManager.getHighContrast()) {
                    ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#FFFFFF"));
                    icon.setAlpha(255);
                } else {
                    ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#88FFFFFF"));
                    icon.setAlpha(150);
                }
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Listeners registered by the fragment being left are dropped here; the commit
                // that shows the next fragment runs after this, so a fragment that becomes visible
                // has to add itself again to get updates.
                mListener.clear();

                int color = profileManager.getColorFromResource();
                if (profileManager.getHighContrast()) {
                    color = Colors.lightenColor(color, 0.2f);
                }

                ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(color);
                // The icon was mutated in initTabLayout, and mutate on an already mutated drawable
                // returns the same object, so tinting here affects only this tab.
                Drawable icon = tab.getIcon().mutate();
                icon.setTint(color);
                icon.setAlpha(255);

                // Kept for onSaveInstanceState, so a recreated activity reopens this tab.
                selectedTab = tabLayout.getSelectedTabPosition();

                // The positions map to the same tags that fragmentTags lists, in the same order.
                switch (tabLayout.getSelectedTabPosition()) {
                    case TAB_MAIN:
                        openFragmentByTag("MAIN_FRAGMENT");
                        break;
                    case TAB_BIBLE:
                        openFragmentByTag("BIBLE_FRAGMENT");
                        break;
                    case TAB_LEARN:
                        openFragmentByTag("LEARNING_FRAGMENT");
                        break;
                    case TAB_EVENTS:
                        openFragmentByTag("EVENTS_FRAGMENT");
                        break;
                    case TAB_INFO:
                        openFragmentByTag("INFO_FRAGMENT");
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // No mutate is needed here, because initTabLayout already mutated each tab's icon.
                Drawable icon = tab.getIcon();

                if (profileManager.getHighContrast()) {
                    ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#FFFFFF"));
                    icon.setTint(Color.WHITE);
                    icon.setAlpha(255);
                } else {
                    ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(Color.parseColor("#88FFFFFF"));
                    icon.setTint(Color.WHITE);
                    icon.setAlpha(150);
                }
            }

            // Reselecting the current tab neither reloads nor resets its fragment.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Runs only on the first start after an upgrade from below version 19, a fresh install
     * included, and only when this is the first start since push or a token is already stored. On
     * Android 13 and above, a missing notification permission is requested first, and registration
     * then waits for onRequestPermissionsResult, which registers only when the permission is
     * granted.
     */
    private void registerPushServiceIfNecessary(ProfileManager profileManager) {
        if (profileManager.getLastInstalledVersion() < 19) {
            Log.d("MAIN_ACTIVITY", "last installed version was less than 19");
            // register push token
            Log.d("MAIN_ACTIVITY", "its" + (profileManager.isFirstStartSincePush() ? "" : " not") + " the first start since push");
            Log.d("MAIN_ACTIVITY", "saved push token has a length of " + profileManager.getPushToken().length());
            // only if first start since push or push was activated in previous version
            if (profileManager.isFirstStartSincePush() || profileManager.getPushToken().length() > 0) {
                Log.d("MAIN_ACTIVITY", "should register push because there was an update and push was active before or its the first start");
                // only for android 13+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // post notifications permission is denied
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
                    } else {
                        registerPushService(true);
                    }
                } else {
                    registerPushService(true);
                }
            }
        }
    }

    /**
     * Stored versions 1 to 17 show the news dialog once; 0, a fresh install, is excluded by the
     * lower bound.
     */
    private void showNewsDialogIfNecessary(ProfileManager profileManager) {
        if (profileManager.getLastInstalledVersion() > 0 && profileManager.getLastInstalledVersion() < 18) {
            final FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            DialogFragment dialogFragment = new NewsContentDialog();
            dialogFragment.show(ft, null);
        }
    }

    /**
     * HashSet.add returns false for an id already present, so a second request for the same group
     * shows no second dialog. The id is removed when the user confirms or leaves the group, but
     * not by the neutral button, which logs out and deletes the account.
     */
    protected void showNeedsToAcceptSuspendedCleanupForGroupId(final int groupId) {
        if (!openCleanupPrompts.add(groupId)) return;
        // The group is read from the database; onResult saves the memberships before it posts this
        // call, so the group's row is written first.
        Group group = DatabaseManager.getInstance(getInstance()).getGroup(groupId);

        ConfirmDialog dialog = new ConfirmDialog(mInstance, "Da deine Konfirmation vorbei ist hast du nun die Wahl ob du weiter in deiner Konfigruppe " + group.getTitle() + " bleiben möchtest.\n\n" +
                "Bist du damit einverstanden, dass du weiterhin in der Gruppe bleibst und von deiner Gruppenleitung und den anderen Konfis erreicht werden kannst?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openCleanupPrompts.remove(groupId);
                // The listener is set before the request so its result reaches this dialog's
                // handlers; a successful save does nothing further.
                apiManager.setOnAcceptGroupCleanupSuspensionListener(new ApiManager.OnAcceptGroupCleanupSuspensionListener() {
                    @Override
                    public void onSaved() {

                    }

                    @Override
                    public void onError() {
                        // Snackbars must be shown on the UI thread, so the error is posted there.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Snackbar snackbar = Snackbar.make(mInstance.findViewById(R.id.mainLayout), "Deine Bestätigung konnte leider nicht übernommen werden. \nBitte überprüfe deine Internetverbindung und versuche es später noch einmal...", Snackbar.LENGTH_LONG);
                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorError));
                                snackbar.show();
                            }
                        });
                    }
                });

                apiManager.acceptGroupCleanupSuspension(groupId);
            }
        });
        // Set as soon as the dialog is built, before any button is pressed; on success logout()
        // clears local data and restarts, posted to the UI thread.
        apiManager.setOnDeleteListener(new ApiManager.OnDeletedListener() {
            @Override
            public void onDeleted() {
                // logout
                mInstance.runOnUiThread(() -> mInstance.logout());
            }

            @Override
            public void onError() {
                mInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        Snackbar snackbar = Snackbar.make(mInstance.findViewById(R.id.mainLayout), "Die Abmeldung aus der Gruppe war leider nicht erfolgreich. \nBitte überprüfe deine Internetverbindung und versuche es später noch einmal...", Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorError));
                        snackbar.show();
                    }
                });
            }
        });
        dialog.preventClose(true);
        dialog.setPositiveText("Bestätigen");
        // Leaving the group drops the id so the prompt can appear again later; the outcome arrives
        // through the delete listener set above.
        dialog.setNegativeButton("Abmelden", (dialogInterface, which) -> {
            openCleanupPrompts.remove(groupId);
            apiManager.logoutFromGroup(groupId);
        });
        // logout(true) only asks the server to delete the user; local data is not cleared in that
        // branch.
        dialog.setNeutralButton("Ausloggen und löschen", (dialogInterface, which) -> logout(true));
        dialog.show();
    }

    /**
     * Each time the activity comes forward, every notification the app posted is cleared, then the
     * session is renewed and feed polling starts again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // remove all notifications
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Skipped while the bible table is rebuilt, because the loading layout has no tab bar and
        // no login should run then.
        if (!bibleIsUpdating) {
            if (!profileManager.isInitialized()) {
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
            } else {
                // The response listener is replaced on every resume, so login and feed results
                // always reach this activity's current listener list and views.
                apiManager.setOnResponseListener(getOnResponseListener(apiManager, profileManager, this));

                // login
                apiManager.loginUser(profileManager.getLoginName(), profileManager.getLoginPassword());

                // A new Timer is made on each resume, because onPause cancels the old one and a
                // cancelled Timer cannot be scheduled again. With delay 0 the first feed update is
                // requested at once, then every 30000 ms, on the timer's own background thread.
                mUpdateTimer = new Timer();
                mUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        apiManager.updateGroupFeed();
                    }
                }, 0, 30000);// 30 Seconds

                // onNewIntent does not replace getIntent(); handleNotificationIntent removes the
                // extras of the intent it handled, so a tap is handled once.
                handleNotificationIntent(getIntent());
            }
        }

        Log.d("MAIN_ACTIVITY", "called onResume");
    }

    @Override
    protected void onPause() {
        // onCreate can return before onResume has ever created a timer, for example in the
        // bible-update or welcome branches.
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
        }

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles the notification tap right away; the onResume that follows handles getIntent(),
        // the older intent, whose extras were cleared when it was handled earlier.
        handleNotificationIntent(intent);
    }

    /**
     * Any intent with extras moves to a tab, even one with none of the known keys. The values
     * arrive as strings and are parsed with Integer.parseInt, which throws NumberFormatException
     * for a missing or non-numeric value. For example, fi_type marking an event opens the events
     * tab; otherwise g_id "12" opens the group feed dialog with id 12, and c_id is used only when
     * g_id is absent.
     */
    protected void handleNotificationIntent(Intent intent) {
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Log.d("MAIN_ACTIVITY", "Key: " + key + " Value: " + intent.getExtras().get(key));
            }
            // The event type is checked first, so an event notification ignores any g_id or c_id
            // it carries.
            if (intent.hasExtra("fi_type") && Integer.parseInt(intent.getStringExtra("fi_type")) == FeedEntry.Type.EVENT) {
                // open event fragment
                tabLayout.getTabAt(TAB_EVENTS).select();
            } else {
                // open main fragment
                tabLayout.getTabAt(TAB_MAIN).select();
                if (intent.hasExtra("g_id")) {
                    // open group fragment
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The group feed opens as a dialog over the main tab, with the parsed id
                    // passed in its arguments.
                    DialogFragment dialog = new GroupFeedDialog();
                    Bundle args = new Bundle();
                    args.putInt("id", Integer.parseInt(intent.getStringExtra("g_id")));
                    dialog.setArguments(args);
                    dialog.show(ft, "GROUP_FRAGMENT");
                } else if (intent.hasExtra("c_id")) {
                    // open chat dialog
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // The CHAT_DIALOG tag matters: onActivityResult finds the open chat by this
                    // tag to hand it picked files.
                    ChatDialog dialog = new ChatDialog();
                    Bundle args = new Bundle();
                    args.putInt("id", Integer.parseInt(intent.getStringExtra("c_id")));
                    dialog.setArguments(args);
                    dialog.show(ft, "CHAT_DIALOG");
                }
            }
            // All extras go, not only the three above: a tap's intent carries more, and any left
            // would select the main tab again on every resume.
            intent.replaceExtras((Bundle) null);
        }
    }

    /**
     * Builds the listener shared by the login, the feed updates and their errors; the listener
     * captures this activity and its listener list.
     */
    protected ApiManager.OnResponseListener getOnResponseListener(final ApiManager apiManager, final ProfileManager profileManager, final Context context) {
        return new ApiManager.OnResponseListener() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    // Status 0 is the only success case; any other status is only logged.
                    if (result.getInt("status") == 0) {
                        // The session id is stored before the memberships are saved and the feed
                        // is requested, so those later calls use the new session.
                        apiManager.setSid(result.getString("sessionID"));

                        Log.d("MAIN_ACTIVITY", "logged in");

                        Log.d("MAIN_ACTIVITY", result.getString("sessionID"));
                        JSONObject user = result.getJSONObject("user");

                        JSONArray groupMembershipsList = user.getJSONArray("groupMemberships");
                        // clear old groups
                        DatabaseManager.getInstance(mInstance).clearGroups(groupMembershipsList);
                        apiManager.saveGroupMembershipsFromJsonArray(groupMembershipsList, user);

                        JSONArray chatMembershipsList = user.getJSONArray("chatMemberships");
                        // clear old chats
                        DatabaseManager.getInstance(mInstance).clearChats(chatMembershipsList);
                        apiManager.saveChatMembershipsFromJsonArray(chatMembershipsList);

                        // Each listener is posted to the UI thread on its own, so the views
                        // refresh there whatever thread delivers the login result.
                        for (final OnUpdateDataListener listener : mListener) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    listener.onUpdate();
                                }
                            });
                        }

                        // getJSONArray throws JSONException when the key is absent; the catch
                        // below then logs it, and the feed update further down is skipped for that
                        // login.
                        JSONArray needsToAcceptSuspendedCleanupForGroupIds = result.getJSONArray("needsToAcceptSuspendedCleanupForGroupIds");
                        if (needsToAcceptSuspendedCleanupForGroupIds.length() > 0) {
                            for (int i = 0; i < needsToAcceptSuspendedCleanupForGroupIds.length(); i++) {
                                // get returns an Object, and the cast unboxes it as an Integer;
                                // each id gets its own UI-thread call, and duplicates are filtered
                                // by openCleanupPrompts.
                                final int groupIdToAccept = (int) needsToAcceptSuspendedCleanupForGroupIds.get(i);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        showNeedsToAcceptSuspendedCleanupForGroupId(groupIdToAccept);
                                    }
                                });
                            }
                        }

                        // The feed is requested after every successful login; its result arrives
                        // in onUpdatedData.
                        apiManager.updateGroupFeed();
                    } else {
                        Log.e("MAIN_ACTIVITY", "error on logging in: " + result.toString());
                    }
                } catch (JSONException | NullPointerException e) {
                    Log.e("MAIN_ACTIVITY", "error on logging in");
                    e.printStackTrace();
                }
            }

            // Called when the group feed has been stored: listeners refresh on the UI thread, and
            // both badges are recounted from the database.
            @Override
            public void onUpdatedData() {
                // updated group feed
                Log.d("MAIN_ACTIVITY", "on updated data");
                for (final OnUpdateDataListener listener : mListener) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onUpdate();
                        }
                    });
                }

                updateNotificationBadge();
                updateEventBadge();
            }

            @Override
            public void onError(int error_code) {
                // A timeout only shows a snackbar, leaving the stored data as it is; an invalid
                // password logs out, which clears local data and restarts.
                switch (error_code) {
                    // data could not be updated
                    case ApiManager.ERROR_TIMEOUT:
                        // show info, that data could not be updated
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.mainLayout), "Daten können leider nicht aktualisiert werden.\nBitte überprüfe deine Internetverbindung...", Snackbar.LENGTH_LONG);
                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorError));
                        snackbar.show();
                        break;
                    // logged out
                    case ApiManager.ERROR_INVALID_PASSWORD:
                        logout();
                        break;
                    // Any other error still calls onUpdate on every listener, so views redraw from
                    // what is already stored.
                    default:
                        Log.e("MAIN_ACTIVITY", "error on logging in: " + error_code);
                        for (final OnUpdateDataListener listener : mListener) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    listener.onUpdate();
                                }
                            });
                        }
                        break;
                }

            }
        };
    }

    /**
     * Fetches a token only when notifications are enabled and either no token is stored or
     * forceUpdate is true; for example, a stored token with forceUpdate false does nothing.
     * getToken completes asynchronously, and its listener runs after this method has returned.
     */
    public void registerPushService(boolean forceUpdate) {
        try {
            if (NotificationHelper.areNotificationsEnabled(mInstance) && (profileManager.getPushToken().length() <= 0 || forceUpdate)) {
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(task -> {
                            try {
                                if (task.isSuccessful()) {
                                    Log.d("PUSH_SERVICE", "get push token was successful");
                                    final String token = task.getResult();

                                    // On a registration or unregistration error the stored token
                                    // is set back to empty, so the next call without forceUpdate
                                    // tries again.
                                    apiManager.setOnRegisterPushTokenListener(new ApiManager.OnRegisterPushTokenListener() {
                                        @Override
                                        public void onRegistrationError(int errorCode) {
                                            Log.d("PUSH_SERVICE", "register push token was not successful");
                                            profileManager.setPushToken("");
                                        }

                                        @Override
                                        public void onUnregistrationError(int errorCode) {
                                            Log.d("PUSH_SERVICE", "unregister push token was not successful");
                                            profileManager.setPushToken("");
                                        }
                                    });

                                    // register push token at server
                                    apiManager.registerPushToken(token, profileManager.getPushGroupOnly(), true);
                                    // save incoming token by it self
                                    profileManager.setPushToken(token);
                                    // it is not the first start since push anymore
                                    profileManager.setFirstStartSincePush(false);
                                } else {
                                    Log.d("PUSH_SERVICE", "get push token was not successful");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The deleteAccount branch only asks the server to delete the user. In this class logout(true)
     * is reached only from the clean-up prompt, whose delete listener calls logout() once the
     * server reports success.
     */
    public void logout(boolean deleteAccount) {
        if (deleteAccount) {
            apiManager.deleteUser();
        } else {
            // The token is unregistered while the profile still holds it, before
            // profileManager.clear() removes it.
            apiManager.unregisterPushToken(profileManager.getPushToken(), true);
            // remember last installed version and bible version
            int lastInstalledVersion = profileManager.getLastInstalledVersion();
            int bibleVersion = profileManager.getBibleVersion();
            // clear all data
            DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
            db.clearGroupFeedItemsAndAttachments();
            db.clearAdditionalData();
            profileManager.clear();
            // restore database variables
            profileManager.setBibleVersion(bibleVersion);
            profileManager.setLastInstalledVersion(lastInstalledVersion);
            // With the profile cleared, the restarted activity finds it uninitialized and opens
            // the welcome screen.
            profileManager.setLastUpdate(0);
            // clears timer
            mUpdateTimer.cancel();
            // restart
            triggerRestart();
        }
    }

    public void logout() {
        logout(false);
    }

    /**
     * The same intent is started again, so its extras are reused as they are; any already handled
     * by handleNotificationIntent were removed.
     */
    public void triggerRestart() {
        finish();
        startActivity(getIntent());
    }

    /**
     * Detach removes a fragment's view but keeps the fragment and its tag in the manager, so a
     * later attach restores it without building a new one. Each change is a separate committed
     * transaction. A tag missing from the switch adds nothing.
     */
    private void openFragmentByTag(String tag) {
        // hide all fragments but the selected one
        for (String fragmentTag : fragmentTags) {
            if (!fragmentTag.equals(tag)) {
                Fragment unselectedFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                // Already detached fragments are not visible, so only the one on screen is
                // detached.
                if (unselectedFragment != null && unselectedFragment.isVisible()) {
                    getSupportFragmentManager().beginTransaction().detach(unselectedFragment).commit();
                }
            }
        }

        // show selected fragment
        Fragment selectedFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (selectedFragment != null) {
            Log.d("MAIN", "Fragment " + tag + " was there before");
            getSupportFragmentManager().beginTransaction().attach(selectedFragment).commit();
            // If fragment match then just return as we found the fragment & attach it.
        } else {
            Log.d("MAIN", "add new Fragment " + tag);

            switch (tag) {
                case "BIBLE_FRAGMENT":
                    // If fragment doesn't exists add it once into container
                    selectedFragment = new BibleFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, selectedFragment, "BIBLE_FRAGMENT").commit();
                    break;
                case "EVENTS_FRAGMENT":
                    selectedFragment = new EventFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, selectedFragment, "EVENTS_FRAGMENT").commit();
                    break;
                case "INFO_FRAGMENT":
                    selectedFragment = new InfoFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, selectedFragment, "INFO_FRAGMENT").commit();
                    break;
                case "LEARNING_FRAGMENT":
                    selectedFragment = new LearningFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, selectedFragment, "LEARNING_FRAGMENT").commit();
                    break;
                case "MAIN_FRAGMENT":
                    selectedFragment = new MainFragment();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, selectedFragment, "MAIN_FRAGMENT").commit();
                    break;
            }
        }
    }

    /**
     * Selecting the tab fires onTabSelected, which opens or reattaches BIBLE_FRAGMENT.
     */
    public void openBible() {
        tabLayout.getTabAt(TAB_BIBLE).select();

        BibleFragment fragment = (BibleFragment) getSupportFragmentManager().findFragmentByTag("BIBLE_FRAGMENT");
    }

    /**
     * Both pickers share RESULT_LOAD_IMAGE; with allowDocument any file type can come back, and
     * onActivityResult checks the type before giving it to the attachment dialogs.
     */
    public void startPictureChooser(boolean allowDocument) {
        Log.d("MAIN_ACTIVIY", "should start Picture Chooser");

        if (allowDocument) {
            // pick any file
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("*/*");
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
        } else {
            // pick image from gallery
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
        }
    }

    /**
     * Only PDFs that can be opened as a stream are offered; if no app can handle the chooser, the
     * exception is caught and nothing is shown.
     */
    public void startDocumentChooser() {
        Intent in = new Intent(Intent.ACTION_GET_CONTENT);
        in.setType("application/pdf");
        in.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(in, "PDF-Dokument auswählen"),
                    RESULT_LOAD_DOCUMENT);
        } catch (ActivityNotFoundException ex) {
            // no app available to pick a document
        }
    }

    public void startPictureChooser() {
        startPictureChooser(false);
    }

    /**
     * Each case returns after handling its code; the grant result is read from index 0 because
     * every request here asks for one permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    startPictureChooser();
                    return;
                } else {
                    // Permission Denied
                    String message = "Ohne Berechtigung kannst Du kein Bild auswählen.";
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    String message = "Das hat geklappt, du kannst die Datei jetzt speichern.";
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Permission Denied
                    String message = "Ohne Berechtigung kannst Du die Datei nicht speichern.";
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            case PERMISSIONS_REQUEST_POST_NOTIFICATIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerPushService(true);
                }
                return;
            }
        }
    }

    /**
     * Refreshes views from stored data without a network request: listeners on the UI thread, then
     * both badges.
     */
    public void updateData() {
        Log.i("MAIN_ACTIVITY", "should update data");
        for (final OnUpdateDataListener listener : mListener) {
            runOnUiThread(new Runnable() {
                public void run() {
                    listener.onUpdate();
                }
            });
        }

        updateNotificationBadge();
        updateEventBadge();
    }

    /**
     * The counts are summed from the database on the calling thread and only the view change is
     * posted to the UI thread; the final copy is needed for the lambda. For example, counts 3, 4
     * and 5 give 12, shown as "9+"; 1 to 9 are shown as digits, and 0 or less hides the badge.
     */
    public void updateNotificationBadge() {
        final int notifications;
        int notificationCount = 0;

        List<ChatGroupListItem> items = DatabaseManager.getInstance(mInstance).getChatGroupList();
        for (ChatGroupListItem item : items) {
            notificationCount += item.getNotificationCount();
        }

        notifications = notificationCount;
        runOnUiThread(() -> {
            TabLayout.Tab tab = tabLayout.getTabAt(TAB_MAIN);
            FrameLayout layoutBadge = tab.view.findViewById(R.id.layoutBadge);
            TextView txtNotifications = tab.view.findViewById(R.id.textViewBadge);

            if (notifications > 0) {
                layoutBadge.setVisibility(View.VISIBLE);
                if (notifications < 10) {
                    txtNotifications.setText(String.valueOf(notifications));
                } else {
                    txtNotifications.setText("9+");
                }
            } else {
                layoutBadge.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same rules as the notification badge, using the database's unread event count for the events
     * tab.
     */
    public void updateEventBadge() {
        int unreadEvents = DatabaseManager.getInstance(mInstance).getUnreadEvents();
        runOnUiThread(() -> {
            TabLayout.Tab tab = tabLayout.getTabAt(TAB_EVENTS);
            FrameLayout layoutBadge = tab.view.findViewById(R.id.layoutBadge);
            TextView txtNotifications = tab.view.findViewById(R.id.textViewBadge);

            if (unreadEvents > 0) {
                layoutBadge.setVisibility(View.VISIBLE);
                if (unreadEvents < 10) {
                    txtNotifications.setText(String.valueOf(unreadEvents));
                } else {
                    txtNotifications.setText("9+");
                }
            } else {
                layoutBadge.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Defaults to a non-public entry, which only refreshes the group feed.
     */
    public void onNewEntrySaved() {
        onNewEntrySaved(false);
    }

    /**
     * A non-public entry triggers a feed update whose result comes back through onUpdatedData. A
     * public entry closes the topmost dialog, or pops the back stack when no dialog was dismissed,
     * then refreshes from stored data.
     */
    public void onNewEntrySaved(boolean isPublic) {
        if (!isPublic) {
            apiManager.updateGroupFeed();
        } else {
            // try to close dialog
            Log.d("MAIN_ACTIVITY", "try close dialog");
            if (!DialogUtils.dismissTopMostDialogAllowingStateLoss(this)) {
                Log.d("MAIN_ACTIVITY", "popBackStack");
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStack();
            }

            updateData();
        }
    }

    /**
     * A saved bookmark refreshes from stored data only, without a network call.
     */
    public void onNewBibleBookmarkSaved() {
        updateData();
    }

    /**
     * Only the selected tab's label, icon and badge are recolored directly; setTabTextColors sets
     * the normal and selected text colors for the whole bar.
     */
    public void updateTabColor() {
        int selectedColor = profileManager.getColorFromResource();
        int badgeColor = profileManager.getColorFromResource();
        if (profileManager.getHighContrast()) {
            badgeColor = Colors.darkenColor(selectedColor, 0.2f);
            selectedColor = Colors.lightenColor(selectedColor, 0.3f);
        }

        TabLayout.Tab tab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        Drawable icon = tab.getIcon().mutate();

        ((TextView) tab.view.findViewById(android.R.id.text1)).setTextColor(selectedColor);
        tab.view.findViewById(R.id.layoutBadge).getBackground().setColorFilter(badgeColor, PorterDuff.Mode.SRC_ATOP);

        if (profileManager.getHighContrast()) {
            tabLayout.setTabTextColors(Color.parseColor("#FFFFFF"), selectedColor);
        } else {
            tabLayout.setTabTextColors(Color.parseColor("#88FFFFFF"), selectedColor);
        }
        icon.setTint(selectedColor);
    }

    /**
     * The keyboard is hidden after the default back handling has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
    }

    /**
     * Raw X of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a horizontal swipe.
     */
    private int downX;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // remember X coordinate in case the user does a swipe
            // if swipe is done hide keyboard, too
            downX = (int) ev.getRawX();
        }

        if(ev.getAction() == MotionEvent.ACTION_UP) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                int touchedX = (int) ev.getRawX();
                int touchedY = (int) ev.getRawY();
                // check if the user did scrolled -> do nothing in that case
                if (Math.abs(downX - touchedX) > 5) {
                    return super.dispatchTouchEvent(ev);
                }
                // inset with positive values shrinks the rectangle by 25 px on each side; for
                // example, a visible rect of (0,100)-(500,200) becomes (25,125)-(475,175), so a
                // tap at (300,110) counts as outside.
                Rect outRect = new Rect();
                // get Rect from current Edit Text
                v.getGlobalVisibleRect(outRect);
                // add some gap
                outRect.inset(25, 25);
                if (!outRect.contains(touchedX, touchedY)) {
                    // Focus is cleared before the loop, so it is lost even when the keyboard stays
                    // open.
                    v.clearFocus();
                    // iterate through all touchables to check if the keyboard should stay open
                    boolean userTouchedButton = false;
                    // For the attachment ids only the presence of such a view among the touchables
                    // is checked, not where it lies; for other EditTexts the tap must fall inside
                    // their shrunken rectangle, and the first hit ends the loop.
                    for (View touchable : v.getRootView().getTouchables()) {
                        if (! (touchable instanceof EditText)) {
                            boolean isAttachmentButton =
                                    R.id.layoutAttachments == touchable.getId() ||
                                    R.id.imageButtonAddAttachment == touchable.getId();

                            // keep keyboard open if there is an attachment button
                            if (isAttachmentButton) {
                                userTouchedButton = true;
                            }
                        } else {
                            // check bounds of other edit text
                            Rect touchableRect = new Rect();
                            touchable.getGlobalVisibleRect(touchableRect);
                            // add some gap
                            touchableRect.inset(25, 25);
                            if (touchableRect.contains(touchedX, touchedY)) {
                                userTouchedButton = true;
                                break;
                            }
                        }
                    }

                    if (!userTouchedButton) {
                        hideKeyboard();
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hides the soft keyboard using the content view's window token, with no extra flags; nothing
     * happens when the content view is absent.
     */
    public void hideKeyboard()
    {
        // get content view to hide the keyboard from
        View view = this.findViewById(android.R.id.content);
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An ArrayList accepts duplicates, so a listener added twice gets onUpdate twice; remove drops
     * one occurrence per call.
     */
    public void addOnUpdateListener(OnUpdateDataListener listener) {
        mListener.add(listener);
    }

    public void removeOnUpdateListener(OnUpdateDataListener listener) {
        mListener.remove(listener);
    }

    /**
     * Every call made by this activity reaches onUpdate through runOnUiThread, so implementations
     * run on the UI thread.
     */
    public interface OnUpdateDataListener {
        void onUpdate();
    }

    /**
     * Unboxes each element in iteration order; for example, [3, 1] gives {3, 1}, and a null
     * element throws NullPointerException.
     */
    public static int[] convertIntegers(List<Integer> integers) {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * Returns the activity whose onCreate ran last, or null if none has run yet.
     */
    public static MainActivity getInstance() {
        return mInstance;
    }

    /**
     * A cancelled pick, or one with no data, is ignored. Every visible dialog with a matching tag
     * gets the result, so two open dialogs would both receive the same URI. The edit-profile
     * dialog takes any picked file unchecked; the other dialogs accept only images or videos and
     * show an alert for anything else.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // selected image from gallery
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            final Uri selectedImage = data.getData();

            final FragmentManager fragmentManager = getSupportFragmentManager();
            // check if edit profile dialog is open
            EditProfileDialog editProfileDialog = (EditProfileDialog) fragmentManager.findFragmentByTag("EDIT_PROFILE_DIALOG");
            // set image to uri
            if (editProfileDialog != null && editProfileDialog.isVisible()) {
                editProfileDialog.setSelectedImage(selectedImage);
            }

            // check if the add entry dialog is open
            AddEntryDialog addEntryDialog = (AddEntryDialog) fragmentManager.findFragmentByTag("ADD_ENTRY_DIALOG");
            // set image to uri
            if (addEntryDialog != null && addEntryDialog.isVisible()) {
                if (isImageOrVideo(selectedImage)) {
                    addEntryDialog.getAttachmentHelper().setSelectedImage(selectedImage);
                } else {
                    alert(getString(R.string.error_title_wrong_filetype), getString(R.string.error_message_wrong_filetype));
                }
            }

            // check if the add answer dialog is open
            AddAnswerDialog addAnswerDialog = (AddAnswerDialog) fragmentManager.findFragmentByTag("ADD_ANSWER_DIALOG");
            // set image to uri
            if (addAnswerDialog != null && addAnswerDialog.isVisible()) {
                if (isImageOrVideo(selectedImage)) {
                    addAnswerDialog.setSelectedImage(selectedImage);
                } else {
                    alert(getString(R.string.error_title_wrong_filetype), getString(R.string.error_message_wrong_filetype));
                }
            }

            Log.d("MAIN_ACTIVITY", "selected image");
            // check if the chat dialog is open
            ChatDialog chatDialog = (ChatDialog) fragmentManager.findFragmentByTag("CHAT_DIALOG");
            // set image to uri
            if (chatDialog != null && chatDialog.isVisible()) {
                Log.d("MAIN_ACTIVITY", "chat dialog is open");
                if (isImageOrVideo(selectedImage)) {
                    Log.d("MAIN_ACTIVITY", "should set image to chat dialog");
                    chatDialog.getAttachmentHelper().setSelectedImage(selectedImage);
                } else {
                    alert(getString(R.string.error_title_wrong_filetype), getString(R.string.error_message_wrong_filetype));
                }
            }

            // picked document
        } else if (requestCode == RESULT_LOAD_DOCUMENT && resultCode == RESULT_OK && null != data) {
            final Uri uri = data.getData();

            final FragmentManager fragmentManager = getSupportFragmentManager();

            // check if the add entry dialog is open
            AddEntryDialog addEntryDialog = (AddEntryDialog) fragmentManager.findFragmentByTag("ADD_ENTRY_DIALOG");
            // set document
            if (addEntryDialog != null && addEntryDialog.isVisible()) {
                Document document = new Document();
                document.setTitle(FileHelper.getFileName(this, uri));
                document.setLink(uri.toString());
                addEntryDialog.getAttachmentHelper().setSelectedFile(document);
            }

            // check if the add answer dialog is open
            AddAnswerDialog addAnswerDialog = (AddAnswerDialog) fragmentManager.findFragmentByTag("ADD_ANSWER_DIALOG");
            // set document
            if (addAnswerDialog != null && addAnswerDialog.isVisible()) {
                Document document = new Document();
                document.setTitle(FileHelper.getFileName(this, uri));
                document.setLink(uri.toString());
                addAnswerDialog.setSelectedFile(document);
            }

            // check if the chat dialog is open
            ChatDialog chatDialog = (ChatDialog) fragmentManager.findFragmentByTag("CHAT_DIALOG");
            // set document
            if (chatDialog != null && chatDialog.isVisible()) {
                Document document = new Document();
                document.setTitle(FileHelper.getFileName(this, uri));
                document.setLink(uri.toString());
                chatDialog.getAttachmentHelper().setSelectedFile(document);
            }
        }
    }

    /**
     * The type comes from the ContentResolver; "image" is matched without a slash, so "image/png"
     * and "video/mp4" pass, "application/pdf" fails, and a null URI or unknown type gives false.
     */
    private boolean isImageOrVideo(Uri selectedImage) {
        if (selectedImage != null) {
            String mimeType = getContentResolver().getType(selectedImage);
            if (mimeType != null) {
                return mimeType.startsWith("video/") || mimeType.startsWith("image");
            }
        }
        return false;
    }

    /**
     * Shows a one-button alert in the app's alert theme; OK only dismisses it.
     */
    private void alert(String title, String message) {
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AppTheme_AlertDialog).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog.show();
    }

    /**
     * Saved before super so the value is in the bundle that startMainApp reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save last selected tab
        outState.putInt("selectedTab", selectedTab);
        super.onSaveInstanceState(outState);
    }

    /**
     * The dialog is shown with the ADD_ENTRY_DIALOG tag that onActivityResult looks up, and it is
     * added to the back stack, so popBackStack in onNewEntrySaved can close it.
     */
    public void openAddEntryDialog(Bundle args, AddEntryDialog.OnSavedListener onSavedListener) {
        FragmentManager fm = getSupportFragmentManager();
        AddEntryDialog entryDialog = new AddEntryDialog();

        entryDialog.setArguments(args);
        entryDialog.setOnSavedListener(onSavedListener);

        FragmentTransaction ft = fm.beginTransaction();
        String tag = "ADD_ENTRY_DIALOG";
        ft.addToBackStack(tag);
        entryDialog.show(ft, tag);
    }
}
