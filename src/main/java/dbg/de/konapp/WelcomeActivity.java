/*
 * Runs the first sign-up screen, where a new user types a display name and the app creates their
 * account on the server. The save button starts disabled and is enabled by a text watcher once the
 * trimmed name is non-empty. Saving, by button or the keyboard's enter key, goes through
 * goToNextScreen. That method stores the name in ProfileManager, registers a response listener on
 * the ApiManager instance and asks it to create the user. A successful reply stores the returned
 * user id, marks the profile initialized and opens WelcomeProfileSettingsActivity. Two further
 * buttons open the screens for existing users and for managers.
 */
package dbg.de.konapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;

import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.InputHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity
{
    private static final String TAG = "WELCOME_ACTIVITY";
    /**
     * Holds this activity so the anonymous listeners below can pass it as a Context, since inside
     * them "this" refers to the listener object.
     */
    private WelcomeActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The AndroidX splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_welcome);

        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26 (O), so older devices skip
        // this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // this statement makes the icons on the navigation bar dark
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // handle keyboard touch
        EdgeToEdgeHelper.handleKeyboard(this);

        // header
        TextView textColorOverlayHeadline = findViewById(R.id.textWelcomeHeadline);
        EdgeToEdgeHelper.updateTopViewPadding(textColorOverlayHeadline);
        AccessibilityHelper.toHeadline(textColorOverlayHeadline);

        // bottom padding
        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        EdgeToEdgeHelper.updateBottomViewPadding(mainLayout);

        // welcome body
        TextView welcomeBody = findViewById(R.id.textWelcomeBody);
        welcomeBody.setText(getText(R.string.text_welcome_body));
        ImageView imageBackgroundGroup = findViewById(R.id.imageBackgroundGroup);
        // Draws the background group image in grayscale through the filter supplied by
        // ProfileManager.
        imageBackgroundGroup.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

        // Save Profile Name button (initially disabled)
        final Button btnSaveProfileName = findViewById(R.id.buttonWelcomeProfileSave);
        // The text watcher enables the button once isValid returns true, that is, after at least
        // one character other than a space has been typed.
        btnSaveProfileName.setEnabled(false);

        // name edit text (for nice keyboard handling)
        final EditText editTextWelcomeName = findViewById(R.id.editTextWelcomeName);
        editTextWelcomeName.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(btnSaveProfileName, new InputHelper.CheckValidationInterface()
        {
            @Override
            public boolean isValid()
            {
                // Trimmed as the name passed on is, so an input of only spaces keeps the button
                // disabled.
                return editTextWelcomeName.getText().toString().trim().length() > 0;
            }
        }));

        // button (for hiding keyboard & save profile name)
        btnSaveProfileName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The name is trimmed before use, so " abc " is saved and sent as "abc".
                goToNextScreen(editTextWelcomeName.getText().toString().trim());
            }
        });

        // listen to virtual keyboard enter button
        editTextWelcomeName.setOnEditorActionListener(InputHelper.getListenerForHandlingEnter(new InputHelper.KeyboardActionInterFace()
        {
            @Override
            public void onEnter()
            {
                // Same path as the save button, and only while it is enabled.
                if (btnSaveProfileName.isEnabled()) {
                    goToNextScreen(editTextWelcomeName.getText().toString().trim());
                }
            }
        }));

        Button btnExistingUser = findViewById(R.id.buttonExistingUser);
        btnExistingUser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // start existing user activity
                Intent intent = new Intent(mActivity, ExistingUserActivity.class);
                // finish is not called, so this screen stays on the back stack below the
                // existing-user screen.
                startActivity(intent);
            }
        });

        Button btnExistingChatManager = findViewById(R.id.buttonExistingManager);
        btnExistingChatManager.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // start manager login activity
                Intent intent = new Intent(mActivity, LoginManagerActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Stores the name locally, then requests a new account; what happens next depends only on the
     * listener callbacks below.
     */
    private void goToNextScreen(String enteredName)
    {
        ProfileManager profileManager = ProfileManager.getInstance(mActivity);
        // The name is stored first because createUser at the end reads it back through
        // profileManager.getName().
        profileManager.setName(enteredName);

        ApiManager apiManager = ApiManager.getInstance(mActivity);
        apiManager.setActivity(mActivity);
        // Registered before createUser is called, so the server reply is routed to the callbacks
        // below.
        apiManager.setOnResponseListener(new ApiManager.OnResponseListener()
        {
            @Override
            public void onResult(JSONObject result)
            {
                try
                {
                    // The reply must hold a "user" object with an integer "id". If either is
                    // missing, a JSONException is thrown and caught below, and the user stays on
                    // this screen.
                    JSONObject userJson = result.getJSONObject("user");
                    profileManager.setUserId(userJson.getInt("id"));
                    // The flag is set only after the id is stored. MainFragment logs in again on
                    // resume only when the profile is initialized and the user id is above -1.
                    profileManager.setIsInitialized(true);

                    // start profile settings activity
                    Intent intent = new Intent(mActivity, WelcomeProfileSettingsActivity.class);
                    startActivity(intent);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode)
            {
                // Timeout and server errors each show an alert dialog and return.
                switch (errorCode)
                {
                    case ApiManager.ERROR_TIMEOUT:
                    {
                        DialogUtils.showAlert(mActivity, getString(R.string.headline_server_timeout), getString(R.string.message_server_timeout));
                        return;
                    }
                    case ApiManager.ERROR_SERVER:
                    {
                        DialogUtils.showAlert(mActivity, getString(R.string.headline_server_error), getString(R.string.message_server_error));
                        return;
                    }
                    default:
                        // Any other error code is only logged, and no message is shown to the
                        // user.
                        Log.e(TAG, "Unbekannter Fehler: " + errorCode);
                }
            }

            @Override
            public void onUpdatedData()
            {

            }
        });
        // Sends the stored name to the server; the result arrives asynchronously through the
        // listener set above.
        apiManager.createUser(profileManager.getName());
    }
}
