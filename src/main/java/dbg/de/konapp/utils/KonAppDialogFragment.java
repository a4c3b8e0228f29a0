package dbg.de.konapp.utils;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.DialogFragment;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.ProfileManager;

/**
 * Base of the app's dialogs. Opened with show(), it fills the screen and draws behind the system
 * bars; every layout brings its own toolbar and back button and applies the insets through
 * EdgeToEdgeHelper. Added to a container instead (BibleFragment as a tab), it shows inline like a
 * plain fragment, as every DialogFragment with a container id does.
 */
public class KonAppDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app theme is not floating, so the dialog window takes the whole screen. The
        // subclasses remove the title in onCreateDialog.
        setStyle(STYLE_NORMAL, ProfileManager.getInstance(requireContext()).getHighContrast()
                ? R.style.AppTheme_HighContrast : R.style.AppTheme);
    }

    /**
     * The window is set up here, after the subclass has requested its features and the content
     * has been set, and before the dialog is shown.
     */
    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            EdgeToEdgeHelper.handleKeyboard(window);
        }
        super.onStart();
    }
}
