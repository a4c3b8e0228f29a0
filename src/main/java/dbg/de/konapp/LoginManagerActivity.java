/*
 * Signs in a manager with mail address and password. The login button stays disabled until the
 * trimmed mail passes the mail check and the password is not empty. Each field has its own text
 * watcher running the same check, so editing either one updates the button. A tap installs a
 * response listener on the shared ApiManager and sends the credentials. On success the user id,
 * nickname and credentials are stored in ProfileManager and the app restarts into MainActivity on
 * a fresh task; an error shows an alert.
 */
package dbg.de.konapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;

import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.InputHelper;
import dbg.de.konapp.utils.ScrollUtils;

import org.json.JSONObject;

public class LoginManagerActivity extends AppCompatActivity {

    private static final String TAG = "LOGIN_MANAGER_ACTIVITY";

    /**
     * Reference to this for use inside anonymous listener classes.
     */
    private LoginManagerActivity mActivity;

    private ApiManager apiManager;
    private ProfileManager profileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Splashscreen
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.activity_login_manager);

        EdgeToEdgeHelper.handleKeyboard(this);

        // Light navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // API Manager
        // *************************************************
        apiManager = ApiManager.getInstance(this);
        apiManager.setActivity(this);

        profileManager = ProfileManager.getInstance(this);

        // Bind views
        // *************************************************
        ImageButton btnBack = findViewById(R.id.buttonLoginManagerBack);
        btnBack.setOnClickListener(getGoToWelcomeActivityClickListener());

        // The toolbar, scroll view and headline use the same view ids that ExistingUserActivity
        // looks up.
        Toolbar toolbar = findViewById(R.id.toolbarExistingUser);
        ScrollView scrollView = findViewById(R.id.scrollViewExistingUser);
        ScrollUtils.setScrollHandling(scrollView, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(this, toolbar);
        AccessibilityHelper.toHeadline((TextView) findViewById(R.id.textExistingUserHeadline));

        ImageView imageBackgroundGroup = findViewById(R.id.imageBackgroundGroup);
        EdgeToEdgeHelper.updateDialogElements(this, imageBackgroundGroup, R.dimen.row_start_height_small, null);

        EditText editTextMail = findViewById(R.id.editTextMail);
        EditText editTextPassword = findViewById(R.id.editTextPassword);
        Button buttonLogin = findViewById(R.id.buttonLoginManager);
        buttonLogin.setEnabled(false);
        editTextMail.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(buttonLogin, new InputHelper.CheckValidationInterface() {
            @Override
            public boolean isValid() {
                String mail = editTextMail.getText().toString().trim();

                return InputHelper.isValidEmail(mail) && editTextPassword.getText().length() > 0;
            }
        }));

        // Same check as the mail watcher; for example, a valid mail with an empty password leaves
        // the button disabled, and the first password character enables it through this watcher.
        editTextPassword.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(buttonLogin, new InputHelper.CheckValidationInterface() {
            @Override
            public boolean isValid() {
                String mail = editTextMail.getText().toString().trim();

                return InputHelper.isValidEmail(mail) && editTextPassword.getText().length() > 0;
            }
        }));

        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before loginUser so the response to this request reaches these callbacks.
                apiManager.setOnResponseListener(new ApiManager.OnResponseListener() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            // The local variable shadows the profileManager field.
                            ProfileManager profileManager = ProfileManager.getInstance(mActivity);

                            JSONObject user = response.getJSONObject("user");

                            // The id and nickname come from the response's "user" object. The
                            // login name and password are what was typed here: the trimmed mail
                            // and the password as entered, the same values sent to loginUser.
                            profileManager.setIsInitialized(true);
                            profileManager.setUserId(user.getInt("id"));
                            profileManager.setName(user.getString("nickname"));
                            profileManager.setLoginName(editTextMail.getText().toString().trim());
                            profileManager.setLoginPassword(editTextPassword.getText().toString());

                            // Started on the main thread, whichever thread delivers the callback;
                            // the flags clear the task so Back does not return to the login
                            // screen.
                            mActivity.runOnUiThread(() -> {
                                Intent intent = new Intent(mActivity, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUpdatedData() {
                    }

                    @Override
                    public void onError(int error) {
                        // Shown for every error code; the value of error is not inspected.
                        DialogUtils.showAlert(mActivity, "Fehler beim Login", "Beim Einloggen ist ein Fehler aufgetreten. Bitte pr\u00fcfe deine Login-Daten und deine Internetverbindung und versuch es erneut.");
                    }
                });

                apiManager.loginUser(editTextMail.getText().toString().trim(), editTextPassword.getText().toString());
            }
        });
    }

    /**
     * Used by the back button; CLEAR_TOP closes activities above an existing WelcomeActivity in
     * the task.
     */
    private View.OnClickListener getGoToWelcomeActivityClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        };
    }
}
