/*
 * Wraps calls that require API level M or higher so callers reach them only from behind an SDK
 * version check, as ScrollUtils does.
 */
package dbg.de.konapp.utils;

import android.app.NotificationChannel;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

@RequiresApi(api = Build.VERSION_CODES.M)
final class ScrollApiHelper {

    private ScrollApiHelper() {
    }

    static NotificationChannel createNotificationChannel(String id, CharSequence title, int importance) {
        return new NotificationChannel(id, title, importance);
    }

    static void setOnScrollChangeListener(RecyclerView recyclerView, View.OnScrollChangeListener listener) {
        recyclerView.setOnScrollChangeListener(listener);
    }
}
