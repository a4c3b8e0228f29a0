package dbg.de.konapp.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import dbg.de.konapp.R;

public class NotificationHelper {

    /**
     * False when the user has switched off the app's notifications in the system settings.
     */
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Shows the message with an OK button. With offerSettings, a second button opens the app's
     * notification settings, where the user can allow them again.
     */
    public static void openErrorDialog(FragmentActivity activity, String message, boolean offerSettings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setTitle("Benachrichtigungen")
                .setMessage(message)
                .setPositiveButton("OK", null);

        if (offerSettings) {
            builder.setNegativeButton("Einstellungen", (dialog, which) -> {
                Intent intent;
                if (Build.VERSION.SDK_INT >= 26) {
                    intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                }
                activity.startActivity(intent);
            });
        }

        builder.show();
    }
}
