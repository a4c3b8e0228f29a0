/*
 * Checks storage read permission for the running Android version and, when it is missing, starts
 * the system request and reports false so the caller can wait for the answer.
 */
package dbg.de.konapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {

    public static boolean hasPermissionToReadFiles(Activity activity) {
        // Before Android 13 one storage permission covers files; from 13 on, both image and video
        // media permissions must be held, and missing either requests both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
                // Request code 1 is what the activity's onRequestPermissionsResult receives; the
                // answer arrives asynchronously, so false means not granted yet rather than
                // denied.
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                        1);
                return false;
            }
        }
        return true;
    }
}
