/*
 * Runs the sign-up step after the name is saved: the user picks a profile color and a profile
 * picture and may enter an e-mail address and a phone number. The color radio group parses the
 * checked button's label as an integer, stores it in ProfileManager and refreshes the logo
 * overlay. Text watchers on both contact fields enable the save button only while each field is
 * empty or valid. A picture is picked from the media store once the read-files permission is held,
 * either directly on click or after the permission callback reports a grant. The result is turned
 * into a correctly oriented image and kept in ProfileManager. Saving sends the name, trimmed
 * contact data and picture through ApiManager.updateUser; success opens ActivateActivity, and
 * errors show an alert.
 */
package dbg.de.konapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;

import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.InputHelper;
import dbg.de.konapp.utils.PermissionHelper;

import java.io.IOException;

import org.json.JSONObject;

public class WelcomeProfileSettingsActivity extends AppCompatActivity
{
    private final static String TAG = "WELCOME_PROFILE_SETTING";

    /**
     * Lets the anonymous listeners pass this activity as a Context, because "this" inside them
     * means the listener.
     */
    private WelcomeProfileSettingsActivity mActivity;
    /**
     * Shared by the color listener, the save button and onActivityResult, all of which run only
     * after onCreate has set it.
     */
    private ProfileManager mProfileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_welcome_profile_settings);

        // fix keyboard issue with edge to edge
        EdgeToEdgeHelper.handleKeyboard(this);

        // The light navigation bar flag needs API 26 (O) or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // this statement makes the icons on the navigation bar dark
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        // header
        TextView textColorOverlayHeadline = findViewById(R.id.textActivateSuccessHeadline2);
        EdgeToEdgeHelper.updateTopViewPadding(textColorOverlayHeadline);
        AccessibilityHelper.toHeadline(textColorOverlayHeadline);

        // body
        TextView textWelcomeBody = findViewById(R.id.textActivateSuccessBody);
        textWelcomeBody.setText(getText(R.string.text_welcome_profile_settings_body));

        mProfileManager = ProfileManager.getInstance(mActivity);

        // logo overlay
        final ImageView imageBackgroundOverlay = findViewById(R.id.imageBackgroundOverlay);

        // logo grayscale
        ImageView imageBackgroundGroup = findViewById(R.id.imageBackgroundGroup);
        imageBackgroundGroup.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

        // color chooser
        RadioGroup radioColorChooser = findViewById(R.id.radioGroupWelcomeProfileSettings);
        radioColorChooser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // get the selected color
                RadioButton checkedRadioButton = findViewById(checkedId);
                // Each radio button's label must be a plain decimal integer, which becomes the
                // stored color value; a label of "3" stores 3, and a non-numeric label throws
                // NumberFormatException.
                int color = Integer.parseInt(checkedRadioButton.getText().toString());

                // set the color
                mProfileManager.setColor(color);

                // set the new logo overlay
                imageBackgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());
            }
        });

        ImageView imageChooser = findViewById(R.id.imageWelcomeProfileImageChooser);
        imageChooser.setOnClickListener(getChooseImageClickListener());

        // contact inputs
        final EditText editTextMail = findViewById(R.id.editTextWelcomeSettingsMail);
        final EditText editTextPhone = findViewById(R.id.editTextWelcomeSettingsPhone);

        mProfileManager.getProfileImageBitmap();

        // save profile button
        final Button buttonSaveProfile= findViewById(R.id.buttonWelcomeProfileSave);

        // Both watchers run the same two-field check, so editing either field updates the button
        // from the state of both.
        editTextMail.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(buttonSaveProfile, new InputHelper.CheckValidationInterface()
        {
            @Override
            public boolean isValid()
            {
                return areInputsValid(editTextMail, editTextPhone);
            }
        }));
        editTextPhone.addTextChangedListener(InputHelper.getTextWatcherForButtonHandling(buttonSaveProfile, new InputHelper.CheckValidationInterface()
        {
            @Override
            public boolean isValid()
            {
                return areInputsValid(editTextMail, editTextPhone);
            }
        }));

        buttonSaveProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ApiManager apiManager = ApiManager.getInstance(getApplicationContext());
                // Set before updateUser is called so that the reply reaches these callbacks.
                apiManager.setOnSaveNewProfileDataListener(new ApiManager.OnSaveNewProfileDataListener()
                {
                    @Override
                    public void onSaved(JSONObject result)
                    {
                        // This activity is not finished, so it stays on the back stack under
                        // ActivateActivity.
                        Intent activateIntent = new Intent(mActivity, ActivateActivity.class);
                        startActivity(activateIntent);
                    }

                    @Override
                    public void onError(int errorCode)
                    {
                        Log.e(TAG, String.valueOf(errorCode));
                        String message = "Deine Daten konnten nicht gespeichert werden. Du kannst deine Daten auch später im Profil ändern oder es jetzt noch einmal versuchen.";
                        // Only this error code gets the message about e-mail or phone already
                        // being in use; every other code gets the general message.
                        if (errorCode == ApiManager.ERROR_RECOVERY_INFORMATION_ALREADY_EXISTS)
                            message = "Deine E-Mail Adresse oder Mobilnummer sind bereits in Verwendung. Probiere es bitte mit anderen Angaben. Du kannst deine Daten auch später im Profil ändern.";

                        DialogUtils.showAlert(mActivity, "Ein Fehler ist aufgetreten", message);
                    }
                });
                // The name comes from ProfileManager, where the welcome screen stored it. A blank
                // contact field is sent as an empty string, and the picture is whatever
                // ProfileManager currently holds.
                apiManager.updateUser(mProfileManager.getName(), editTextMail.getText().toString().trim(), editTextPhone.getText().toString().trim(), mProfileManager.getProfileImageBitmap());
            }
        });

        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        EdgeToEdgeHelper.updateBottomViewPadding(mainLayout);
    }

    /**
     * The raw length decides whether a field is empty; otherwise its trimmed text must pass
     * InputHelper's check. Both fields must pass, so an empty mail field with an invalid phone
     * number gives false.
     */
    private boolean areInputsValid(EditText editTextMail, EditText editTextPhone)
    {
        boolean isValidMail = (editTextMail.length() == 0 || InputHelper.isValidEmail(editTextMail.getText().toString().trim()));
        boolean isValidPhone = (editTextPhone.length() == 0 || InputHelper.isValidPhone(editTextPhone.getText().toString().trim()));

        return isValidMail && isValidPhone;
    }

    private View.OnClickListener getChooseImageClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without the permission the chooser is not opened here.
                // onRequestPermissionsResult opens it when the read-storage request is granted.
                if (PermissionHelper.hasPermissionToReadFiles(mActivity))
                {
                    startPictureChooser();
                }
            }
        };
    }

    private void startPictureChooser()
    {
        // Opens the system picker on external images; the chosen item returns to onActivityResult
        // under RESULT_LOAD_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * Request code matched in onActivityResult to recognize the picker's result.
     */
    private final int RESULT_LOAD_IMAGE = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            // Empty result arrays mean a cancelled request. A grant opens the chooser, and a
            // denial shows a toast.
            case MainActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: // read media permission request
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startPictureChooser();
                else
                    Toast.makeText(this, "Ohne Berechtigung kannst Du kein Bild auswählen.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than RESULT_OK or null data, so nothing changes.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data)
        {
            Uri selectedImage = data.getData();

            ImageView imageView = findViewById(R.id.imageWelcomeProfileImage);

            try
            {
                // If reading the picked image fails, the stack trace is printed and ProfileManager
                // keeps its previous image, which the next step still displays.
                mProfileManager.setProfileImage(ApiManager.getCorrectlyOrientedImage(this, selectedImage));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            imageView.setImageDrawable(mProfileManager.getProfileImage());

            ImageView imageChooser = findViewById(R.id.imageWelcomeProfileImageChooser);
            // Clears the chooser's background and icon once a picture has been set.
            imageChooser.setBackground(null);
            imageChooser.setImageDrawable(null);
        }
    }
}
