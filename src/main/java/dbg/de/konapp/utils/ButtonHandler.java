/*
 * Wires two kinds of buttons. A dialog's back button dismisses that dialog. The profile button
 * shows the stored profile image, if there is one, and opens a new ProfileDialog on each click.
 */
package dbg.de.konapp.utils;

import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import dbg.de.konapp.dialogs.ProfileDialog;
import dbg.de.konapp.managers.ProfileManager;

public class ButtonHandler {

    public static void initDialogBackButton(DialogFragment dialog, ImageButton backButton) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * With a profile image, clipping and zero padding let the picture fill the button shape, with
     * a 200 ms crossfade. Without one, the foreground is removed on Android 6 and later, where
     * setForeground exists. The click listener is set in both cases.
     */
    public static void initProfileButton(FragmentActivity activity, ImageButton profileButton) {
        ProfileManager pManager = ProfileManager.getInstance(activity);
        if (pManager.getProfileImage() != null) {
            profileButton.setClipToOutline(true);
            profileButton.setPadding(0,0,0,0);
            Glide.with(activity)
                    .load(pManager.getProfileImage())
                    .transition(DrawableTransitionOptions.withCrossFade(200))
                    .into(profileButton);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            profileButton.setForeground(null);
        }

        // open profile dialog
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm1 = activity.getSupportFragmentManager();
                ProfileDialog profileDialog = new ProfileDialog();
                FragmentTransaction ft = fm1.beginTransaction();
                // Unlike the Bible dialog, this transaction is not added to the back stack. Each
                // click creates a new ProfileDialog with the tag "PROFILE_FRAGMENT".
                profileDialog.show(ft, "PROFILE_FRAGMENT");
            }
        });
    }
}
