/*
 * Lets the user write a new answer to a task or edit an existing one, with text, an optional link,
 * one image or video and one document. When the arguments hold a task_id of zero or more, a new
 * answer is created. Otherwise task_answer_id selects the answer to load from DatabaseManager and
 * prefill. setSelectedImage and setSelectedFile, which the prefill also uses, set the shared
 * fields mTempBitmap, video, selectedDocument and the keep flags that the save button passes to
 * ApiManager.saveTaskAnswer. On success the returned answers are stored, TaskAnswerFeedDialog
 * opens for the task and this dialog closes.
 */
package dbg.de.konapp.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.Document;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.TaskEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.LinkHelper;
import dbg.de.konapp.utils.PermissionHelper;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAnswerDialog extends KonAppDialogFragment {

    public static final String FRAGMENT_TAG = "ADD_ANSWER_DIALOG";

    private OnSavedListener mListener;
    /**
     * Task the answer belongs to. When editing, it is replaced by the id of the task found for the
     * answer, so stored answers and the follow-up feed use the real task.
     */
    private int taskId;
    /**
     * Only set when editing; it is then sent to saveTaskAnswer in place of taskId.
     */
    private int taskAnswerId;
    private FeedEntry editAnswer;
    private boolean isEdit = false;

    /* Image */
    private Bitmap mTempBitmap;
    private ImageView mEntryImage;
    private ImageView mImageRemoveImage;
    private ImageView mEntryImageButton;
    private TextView mTextAddImage;

    private boolean deletedMedia = false;
    private boolean deletedDocument = false;
    /**
     * Both start true and are passed to saveTaskAnswer. They become false when the user removes an
     * attachment or picks one with keep=false. The edit prefill passes keep=true, so loading
     * existing attachments leaves them true.
     */
    private boolean keepMedia = true;
    private boolean keepDocument = true;
    /**
     * Type of the answer being edited. It is reused on save when the old image is still shown but
     * no new bitmap was made.
     */
    private int lastType = -1;


    public void setOnSavedListener(OnSavedListener listener) {
        mListener = listener;
    }

    /**
     * URI of a chosen video. In that case mTempBitmap holds only a preview frame, and a non-null
     * video makes the save use the VIDEO type.
     */
    private Uri video;

    private Document selectedDocument;
    private TextView mTextAddDocument;
    private TextView mTextAddDocumentSub;
    private ImageView mImageRemoveDocument;
    private DatabaseManager databaseManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_add_answer, container, false);

        // Set on click listener for "close" button
        layout.findViewById(R.id.textAddAnswerClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Set colors, background and text
        ProfileManager profileManager = ProfileManager.getInstance(getActivity());
        databaseManager = DatabaseManager.getInstance(getActivity());

        ImageView mBackground = layout.findViewById(R.id.imageBackgroundOverlay);
        mBackground.setImageDrawable(profileManager.getOverlayDrawable());

        TextView textHeadline = layout.findViewById(R.id.textAddAnswerHeadline);
        final TextView textBody = layout.findViewById(R.id.textAddAnswerBody);

        AccessibilityHelper.toHeadline(textHeadline);
        EdgeToEdgeHelper.updateTopViewPadding(textHeadline);


        // A missing task_id reads as -1, which selects the edit path below.
        taskId = getArguments().getInt("task_id", -1);

        if (taskId < 0) {
            // Edit Answer
            taskAnswerId = getArguments().getInt("task_answer_id", -1);
            TaskEntry taskEntry = databaseManager.getTaskByAnswerId(taskAnswerId);
            // the task's answers are stored and listed again after saving
            taskId = taskEntry.getId();
            editAnswer = databaseManager.getTaskAnswerById(taskAnswerId);
            isEdit = true;
            textHeadline.setText("Antwort bearbeiten");
            // In edit mode the task text comes from the stored task, not from the arguments.
            textBody.setText(Html.fromHtml(taskEntry.getBody()));
        } else {
            textBody.setText(Html.fromHtml(getArguments().getString("task_text", "")));
        }

        final ConstraintLayout layoutAddImage = layout.findViewById(R.id.layoutAddAnswerImage);
        mEntryImage = layout.findViewById(R.id.imageAddAnswerImage);
        mEntryImageButton = layout.findViewById(R.id.imageAddAnswerImageButton);
        mTextAddImage = layout.findViewById(R.id.textAddAnswerAddImage);
        mImageRemoveImage = layout.findViewById(R.id.imageAddAnswerRemoveImage);

        // On layout click to add image
        layoutAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if remove button should be triggered
                if (mTempBitmap != null || mEntryImage.getDrawable() != null) {

                    mTempBitmap = null;
                    video = null;
                    mEntryImage.setImageDrawable(null);
                    mEntryImageButton.setVisibility(View.VISIBLE);
                    mTextAddImage.setText("hinzufügen");

                    mImageRemoveImage.setVisibility(View.GONE);
                    deletedMedia = true;
                    keepMedia = false;
                    return;
                }

                MainActivity activity = (MainActivity) getActivity();

                if (activity == null)
                    return;

                // Without permission to read files the chooser is not started, and the tap does
                // nothing more.
                if (!PermissionHelper.hasPermissionToReadFiles(activity))
                    return;

                activity.startPictureChooser(true);
            }
        });

        /* Attach Document */
        final ConstraintLayout layoutAddDocument = layout.findViewById(R.id.layoutAddDocument);
        mTextAddDocument = layout.findViewById(R.id.textAddDocument);
        mTextAddDocumentSub = layout.findViewById(R.id.textAddDocumentSub);
        mImageRemoveDocument = layout.findViewById(R.id.imageAddEntryRemoveDocument);

        // On layout click to add a document
        layoutAddDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if remove button should be triggered
                if (selectedDocument != null) {
                    mTextAddDocument.setText("Dokument");
                    mTextAddDocumentSub.setText("hinzufügen");

                    mImageRemoveDocument.setVisibility(View.GONE);
                    selectedDocument = null;
                    keepDocument = false;
                    return;
                }

                // Check if permission is already granted
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // After asking for the permission the click returns, so the user must tap
                    // again once it is granted to open the chooser.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);

                    return;
                }

                ((MainActivity) getActivity()).startDocumentChooser();
            }
        });

        final Button btnSave = layout.findViewById(R.id.btnAddAnswerSave);
        final TextView editText = layout.findViewById(R.id.editText);
        final TextView editTextLink = layout.findViewById(R.id.editTextLink);
        final ImageView imageTextOverlay = layout.findViewById(R.id.imageTextOverlay);

        /* Prefill Fields for Edit */
        if (isEdit && editAnswer != null) {
            lastType = editAnswer.getType();
            editText.setText(editAnswer.getBody());
            String imageUrl = editAnswer.getImageUrl();
            // keep=true so loading the stored image does not clear keepMedia.
            if (imageUrl != null)
                setSelectedImage(Uri.parse(imageUrl), true);


            Document document = editAnswer.getDocument();
            if (document != null) {
                // The title overload of setSelectedFile does not set selectedDocument, so it is
                // assigned here first.
                selectedDocument = document;
                setSelectedFile(document.getTitle(), true);
            }

            String link = editAnswer.getLink();
            if (link != null)
                editTextLink.setText(link);
        }

        // The scroll callback needs API 23. On older versions the overlay is never toggled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editTextLink.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The overlay shows while the link field is scrolled sideways past its start.
                    if (scrollX > 0) {
                        imageTextOverlay.setVisibility(View.VISIBLE);
                    } else {
                        imageTextOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }

        final ApiManager apiManager = ApiManager.getInstance(getActivity());
        // ApiManager gets the hosting activity before any save is started from this dialog.
        apiManager.setActivity((MainActivity) getActivity());

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int type;

                // A new pick makes PHOTO, or VIDEO if video is set. An edit whose old image is
                // still shown gets lastType, and anything else is SIMPLE. A video frame reaches
                // mTempBitmap asynchronously through Glide, so until it arrives this first branch
                // is not taken.
                if (mTempBitmap != null) {
                    if (video != null)
                        type = FeedEntry.Type.VIDEO;
                    else
                        type = FeedEntry.Type.PHOTO;
                } else if (mEntryImage.getDrawable() != null && isEdit) {
                    type = lastType;
                } else {
                    type = FeedEntry.Type.SIMPLE;
                }

                String link = editTextLink.getText().toString().trim();
                boolean valid = true;

                if (link.length() > 0) {
                    if (!link.startsWith("http")) {
                        link = "https://" + link;
                    }

                    // An invalid link shows an error on the field and skips the save.
                    if (!LinkHelper.isLinkValid(link)) {
                        valid = false;
                        editTextLink.setError("Der eingegebene Link ist ungültig.");
                    }
                } else {
                    link = null;
                }


                // When editing, the answer id is sent instead of the task id. The media and
                // document fields are whatever the pickers or the prefill left in place.
                if (valid)
                    apiManager.saveTaskAnswer(isEdit ? taskAnswerId : taskId, type, editText.getText().toString(), link, mTempBitmap, null, null, video, selectedDocument, isEdit, keepMedia, keepDocument);

            }
        });

        apiManager.setOnSaveAnswerListener(new ApiManager.OnSaveAnswerListener() {

            @Override
            public void onSaved(JSONObject jsonObject, boolean silent) {

                // When silent is true, the success snackbar is not shown, but storing and
                // switching to the feed still happen.
                if (!silent) {
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.mainLayout), "Antwort erfolgreich gespeichert.", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(getActivity().getResources().getColor(R.color.colorSuccess));
                    snackbar.show();
                }

                try {

                    // The answers are read from feedItem.attachments[0].answers and stored under
                    // taskId. A JSONException is only logged, and the feed still opens.
                    JSONArray answers = jsonObject.getJSONObject("feedItem").getJSONArray("attachments");
                    answers = answers.getJSONObject(0).getJSONArray("answers");
                    databaseManager.saveTaskAnswers(taskId, answers);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity != null) {
                    // Send back to activity to do...
                    mainActivity.onNewEntrySaved();
                    // Fragment work is posted with runOnUiThread, so it runs on the main thread
                    // whichever thread delivered onSaved.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            TaskAnswerFeedDialog taskAnswerFeedDialog = new TaskAnswerFeedDialog();
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putInt("task_id", taskId);
                            // The feed gets the plain text of the body view, which is the HTML
                            // already rendered by Html.fromHtml.
                            bundle.putString("task_text", textBody.getText().toString());
                            taskAnswerFeedDialog.setArguments(bundle);
                            taskAnswerFeedDialog.show(ft, null);
                            // The feed dialog is shown before this one is dismissed.
                            dismiss();
                        }
                    });
                }
            }

            @Override
            public void onError(int statusCode) {

                String message;
                // HTTP 413 gets the "use a smaller video" message. Every other status gets the
                // connection message.
                if (statusCode == 413) {
                    message = "Deine Antwort kann leider nicht gespeichert werden. \nBitte nutze ein kleineres Video.";
                } else {
                    message = "Deine Antwort kann leider nicht gespeichert werden. \nBitte überprüfe deine Internetverbindung...";
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.mainLayout), message, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorError));
                snackbar.show();
            }
        });

        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setSelectedImage(Uri uri) {
        setSelectedImage(uri, false);
    }

    /**
     * URIs starting with "/data" are taken as file paths and become file URIs. Those starting with
     * "http" are left as they are. Any other URI counts as a content URI. Example: "/data/…/a.jpg"
     * becomes a file URI and only goes through Glide; mTempBitmap keeps its old value unless the
     * MIME type marks it as a video.
     */
    public void setSelectedImage(Uri uri, boolean keep) {
        try {
            // Only content URIs are decoded into a bitmap; file paths and URLs are just displayed
            boolean isContentUri;
            if (!uri.toString().startsWith("/data") && !uri.toString().startsWith("http")) {
                isContentUri = true;
            } else {
                if (uri.toString().startsWith("/data"))
                    uri = Uri.fromFile(new File(uri.toString()));
                isContentUri = false;
            }

            // A video is recognised only by a "video/" MIME type from the content resolver. A null
            // type falls through to the image handling.
            String mimeType = getActivity().getContentResolver().getType(uri);
            if (mimeType != null && mimeType.startsWith("video/")) {
                video = uri;
                // Use a frame of the video as preview bitmap
                Glide.with(getActivity()).asBitmap().load(uri).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        mTempBitmap = bitmap;
                    }
                });
            } else if (isContentUri) {
                // A content-URI image is decoded here. An IOException jumps to the catch before
                // Glide shows anything, so the preview stays unchanged.
                mTempBitmap = ApiManager.getCorrectlyOrientedImage(getActivity(), uri);
            }

            // The prefill passes keep=true, while a fresh pick passes false through the
            // one-argument overload.
            if (!keep)
                keepMedia = false;

            // deletedMedia is cleared on every successful path, including the prefill.
            deletedMedia = false;
            Glide.with(getActivity()).load(uri).into(mEntryImage);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // These controls switch to "remove" only when decoding did not throw above.
        mImageRemoveImage.setVisibility(View.VISIBLE);
        mTextAddImage.setText("entfernen");
        mEntryImageButton.setVisibility(View.INVISIBLE);
    }

    public void setSelectedFile(Document document) {
        setSelectedFile(document, false);
    }

    /**
     * Stores the document and then updates the labels through the title overload.
     */
    public void setSelectedFile(Document document, boolean keep) {
        selectedDocument = document;
        setSelectedFile(document.getTitle(), keep);
    }

    /**
     * Updates only the labels and flags. The caller must already have set selectedDocument.
     */
    public void setSelectedFile(String title, boolean keep) {
        deletedDocument = false;
        if (!keep)
            keepDocument = false;

        // Titles longer than 8 characters are cut: "Arbeitsblatt.pdf" becomes "Arbeitsb...".
        // Titles of 8 or fewer characters are shown in full.
        String shortTitle = title.length() > 8 ? title.substring(0, 8) + "..." : title;
        mImageRemoveDocument.setVisibility(View.VISIBLE);
        mTextAddDocument.setText(shortTitle);
        mTextAddDocumentSub.setText("entfernen");
    }

    public interface OnSavedListener {
        void onSaved(boolean silent);
    }
}
