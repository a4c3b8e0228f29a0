/*
 * Lets the user join a group with an invitation code, which can come from the path of the link
 * that opened the screen, be typed, or be read by the QR scanner dialog. onCreate sets the theme
 * from the profile before super.onCreate and ties the code field to the activate button so that
 * only codes of three or more characters can be sent. The button sends the code through the shared
 * ApiManager. A reply naming a group not yet in the local database opens ActivateSuccessActivity,
 * a known group gets a notice, and error codes become alert dialogs. The camera button goes
 * through a permission request; onRequestPermissionsResult then opens the scanner, sized from the
 * window frame captured in onCreate.
 */
package dbg.de.konapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import dbg.de.konapp.dialogs.QrScanDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ACTIVATE_ACTIVITY";
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the camera
     * permission request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    /**
     * Reference to this activity for use inside the anonymous listeners, where plain this would be
     * the listener; it is assigned in onCreate before any listener is attached.
     */
    ActivateActivity mActivity;

    /**
     * Visible display frame captured once in onCreate; its width and height become the video size
     * handed to the QR scan dialog.
     */
    private Rect viewRect;
    /**
     * Code field, read when activating and overwritten by a scanned QR result.
     */
    private EditText textCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The splash screen is installed before super.onCreate, as the splash screen library
        // requires.
        SplashScreen.installSplashScreen(this);

        // The theme must be chosen before super.onCreate and setContentView so the inflated views
        // pick up the high contrast or normal style.
        ProfileManager profileManager = ProfileManager.getInstance(this);
        if (profileManager.getHighContrast()) {
            setTheme(R.style.AppTheme_HighContrast);
        } else {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate);

        mActivity = this;

        EdgeToEdgeHelper.handleKeyboard(this);
        EdgeToEdgeHelper.updateBottomViewPadding(findViewById(R.id.mainLayout));

        // Data URI of the launching intent, present only when the screen was opened through a
        // link; otherwise the code stays empty.
        Uri activateLink = getIntent().getData();
        String activateCode = "";
        if (activateLink != null) {
            // Without a profile the user gets a dialog that back and outside touches can't
            // dismiss; its OK button makes MainActivity the root of a fresh task and finishes this
            // screen, while the rest of onCreate still runs in the meantime.
            if (!profileManager.isInitialized()) {
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_AlertDialog).create();
                dialog.setTitle("Noch kein Account");
                dialog.setMessage("Du musst erst einen Account erstellen, bevor du den Einladungscode benutzen kannst.");
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    Intent newIntent = new Intent(mActivity, MainActivity.class);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newIntent);
                    finish();
                });
                dialog.show();
            }
            // The invitation code is the last path segment of the link, e.g. a path ending in
            // "/ABC123" gives "ABC123". A link without a path keeps the empty code.
            if (activateLink.getLastPathSegment() != null) {
                activateCode = activateLink.getLastPathSegment();
            }
        }

        // Light navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        ImageView imageBackgroundOverlay = findViewById(R.id.imageBackgroundOverlay);
        imageBackgroundOverlay.setImageDrawable(profileManager.getOverlayDrawable());

        ImageView imageBackgroundGroup = findViewById(R.id.imageBackgroundGroup);
        // The group background image is drawn through a grayscale color filter.
        imageBackgroundGroup.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

        TextView textHeadline = findViewById(R.id.textActivateSuccessHeadline);
        EdgeToEdgeHelper.updateTopViewPadding(textHeadline);
        AccessibilityHelper.toHeadline(textHeadline);

        ((TextView) findViewById(R.id.textActivateBody)).setText(getResources().getText(R.string.text_activate_body));
        ((TextView) findViewById(R.id.textActivateBody2)).setText(getResources().getText(R.string.text_activate_body2));

        final Button btnActivate = findViewById(R.id.buttonActivateGo);
        // With no link code the button starts disabled. A link code leaves it enabled whatever its
        // length, until the text is next edited.
        if (activateCode.length() == 0) {
            btnActivate.setEnabled(false);
        }

        ImageButton btnScanQRCode = findViewById(R.id.buttonQrCode);

        viewRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);

        textCode = findViewById(R.id.edittextActivateCode);
        // The initial code is set before the watcher is added, so it does not run onTextChanged;
        // the enable state comes from the check above.
        textCode.setText(activateCode);
        textCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Nothing to be done here
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Three characters is the threshold, so "AB" disables the button and "ABC" enables
                // it; spaces count, because nothing is trimmed.
                if (charSequence.toString().length() >= 3) {
                    btnActivate.setEnabled(true);
                } else {
                    btnActivate.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Nothing to be done here
            }
        });

        DatabaseManager databaseManager = DatabaseManager.getInstance(this);
        // Group ids are read once when the screen is created, and the success callback checks the
        // joined group against this snapshot.
        final ArrayList<Integer> groupIds = databaseManager.getGroupIds();

        // Activate or skip buttons
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ApiManager is a shared instance, so every click sets this screen as its activity
                // and listener before joinGroup, letting the reply reach these callbacks.
                ApiManager api = ApiManager.getInstance(mActivity);
                api.setActivity(mActivity);
                api.setOnResponseListener(new ApiManager.OnResponseListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            Log.d("AA", result.toString());
                            // The reply must hold a "group" object with an int "id" and a string
                            // "title"; a missing key throws JSONException, which is only printed,
                            // so the user sees nothing.
                            JSONObject group = result.getJSONObject("group");
                            int groupId = group.getInt("id");
                            if (groupIds.contains(groupId)) {
                                // The dialog is built inside runOnUiThread so it works even when
                                // the callback arrives off the main thread.
                                runOnUiThread(() -> {
                                    AlertDialog dialog = new AlertDialog.Builder(ActivateActivity.this, R.style.AppTheme_AlertDialog).create();
                                    dialog.setTitle("Gruppe bereits vorhanden");
                                    dialog.setMessage("Du bist in dieser Gruppe bereits Mitglied!");
                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> {
                                        dialogInterface.dismiss();
                                        // OK makes MainActivity the root of a fresh task, clearing
                                        // this screen from the back stack.
                                        Intent newIntent = new Intent(ActivateActivity.this.mActivity, MainActivity.class);
                                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(newIntent);
                                    });
                                    dialog.show();
                                });
                            } else {
                                String groupTitle = group.getString("title");
                                Intent successIntent = new Intent(mActivity, ActivateSuccessActivity.class);
                                // ActivateSuccessActivity reads these extras under the same keys.
                                successIntent.putExtra("groupId", groupId);
                                successIntent.putExtra("groupTitle", groupTitle);
                                startActivity(successIntent);
                            }
                        } catch(JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int code) {
                        // Known error codes become alert dialogs with string resources; any other
                        // code is only logged.
                        switch (code) {
                            case ApiManager.ERROR_TIMEOUT:
                                DialogUtils.showAlert(mActivity, getString(R.string.headline_server_timeout), getString(R.string.message_server_timeout));
                                break;
                            case ApiManager.ERROR_INVALID_ACTIVATION_CODE:
                                DialogUtils.showAlert(mActivity, getString(R.string.headline_invalid_code), getString(R.string.message_invalid_code));
                                break;
                            case ApiManager.ERROR_SERVER:
                                DialogUtils.showAlert(mActivity, getString(R.string.headline_server_error), getString(R.string.message_server_error));
                                break;
                            default:
                                Log.e(LOG_TAG, "Unbekannter Fehler: " + String.valueOf(code));
                                break;
                        }
                    }

                    @Override
                    public void onUpdatedData() {
                        // nothing to be done here
                    }
                });
                // The code is sent exactly as it is in the field, without trimming.
                api.joinGroup(textCode.getText().toString());
            }
        });

        Button buttonSkip = findViewById(R.id.buttonActivateSkip);
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping makes MainActivity the root of a fresh task, shown with a fade
                // transition.
                Intent newIntent = new Intent(mActivity, MainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(newIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // QR Code
        btnScanQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With camera permission already held the scanner opens at once; otherwise the
                // system asks, and the answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    openQrScanner();
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as for an interrupted request, counts as a denial and shows
            // the missing permission alert.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openQrScanner();
            } else {
                DialogUtils.showAlert(mActivity, getString(R.string.headline_missing_permission), getString(R.string.message_qr_code_no_permission));
            }
        }
    }

    private void openQrScanner() {
        // The scanner depends on Google Play services; without them only an explanatory alert is
        // shown.
        if (isGooglePlayServicesAvailable(mActivity)) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // hideSoftInputFromWindow needs a view's window token, so when nothing has focus a new
            // view stands in and avoids a NullPointerException.
            View currentFocus = mActivity.getCurrentFocus();
            if (currentFocus == null) {
                currentFocus = new View(mActivity);
            }

            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

            // Dialog
            Bundle bundle = new Bundle();
            // The dialog gets the window frame captured in onCreate as its video size.
            bundle.putInt("video_width", viewRect.width());
            bundle.putInt("video_height", viewRect.height());

            FragmentManager fm = mActivity.getSupportFragmentManager();
            QrScanDialog dialog = new QrScanDialog();
            dialog.setOnScanListener(new QrScanDialog.OnScanListener() {
                @Override
                public void onResult(String code) {
                    // Writing the scanned text fires the TextWatcher, so the activate button
                    // follows the same three character rule.
                    textCode.setText(code);
                }
            });
            FragmentTransaction ft = fm.beginTransaction();

            dialog.setArguments(bundle);
            dialog.show(ft, "QR_SCAN_DIALOG");
        } else {
            DialogUtils.showAlert(mActivity, "QR-Code Scanner nicht verfügbar", "Der QR-Code Scanner ist auf deinem Gerät leider nicht verfügbar. Bitte stelle sicher, dass die Google Play Services installiert sind und versuche es dann erneut.");
        }
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        // Only SUCCESS counts; any other status, such as a missing or outdated service, counts as
        // unavailable.
        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return status == ConnectionResult.SUCCESS;
    }

}
