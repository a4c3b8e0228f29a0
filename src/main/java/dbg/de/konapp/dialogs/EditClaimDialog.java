/*
 * Lets the user edit one of two profile claims, baptism or confirmation, each with a source; an
 * int argument selects which one. onCreateView fills the headline, body text and both fields from
 * ProfileManager for that type. The save button writes the fields back, asks the open profile-edit
 * dialog to save, and dismisses. onCreateDialog removes the window title.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;

public class EditClaimDialog extends KonAppDialogFragment {

    /**
     * Argument key whose value is TYPE_BAPTISM or TYPE_CONFIRMATION.
     */
    public static final String KEY_CLAIM_TYPE = "CLAIM_TYPE";
    public static final int TYPE_BAPTISM = 0;
    public static final int TYPE_CONFIRMATION = 1;
    private int mType;
    private ProfileManager mProfileManager;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; all input comes
     * from the arguments.
     */
    public EditClaimDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mProfileManager = ProfileManager.getInstance(getActivity());

        View view = inflater.inflate(R.layout.dialog_edit_profile_claims, container, false);

        ButtonHandler.initDialogBackButton(this, view.findViewById(R.id.buttonProfileClaimEditBack));

        ImageView backgroundOverlay = view.findViewById(R.id.imageBackgroundOverlay);
        ImageView imageBackground = view.findViewById(R.id.imageBackgroundGroup);
        mProfileManager = ProfileManager.getInstance(getActivity());
        backgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());

        TextView textEditClaimHeadline = view.findViewById(R.id.textEditClaimHeadline);
        TextView textEditClaimBody = view.findViewById(R.id.textEditClaimBody);

        AccessibilityHelper.toHeadline(textEditClaimHeadline);

        final EditText editTextClaim = view.findViewById(R.id.editText);
        final EditText editTextSource = view.findViewById(R.id.editText2);

        Toolbar toolbar = view.findViewById(R.id.toolbarProfileEditClaimDialog);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);
        EdgeToEdgeHelper.updateDialogElements(getActivity(), imageBackground, R.dimen.row_start_height_medium, null);

        Bundle data = getArguments();
        // Arguments must be set, and a missing key reads as 0, which selects baptism. Any other
        // value leaves the headline empty and the fields as the layout defines them.
        mType = data.getInt(KEY_CLAIM_TYPE);
        String headline = "";
        switch (mType) {
            case TYPE_BAPTISM:
                headline = getResources().getString(R.string.text_edit_claim_headline_baptism);
                editTextClaim.setText(mProfileManager.getClaimBaptism());
                editTextSource.setText(mProfileManager.getClaimBaptismSource());
                break;
            case TYPE_CONFIRMATION:
                headline = getResources().getString(R.string.text_edit_claim_headline_confirmation);
                editTextClaim.setText(mProfileManager.getClaimConfirmation());
                editTextSource.setText(mProfileManager.getClaimConfirmationSource());
                break;
        }
        textEditClaimHeadline.setText(headline);
        // The body string is a format pattern filled with the headline, then parsed as HTML so its
        // markup is rendered.
        textEditClaimBody.setText(Html.fromHtml(String.format(getResources().getString(R.string.text_edit_claim_body), headline)));

        Button buttonSaveClaim = view.findViewById(R.id.buttonEditClaimSave);
        buttonSaveClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes both fields for the current type; an unknown type saves nothing but still
                // notifies and dismisses below.
                switch (mType) {
                    case TYPE_BAPTISM:
                        mProfileManager.setClaimBaptismWithSource(editTextClaim.getText().toString(), editTextSource.getText().toString());
                        break;
                    case TYPE_CONFIRMATION:
                        mProfileManager.setClaimConfirmationWithSource(editTextClaim.getText().toString(), editTextSource.getText().toString());
                        break;
                }
                // Looks up the profile editor by its tag and calls onSave(true) on it. If no such
                // fragment exists, the claim is still stored and this dialog closes.
                EditProfileDialog editProfileDialog = (EditProfileDialog) getFragmentManager().findFragmentByTag("EDIT_PROFILE_DIALOG");
                if (editProfileDialog != null) {
                    editProfileDialog.onSave(true);
                }
                dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window title so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
