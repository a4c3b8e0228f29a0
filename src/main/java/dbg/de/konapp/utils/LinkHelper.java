/*
 * Turns URLs and file paths into user actions: shortened link labels, click listeners that open a
 * web link or a PDF, and downloads through the system DownloadManager. A remote PDF offers a
 * two-item dialog whose download choice calls downloadFile, which enqueues the request and
 * registers a receiver built by getDownloadReceiver; that receiver reports the outcome with a
 * toast and unregisters itself. A local PDF is shared as a FileProvider content URI with access
 * granted to each app that can open it. isLinkValid combines the java.net URL parser with the
 * platform web-URL pattern.
 */
package dbg.de.konapp.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import dbg.de.konapp.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class LinkHelper {


    public static String formatLinkForOutput(String url) {
        String protocolFreeLink = url.substring(url.indexOf("://") + 3);
        int end = protocolFreeLink.contains("/") ? protocolFreeLink.indexOf("/") : -1;
        String shortLink = end > -1 ? protocolFreeLink.substring(0, end) : protocolFreeLink;

        if (shortLink.length() < protocolFreeLink.length()) {
            shortLink += "...";
        }

        return shortLink;
    }

    public static View.OnClickListener getLinkOnClickListener(Context context, String url) {
        return view -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        };
    }

    public static View.OnClickListener getDocumentOnClickListener(Context context, String url) {
        return view -> {
            // Anything starting with "http" is treated as remote and gets a choice dialog; every
            // other value is taken as a local file path.
            if (url.startsWith("http")) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.AppTheme_AlertDialog);
                alertBuilder.setTitle(FileHelper.getFileName(context, Uri.parse(url)));
                String[] items = new String[]{"Öffnen", "Herunterladen"};

                alertBuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri path = Uri.parse(url);
                        // Item 1 is "Herunterladen", so it downloads; item 0 opens the URL
                        // directly as a PDF, with a toast instead of a crash when no app handles
                        // that type.
                        if (which == 1) {
                            downloadFile(context, path);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(path, "application/pdf");
                            try {
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, "Du hast keine passende App installiert um diese Datei öffnen zu können.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                File file = new File(url);
                // The authority string must match the FileProvider declared for the app, and the
                // file must lie in a path that provider exposes, otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri path = FileProvider.getUriForFile(context, "dbg.de.konapp.fileprovider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Grant URI access to every app that can handle the intent
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                context.startActivity(intent);
            }
        };
    }

    public static void downloadFile(Context context, Uri uri) {

        DownloadManager downloadmanager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Both Wi-Fi and mobile data are allowed, and the notification stays after completion so
        // the user can open the file from it.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(FileHelper.getFileName(context, uri));
        request.setVisibleInDownloadsUi(true);

        // The file lands in the public Downloads folder under the name FileHelper derives from the
        // URI, the same name used for the title and the toasts.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FileHelper.getFileName(context, uri));
        // The returned ID identifies this download; it is handed to the receiver so completion
        // broadcasts for other downloads can be told apart.
        long filedownloadID = downloadmanager.enqueue(request);
        Toast.makeText(context, "Download " + " gestartet...", Toast.LENGTH_SHORT).show();

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Each call registers its own receiver, tied to this download's ID. It unregisters itself
        // once that download has ended.
        context.registerReceiver(getDownloadReceiver(context, filedownloadID, FileHelper.getFileName(context, uri)), intentFilter);

    }

    public static boolean isLinkValid(String link) {
        try {
            // Two gates: new URL rejects strings without a known scheme and toURI rejects
            // malformed syntax, both ending in the catch; a parsable link must then also fully
            // match Patterns.WEB_URL.
            new URL(link).toURI();
            return Patterns.WEB_URL.matcher(link).matches();
        } catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }



    private static File getAttachmentFile(String attachment) {
        File dir = getAttachmentFolder();
        return new File(dir, attachment);
    }

    private static File getAttachmentFolder() {
        File newFile = new File("attachments");
        if (!newFile.exists()) {
            newFile.mkdirs();
        }

        return newFile;
    }

    /**
     * On each ACTION_DOWNLOAD_COMPLETE broadcast the receiver queries DownloadManager by the
     * captured ID, and it uses the captured context, not the one passed to onReceive, for toasts
     * and unregistering, so that context must be the one it was registered on.
     */
    public static BroadcastReceiver getDownloadReceiver(Context context, long downloadID, String fileName) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                //check if the broadcast message is for our enqueued download
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);
                Cursor c = downloadManager.query(query);
                // If the row is gone, nothing is shown. Statuses other than successful or failed
                // also show nothing, and the receiver stays registered for them.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(context, "Download von " + fileName + " erfolgreich abgeschlossen. Die Datei wurde um Downloads-Ordner gespeichert.", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                    } else if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                        Toast.makeText(context, "Beim Download von " + fileName + " ist ein Problem aufgetreten...", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(this);
                    }
                }
                // The cursor is closed on every path, including when no row was found.
                c.close();
            }
        };
    }
}
