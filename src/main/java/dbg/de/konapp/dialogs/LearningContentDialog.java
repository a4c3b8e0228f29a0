/*
 * Shows one piece of learning content as a single plain-text row under the fixed title
 * "Grundtext". All of its texts come from the arguments "learning_headline", "learning_headline_2"
 * and "learning_content". It reuses the information dialog's layout and sets up the close icon,
 * background overlay and light navigation bar in the same way.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;

public class LearningContentDialog extends KonAppDialogFragment {

    private ProfileManager mProfileManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mProfileManager = ProfileManager.getInstance(getActivity());


        View view = inflater.inflate(R.layout.dialog_learningcontent, container, false);

        // The light navigation bar flag needs API 26 or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        ImageView close = view.findViewById(R.id.textInfoClose);
        close.setVisibility(View.VISIBLE);

        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView backgroundOverlay = view.findViewById(R.id.imageBackgroundOverlay);
        ImageView backgroundGroup = view.findViewById(R.id.imageBackgroundGroup);
        mProfileManager = ProfileManager.getInstance(getActivity());

        backgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());

        TextView textInfoHeadline = view.findViewById(R.id.textInfoHeadline);
        TextView textInfoHeadline2 = view.findViewById(R.id.textInfoHeadline2);
        TextView textInfoSubheadline = view.findViewById(R.id.textInfoSubheadline);
        final Bundle args = getArguments();

        EdgeToEdgeHelper.updateDialogElements(getActivity(), backgroundGroup, R.dimen.row_start_height_medium, textInfoHeadline);

        textInfoHeadline.setText("Grundtext");
        AccessibilityHelper.toHeadline(textInfoHeadline);

        textInfoHeadline2.setText(args.getString("learning_headline"));
        AccessibilityHelper.toHeadline(textInfoHeadline2);
        textInfoSubheadline.setText(args.getString("learning_headline_2"));



        LinearLayout linearLayoutLearningContent = view.findViewById(R.id.layoutLearningContent);

        // The content is set as a plain String, not parsed as HTML, so any markup in
        // "learning_content" shows literally.
        View row = inflater.inflate(R.layout.row_text_only, linearLayoutLearningContent, false);
        ((TextView) row.findViewById(R.id.textRowTextOnlyText)).setText(args.getString("learning_content"));
        linearLayoutLearningContent.addView(row);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed before DialogFragment adds the content view, which is when
        // window features must be requested.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
