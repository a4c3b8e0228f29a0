/*
 * Shows the short lexicon entry whose link name is passed as "link", with a button that opens the
 * full BibleLexiconEntryDialog for the same link. onCreateView loads the short entry from the
 * database, then shows its headline and a text made from its XML data by removing the paragraph
 * wrapper. renderTags flattens a Tag tree into one spannable string.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.BibleLexiconEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.bible.Tag;

public class LexiconEntrySmallDialog extends KonAppDialogFragment {
    private ProfileManager mProfileManager;
    private static String TAG = "LEXICON_ENTRY_SMALL_DIALOG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mProfileManager = ProfileManager.getInstance(getActivity());
        View v = inflater.inflate(R.layout.dialog_lexicon_entry_small, container, false);

        ButtonHandler.initDialogBackButton(this, v.findViewById(R.id.buttonLexiconEntrySmallBack));

        ImageView backgroundOverlay = v.findViewById(R.id.imageBackgroundOverlay);
        ImageView backgroundGroup = v.findViewById(R.id.imageBackgroundGroup);
        mProfileManager = ProfileManager.getInstance(getActivity());

        backgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());

        TextView textEntryHeadline = v.findViewById(R.id.textBibleLexiconEntrySmallHeadline);
        TextView textEntryHeadline2 = v.findViewById(R.id.textRowHeadlineHeadline2);

        AccessibilityHelper.toHeadline(textEntryHeadline);
        AccessibilityHelper.toHeadline(textEntryHeadline2);

        TextView textEntryContent = v.findViewById(R.id.textViewLexiconEntry);

        final Button button = v.findViewById(R.id.button);
        // Gives the button a bottom margin for edge-to-edge display.
        EdgeToEdgeHelper.updateBottomViewMargin(getActivity(), button, R.dimen.fab_button_margin_bottom);

        Toolbar toolbar = v.findViewById(R.id.toolbarLexiconEntrySmall);

        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        Bundle args = getArguments();
        // Read once and captured by the click listener below, so the full dialog always gets the
        // same link as this one.
        String linkName = args.getString("link");

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                BibleLexiconEntryDialog dialog = new BibleLexiconEntryDialog();
                // A new Bundle that shadows the outer args, so the full dialog receives only the
                // "link" key.
                Bundle args = new Bundle();

                args.putString("link", linkName);

                dialog.setArguments(args);
                // Showing through a transaction adds the dialog and commits it under this tag.
                dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "BIBLE_LEXICON_ENTRY_DIALOG");
            }
        });

        // The entry is looked up by the link name exactly as it was passed in.
        BibleLexiconEntry entry = DatabaseManager.getInstance(getActivity()).getSmallLexiconEntryByLinkName(linkName);

        textEntryHeadline2.setText(entry.getHeadline());
        // Only two exact substrings are removed: the opening para tag followed by a literal
        // backslash, "n" and five spaces, and every closing para tag. The Java "\\n" is two
        // characters, not a line break. For example, <para style="p">\n     Amen</para> becomes
        // Amen. Any other markup stays in the shown text.
        textEntryContent.setText(entry.getXmlData().replace("<para style=\"p\">\\n     ", "").replace("</para>", ""));

        return v;
    }

    /**
     * Appends the spannable form of each tag depth first, parent before its children. A "note"
     * tag's own text is skipped, but its children are still visited because the child loop sits
     * outside that check.
     */
    private void renderTags(Tag tag, SpannableStringBuilder sb, int rec) {
        if(!tag.getTagName().equals("note"))
            sb.append(tag.toSpannableString());

        if(tag.hasChildren()) {
            for (Tag t : tag.getChildren())
                renderTags(t, sb, rec+1);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Same as the other dialogs: the title is removed right after creation, before any content
        // is set.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
