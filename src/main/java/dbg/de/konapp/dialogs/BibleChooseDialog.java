/*
 * Shows a dialog in which the user picks one of two bible books with radio buttons, then reports
 * the pick to a listener. onCreateView styles the view with the profile overlay and edge-to-edge
 * helpers, preselects a radio button from the book stored in the profile, and wires the save
 * button. The dialog itself stores nothing, so the caller must register an OnSavedListener through
 * setOnSavedListener before save is clicked, or the choice is dropped. onCreateDialog removes the
 * window title so only the inflated layout shows.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;

public class BibleChooseDialog extends KonAppDialogFragment {

    private static String TAG = "BIBLE_CHOOSE_DIALOG";

    /**
     * Receives the chosen book on save; it may stay null, in which case saving only closes the
     * dialog.
     */
    private OnSavedListener mListener;
    private ProfileManager mProfileManager;

    public void setOnSavedListener(OnSavedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mProfileManager = ProfileManager.getInstance(getActivity());

        View rootView = inflater.inflate(R.layout.dialog_choose_bible, container, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light navigation bar flag exists from API 26 on, hence the version check.
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        ImageView overlayBackground = rootView.findViewById(R.id.imageBackgroundOverlay);
        overlayBackground.setImageDrawable(mProfileManager.getOverlayDrawable());

        ImageButton backButton = rootView.findViewById(R.id.buttonBibleChooseBack);
        ButtonHandler.initDialogBackButton(this, backButton);

        Toolbar toolbar = rootView.findViewById(R.id.toolbarChooseBible);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        TextView headline1 = rootView.findViewById(R.id.textBibleChooseEntryHeadline);
        AccessibilityHelper.toHeadline(headline1);

        TextView headline2 = rootView.findViewById(R.id.textRowHeadlineHeadline2);
        AccessibilityHelper.toHeadline(headline2);

        final RadioButton radioButtonLut = rootView.findViewById(R.id.radioButtonLut);
        final RadioButton radioButtonBb = rootView.findViewById(R.id.radioButtonBB);
        final Button saveButton = rootView.findViewById(R.id.button);

        EdgeToEdgeHelper.updateBottomViewMargin(getActivity(), saveButton, R.dimen.fab_button_margin_bottom);

        // Any stored value other than BOOK_LUT preselects the BB button, so BB is the fallback for
        // unknown values.
        String bibleBook = ProfileManager.getInstance(getActivity()).getBibleBook();
        if (bibleBook.equals(BibleFragment.BOOK_LUT)) {
            radioButtonLut.setChecked(true);
        } else {
            radioButtonBb.setChecked(true);
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reported book follows the radio button state at click time; when Lut is
                // unchecked, BOOK_BB is sent.
                if (mListener != null) {
                    if (radioButtonLut.isChecked()) {
                        mListener.onSaved(BibleFragment.BOOK_LUT);
                    } else {
                        mListener.onSaved(BibleFragment.BOOK_BB);
                    }
                }
                // Dismisses whether or not a listener is set.
                dismiss();
            }
        });

        DatabaseManager.getInstance(getActivity());

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested on the fresh dialog, because Android requires window features to be set before
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Callback for the save button; book is either BibleFragment.BOOK_LUT or
     * BibleFragment.BOOK_BB.
     */
    public interface OnSavedListener {
        void onSaved(String book);
    }

}
