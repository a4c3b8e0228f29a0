/*
 * Lets a returning user sign in with a one-time login code, either by asking the server to send
 * one to a mail address or phone number, or by opening a link whose last path segment carries the
 * code. The screen has three blocks: request, code entry and error. Changing their visibility
 * moves the user through the flow; the activity itself does not change. Before each request, the
 * shared ApiManager instance gets a new response listener, and its callbacks switch blocks on the
 * main thread. A successful code login stores the returned credentials in ProfileManager and
 * restarts into MainActivity on a cleared task.
 */
package dbg.de.konapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;

import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.InputHelper;
import dbg.de.konapp.utils.ScrollUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ExistingUserActivity extends AppCompatActivity {
    private static final String TAG = "EXISTING_USER_ACTIVITY";

    /**
     * Holds this activity so anonymous listeners, where this is the listener itself, can reach the
     * activity and its fields.
     */
    private ExistingUserActivity mActivity;

    /**
     * layoutSendCode requests a code, layoutCodeSuccessful takes the code and layoutCodeError
     * reports a failed request; only their visibility changes.
     */
    private ConstraintLayout layoutSendCode;
    private EditText editTextMailPhone;
    private Button buttonCheckMailPhone;
    private ConstraintLayout layoutCodeSuccessful;
    private EditText editTextOneTimeCode;
    private Button buttonCheckOneTimeCode;
    private ConstraintLayout layoutCodeError;
    private Button buttonExistingUserTryAgain;
    private Button buttonExistingUserGoToWelcome;

    private ApiManager apiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Splashscreen
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.activity_existing_user);
        Intent intent = getIntent();

        // Light navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light navigation bar flag only exists from API 26, hence
            // the version check. setSystemUiVisibility replaces the whole flag set rather than
            // adding to it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        EdgeToEdgeHelper.handleKeyboard(this);

        // otlc stays null unless the activity was opened with a URI, and its value decides which
        // blocks are visible at the start.
        String otlc = null;

        // Check if One Time Login Code was given in URI.
        Uri data = intent.getData();
        if (data != null) {
            // getLastPathSegment takes the code from the end of the path, so a URI ending in
            // /ABCD1234 gives otlc "ABCD1234".
            otlc = data.getLastPathSegment();

            // A user id above -1 means someone is already signed in; the alert sends them to
            // MainActivity on dismiss, while the rest of onCreate still runs and builds the
            // screen.
            if (ProfileManager.getInstance(this).getUserId() > -1) {
                DialogUtils.showAlert(this, "Anmeldung nicht m\u00f6glich", "Du bist bereits in der Konapp angemeldet. Um den Einmalcode einzul\u00f6sen musst du dich zuerst in den Profileinstellungen abmelden.",
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent changeIntent = new Intent(mActivity, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK replaces the whole task with
                                // MainActivity, so Back cannot return here.
                                changeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(changeIntent);

                                finish();
                            }
                        });
            }
        }

        // API Manager
        // *************************************************
        apiManager = ApiManager.getInstance(this);
        // Registers this activity with the shared ApiManager instance before any request from this
        // screen is made.
        apiManager.setActivity(this);

        // Bind views
        // *************************************************
        ImageButton btnBack = findViewById(R.id.buttonExistingUserBack);
        btnBack.setOnClickListener(getGoToWelcomeActivityClickListener());

        Toolbar toolbar = findViewById(R.id.toolbarExistingUser);
        ScrollView scrollView = findViewById(R.id.scrollViewExistingUser);
        ScrollUtils.setScrollHandling(scrollView, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(this, toolbar);
        AccessibilityHelper.toHeadline((TextView) findViewById(R.id.textExistingUserHeadline));

        ImageView imageBackgroundGroup = findViewById(R.id.imageBackgroundGroup);
        EdgeToEdgeHelper.updateDialogElements(this, imageBackgroundGroup, R.dimen.row_start_height_small, null);

        // Block 1 (Layout)
        // *************************************************
        layoutSendCode = findViewById(R.id.layoutSendCode);

        // Input
        editTextMailPhone = findViewById(R.id.editTextMailPhone);
        buttonCheckMailPhone = findViewById(R.id.buttonCheckMailPhone);

        // With a code from the link, the request step is skipped; the code-entry block is made
        // visible further down.
        if (otlc != null) {
            layoutSendCode.setVisibility(View.GONE);
        }

        // Starts disabled; the watcher enables it only while the trimmed input passes the mail or
        // phone check.
        buttonCheckMailPhone.setEnabled(false);
        editTextMailPhone.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(buttonCheckMailPhone, new InputHelper.CheckValidationInterface() {
            @Override
            public boolean isValid() {
                String mailPhone = editTextMailPhone.getText().toString().trim();
                return InputHelper.isValidEmail(mailPhone) || InputHelper.isValidPhone(mailPhone);
            }
        }));

        editTextMailPhone.setOnEditorActionListener(InputHelper.getListenerForHandlingEnter(new InputHelper.KeyboardActionInterFace() {
            @Override
            public void onEnter() {
                // Only while the button is enabled, that is, for a valid mail address or phone number.
                if (buttonCheckMailPhone.isEnabled()) {
                    checkMailPhone();
                }
            }
        }));
        buttonCheckMailPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkMailPhone();
            }
        });

        // Block 2 (Layout)
        // *************************************************
        layoutCodeSuccessful = findViewById(R.id.layoutCodeSuccessful);

        // Input
        editTextOneTimeCode = findViewById(R.id.editTextOneTimeCode);
        buttonCheckOneTimeCode = findViewById(R.id.buttonCheckOneTimeCode);

        if (otlc != null) {
            layoutCodeSuccessful.setVisibility(View.VISIBLE);

            // Insert code in edit text with hyphens
            String[] splitArray = InputHelper.splitStringEvery(otlc, 4);
            String formattedCode = String.join("-", splitArray);

            editTextOneTimeCode.setText(formattedCode);
        }

        // Each tap installs a new listener before sending, so the answer to this login reaches
        // these callbacks and not the ones set in checkMailPhone.
        buttonCheckOneTimeCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apiManager.setOnResponseListener(new ApiManager.OnResponseListener() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            ProfileManager profileManager = ProfileManager.getInstance(mActivity);

                            // The response needs a "user" object with "nickname" plus top-level
                            // "loginname" and "password"; a missing key throws, the exception is
                            // only printed, and no navigation or alert follows.
                            JSONObject user = response.getJSONObject("user");

                            profileManager.setName(user.getString("nickname"));
                            profileManager.setLoginName(response.getString("loginname"));
                            profileManager.setLoginPassword(response.getString("password"));
                            profileManager.setIsInitialized(true);

                            // The activity start is posted to the main thread, whichever thread
                            // delivers the callback.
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
                    public void onUpdatedData() {}

                    @Override
                    public void onError(int error) {
                        DialogUtils.showAlert(mActivity, "Fehler beim Login", "Beim Einloggen mit dem Einmalcode ist ein Fehler aufgetreten. Bitte pr\u00fcfe deinen Code und deine Internetverbindung und versuch es erneut.");
                    }
                });

                // The field text is sent as it stands, hyphens included, even after the user
                // edited it.
                apiManager.loginUserByOtlc(editTextOneTimeCode.getText().toString());
            }
        });

        // Block 3 (Layout)
        // *************************************************
        layoutCodeError = findViewById(R.id.layoutCodeError);
        buttonExistingUserTryAgain = findViewById(R.id.buttonExistingUserTryAgain);
        buttonExistingUserGoToWelcome = findViewById(R.id.buttonExistingUserGoToWelcome);

        if (otlc != null) {
            layoutSendCode.setVisibility(View.GONE);
        }

        buttonExistingUserGoToWelcome.setOnClickListener(getGoToWelcomeActivityClickListener());
        // Try again only swaps the error block for the request block; the code-entry block keeps
        // its visibility.
        buttonExistingUserTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutSendCode.setVisibility(View.VISIBLE);
                layoutCodeError.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used by the back button and the welcome button; CLEAR_TOP closes activities above an
     * existing WelcomeActivity in the task instead of stacking a new one.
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

    /**
     * Used by both the button and the Enter key. It hides the keyboard, installs the listener for
     * the answer, then asks the server to send a code to the trimmed mail address or phone number.
     */
    private void checkMailPhone() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mActivity.buttonCheckMailPhone.getWindowToken(), 0);

        apiManager.setOnResponseListener(new ApiManager.OnResponseListener() {
            @Override
            public void onResult(JSONObject response) {
                mActivity.runOnUiThread(()-> {
                    // Whatever the answer, the request block is hidden first, then the code-entry
                    // or the error block is shown.
                    layoutSendCode.setVisibility(View.GONE);

                    try {
                        // Example: {"status":0} shows the code-entry block; {"status":3}, or a
                        // response without "status", shows the error block.
                        if (!response.has("status")) {
                            layoutCodeError.setVisibility(View.VISIBLE);
                            return;
                        }

                        int status = response.getInt("status");

                        if (status == 0) {
                            layoutCodeSuccessful.setVisibility(View.VISIBLE);
                        } else {
                            layoutCodeError.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            // Network or server errors also show the error block, from which Try again returns to
            // the request block.
            @Override
            public void onError(int error) {
                ExistingUserActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layoutSendCode.setVisibility(View.GONE);
                        layoutCodeError.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onUpdatedData() {}
        });

        String identifier = editTextMailPhone.getText().toString().trim();

        apiManager.requestOneTimeLoginCode(identifier);
    }
}
