/*
 * Shows a news dialog about updated terms of use, built from a fixed HTML string whose anchors
 * become clickable spans. onCreateView inflates the learning-content layout and fills in the
 * overlay and the headlines. It then builds the text row piece by piece: HTML fragments are
 * converted with Html.fromHtml, and each link text becomes a SpannableString carrying a
 * ClickableSpan that opens one fixed web page through an ACTION_VIEW intent. An OK button row
 * follows the text. The skip icon and the OK button both store the same last-installed-version
 * value in ProfileManager and then dismiss, so either way out has the same effect.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import dbg.de.konapp.R;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;

public class NewsContentDialog extends KonAppDialogFragment {

    /**
     * Looked up from the activity in onCreateView; both click listeners read it later, so it must
     * be set before any tap.
     */
    private ProfileManager mProfileManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mProfileManager = ProfileManager.getInstance(getActivity());

        View v = inflater.inflate(R.layout.dialog_learningcontent, container, false);

        ImageView textInfoSkipImageView = v.findViewById(R.id.textInfoSkip);
        textInfoSkipImageView.setVisibility(View.VISIBLE);
        textInfoSkipImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same effect as the OK button below: it stores the value first, then dismisses.
                mProfileManager.setLastInstalledVersion(30);
                NewsContentDialog.this.dismiss();
            }
        });

        ImageView backgroundOverlay = v.findViewById(R.id.imageBackgroundOverlay);
        ImageView backgroundGroup = v.findViewById(R.id.imageBackgroundGroup);

        mProfileManager = ProfileManager.getInstance(getActivity());
        Drawable overlayDrawable = mProfileManager.getOverlayDrawable();
        backgroundOverlay.setImageDrawable(overlayDrawable);

        TextView headline = v.findViewById(R.id.textInfoHeadline);
        TextView headline2 = v.findViewById(R.id.textInfoHeadline2);
        TextView subline = v.findViewById(R.id.textInfoSubheadline);
        AccessibilityHelper.toHeadline(headline);
        AccessibilityHelper.toHeadline(headline2);

        EdgeToEdgeHelper.updateDialogElements(getActivity(), backgroundGroup, R.dimen.row_start_height_medium, headline);

        headline.setText("Neuigkeiten");
        headline2.setText("Neuigkeiten");
        subline.setText("Neu in dieser Version");

        LinearLayout layoutLearningContent = v.findViewById(R.id.layoutLearningContent);

        View v_textRow = inflater.inflate(R.layout.row_text_only, layoutLearningContent, false);
        TextView textView_textRow = v_textRow.findViewById(R.id.textRowTextOnlyText);

        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans
        // appended below.
        textView_textRow.setMovementMethod(LinkMovementMethod.getInstance());

        // Clears any text coming from the layout so the appends below start from empty.
        textView_textRow.setText("");
        String content = "Die Nutzungsbedingungen der KonApp wurden aktualisiert.<br><br>Lies <a href=\"#\">hier</a>&nbsp;was sich geändert hat.<br><br>" +
                "Zusammenfassung:<br>• Gemeinsame Verantwortung: Die Institution und der Musterverein verantworten gemeinsam die Datenverarbeitung durch die KonApp. " +
                "Hierzu wurden entsprechende Verträge geschlossen. Näheres erfährst du <a href=\"#\">hier</a>.<br>" +
                "• Löschung: Gruppen, in denen ein Jahr nichts gepostet wurde, werden automatisch gelöscht. <br><br>" +
                "Die Nutzungsbedingungen sind ein Vertrag zwischen der Person, die die KonApp nutzt, und dem Musterverein. " +
                "Bei minderjährigen Personen muss das Einverständnis der Sorgeberechtigten bei der zuständigen Institution vorliegen.";
        // Each link text becomes a clickable span; the surrounding parts are rendered as HTML
        String[] contentSplit = content.split("<a href=\"#\">");

        // The part before the first link may contain <br>, &nbsp; and bullets, so it goes through
        // Html.fromHtml rather than plain append.
        textView_textRow.append(Html.fromHtml(contentSplit[0]));
        // Example: the content holds two anchors, so the split yields three parts and both arrays
        // hold two entries; part 0 is plain HTML, and parts 1 and 2 each begin with a link text.
        final SpannableString[] spannableString = new SpannableString[contentSplit.length - 1];
        final ClickableSpan[] clickableSpans = new ClickableSpan[contentSplit.length - 1];
        for (int i = 1 ; i < contentSplit.length; i++) {
            // A part looks like "hier</a>&nbsp;was sich…", so element 0 of its split on the
            // closing tag is the link text.
            String linkText = contentSplit[i].split("</a>")[0];
            spannableString[i - 1] = new SpannableString(linkText);
            Log.i("NEWS_CONTENT_DIALOG", linkText);
            // Every span opens the same page, whatever its link text says.
            clickableSpans[i - 1] = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.app-info.example/rechtliches/Nutzungsbedingungen/nutzungsbedingungen-fuer-die-app.html"));
                    getActivity().startActivity(linkIntent);
                }
            };
            // The span covers the whole link text; flag 0 sets no special span flags.
            spannableString[i - 1].setSpan(clickableSpans[i - 1], 0, linkText.length(), 0);
            textView_textRow.append(spannableString[i - 1]);
            try {
                // String.split drops trailing empty strings, so a part that ends right at its
                // closing tag has no element 1; the exception is caught so the remaining parts
                // still render.
                textView_textRow.append(Html.fromHtml(contentSplit[i].split("</a>")[1]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The text row is added before the button row, so OK sits below the text.
        layoutLearningContent.addView(v_textRow);

        View v_buttonRow = inflater.inflate(R.layout.row_button_only, layoutLearningContent, false);
        Button button_buttonRow = v_buttonRow.findViewById(R.id.buttonRowButtonOnly);

        button_buttonRow.setText("OK");
        button_buttonRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProfileManager.setLastInstalledVersion(30);
                NewsContentDialog.this.dismiss();
            }
        });

        layoutLearningContent.addView(v_buttonRow);

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Done on the freshly created dialog, before the fragment's view becomes its content,
        // because window features cannot be requested once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
