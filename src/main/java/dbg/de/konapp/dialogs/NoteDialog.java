/*
 * Displays a note held as a tree of Tag objects, passed in the arguments under "tag" and flattened
 * into one SpannableStringBuilder. onCreateView reads the tag and lets renderTags append the text
 * of each node. The result goes on a TextView whose LinkMovementMethod lets clickable spans in the
 * text react to taps.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.bible.Tag;

public class NoteDialog extends KonAppDialogFragment {

    private static String TAG = "NOTE_DIALOG";
    private ProfileManager mProfileManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A dialog brought back from saved state has a Tag without its activity: it closes.
        if (savedInstanceState != null) {
            dismiss();
            return null;
        }
        mProfileManager = ProfileManager.getInstance(getActivity());
        View v = inflater.inflate(R.layout.dialog_note, container, false);

        ImageButton buttonBack = v.findViewById(R.id.buttonNoteBack);
        ButtonHandler.initDialogBackButton(this, buttonBack);

        ImageView backgroundOverlay =  v.findViewById(R.id.imageBackgroundOverlay);
        mProfileManager = ProfileManager.getInstance(getActivity());
        Drawable overlayDrawable = mProfileManager.getOverlayDrawable();
        backgroundOverlay.setImageDrawable(overlayDrawable);

        Toolbar toolbar = v.findViewById(R.id.toolbarNote);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        TextView headline = v.findViewById(R.id.textNoteHeadline);
        TextView textView = v.findViewById(R.id.textViewNote);
        AccessibilityHelper.toHeadline(headline);

        EdgeToEdgeHelper.updateBottomViewPadding(textView);

        // Requires an arguments bundle; a missing "tag" entry gives null, which leaves the builder
        // empty, so the note area shows no text.
        Tag tag = (Tag) getArguments().getSerializable("tag");
        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (tag != null) {
            renderTags(tag, sb,0);
        }

        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setText(sb);

        return v;
    }

    /**
     * Pre-order walk: a parent's text comes before its children's, and children keep their list
     * order. A tag named "note" adds nothing itself, but its children are still rendered, so a
     * root note tag with two text children shows just those two texts. The layer value grows by
     * one per level.
     */
    private void renderTags(Tag tag, SpannableStringBuilder sb, int layer) {
        if (!tag.getTagName().equals("note")) {
            sb.append(tag.toSpannableString());
        }
        if (tag.hasChildren()) {
            for (Tag child : tag.getChildren()) {
                renderTags(child, sb, layer + 1);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
