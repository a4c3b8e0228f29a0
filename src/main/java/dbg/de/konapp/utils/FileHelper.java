/*
 * Returns a display file name for a URI, choosing the lookup by scheme: content provider metadata,
 * the file path, or the last URL path segment.
 */
package dbg.de.konapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

public class FileHelper {
    public static String getFileName(Context context, Uri uri) {
        String uriString = uri.toString();
        File file = new File(uriString);
        file.getAbsolutePath();

        Cursor cursor = null;
        // Content URIs return DISPLAY_NAME from the first result row, and the finally block closes
        // the cursor even after that return. For http the last segment has plus signs replaced, so
        // "my+file.pdf" becomes "my file.pdf". Other schemes return null.
        if (uriString.startsWith("content://"))
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        else if (uriString.startsWith("file://"))
            return file.getName();
        else if (uriString.startsWith("http"))
            return uri.getLastPathSegment().replace("+", " ");

        return null;
    }
}
