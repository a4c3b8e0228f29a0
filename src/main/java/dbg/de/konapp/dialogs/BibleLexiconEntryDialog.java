/*
 * Shows one Bible lexicon entry in a title-less dialog. It loads the entry named by the "link"
 * argument from DatabaseManager and parses the entry's XML body into a tree of Tag objects. Each
 * top-level element is then rendered into its own styled SpannableStringBuilder according to its
 * style attribute, and the results are joined into one scrollable TextView. renderTags flattens a
 * Tag subtree into text, and getStartEndPositions finds the stretches that no Tag span covers, so
 * some paragraph styles only restyle those. The Bible edition chosen in ProfileManager decides how
 * "d" and "nb" blocks are cased and styled.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.BibleLexiconEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.CustomTypefaceSpan;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;
import dbg.de.konapp.utils.bible.Tag;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Dialog fragment that builds all of its content in onCreateView; FRAGMENT_TAG is the name to show
 * it under with a FragmentManager.
 */
public class BibleLexiconEntryDialog extends KonAppDialogFragment {

    private static String TAG = "BIBLE_LEXICON_ENTRY";

    /**
     * A tag for using with a FragmentManager
     */
    public static final String FRAGMENT_TAG = "BIBLE_LEXICON_ENTRY_DIALOG";

    /**
     * Set in onCreateView and read later in the "d" and "nb" cases, which style text differently
     * when the selected Bible book is BibleFragment.BOOK_BB.
     */
    private ProfileManager mProfileManager;

    public BibleLexiconEntryDialog() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed on the freshly created dialog, before any content is set,
        // because window features can only be requested before content exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Inflates the layout, looks up the entry, parses and renders its XML, and wires scrolling,
     * toolbar and back button. If parsing fails, the exception is only printed and the body stays
     * empty while the headline is still shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mProfileManager = ProfileManager.getInstance(getActivity());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_bible_lexicon_entry, container, false);

        // background images
        ImageView imageBackgroundOverlay     = view.findViewById(R.id.imageBackgroundOverlay);
        ImageView imageBackgroundGroup       = view.findViewById(R.id.imageBackgroundGroup);

        // update background overlay image
        mProfileManager = ProfileManager.getInstance(getActivity());
        // The overlay drawable comes from the active profile, so the background follows the user's
        // profile.
        imageBackgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());

        // view to show LexiconEntry
        TextView textBibleLexiconEntryHeadline = view.findViewById(R.id.textBibleLexiconEntryHeadline);
        // Both headline views are flagged as headings for accessibility services.
        AccessibilityHelper.toHeadline(textBibleLexiconEntryHeadline);
        TextView textBibleLexiconEntryHeadline2 = view.findViewById(R.id.textBibleLexiconEntryHeadline2);
        AccessibilityHelper.toHeadline(textBibleLexiconEntryHeadline2);
        TextView textViewLexiconEntry = view.findViewById(R.id.textViewLexiconEntry);

        // Adjusts the background group and second headline for edge-to-edge display, using the
        // medium row start height as the reference dimension.
        EdgeToEdgeHelper.updateDialogElements(getActivity(),
                imageBackgroundGroup,
                R.dimen.row_start_height_medium,
                textBibleLexiconEntryHeadline2);

        EdgeToEdgeHelper.updateBottomViewPadding(textViewLexiconEntry);

        // Requires an arguments bundle holding a "link" string; a missing bundle or unknown link
        // leaves nothing to read the entry from.
        Bundle args = getArguments();
        DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
        BibleLexiconEntry lexiconEntry = databaseManager.getLexiconEntryByLinkName(args.getString("link"));

        textBibleLexiconEntryHeadline2.setText(lexiconEntry.getHeadline());
        SpannableStringBuilder preparedText = new SpannableStringBuilder();

        // Synthetic root that collects the XML's top-level elements as its children; after
        // parsing, currentTag points back at this node.
        Tag currentTag = new Tag(getActivity());
        currentTag.setTagName("root");

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name without a prefix, which the
            // "ref", "char" and "note" checks rely on.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(lexiconEntry.getXmlData()));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                // Each start tag becomes a child of the current node and then the current node
                // itself, so the Tag tree mirrors the element nesting.
                if (eventType == XmlPullParser.START_TAG) {
                    Tag newTag = new Tag(getActivity());
                    newTag.setTagName(xpp.getName());
                    newTag.setStyle(xpp.getAttributeValue(null, "style"));

                    // References take their target from "loc" and fall back to "sLoc" when "loc"
                    // is absent.
                    if (newTag.getTagName().equals("ref")) {
                        newTag.setRefLoc(xpp.getAttributeValue(null, "loc"));
                        if (newTag.getRefLoc() == null) {
                            newTag.setRefLoc(xpp.getAttributeValue(null, "sLoc"));
                        }
                    }

                    // add lexicon link for words with a lemma
                    if (newTag.getTagName().equals("char") &&
                            newTag.getStyle().equals("w")) {
                        // Word elements ("char" with style "w") carry their lemma as a lexicon
                        // link.
                        newTag.setLexiconLink(xpp.getAttributeValue(null, "lemma"));
                    }

                    // Linking the child before descending is what lets getParent on the end tag
                    // step back to this node.
                    currentTag.addChild(newTag);
                    currentTag = newTag;

                } else if (eventType == XmlPullParser.TEXT) {

                    // Text before any child element becomes the node's own inner text. Text after
                    // a child is wrapped in a new child with the same name and style, so mixed
                    // content keeps its order.
                    if (currentTag.hasChildren()) {
                        Tag tag = new Tag(getActivity());
                        tag.setTagName(currentTag.getTagName());
                        tag.setInnerText(xpp.getText());
                        tag.setStyle(currentTag.getStyle());
                        currentTag.addChild(tag);
                    } else {
                        currentTag.setInnerText(xpp.getText());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // Closing a tag returns to its parent, so after END_DOCUMENT currentTag is the
                    // synthetic root again.
                    currentTag = currentTag.getParent();
                }

                eventType = xpp.next();
            }

            float indentPx = 28;
            // Indent is 28 dp in pixels: at density 2.0 this is 56 px, full indent is 56 and the
            // qm1 half indent is (int) 56 / 2 = 28 px. At density 1.5 it is 42 px and 21 px.
            float indentSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indentPx, getResources().getDisplayMetrics());
            // Each top-level element is rendered on its own so that its paragraph style can be
            // applied across the whole block.
            for (Tag firstLevelChildTag : currentTag.getChildren()) {

                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

                // Flattens the element and its descendants, skipping note contents, into the block
                // buffer.
                renderTags(firstLevelChildTag, spannableStringBuilder, 0);

                // Character ranges to restyle. For "d" and "nb" it is either the whole block or
                // the unstyled gaps; "q3" fills it but styles from a separate call.
                ArrayList<Pair<Integer, Integer>> replacements = new ArrayList<>();

                // Most styles append a line break to preparedText before their block. "mr", "ms1"
                // and "s1" place breaks after or inside their own block, and "nb" adds none, so it
                // continues the previous line.
                switch (firstLevelChildTag.getStyle()) {
                    // Small superscript heading in the mr appearance, closed by its own line break
                    // instead of a leading one.
                    case "mr":
                        spannableStringBuilder.setSpan(
                                new TextAppearanceSpan(getActivity(), R.style.Verse_TextAppearance_lut_mr),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new SuperscriptSpan(),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // line break
                        spannableStringBuilder.append("\n");
                        break;
                    // Italic block whose trailing line break is shrunk to 20% height, giving a
                    // tight gap before the next block.
                    case "r":
                        Typeface noto_sans_italic = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_italic), Typeface.NORMAL);
                        spannableStringBuilder.setSpan(
                                new TextAppearanceSpan(getActivity(), R.style.Verse_TextAppearance_lut_r),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new CustomTypefaceSpan(noto_sans_italic),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        SpannableString lineBreakSpan = new SpannableString("\n");
                        lineBreakSpan.setSpan(new RelativeSizeSpan(0.2f),
                                0, lineBreakSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.append(lineBreakSpan);

                        // line break
                        preparedText.append("\n");
                        break;

                    // Headline rendered smaller (0.8) in the primary colour.
                    case "ms1":
                        Tag prevHeadlineTag = firstLevelChildTag.prev();
                        Tag nextHeadlineTag = firstLevelChildTag.next();
                        // An extra blank line is added only after ordinary text: a previous
                        // sibling exists, it is not another ms1 or s1 title, and the next sibling
                        // is not an "mr". Example: paragraph, ms1, paragraph gets "\n\n"; s1, ms1
                        // gets none.
                        if (prevHeadlineTag != null &&
                                !prevHeadlineTag.getStyle().equals("ms1") &&
                                !prevHeadlineTag.getStyle().equals("s1") &&
                                (nextHeadlineTag == null || !nextHeadlineTag.getStyle().equals("mr"))) {
                            preparedText.append("\n\n");
                        }

                        Typeface headlineTypeface = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_regular), Typeface.NORMAL);
                        spannableStringBuilder.setSpan(new CustomTypefaceSpan(headlineTypeface),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new RelativeSizeSpan(0.8f),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimary)),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The last block gets no trailing break. Before an "mr" a single break is
                        // used; otherwise a blank line at 40% height follows.
                        if (nextHeadlineTag != null) {
                            if (!nextHeadlineTag.getStyle().equals("mr")) {
                                // smaller empty line after
                                SpannableString lineBreakSpan3 = new SpannableString("\n\n");
                                lineBreakSpan3.setSpan(new RelativeSizeSpan(0.4f),
                                        0, lineBreakSpan3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannableStringBuilder.append(lineBreakSpan3);
                            } else {
                                // line break
                                spannableStringBuilder.append("\n");
                            }
                        }
                        break;

                    case "s1":
                        // three empty lines only if previous “title” is no ms1
                        Tag prevTag = firstLevelChildTag.prev();
                        if (prevTag != null) {
                            if (prevTag.getStyle().equals("ms1") ||
                                    prevTag.getStyle().equals("s1") ||
                                    prevTag.getStyle().equals("mr")) {

                                if (prevTag.getStyle().equals("mr")) {
                                    // one empty line before
                                    SpannableString lineBreakSpan2 = new SpannableString("\n\n");
                                    lineBreakSpan2.setSpan(new RelativeSizeSpan(0.2f),
                                            0, lineBreakSpan2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    preparedText.append(lineBreakSpan2);
                                }
                            } else {
                                // The three breaks go inside the block, so the bold, size and
                                // colour spans set below also cover them. The first block, which
                                // has no previous sibling, gets none.
                                spannableStringBuilder.insert(0, "\n\n\n");
                            }
                        }

                        // text to uppercase
                        spannableStringBuilder.replace(
                                0,
                                spannableStringBuilder.length(),
                                spannableStringBuilder.toString().toUpperCase());

                        // Fonts, size and colour are set only after the uppercase replace, so
                        // these spans cover the replaced text.
                        Typeface noto_sans_bold = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_bold), Typeface.NORMAL);
                        spannableStringBuilder.setSpan(new CustomTypefaceSpan(noto_sans_bold),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // Titles are drawn at 1.1925 times the base size.
                        spannableStringBuilder.setSpan(
                                new RelativeSizeSpan(1.1925f),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimary)),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // No trailing break before an "r" or "d" block, so those follow the title
                        // directly.
                        Tag nextChildTag = firstLevelChildTag.next();
                        if (nextChildTag != null && !nextChildTag.getStyle().equals("r") && !nextChildTag.getStyle().equals("d")) {
                            // line break
                            spannableStringBuilder.append("\n");
                        }
                        break;
                    case "qm1":
                        // set indent
                        spannableStringBuilder.setSpan(new LeadingMarginSpan.Standard((int) indentSizePx / 2),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // line break
                        preparedText.append("\n");
                        break;

                    case "q2":
                        // set indent
                        spannableStringBuilder.setSpan(new LeadingMarginSpan.Standard((int) indentSizePx),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // line break
                        preparedText.append("\n");
                        break;
                    // The q3 appearance is applied only to ranges without any span, so parts
                    // already styled by their Tag keep their own look.
                    case "q3":
                        replacements.add(new Pair<>(0, spannableStringBuilder.length()));

                        for (Pair<Integer, Integer> startEndPos : getStartEndPositions(spannableStringBuilder)) {
                            spannableStringBuilder.setSpan(
                                    new TextAppearanceSpan(getActivity(), R.style.Verse_TextAppearance_bb_q3),
                                    startEndPos.first, startEndPos.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // line break
                        preparedText.append("\n");
                        break;
                    case "q4":
                        // set TextAppearance
                        spannableStringBuilder.setSpan(
                                new TextAppearanceSpan(getActivity(), R.style.Verse_TextAppearance_bb_q4),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // set indent
                        spannableStringBuilder.setSpan(new LeadingMarginSpan.Standard((int) indentSizePx),
                                0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // line break
                        preparedText.append("\n");
                        break;
                    // Starts with the whole block as the range to style; the non-BB branch swaps
                    // this for the unstyled gaps.
                    case "d":
                        replacements.add(new Pair<>(
                                0, spannableStringBuilder.length()));

                        int fontResourceId;

                        // Outside BOOK_BB only the unstyled gaps are uppercased and styled
                        // (lut_d). The gaps are found before any span is set here, because setting
                        // spans first would leave no gap to find.
                        if (!mProfileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                            // text to uppercase
                            replacements.clear();
                            replacements.addAll(getStartEndPositions(spannableStringBuilder));
                            for (Pair<Integer, Integer> replacement : replacements) {
                                spannableStringBuilder.replace(
                                        replacement.first,
                                        replacement.second,
                                        spannableStringBuilder.toString().substring(replacement.first, replacement.second).toUpperCase());
                            }
                            fontResourceId = R.style.Verse_TextAppearance_lut_d;
                        } else {
                            fontResourceId = R.style.Verse_TextAppearance_bb_d;
                        }

                        // set TextAppearance
                        Typeface noto_sans_regular = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_regular), Typeface.NORMAL);
                        // The regular font and the edition's text appearance go on every range
                        // chosen above.
                        for (Pair<Integer, Integer> startEndPos : replacements) {
                            spannableStringBuilder.setSpan(
                                    new CustomTypefaceSpan(noto_sans_regular),
                                    startEndPos.first, startEndPos.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableStringBuilder.setSpan(
                                    new TextAppearanceSpan(getActivity(), fontResourceId),
                                    startEndPos.first, startEndPos.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // line break
                        preparedText.append("\n");

                        // In BOOK_BB a "d" block also ends its line, besides the break placed
                        // before it.
                        if (mProfileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                            // line break
                            spannableStringBuilder.append("\n");
                        }
                        break;

                    // An "nb" block right after a "d" gets the same casing and appearance as "d"
                    // without the font change. It then falls through to default, where it adds no
                    // break and stays on the line before.
                    case "nb":
                        Tag prevChildTag = firstLevelChildTag.prev();
                        if (prevChildTag != null) {
                            if (prevChildTag.getStyle().equals("d")) {

                                replacements.add(new Pair<>(0, spannableStringBuilder.length()));

                                if (mProfileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                                    fontResourceId = R.style.Verse_TextAppearance_bb_d;
                                } else {
                                    // text to uppercase
                                    replacements.clear();
                                    replacements.addAll(getStartEndPositions(spannableStringBuilder));
                                    for (Pair<Integer, Integer> replacement : replacements) {
                                        spannableStringBuilder.replace(
                                                replacement.first,
                                                replacement.second,
                                                spannableStringBuilder.toString().substring(replacement.first, replacement.second).toUpperCase());
                                    }
                                    fontResourceId = R.style.Verse_TextAppearance_lut_d;
                                }

                                // set TextAppearance
                                for (Pair<Integer, Integer> startEndPos : replacements) {
                                    spannableStringBuilder.setSpan(
                                            new TextAppearanceSpan(getActivity(), fontResourceId),
                                            startEndPos.first, startEndPos.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                        // falls through
                    default:
                        // Every other style, or an unknown one, starts on a new line.
                        if (!firstLevelChildTag.getStyle().equals("nb")) {
                            // line break
                            preparedText.append("\n");
                        }
                }

                // Blocks are appended in document order. Breaks placed in preparedText by the case
                // above therefore come before this block.
                preparedText.append(spannableStringBuilder);
            }
        } catch (XmlPullParserException e) {
            // Parse errors are only printed; rendering stops and whatever preparedText holds is
            // shown.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The link movement method is required for clickable spans in the rendered text to react
        // to taps.
        textViewLexiconEntry.setMovementMethod(LinkMovementMethod.getInstance());
        textViewLexiconEntry.setText(preparedText);

        // get the views
        ScrollView scrollView = view.findViewById(R.id.scrollviewLexiconEntry);
        Toolbar toolbar       = view.findViewById(R.id.toolbarLexiconEntry);

        // Ties the toolbar to the scroll position and then sizes it for edge-to-edge display.
        ScrollUtils.setScrollHandling(scrollView, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        // buttons
        ButtonHandler.initDialogBackButton(this, view.findViewById(R.id.buttonLexiconEntryBack));

        return view;
    }

    /**
     * Walks the buffer from span transition to span transition and returns the [start, end)
     * stretches that no span of any type touches. Example: "abcdef" with one span over 2..4 yields
     * (0,2) and (4,6); a buffer without spans yields one range over its full length, an empty one
     * yields none.
     */
    private ArrayList<Pair<Integer, Integer>> getStartEndPositions(SpannableStringBuilder spannableStringBuilder) {
        ArrayList<Pair<Integer, Integer>> nonSpannableRanges = new ArrayList<Pair<Integer, Integer>>();

        int start = 0;
        while (start < spannableStringBuilder.length()) {
            // Next offset where any span starts or ends, or the buffer length if none; this always
            // moves forward, so the loop ends.
            int end = spannableStringBuilder.nextSpanTransition(start, spannableStringBuilder.length(), Object.class);
            Object[] spans = spannableStringBuilder.getSpans(start, end, Object.class);
            int numberOfSpans = 0;
            for (int i = 0; i < spans.length; i++) {
                numberOfSpans = numberOfSpans + 1;
            }
            // numberOfSpans equals spans.length, so a stretch is kept only when no span overlaps
            // it.
            if (numberOfSpans == 0) {
                nonSpannableRanges.add(new Pair<Integer, Integer>(start, end));
            }
            start = end;
        }

        return nonSpannableRanges;
    }

    /**
     * Default entry point used by the rendering loop; it always renders styled text rather than
     * the plain outline.
     */
    private void renderTags(Tag currentTag, SpannableStringBuilder preparedText, int depth) {
        renderTags(currentTag, preparedText, depth, false);
    }

    /**
     * In styled mode each tag adds its own spannable text, followed depth-first by its children.
     * In plain mode it writes an outline of each tag's toString, one per line.
     */
    private void renderTags(Tag currentTag, SpannableStringBuilder preparedText, int depth, boolean renderPlainText) {
        if (!renderPlainText) {
            preparedText.append(currentTag.toSpannableString());

            // The children of a "note" tag are not rendered; only the note tag's own spannable
            // text is appended.
            if (currentTag.hasChildren() && !currentTag.getTagName().equals("note")) {
                for (Tag child : currentTag.getChildren()) {
                    renderTags(child, preparedText, depth + 1);
                }
            }
        } else {
            // indent tag relative to depth
            for (int i = 0; i < (depth * 4); i++) {
                // Each level adds four spaces, so a tag at depth 2 is indented by 8.
                preparedText.append(" ");
            }

            preparedText.append(currentTag.toString() + "\n");

            if (currentTag.hasChildren()) {
                for (Tag child : currentTag.getChildren()) {
                    renderTags(child, preparedText, depth + 1, renderPlainText);
                }
            }
        }
    }
}
