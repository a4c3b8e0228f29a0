/*
 * Holds the attachments of one entry editor (an image or video, a Bible verse range and a
 * document) and mirrors them in three clickable rows of the given view. Clicking a row either
 * clears its attachment or opens the matching chooser. Chooser results come back through
 * setSelectedImage, setSelectedVerse and setSelectedFile. The listener built by getSaveListener
 * reads this shared state when it is clicked, derives an entry type from it, and passes everything
 * to ApiManager for chat and public entries or to DatabaseManager for private ones. The keep and
 * deleted flags tell a save whether stored media and documents stay, are replaced or are removed.
 */
package dbg.de.konapp.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.Document;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.MediaFeedEntry;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class AttachmentHelper {

    /**
     * Callback that only the chat path of the save listener calls, once the link has passed
     * validation and just before the message is sent.
     */
    public interface OnBeforeSaveInterface {

        public void beforeSave();
    }

    private final MainActivity mMainActivity;

    private final ConstraintLayout mLayoutImageChooser;
    private final ImageView mEntryImage;
    private final ImageView mEntryImageButton;
    private final TextView mTextAddImage;
    private final ImageView mImageRemoveImage;

    private final ConstraintLayout mLayoutAddVerse;
    private final TextView mTextAddVerse;
    private final TextView mTextAddVerseSub;
    private final ImageView mImageRemoveVerse;

    private final ConstraintLayout mLayoutAddDocument;
    private final TextView mTextAddDocument;
    private final TextView mTextAddDocumentSub;
    private final ImageView mImageRemoveDocument;

    /**
     * A non-null selectedChapter marks a verse as attached. On save, start and end verse are each
     * appended to it after a dot.
     */
    private String selectedChapter;
    private String selectedStartVerse;
    private String selectedEndVerse;

    /**
     * Bitmap that is uploaded or stored with the entry. For a video it holds a frame once Glide
     * has delivered one. video is non-null only while the chosen media is a video.
     */
    private Bitmap mTempBitmap;
    private Uri video;

    private Document selectedDocument;

    /**
     * Set to true when the user removes stored media or a stored document, and back to false when
     * a new one is chosen. Only the private edit save reads these flags.
     */
    private boolean deletedMedia = false;
    private boolean deletedDocument = false;

    /**
     * True means the already stored attachment stays untouched. Removing an attachment, or
     * choosing one outside a restore, sets the flag to false. Chat and public saves receive these
     * flags.
     */
    private boolean keepMedia = true;
    private boolean keepDocument = true;

    /**
     * Every row view is looked up in the given view, so that view must contain all of these ids.
     * The click handlers are wired up right after the lookup.
     */
    public AttachmentHelper(MainActivity mainActivity, View view) {
        mMainActivity = mainActivity;

        mLayoutImageChooser = view.findViewById(R.id.layoutAddEntryImage);
        mEntryImage = view.findViewById(R.id.imageAddEntryImage);
        mEntryImageButton = view.findViewById(R.id.imageAddEntryImageButton);
        mTextAddImage = view.findViewById(R.id.textAddEntryAddImage);
        mImageRemoveImage = view.findViewById(R.id.imageAddEntryRemoveImage);

        mLayoutAddVerse = view.findViewById(R.id.layoutAddBibleVerse);
        mTextAddVerse = view.findViewById(R.id.textAddBibleVerse);
        mTextAddVerseSub = view.findViewById(R.id.textAddBibleVerseSub);
        mImageRemoveVerse = view.findViewById(R.id.imageAddEntryRemoveVerse);

        mLayoutAddDocument = view.findViewById(R.id.layoutAddDocument);
        mTextAddDocument = view.findViewById(R.id.textAddDocument);
        mTextAddDocumentSub = view.findViewById(R.id.textAddDocumentSub);
        mImageRemoveDocument = view.findViewById(R.id.imageAddEntryRemoveDocument);

        initAttachmentHandling();
    }

    /**
     * Only clears the media and returns the row to its "add" look. deletedMedia and keepMedia are
     * left alone, so a caller that means a removal sets them itself, as the image row's click
     * handler does.
     */
    public void resetImageAndVideo() {
        mTempBitmap = null;
        video = null;

        mEntryImage.setImageDrawable(null);
        mEntryImageButton.setVisibility(View.VISIBLE);
        mTextAddImage.setText("hinzufügen");
        mImageRemoveImage.setVisibility(View.GONE);
    }

    public void resetSelectedChapter() {
        selectedChapter = null;
        selectedStartVerse = null;
        selectedEndVerse = null;

        mTextAddVerse.setText("BIBELTEXT");
        mTextAddVerseSub.setText("hinzufügen");
        mImageRemoveVerse.setVisibility(View.GONE);
    }

    /**
     * Like resetImageAndVideo, this leaves deletedDocument and keepDocument to the caller.
     */
    public void resetSelectedDocument() {

        mTextAddDocument.setText("Dokument");
        mTextAddDocumentSub.setText("hinzufügen");
        mImageRemoveDocument.setVisibility(View.GONE);

        selectedDocument = null;
    }

    /**
     * Full reset to a blank editor. All flags go back to their initial values, so nothing stored
     * is marked as deleted and everything counts as kept.
     */
    public void resetAttachments() {
        resetImageAndVideo();
        resetSelectedChapter();
        resetSelectedDocument();

        deletedMedia = false;
        deletedDocument = false;

        keepMedia = true;
        keepDocument = true;
    }

    /**
     * Each of the three rows works as a toggle. A click on a filled row clears it; a click on an
     * empty row starts choosing.
     */
    public void initAttachmentHandling() {

        mLayoutImageChooser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed because an entry restored for editing can show a picture
                // without a temp bitmap, and that still counts as attached. If
                // hasPermissionToReadFiles returns false, this click opens no chooser.
                if (mTempBitmap == null && mEntryImage.getDrawable() == null) {
                    if (PermissionHelper.hasPermissionToReadFiles(mMainActivity)) {
                        mMainActivity.startPictureChooser(true);
                    }
                } else {
                    resetImageAndVideo();

                    // Removing media marks the stored media as deleted and not kept, so a later
                    // edit save drops it.
                    deletedMedia = true;
                    keepMedia = false;
                }
            }
        });

        mLayoutAddVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a chapter selected, the click removes the verse. Otherwise BibleFragment
                // opens as a dialog (argument "is_dialog") and its callback stores the chosen
                // range through setSelectedVerse.
                if (selectedChapter != null) {
                    resetSelectedChapter();
                } else {
                    FragmentManager fm1 = mMainActivity.getSupportFragmentManager();
                    BibleFragment bible = new BibleFragment();
                    bible.setOnSelectedVersesListener(new BibleFragment.OnSelectedVersesListener() {
                        @Override
                        public void onSelectedVerses(String chapter, String startVerse, String endVerse) {
                            Log.d("ADD_ENTRY_DIALOG", "got selected verses: " + chapter + "." + startVerse + "-" + endVerse);
                            setSelectedVerse(chapter, startVerse, endVerse);
                        }
                    });
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_dialog", true);
                    bible.setArguments(bundle);
                    FragmentTransaction ft = fm1.beginTransaction();
                    ft.addToBackStack("BIBLE_FRAGMENT");
                    bible.show(ft, "BIBLE_FRAGMENT");
                }
            }
        });

        mLayoutAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedDocument != null) {
                    resetSelectedDocument();

                    // Mirrors the media removal: the stored document is marked as deleted and not
                    // kept.
                    deletedDocument = true;
                    keepDocument = false;

                } else {
                    // Below Android 13 the chooser needs READ_EXTERNAL_STORAGE. If that permission
                    // is missing, it is requested and the click ends, so the user has to click
                    // again after granting it. From Android 13 on, the chooser opens directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(mMainActivity,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(mMainActivity,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    MainActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                            return;
                        }
                    }
                    mMainActivity.startDocumentChooser();
                }
            }
        });
    }

    /**
     * Stores the range and switches the row to removal mode. For example, chapter "x_y_Joh.3",
     * start "16" and end "18" show as "Joh 3,16-18".
     */
    public void setSelectedVerse(String chapterUid, String startVerse, String endVerse) {
        Log.i("SELECTED_VERSE", "chapterUid: " + chapterUid + "; startVerse: " + startVerse + "; endVerse: " + endVerse);

        mImageRemoveVerse.setVisibility(View.VISIBLE);

        selectedChapter = chapterUid;
        selectedStartVerse = startVerse;
        selectedEndVerse = endVerse;

        mTextAddVerse.setText(getVerseTitleByChapterAndVerses(chapterUid, startVerse, endVerse));
        mTextAddVerseSub.setText("entfernen");
    }

    /**
     * Takes the third underscore-separated part of chapterUid and turns its dots into spaces, then
     * appends ",start" and, if there is an end, "-end". With end null, "x_y_Joh.3" and "16" give
     * "Joh 3,16". A uid with fewer than three parts throws ArrayIndexOutOfBoundsException.
     */
    private String getVerseTitleByChapterAndVerses(String chapterUid, String startVerse, String endVerse) {
        String bookAndChapter = chapterUid.split("_")[2].replace(".", " ");
        String result = bookAndChapter + "," + startVerse;
        if (endVerse != null) result += "-" + endVerse;
        return result;
    }

    public void setSelectedImage(Uri data) {
        setSelectedImage(data, false);
    }
    /**
     * fromRestore is true when an existing attachment is shown again; keepMedia then stays as it
     * is. data may be a content Uri, a plain path starting with "/data", or a web URL.
     */
    public void setSelectedImage(Uri data, boolean fromRestore) {
        try {
            boolean isContentUri = true;
            // A "/data" path becomes a file Uri, and a web URL is kept as it is. Neither counts as
            // a content Uri, so for an image no bitmap is decoded and Glide only shows the
            // preview.
            if (data.toString().startsWith("/data") || data.toString().startsWith("http")) {
                // plain file path or web url
                if (data.toString().startsWith("/data")) {
                    data = Uri.fromFile(new File(data.toString()));
                }
                isContentUri = false;
            }

            // check if selected image is video
            String type = mMainActivity.getContentResolver().getType(data);
            // A null MIME type is handled as an image.
            if (type != null && type.startsWith("video/")) {
                video = data;
                // For a video, mTempBitmap is filled later, when Glide delivers a frame, unless the
                // video was removed before. A save before that sees mTempBitmap as null, so the
                // entry type cannot become 2 or 6.
                Glide.with(mMainActivity)
                        .asBitmap()
                        .load(data)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // temporary bitmap will be used for upload
                                if (video != null) mTempBitmap = resource;
                            }
                        });
            } else {
                // selected media is assumed to be image
                if (isContentUri) {
                    // Only content Uris are decoded into an orientation-corrected bitmap. For file
                    // paths and URLs, mTempBitmap is left unchanged.
                    mTempBitmap = ApiManager.getCorrectlyOrientedImage(mMainActivity, data);
                }
            }

            // keepMedia becomes false only for a new choice. deletedMedia is cleared in every
            // case, because media is attached again.
            if (!fromRestore) {
                keepMedia = false;
            }
            deletedMedia = false;
            // Glide shows the chosen media in the row's preview image.
            Glide.with(mMainActivity).load(data).into(mEntryImage);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing was taken, so the row keeps showing "hinzufügen".
            return;
        }

        // Reached only when no IOException occurred; the row then switches to removal mode.
        mImageRemoveImage.setVisibility(View.VISIBLE);
        mTextAddImage.setText("entfernen");

        mEntryImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the document only. The row text and the keep and deleted flags are not touched.
     */
    public void setSelectedDocument(Document document) {
        selectedDocument = document;
    }

    public void setSelectedFile(Document document) {
        setSelectedFile(document, false);
    }
    /**
     * Stores the document and shows its title through the String overload. A null document throws
     * NullPointerException.
     */
    public void setSelectedFile(Document document, boolean fromRestore) {
        selectedDocument = document;
        setSelectedFile(document.getTitle(), fromRestore);
    }
    /**
     * Clears deletedDocument and, unless restoring, keepDocument. Names longer than eight
     * characters are cut: "Protokoll.pdf" (13 characters) shows as "Protokol...".
     */
    public void setSelectedFile(String fileName, boolean fromRestore) {
        deletedDocument = false;
        if (!fromRestore) {
            keepDocument = false;
        }
        String showFileName = fileName.length() > 8 ? fileName.substring(0, 8) + "..." : fileName;

        mImageRemoveDocument.setVisibility(View.VISIBLE);
        mTextAddDocument.setText(showFileName);
        mTextAddDocumentSub.setText("entfernen");
    }

    public String getLinkFromTextView(TextView textViewLink) {
        String link = textViewLink.getText().toString().trim();
        if (link.length() > 0) {
            if (!link.startsWith("http")) link = "https://" + link;
            if (!LinkHelper.isLinkValid(link)) {
                textViewLink.setError("Der eingegebene Link ist ungültig.");
            }
            return link;
        } else return null;
    }

    public View.OnClickListener getSaveListener(boolean isEdit, boolean toGlobal, FeedEntry oldEntry, int oldEntryId, int userId, int oldEntryType, AddEntryDialog.OnSavedListener onSavedListener, TextView textView, TextView textViewLink, boolean toChat) {
        return getSaveListener(isEdit, toGlobal, oldEntry, oldEntryId, userId, oldEntryType, onSavedListener, textView, textViewLink, toChat, null);
    }
    /**
     * Each click reads the attachment state as it is at that moment, not as it was when the
     * listener was built. For non-chat saves, a result listener is registered on the shared
     * ApiManager before every save.
     */
    public View.OnClickListener getSaveListener(boolean isEdit, boolean toGlobal, FeedEntry oldEntry, int oldEntryId, int userId, int oldEntryType, AddEntryDialog.OnSavedListener onSavedListener, TextView textView, TextView textViewLink, boolean toChat, OnBeforeSaveInterface onBeforeSave) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatabaseManager db = DatabaseManager.getInstance(mMainActivity);
                ApiManager api = ApiManager.getInstance(mMainActivity);
                api.setActivity(mMainActivity);
                if (!toChat) {
                    api.setOnSaveEntryListener(new ApiManager.OnSaveEntryListener() {

                        @Override
                        public void onSaved(JSONObject response) {
                            // onSaved gets !toGlobal, so true for a private entry and false for a
                            // public one. The UI work then runs on the main thread: the keyboard
                            // is hidden, the topmost dialog is dismissed (or, if there is none,
                            // the back stack is popped), and a success snackbar is shown.
                            if (onSavedListener != null) onSavedListener.onSaved(!toGlobal);
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mMainActivity.hideKeyboard();
                                    DialogFragment topDialog = DialogUtils.findTopMostDialog(mMainActivity);
                                    if (topDialog != null)
                                        topDialog.dismissAllowingStateLoss();
                                    else
                                        mMainActivity.getSupportFragmentManager().popBackStack();

                                    // The snackbar is attached to the topmost dialog that is still
                                    // showing with a view, and otherwise to the main layout.
                                    View view = mMainActivity.findViewById(R.id.mainLayout);

                                    DialogFragment dialog = DialogUtils.findTopMostDialog(mMainActivity);
                                    if (dialog != null && dialog.getView() != null) view = dialog.getView();
                                    Snackbar snack = Snackbar.make(view, "Eintrag erfolgreich gespeichert.", Snackbar.LENGTH_LONG);
                                    snack.getView().setBackgroundColor(mMainActivity.getResources().getColor(R.color.colorSuccess));
                                    snack.show();
                                }
                            });
                        }

                        @Override
                        public void onError(int responseCode) {
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String text = "Dein Eintrag kann leider nicht gespeichert werden. \nBitte überprüfe deine Internetverbindung...";
                                    // 413 is the HTTP status for a request body that is too large,
                                    // so the message suggests a smaller video. Every other code
                                    // gets the connection message.
                                    if (responseCode == 413) {
                                        text = "Dein Eintrag kann leider nicht gespeichert werden. \n"+"Bitte nutze ein kleineres Video.";
                                    }
                                    View view = mMainActivity.findViewById(R.id.mainLayout);

                                    DialogFragment dialog = DialogUtils.findTopMostDialog(mMainActivity);
                                    if (dialog != null && dialog.getView() != null) view = dialog.getView();
                                    Snackbar snack = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
                                    snack.getView().setBackgroundColor(mMainActivity.getResources().getColor(R.color.colorError));
                                    snack.show();
                                }
                            });
                        }
                    });
                }

                // Type rules: 1 is text only, 2 is an image bitmap, 6 is a video whose frame has
                // arrived, and 7 is a verse, which overrides the others. For example, a video
                // frame together with a verse gives 7.
                int type = 1;

                if (mTempBitmap != null) {
                    type = 2;
                    if (video != null) {
                        type = 6;
                    }
                }
                if (selectedChapter != null) {
                    type = 7;
                }

                // When editing, media still shown in the preview keeps oldEntryType unless that
                // type was 7. In that case the type comes from the old MediaFeedEntry URLs: video
                // gives 6, image gives 2, otherwise 1. A new bitmap or a verse then overrides this
                // as above. For example, editing a type 2 entry with only new text stays 2.
                if (isEdit) {
                    if (mEntryImage.getDrawable() != null && oldEntryType != 7) {
                        type = oldEntryType;
                    } else if (mEntryImage.getDrawable() != null) {
                        if (oldEntry != null && oldEntry instanceof MediaFeedEntry) {
                            MediaFeedEntry feedEntry = (MediaFeedEntry) oldEntry;
                            if (feedEntry.getVideoUrl() != null) type = 6;
                            else if (feedEntry.getImageUrl() != null) type = 2;
                            else type = 1;
                        }
                    }
                    if (mTempBitmap != null) {
                        type = 2;
                        if (video != null) {
                            type = 6;
                        }
                    }
                    if (selectedChapter != null) {
                        type = 7;
                    }
                }

                String textStr = textView.getText().toString();

                String link = getLinkFromTextView(textViewLink);

                // An empty link field (null) is allowed. An invalid link ends the click without
                // saving, with only the field error from getLinkFromTextView.
                if (link == null || LinkHelper.isLinkValid(link)) {

                    if (toChat) {
                        // Verses are sent as chapter + "." + verse. With chapter "x_y_Joh.3",
                        // start "16" and end "18", this gives "x_y_Joh.3.16" and "x_y_Joh.3.18".
                        // The end is null when there is no end verse. Chat messages are never
                        // edits, so id -1 is passed. beforeSave runs only once the message
                        // is really sent.
                        if (onBeforeSave != null) onBeforeSave.beforeSave();
                        api.sendChatMessage(userId, type, textStr, link, mTempBitmap, selectedChapter != null ? selectedChapter + "." + selectedStartVerse : null, selectedEndVerse != null ? selectedChapter + "." + selectedEndVerse : null, video, selectedDocument, false, -1, keepMedia, keepDocument);
                        return;
                    } else {
                        if (toGlobal) {
                            // Public saves go to the server with the edit flag and the old id. The
                            // result arrives later through the listener registered above.
                            api.savePublicEntry(
                                    userId,
                                    type,
                                    textStr,
                                    link,
                                    mTempBitmap,
                                    selectedChapter != null ? selectedChapter + "." + selectedStartVerse : null,
                                    selectedEndVerse != null ? selectedChapter + "." + selectedEndVerse : null,
                                    video,
                                    selectedDocument,
                                    isEdit,
                                    oldEntryId,
                                    keepMedia,
                                    keepDocument
                            );
                        } else {
                            // save entry offline (saved instantly because no network call for saving entry needed)
                            if (!isEdit) {
                                // New private entries need no id or flags. An edit passes the old
                                // id together with the deleted flags instead of the keep flags.
                                db.savePrivateEntry(type, textView.getText().toString(), link, mTempBitmap, selectedChapter != null ? selectedChapter + "." + selectedStartVerse : null, selectedEndVerse != null ? selectedChapter + "." + selectedEndVerse : null, video, selectedDocument);
                            } else {
                                db.savePrivateEntry(type, textView.getText().toString(), link, mTempBitmap, selectedChapter != null ? selectedChapter + "." + selectedStartVerse : null, selectedEndVerse != null ? selectedChapter + "." + selectedEndVerse : null, video, selectedDocument, oldEntryId, deletedMedia, deletedDocument);
                            }
                            // Private saves report onSaved(true) right after the database call.
                            // The dialog closing and snackbar of the network path do not happen
                            // here.
                            if (onSavedListener != null) onSavedListener.onSaved(true);
                        }
                    }
                }
            }
        };
    }
}
