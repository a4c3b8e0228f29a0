/*
 * Shows the user's profile: name, avatar, a grayscaled copy of the avatar as header background, an
 * overlay drawable, and the baptism and confirmation claims, all read from the ProfileManager
 * singleton. A "more" button opens a popup menu whose items open the edit dialog, ask to confirm
 * logout, or ask to confirm profile deletion. The manager variant of that menu is used when the
 * database reports that the user manages any group. After a save with changes, the same views are
 * filled again from ProfileManager and the hosting MainActivity is asked to update its tab color
 * and data.
 */
package dbg.de.konapp.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

/**
 * The two public tag constants are for callers; FRAGMENT_TAG holds the same text as the literal
 * tag this class uses when it shows EditProfileDialog.
 */
public class ProfileDialog extends KonAppDialogFragment {
    public static final String TAG = "PROFILE_FRAGMENT";
    public static final String FRAGMENT_TAG = "EDIT_PROFILE_DIALOG";
    /**
     * Assigned in onCreateView before any listener can fire or initClaim runs. initClaim and the
     * save callback both read name, images and claims through it.
     */
    ProfileManager mProfileManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.dialog_profile, container, false);
        // From API 26 (O) on, the light navigation bar flag makes the system draw dark navigation
        // icons over this dialog.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        ImageView imageViewProfile = view.findViewById(R.id.imageProfileImage);
        ImageView backgroundOverlayColor = view.findViewById(R.id.imageBackgroundOverlay);
        ImageView backgroundOverlayImage = view.findViewById(R.id.imageBackgroundGroup);
        TextView textName = view.findViewById(R.id.textProfileName);
        ImageButton buttonBack = view.findViewById(R.id.buttonProfileBack);
        ButtonHandler.initDialogBackButton(this, buttonBack);
        ImageButton buttonMore = view.findViewById(R.id.buttonProfileMore);

        mProfileManager = ProfileManager.getInstance(getActivity());
        textName.setText(mProfileManager.getName());

        // The overlay is set whether or not a profile image exists.
        backgroundOverlayColor.setImageDrawable(mProfileManager.getOverlayDrawable());
        // The background gets its own copy of the avatar's drawable, and only that copy is
        // grayscaled. With no image, both keep their layout defaults and no filter is applied.
        Drawable drawableProfileImage = mProfileManager.getProfileImage();
        if (null != drawableProfileImage) {
            // mutate() gives the new drawable its own state, so the filter set two lines below
            // stays on this copy.
            backgroundOverlayImage.setImageDrawable(drawableProfileImage.getConstantState().newDrawable(getResources()).mutate());
            imageViewProfile.setImageDrawable(drawableProfileImage);
            backgroundOverlayImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());
        }

        // The popup menu is built again on every click, so the manager check below reflects the
        // current database state each time.
        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Handled items return true; any other id returns false so the click is
                        // not consumed.
                        switch (menuItem.getItemId()) {
                            case R.id.profile_edit:
                                // The edit dialog is shown on the activity's fragment manager, not
                                // a child manager of this dialog.
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                EditProfileDialog editProfileDialog = new EditProfileDialog();
                                fragmentManager.beginTransaction();
                                editProfileDialog.show(fragmentManager, "EDIT_PROFILE_DIALOG");
                                // The listener is attached right after show(); onSave only reports
                                // whether anything changed.
                                editProfileDialog.setOnSaveListener(new EditProfileDialog.OnSaveListener() {
                                    @Override
                                    public void onSave(Boolean changes) {
                                        // Nothing is refreshed when changes is false. When it is
                                        // true, each view filled in onCreateView is read again.
                                        // The casts below require the host activity to be a
                                        // MainActivity.
                                        if (changes) {
                                            backgroundOverlayColor.setImageDrawable(mProfileManager.getOverlayDrawable());
                                            Drawable drawableProfileImage = mProfileManager.getProfileImage();
                                            // If the profile image is now null, the previously
                                            // shown avatar and grayscale background are left as
                                            // they are.
                                            if (null != drawableProfileImage) {
                                                backgroundOverlayImage.setImageDrawable(drawableProfileImage.getConstantState().newDrawable(getResources()).mutate());
                                                backgroundOverlayImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());
                                                imageViewProfile.setImageDrawable(drawableProfileImage);
                                            }
                                            textName.setText(mProfileManager.getName());
                                            // Passing true lets a claim that was hidden at
                                            // creation, because it was empty then, become visible
                                            // now that it has text.
                                            initClaim(view, true);
                                            ((MainActivity) getActivity()).updateTabColor();
                                            ((MainActivity) getActivity()).updateData();
                                        }
                                    }
                                });
                                return true;
                            case R.id.profile_logout:
                                // Only the positive button's listener logs out. Cancelling leaves
                                // everything unchanged.
                                ConfirmDialog logoutDialog = new ConfirmDialog(getActivity(),"Möchtest du dich wirklich aus der App abmelden? Beachte, dass du dich nur erneut anmelden kannst, wenn du eine E-Mail Adresse oder eine Telefonnummer im Profil hinterlegt hast.",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                ((MainActivity) getActivity()).logout();
                                            }
                                        });
                                logoutDialog.setPositiveText("Abmelden");
                                logoutDialog.show();
                                return true;
                            case R.id.profile_delete:
                                // Declared final so the anonymous listener below can capture it.
                                final ApiManager apiManager = ApiManager.getInstance(getActivity());
                                        ConfirmDialog deleteDialog = new ConfirmDialog(getActivity(), "Möchtest du dein Profil wirklich Löschen?",
                                                new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The delete listener is registered before
                                                // logout(true) is called. Success logs out through
                                                // onDeleted, also when this dialog has been closed
                                                // meanwhile, and failure shows the error snackbar.
                                                apiManager.setOnDeleteListener(new ApiManager.OnDeletedListener() {
                                                    @Override
                                                    public void onDeleted() {
                                                        MainActivity.getInstance().logout();
                                                    }
                                                    @Override
                                                    public void onError() {
                                                        // getActivity() returns null once this fragment is
                                                        // detached; in that case the error is dropped
                                                        // without a snackbar.
                                                        Activity activity = getActivity();
                                                        if (null != activity) {
                                                            // The snackbar is anchored to the activity's
                                                            // mainLayout view, not to this dialog's view.
                                                            Snackbar errorSnackbar = Snackbar.make(activity.findViewById(R.id.mainLayout), "Dein Profil konnte leider nicht gelöscht werden.\nVersuch es später noch einmal...", Snackbar.LENGTH_LONG);
                                                            View snackbarView = errorSnackbar.getView();
                                                            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorError));
                                                            errorSnackbar.show();
                                                        }
                                                    }
                                                });
                                                ((MainActivity) getActivity()).logout(true);
                                            }
                                        });
                                        deleteDialog.setPositiveText("Profil löschen");
                                        deleteDialog.show();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                // The menu is filled after the click listener is set and before show(). Only the
                // menu resource differs between managers and other users.
                MenuInflater inflater = popupMenu.getMenuInflater();
                DatabaseManager databaseManager = DatabaseManager.getInstance(ProfileDialog.this.getActivity());
                if (databaseManager.userIsManagerInAnyGroup(mProfileManager.getUserId())) {
                    inflater.inflate(R.menu.profile_menu_manager, popupMenu.getMenu());
                } else {
                    inflater.inflate(R.menu.profile_menu, popupMenu.getMenu());
                }
                // END gravity aligns the popup with the end edge of the anchor button.
                popupMenu.setGravity(Gravity.END);
                popupMenu.show(); //showing popup menu

            }
        });

        Button buttonPrivateNotes = view.findViewById(R.id.buttonProfileNotes);
        buttonPrivateNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                PrivateNotesDialog privateNotesDialog = new PrivateNotesDialog();
                // create bundle instance
                Bundle args = new Bundle();
                // The notes dialog receives an empty arguments bundle.
                privateNotesDialog.setArguments(args);
                fragmentManager.beginTransaction();
                privateNotesDialog.show(fragmentManager, "PRIVATE_NOTE_FRAGMENT");
            }
        });
        Toolbar toolbarProfileDialog = view.findViewById(R.id.toolbarProfileDialog);
        ScrollView scrollViewProfile = view.findViewById(R.id.scrollViewProfile);
        ScrollUtils.setScrollHandling(scrollViewProfile, toolbarProfileDialog);

        // With false, a non-empty claim keeps the visibility it has in the layout. Only empty
        // claims are changed, to GONE.
        initClaim(view, false);
        TextView textProfileHeadline = view.findViewById(R.id.textProfileHeadline);
        AccessibilityHelper.toHeadline(textProfileHeadline);

        ConstraintLayout layout = view.findViewById(R.id.mainLayout);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbarProfileDialog);
        EdgeToEdgeHelper.updateDialogElements(getActivity(), backgroundOverlayImage, R.dimen.row_start_height_extra_large, null);
        EdgeToEdgeHelper.updateBottomViewPaddingWithDimensionResource(getActivity(), layout, R.dimen.default_list_padding_bottom);

        return view;
    }

    /**
     * Fills or hides the two claim blocks, each made of a label, the claim text and its source.
     * For an empty claim, all three views of that block are set to GONE. For a non-empty one, the
     * label is formatted with the user's name, the claim is wrapped in double quotes and the
     * source is set. Views are made VISIBLE only when visible is true. Both claim getters must
     * return non-null strings, since equals is called on them.
     */
    private void initClaim(View view, boolean visible) {
        TextView textProfileBaptismClaimLabel = view.findViewById(R.id.textProfileBaptismClaimLabel);
        TextView textProfileBaptismClaim = view.findViewById(R.id.textProfileBaptismClaim);
        TextView textProfileBaptismClaimSource = view.findViewById(R.id.textProfileBaptismClaimSource);
        TextView textProfileConfirmationClaimLabel = view.findViewById(R.id.textProfileConfirmationClaimLabel);
        TextView textProfileConfirmationClaim = view.findViewById(R.id.textProfileConfirmationClaim);
        TextView textProfileConfirmationClaimSource = view.findViewById(R.id.textProfileConfirmationClaimSource);
        String claimBaptism = mProfileManager.getClaimBaptism();

        if (!claimBaptism.equals("")) {
            if (visible) {
                textProfileBaptismClaimLabel.setVisibility(View.VISIBLE);
                textProfileBaptismClaim.setVisibility(View.VISIBLE);
                textProfileBaptismClaimSource.setVisibility(View.VISIBLE);
            }
            // The string resource is used as a format pattern, and the user's name is its
            // argument.
            textProfileBaptismClaimLabel.setText(String.format(getResources().getString(R.string.text_profile_claim_baptist_label), mProfileManager.getName()));
            // For a claim of Hello, the view shows "Hello" including the quote marks.
            textProfileBaptismClaim.setText(String.format("\"%s\"", claimBaptism));
            textProfileBaptismClaimSource.setText(mProfileManager.getClaimBaptismSource());
        } else {
            textProfileBaptismClaimLabel.setVisibility(View.GONE);
            textProfileBaptismClaim.setVisibility(View.GONE);
            textProfileBaptismClaimSource.setVisibility(View.GONE);
        }

        String claimConfirmation = mProfileManager.getClaimConfirmation();
        if (!claimConfirmation.equals("")) {
            if (visible) {
                textProfileConfirmationClaimLabel.setVisibility(View.VISIBLE);
                textProfileConfirmationClaim.setVisibility(View.VISIBLE);
                textProfileConfirmationClaimSource.setVisibility(View.VISIBLE);
            }
            // Same formatting as the baptism block, with the confirmation label resource as
            // pattern.
            textProfileConfirmationClaimLabel.setText(String.format(getResources().getString(R.string.text_profile_claim_confirmation_label), mProfileManager.getName()));
            textProfileConfirmationClaim.setText(String.format("\"%s\"", claimConfirmation));
            textProfileConfirmationClaimSource.setText(mProfileManager.getClaimConfirmationSource());
        } else {
            textProfileConfirmationClaimLabel.setVisibility(View.GONE);
            textProfileConfirmationClaim.setVisibility(View.GONE);
            textProfileConfirmationClaimSource.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
