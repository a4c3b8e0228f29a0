/*
 * Lets the user create or edit a feed entry made of text, a link and attachments, with the
 * attachment state kept in AttachmentHelper. onCreateView reads the global, edit, entryId and
 * groupId arguments. In edit mode it loads the entry and prefills the text, image, document and
 * link, plus the verse range for CLAIM entries. Saving is left entirely to the listener that
 * AttachmentHelper.getSaveListener builds from these values and the two text fields. Verse
 * arguments, if present, are applied last.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.Document;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.MediaFeedEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.AttachmentHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

public class AddEntryDialog extends KonAppDialogFragment {

    public static final String FRAGMENT_TAG = "ADD_ENTRY_DIALOG";

    private OnSavedListener mListener;

    private TextView textHeadline;
    private AttachmentHelper attachmentHelper;
    /**
     * Type of the edited entry. It is read before the save listener is built, which receives its
     * value at that point.
     */
    private int lastType = -1;

    public interface OnSavedListener {
        void onSaved(boolean silent);
    }

    /**
     * getSaveListener receives mListener during onCreateView, so the listener must be set before
     * the view is created to reach the save.
     */
    public void setOnSavedListener(OnSavedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_add_entry, container, false);

        // Back button
        ImageButton backButton = layout.findViewById(R.id.buttonAddEntryBack);
        ButtonHandler.initDialogBackButton(this, backButton);

        textHeadline = layout.findViewById(R.id.textAddEntryHeadline);
        AccessibilityHelper.toHeadline(textHeadline);

        Toolbar toolbar = layout.findViewById(R.id.toolbarAddEntry);

        // Let the toolbar react to scrolling of the scrollview
        ScrollView scrollView = layout.findViewById(R.id.scrollviewAddEntry);
        ScrollUtils.setScrollHandling(scrollView, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        boolean isGlobal = false;
        boolean isEdit = false;
        int entryId = -1;
        int entryGroupId = -1;

        // Without arguments the dialog creates a new, non-global entry and both ids stay -1.
        if (getArguments() != null) {
            isGlobal = getArguments().getBoolean("global");
            isEdit = getArguments().getBoolean("edit", false);
            entryId = getArguments().getInt("entryId", -1);
            entryGroupId = getArguments().getInt("groupId", -1);
        }

        // Set headline
        if (isEdit) {
            textHeadline.setText("Eintrag bearbeiten");
        } else if (!isGlobal) {
            textHeadline.setText("Neue Notiz");
        }

        // Set background
        ProfileManager profileManager = ProfileManager.getInstance(getActivity());

        ImageView mBackground = layout.findViewById(R.id.imageBackgroundOverlay);
        mBackground.setImageDrawable(profileManager.getOverlayDrawable());

        ImageView bottomBackground = layout.findViewById(R.id.imageBackgroundGroup);
        EdgeToEdgeHelper.updateDialogElements(getActivity(), bottomBackground, R.dimen.row_start_height_small, null);

        final Button btnSave = layout.findViewById(R.id.btnAddEntrySave);

        final TextView editText = layout.findViewById(R.id.editText);

        final TextView editTextLink = layout.findViewById(R.id.editTextLink);
        final ImageView imageTextOverlay = layout.findViewById(R.id.imageTextOverlay);

        // Add Attachment Helper
        attachmentHelper = new AttachmentHelper((MainActivity) getActivity(), layout);

        /* Prefill Fields for Edit */
        FeedEntry feedEntry = null;
        // The prefill runs only when editing with an entryId of 0 or more. The second lookup
        // argument is the inverse of isGlobal.
        if (isEdit && entryId > -1) {
            DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
            feedEntry = databaseManager.getFeedEntryById(entryId, !isGlobal);
            lastType = feedEntry.getType();
            Log.i(FRAGMENT_TAG, String.valueOf(feedEntry.getId()));
            editText.setText(feedEntry.getBody());
            String imageUrl = feedEntry.getImageUrl();
            if (imageUrl != null)
                attachmentHelper.setSelectedImage(Uri.parse(imageUrl), true);

            Document document = feedEntry.getDocument();
            if (document != null) {
                // The document and its label are set through two calls; the title call uses
                // keep=true.
                attachmentHelper.setSelectedDocument(document);
                attachmentHelper.setSelectedFile(document.getTitle(), true);
            }

            String link = feedEntry.getLink();
            if (link != null)
                editTextLink.setText(link);

            // Bible Entry Edit
            if (feedEntry.getType() == FeedEntry.Type.CLAIM) {
                MediaFeedEntry mediaFeedEntry = (MediaFeedEntry) feedEntry;
                String startVerse = mediaFeedEntry.getStartVerse();
                String endVerse = mediaFeedEntry.getEndVerse();

                String[] splitStartVerse = startVerse.split("\\.");
                String[] splitEndVerse = endVerse.split("\\.");

                attachmentHelper.setSelectedVerse(splitStartVerse[0] + "." + splitStartVerse[1], splitStartVerse[2], splitEndVerse[2]);
                Log.i(FRAGMENT_TAG, startVerse + "  -  " + endVerse);
            }
        }

        // The overlay toggling needs API 23, as in the answer dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editTextLink.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollX > 0) {
                        imageTextOverlay.setVisibility(View.VISIBLE);
                    } else {
                        imageTextOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Save Button
        btnSave.setOnClickListener(attachmentHelper.getSaveListener(isEdit,
                                                                    isGlobal,
                                                                    feedEntry,
                                                                    entryId,
                                                                    entryGroupId,
                                                                    lastType,
                                                                    mListener,
                                                                    editText,
                                                                    editTextLink,
                false));

        // Verse arguments are applied after the prefill, so they replace a verse set for an edited
        // CLAIM entry.
        if (getArguments() != null
                && getArguments().getString("verse_chapter_uid") != null) {
            attachmentHelper.setSelectedVerse(getArguments().getString("verse_chapter_uid"),
                                              getArguments().getString("start_verse"),
                                              getArguments().getString("end_verse"));
        }

        return layout;
    }

    /**
     * Returns null until onCreateView has run.
     */
    public AttachmentHelper getAttachmentHelper() {
        return attachmentHelper;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the dialog's title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
