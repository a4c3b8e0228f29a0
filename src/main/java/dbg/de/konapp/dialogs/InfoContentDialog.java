/*
 * Shows either one of two fixed information pages or the notification settings, chosen by the
 * "index" argument. onCreateView rebuilds the page list on each call, inflates the layout shared
 * with the learning content dialog and sets the header texts. For a page, it then appends one
 * inflated row per entry to the content layout. For index 0 or below, it adds a settings headline
 * instead and creates a SettingsSubDialog over the same layout. onResume later calls addLogic on
 * that object, so the call only happens after the settings view was built.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Arrays;

public class InfoContentDialog extends KonAppDialogFragment {

    /**
     * Log tag for the lifecycle messages below.
     */
    private static String TAG = "INFO_CONTENT_DIALOG";

    /**
     * One row of a page: the text, plus flags telling onCreateView whether to render it as a
     * headline row or a text row, and whether a text row is parsed as HTML.
     */
    private class InfoEntry {
        public String text;
        public boolean isHtml = false;
        public boolean isHeadline = false;

        /**
         * Plain, non-headline entry; isHtml keeps its default of false.
         */
        public InfoEntry(String text) {
            this.text = text;
            this.isHeadline = false;
        }

        /**
         * Plain-text entry that becomes a headline row when isHeadline is true.
         */
        public InfoEntry(String text, boolean isHeadline) {
            this.text = text;
            this.isHeadline = isHeadline;
        }

        // always creates a non-headline HTML entry; the flags are not evaluated
        public InfoEntry(String text, boolean isHeadline, boolean isHtml) {
            this.text = text;
            this.isHtml = true;
        }
    }

    /**
     * Each inner list is one page, and argument index N shows infoPages.get(N - 1). Index 2
     * shows the second page, and any index above 2 is out of range.
     */
    ArrayList<ArrayList<InfoEntry>> infoPages;
    /**
     * Set only in initSettingsView, so it stays null when a page index is shown; onResume checks
     * for this.
     */
    SettingsSubDialog settingsSubDialog;

    private ProfileManager mProfileManager;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mProfileManager = ProfileManager.getInstance(getActivity());

        Log.d(TAG, "onCreateView");

        // Rebuilt each time the view is created, so the pages are never shared between instances
        // or view recreations.
        infoPages = new ArrayList<ArrayList<InfoEntry>>();
        // Page 1 holds a single entry built with the three-argument constructor, so its text is
        // rendered as HTML and the <b> parts appear bold.
        infoPages.add(new ArrayList<InfoEntry>(Arrays.asList(
                new InfoEntry("<b>Angaben gemäß §5 TMG:</b>\n" +
                        "Beispielstiftung\n" +
                        "Musterstraße 1\n" +
                        "12345 Musterstadt\n" +
                        "Deutschland\n\n" +
                        "Vertreten durch:\n" +
                        "Generalsekretär Dr. Max Mustermann\n\n" +
                        "<b>Kontakt:</b>\n" +
                        "Phone: +49 000 0000 - 0\n" +
                        "Fax: +49 000 0000 - 100\n" +
                        "E-Mail: kontakt@beispielstiftung.example\n" +
                        "Verantwortlich für den Inhalt nach §55 Abs. 2 RStV:\n" +
                        "\nErika Musterfrau\n\n" +
                        "<b>Bibeltext:</b>\n" +
                        "Die Bibel nach Martin Luthers Übersetzung, " +
                        "revidiert 2017, © 2016 Beispielstiftung, Musterstadt.\n\n" +
                        "BasisBibel. Altes und Neues Testament, © 2021 Beispielstiftung, Musterstadt.\n\n" +
                        "<b>Über die Beispielstiftung:</b>\n" +
                        "Die Beispielstiftung ist eine kirchliche Stiftung des öffentlichen Rechts. " +
                        "Sie übersetzt die biblischen Schriften, entwickelt und verbreitet innovative Bibelausgaben " +
                        "und eröffnet für alle Menschen Zugänge zur Botschaft der Bibel. International verantwortet sie " +
                        "die wissenschaftlichen Bibelausgaben in den Ursprachen. Durch die Weltbibelhilfe unterstützt sie " +
                        "in Zusammenarbeit mit dem Weltverband der Bibelgesellschaften (United Bible Societies) weltweit " +
                        "die Übersetzung und Verbreitung der Bibel, damit alle Menschen die Bibel in ihrer Sprache lesen können.\n\n" +
                        "<b>Haftung für Links:</b>\n" +
                        "Unser Angebot enthält Links zu externen Webseiten Dritter, auf deren Inhalte wir keinen Einfluss " +
                        "haben. Deshalb können wir für diese fremden Inhalte auch keine Gewähr übernehmen. Für die Inhalte " +
                        "der verlinkten Seiten ist stets der jeweilige Anbieter oder Betreiber der Seiten verantwortlich. " +
                        "Die verlinkten Seiten wurden zum Zeitpunkt der Verlinkung auf mögliche Rechtsverstöße überprüft. " +
                        "Rechtswidrige Inhalte waren zum Zeitpunkt der Verlinkung nicht erkennbar. Eine permanente " +
                        "inhaltliche Kontrolle der verlinkten Seiten ist jedoch ohne konkrete Anhaltspunkte einer " +
                        "Rechtsverletzung nicht zumutbar. Bei bekannt werden von Rechtsverletzungen werden wir derartige " +
                        "Links umgehend entfernen.\n\n" +
                        "<b>Urheberrecht:</b>\n" +
                        "Die Inhalte und Werke in dieser App unterliegen dem deutschen Urheberrecht. Die Vervielfältigung, " +
                        "Bearbeitung, Verbreitung und jede Art der Verwertung außerhalb der Grenzen des Urheberrechtes " +
                        "bedürfen der schriftlichen Zustimmung des jeweiligen Autors bzw. Erstellers. " +
                        "Downloads und Kopien dieser Inhalte sind nur für den privaten, nicht kommerziellen Gebrauch gestattet. " +
                        "Soweit die Inhalte in dieser App nicht vom Betreiber erstellt wurden, werden die Urheberrechte Dritter " +
                        "beachtet. Insbesondere werden Inhalte Dritter als solche gekennzeichnet. Sollten Sie trotzdem auf eine " +
                        "Urheberrechtsverletzung aufmerksam werden, bitten wir um einen entsprechenden Hinweis. " +
                        "Bei Bekanntwerden von Rechtsverletzungen werden wir derartige Inhalte umgehend entfernen.",
                        false,
                        true))));

        // Page 2 likewise holds one HTML entry.
        infoPages.add(new ArrayList<InfoEntry>(Arrays.asList(
                new InfoEntry("„KonApp“ wird von der Beispielstiftung " +
                        "gemeinsam mit einem Projektteam aus Mitarbeiterinnen und Mitarbeitern " +
                        "in der Konfirmandenarbeit entwickelt. Die Entwicklung der App wird finanziell durch die Evangelische " +
                        "Kirche in Deutschland (EKD) gefördert.\n\nDie KonApp wäre ohne die Unterstützung zahlreicher " +
                        "ehrenamtlicher Mitwirkenden nicht möglich gewesen. Besonderer Dank gebührt dabei den " +
                        "Mitgliedern der <b>Projektgruppe:</b>\n\nAnna Beispiel, Dr. Bernd Muster, Dr. Clara Exempel, " +
                        "David Probe, Eva Vorlage, Felix Platzhalter, Greta Testfall, Hans Muster, Ida Beispiel, Dr. Jan Exempel, " +
                        "Karla Probe, Lukas Vorlage, Maria Platzhalter, Niko Testfall, Olga Muster"+
                        "\n\n<b>Externe Berater:</b>\n\nProf. Dr. Peter Beispiel", false, true))));

        View view = inflater.inflate(R.layout.dialog_learningcontent, container, false);

        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR exists only from API 26 (Android O), so older
        // versions skip it and keep the default navigation bar style.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        ImageView close = view.findViewById(R.id.textInfoClose);
        // The close icon is made visible here, and tapping it dismisses the dialog.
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

        AccessibilityHelper.toHeadline(textInfoHeadline);
        AccessibilityHelper.toHeadline(textInfoHeadline2);

        // Receives the background group image and the first headline so their placement is
        // adjusted for edge-to-edge display.
        EdgeToEdgeHelper.updateDialogElements(getActivity(), backgroundGroup, R.dimen.row_start_height_medium, textInfoHeadline);

        final Bundle args = getArguments();

        LinearLayout linearLayoutLearningContent = view.findViewById(R.id.layoutLearningContent);

        // getInt returns 0 when "index" is absent, which selects the settings branch below.
        int pos = args.getInt("index");

        // Any positive index shows a page and reads the headline arguments; zero or a negative
        // value shows the settings and ignores those arguments.
        if(pos > 0) {
            textInfoHeadline.setText("Informationen");
            String headline = args.getString("learning_headline");

            // A headline of exactly "Datenschutz" is replaced by a longer title; any other value
            // is shown as passed.
            if(headline.equals("Datenschutz")) {
                headline = "Datenschutz ist wichtig";
            }
            textInfoHeadline2.setText(headline);
            textInfoSubheadline.setText(args.getString("learning_headline_2"));

            // Entries are added in list order, so a page's rows appear from top to bottom in the
            // order they are listed.
            for (InfoEntry t : infoPages.get(pos-1)) {

                if(t.isHeadline) {
                    // render as headline row
                    View row2 = inflater.inflate(R.layout.row_headline, linearLayoutLearningContent, false);
                    // Headline rows are marked as headings for accessibility, like the dialog
                    // titles.
                    AccessibilityHelper.toHeadline(row2);
                    ((TextView) row2.findViewById(R.id.textRowHeadlineHeadline)).setText(t.text);
                    linearLayoutLearningContent.addView(row2);
                }
                else {
                    View row = inflater.inflate(R.layout.row_text_only, linearLayoutLearningContent, false);
                    // Newlines are turned into <br> before parsing because Html.fromHtml treats a
                    // plain line break as whitespace; without this step the page would run
                    // together into one paragraph. LinkMovementMethod makes links in the parsed
                    // text respond to taps. Non-HTML text is set as is and keeps its newlines.
                    if(t.isHtml) {
                        ((TextView) row.findViewById(R.id.textRowTextOnlyText)).setText(Html.fromHtml(t.text.replace("\n", "<br>")));
                        ((TextView) row.findViewById(R.id.textRowTextOnlyText)).setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    else
                        ((TextView) row.findViewById(R.id.textRowTextOnlyText)).setText(t.text);
                    linearLayoutLearningContent.addView(row);
                }
            }
        }
        else {
            // Hidden in the settings branch, which sets no subheadline text.
            textInfoSubheadline.setVisibility(View.GONE);
            initSettingsView(inflater, textInfoHeadline2, linearLayoutLearningContent);
        }


        return view;
    }

    /**
     * Fills the settings view. The second headline gets the settings string and a
     * "Benachrichtigungen" headline row is appended. Only then is SettingsSubDialog created with
     * the inflater and the same content layout, so the headline row is already in the layout when
     * the sub dialog receives it.
     */
    private void initSettingsView(LayoutInflater inflater, TextView textInfoHeadline2, LinearLayout linearLayoutLearningContent) {
        textInfoHeadline2.setText(getString(R.string.HEADLINE_SETTINGS));

        View row2 = inflater.inflate(R.layout.row_headline, linearLayoutLearningContent, false);
        AccessibilityHelper.toHeadline(row2);
        ((TextView) row2.findViewById(R.id.textRowHeadlineHeadline)).setText("Benachrichtigungen");
        linearLayoutLearningContent.addView(row2);

        settingsSubDialog = new SettingsSubDialog(getActivity(), inflater, linearLayoutLearningContent);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE is requested right after the dialog is created, before DialogFragment
        // sets its content, because window features must be requested before content is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // Null unless initSettingsView ran, so addLogic is skipped when a page is shown; otherwise
        // it runs again on every resume.
        if(settingsSubDialog != null) {
            settingsSubDialog.addLogic();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

}
