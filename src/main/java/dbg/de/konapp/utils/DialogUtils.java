package dbg.de.konapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import dbg.de.konapp.R;

import java.util.List;

public class DialogUtils {

    /**
     * Shows a message with an OK button. Callers call it from worker threads, so it posts to the
     * UI thread itself.
     */
    public static void showAlert(Activity activity, String title, String message) {
        showAlert(activity, title, message, null);
    }

    /**
     * Same as above; onDismissListener, when not null, runs once the alert is closed.
     */
    public static void showAlert(final Activity activity, final String title, final String message,
                                 final DialogInterface.OnDismissListener onDismissListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An activity that is finishing has no window to show the alert in.
                if (activity.isFinishing()) return;

                AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> dialog.dismiss());
                alertDialog.setOnDismissListener(onDismissListener);
                alertDialog.show();
            }
        });
    }

    /**
     * The dialog added last to the activity's fragment manager, or null. Fragments shown inline
     * (BibleFragment as a tab) do not count, nor does a dialog that was dismissed but whose
     * removal is still pending. A dialog still being created (before onStart) counts, so it can
     * close itself from onCreateView.
     */
    public static DialogFragment findTopMostDialog(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (!(fragment instanceof DialogFragment) || !fragment.isAdded() || fragment.isRemoving())
                continue;

            DialogFragment dialogFragment = (DialogFragment) fragment;
            Dialog dialog = dialogFragment.getDialog();
            if (dialogFragment.getShowsDialog() && dialog != null && (dialog.isShowing() || !dialogFragment.isResumed()))
                return dialogFragment;
        }
        return null;
    }

    /**
     * Dismisses the top-most dialog, also after the state was saved. Returns false when there is
     * none; callers then pop the back stack.
     */
    public static boolean dismissTopMostDialogAllowingStateLoss(FragmentActivity activity) {
        DialogFragment dialog = findTopMostDialog(activity);
        if (dialog == null) return false;

        dialog.dismissAllowingStateLoss();
        return true;
    }

    public static void openDialog(FragmentActivity activity, FragmentManager fragmentManager, DialogFragment dialog, String tag, Bundle args) {
        dialog.setArguments(args);
        dialog.show(fragmentManager.beginTransaction(), tag);
    }
}
