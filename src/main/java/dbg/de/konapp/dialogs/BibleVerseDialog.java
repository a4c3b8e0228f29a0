/*
 * Shows one Bible chapter, taken from XML verse strings in the database, as styled text; it can
 * scroll to a requested verse and lets the user pick one verse or a range with checkboxes that
 * line up with the text's superscript spans. onCreateView parses the XML into a tree of Tag
 * objects under a synthetic root, renders each top-level paragraph into its own
 * SpannableStringBuilder, styles it by its "style" attribute, and joins the paragraphs into the
 * TextView. Every mode button calls toggleCheckboxes, which opens or closes the animated checkbox
 * column. handleCheckboxClick keeps firstChecked and secondChecked and the label in mTextSaveVerse
 * up to date. shareVerses reads the range back from that label and sends it on according to
 * currentAddState, then clears the selection state.
 */
package dbg.de.konapp.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.CustomTypefaceSpan;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.ScrollUtils;
import dbg.de.konapp.utils.TalkBackSegmentedTextHelper;
import dbg.de.konapp.utils.UnitConverter;
import dbg.de.konapp.utils.bible.Tag;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BibleVerseDialog extends Fragment {

    /**
     * Base label for the selection line: book name, a space and the chapter number. Selections
     * append ",start" or ",start-end" to it, and cancel and share put it back.
     */
    private String mVersePlace;
    private OnSelectedVersesListener mListener;
    private LinearLayout mLayoutSaveVerse;
    private TextView mTextSaveVerse;
    /**
     * One entry for each checkbox placed in the open column, in text order of the spans. It is
     * cleared when the column closes.
     */
    private ArrayList<CheckBox> mCheckboxes;
    /**
     * Verse numbers as raw span text, so they may carry whitespace and are trimmed before parsing.
     * secondChecked is set only while firstChecked is set.
     */
    private String firstChecked;
    private String secondChecked;
    /**
     * Tells shareVerses what to do with the selection: 1 opens AddEntryDialog, 2 returns the range
     * to mListener or opens ShareDialog, and 0 does nothing.
     */
    private static final int STATE_ADD_NOTHING = 0;
    private static final int STATE_ADD_BOOKMARK = 1;
    private static final int STATE_ADD_ENTRY = 2;

    private int currentAddState = STATE_ADD_NOTHING;
    private LinearLayout mLayoutControls;
    private LinearLayout mLayoutControlsShare;
    private Button buttonBook;
    private ProfileManager mProfileManager;

    public interface OnSelectedVersesListener {
        /**
         * end is null when a single verse was picked.
         */
        void onSelectedVerses(String verseChapterUid, String start, @Nullable String end);
    }

    /**
     * TargetApi only quiets the lint check; the call that needs API 26 is still guarded by the SDK
     * check below.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mProfileManager = ProfileManager.getInstance(getActivity());
        View rootView = inflater.inflate(R.layout.dialog_bible_verse, container, false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Asks for dark navigation bar icons on API 26 and later.
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        mCheckboxes = new ArrayList<>();

        ImageButton backButton = rootView.findViewById(R.id.buttonBibleVerseBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
                // If some dialog is on top, only that dialog closes and this fragment stays.
                // Otherwise this fragment's back stack entry is popped.
                if (DialogUtils.dismissTopMostDialogAllowingStateLoss(getActivity())) return;

                fragmentManager.popBackStack();
            }
        });

        ImageView backgroundOverlay = rootView.findViewById(R.id.imageBackgroundOverlay);
        ImageView backgroundGroup = rootView.findViewById(R.id.imageBackgroundGroup);

        mProfileManager = ProfileManager.getInstance(getActivity());
        final Drawable drawable = mProfileManager.getOverlayDrawable();
        backgroundOverlay.setImageDrawable(drawable);
        EdgeToEdgeHelper.updateDialogElements(getActivity(), backgroundGroup, R.dimen.row_start_height_medium_small, null);

        // Arguments are required: they are read below without a null check and must hold
        // "verse_chapter_uid". "verse" is optional and only drives the initial scroll.
        Bundle args = getArguments();

        buttonBook = rootView.findViewById(R.id.btnBook);
        buttonBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               goBackToBibleFragment();
            }
        });

        final TextView textViewHeadline = rootView.findViewById(R.id.textBibleVerseHeadline);
        AccessibilityHelper.toHeadline(textViewHeadline);
        final TextView textViewVerse = rootView.findViewById(R.id.textViewVerse);
        FrameLayout layoutCheckBoxes = rootView.findViewById(R.id.layoutCheckboxes);
        LayoutTransition layoutTransition = new LayoutTransition();
        // Checkbox cells fade in as they are added, but DISAPPEARING is off, so removeAllViews on
        // close takes effect at once with no lingering animation.
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutCheckBoxes.setLayoutTransition(layoutTransition);
        final ImageButton buttonBookmark = rootView.findViewById(R.id.btnBookmark);
        ImageButton buttonEntry = rootView.findViewById(R.id.btnEntry);
        ImageButton buttonSearch = rootView.findViewById(R.id.btnSearch);
        mLayoutSaveVerse = rootView.findViewById(R.id.layoutSaveVerse);

        mLayoutControls = rootView.findViewById(R.id.layoutControls);
        mLayoutControlsShare = rootView.findViewById(R.id.layoutControlsShare);
        Button buttonOK = rootView.findViewById(R.id.btnOk);
        final ImageButton buttonAccept = rootView.findViewById(R.id.btnAccept);
        ImageButton buttonCancel = rootView.findViewById(R.id.btnCancel);
        mTextSaveVerse = rootView.findViewById(R.id.textSaveVerse);

        final ScrollView scrollView = rootView.findViewById(R.id.scrollViewBibleVerse);
        EdgeToEdgeHelper.updateBottomViewPadding(textViewVerse);
        Toolbar toolbar = rootView.findViewById(R.id.toolbarBibleVerse);
        ScrollUtils.setScrollHandling(scrollView, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                BibleSearchDialog bibleSearchDialog = new BibleSearchDialog();
                // The search dialog gets a forwarding listener only when this fragment has one.
                // Otherwise it is shown without one.
                if (mListener != null) {
                    bibleSearchDialog.setOnSelectedVersesListener(new BibleVersesDialog.OnSelectedVersesListener() {
                        @Override
                        public void onSelectedVerses(String verseChapterUid, String start, @Nullable String end) {
                            mListener.onSelectedVerses(verseChapterUid, start, end);
                        }
                    });
                }

                bibleSearchDialog.show(fragmentManager.beginTransaction(), BibleSearchDialog.TAG);
            }
        });

        String verseChapterUid = args.getString("verse_chapter_uid");
        String verseNr = args.getString("verse");
        // The third "_"-separated field of the uid is split on "." and its second part is the
        // chapter. For a uid of "a_b_BOOK.5", chapter[1] is "5".
        String[] chapter = verseChapterUid.split("_")[2].split("\\.");
        DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
        // With that uid, the label becomes "<book name> 5".
        mVersePlace = dbManager.getBibleBookNameByChapterUid(verseChapterUid) + " " + chapter[1];
        mTextSaveVerse.setText(mVersePlace);

        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK and accept both run the same share path.
                shareVerses(inflater, container, layoutCheckBoxes, textViewVerse, verseChapterUid);
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareVerses(inflater, container, layoutCheckBoxes, textViewVerse, verseChapterUid);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel clears the selection without sending anything. The cancel button sits in
                // the share controls, which are only visible while the column is open, so
                // toggleCheckboxes closes it here.
                mTextSaveVerse.setText(mVersePlace);
                currentAddState = STATE_ADD_NOTHING;
                firstChecked = null;
                secondChecked = null;
                ((MainActivity)getActivity()).hideKeyboard();
                toggleCheckboxes(inflater, container, layoutCheckBoxes, textViewVerse);
            }
        });

        buttonBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is set before toggling because the checkbox clicks and shareVerses read
                // it later.
                currentAddState = STATE_ADD_BOOKMARK;
                toggleCheckboxes(inflater, container, layoutCheckBoxes, textViewVerse);
            }
        });

        buttonEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentAddState = STATE_ADD_ENTRY;
                toggleCheckboxes(inflater, container, layoutCheckBoxes, textViewVerse);
            }
        });

        // When a caller has asked for verses, the column opens in entry mode right away so the
        // user can pick at once.
        if (mListener != null) {
            currentAddState = STATE_ADD_ENTRY;
            toggleCheckboxes(inflater, container, layoutCheckBoxes, textViewVerse);
        }
        textViewHeadline.setText(dbManager.getBibleBookNameByChapterUid(args.getString("verse_chapter_uid")));
        // The chapter's verse XML fragments are joined into one string and parsed as a single
        // document.
        ArrayList<String> result = dbManager.getBibleXmlVersesByChapterUid(args.getString("verse_chapter_uid"));

        StringBuilder xmlString = new StringBuilder();

        for(String verse : result) {
            xmlString.append(verse);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Synthetic root: each top-level element of the joined XML becomes one of its children and
        // is rendered as one paragraph.
        Tag element = new Tag(getActivity());
        element.setTagName("root");

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xmlString.toString()));

            int eventType = parser.getEventType();
            // parent is the element currently open. START_TAG adds a child and moves into it, and
            // END_TAG moves back up with getParent.
            Tag parent = element;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    Tag tag = new Tag(getActivity());
                    tag.setTagName(parser.getName());
                    // add attributes to tag
                    tag.setStyle(parser.getAttributeValue(null, "style"));

                    if (tag.getTagName().equals("ref")) {
                        // The reference target is "loc", or "sLoc" when there is no "loc".
                        tag.setRefLoc(parser.getAttributeValue(null, "loc"));
                        if (tag.getRefLoc() == null) {
                            tag.setRefLoc(parser.getAttributeValue(null, "sLoc"));
                        }
                    }

                    // Only char elements with style "w" get a lexicon link, taken from the "lemma"
                    // attribute.
                    if (tag.getTagName().equals("char") && tag.getStyle().equals("w")) {
                        tag.setLexiconLink(parser.getAttributeValue(null, "lemma"));
                    }

                    parent.addChild(tag);
                    parent = tag;
                } else if (eventType == XmlPullParser.TEXT) {
                    // Mixed content: text that comes after the element already has a child becomes
                    // a synthetic child with the parent's name and style, so it stays in order
                    // with the elements around it. Text before any child goes into the parent's
                    // own inner text.
                    if (parent.hasChildren()) {
                        Tag tag = new Tag(getActivity());
                        tag.setTagName(parent.getTagName());
                        String innerText = parser.getText();
                        tag.setInnerText(innerText);
                        tag.setStyle(parent.getStyle());
                        parent.addChild(tag);
                    } else {
                        parent.setInnerText(parser.getText());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // Climbing on END_TAG keeps the tree depth in step with the XML.
                    parent = parent.getParent();
                }

                eventType = parser.next();
            }

            // 28 dp in pixels, for example 56 px at density 2.0. qm1 uses half of it, and q2 and
            // q4 use all of it.
            float indentValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, getResources().getDisplayMetrics());

            // Line breaks meant to come before a paragraph go into builder. Breaks and spacing
            // after it go into spanBuilder, so they take on the paragraph's spans.
            for (Tag child : element.getChildren()) {
                SpannableStringBuilder spanBuilder = new SpannableStringBuilder();

                // Flattens the paragraph subtree into spanBuilder depth-first.
                renderTags(child, spanBuilder, 0);

                ArrayList<Pair<Integer, Integer>> positionList = new ArrayList<>();

                switch (child.getStyle()) {
                    // mr: styled with its own text appearance and raised as superscript. Because
                    // it is a SuperscriptSpan, the scroll and checkbox passes below also visit it.
                    case "mr":

                        spanBuilder.setSpan(new TextAppearanceSpan(getActivity(), R.style.Verse_TextAppearance_lut_mr), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new SuperscriptSpan(), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.append("\n");

                        break;

                    case "ms1":

                        Tag prevParagraph = child.prev();
                        Tag nextParagraph = child.next();
                        Log.d("ms1_text", child.getInnerText());

                        if (prevParagraph != null) {
                            Log.d("ms1_text", "has prev paragraph");
                            Log.d("ms1_text", "has style " + prevParagraph.getStyle());
                            // Two newlines go before the heading unless it directly follows an ms1
                            // or s1 heading or comes right before an mr line. In the mr case they
                            // are still added when the previous paragraph is nb. Example: previous
                            // "p" and next "mr" means the inner check fails and nothing is added;
                            // previous "p" and next "s1" takes the else branch and adds them.
                            if (prevParagraph.getStyle().equals("ms1") || prevParagraph.getStyle().equals("s1") || nextParagraph.getStyle().equals("mr")) {
                                if (prevParagraph.getStyle().equals("nb") && nextParagraph.getStyle().equals("mr")) {
                                    builder.append("\n\n");
                                }
                            } else {
                                builder.append("\n\n");
                            }
                        } else {
                            Log.d("ms1_text", "has no prev paragraph");
                        }
                        Typeface typefaceMain = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_regular), Typeface.NORMAL);
                        spanBuilder.setSpan(new CustomTypefaceSpan(typefaceMain), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimary)), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // After the heading, one newline if an mr line follows. Otherwise two
                        // newlines shrunk to 0.4 size make a small gap. The last paragraph gets
                        // nothing.
                        if (nextParagraph != null) {
                            if (nextParagraph.getStyle().equals("mr")) {
                                spanBuilder.append("\n");
                            } else {
                                SpannableString empty1 = new SpannableString("\n\n");
                                empty1.setSpan(new RelativeSizeSpan(0.4f), 0, empty1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanBuilder.append(empty1);
                            }
                        }

                        break;
                    case "s1":

                        Tag prevParagraph1 = child.prev();

                        // Before an s1 heading: after an mr line, a 0.2-size double break goes
                        // into builder; right after another heading nothing is added. Otherwise
                        // three newlines are put inside spanBuilder, so they get the heading's
                        // 1.1925 size too. The first paragraph gets nothing.
                        if (prevParagraph1 != null) {
                            if (prevParagraph1.getStyle().equals("ms1") || prevParagraph1.getStyle().equals("s1") || prevParagraph1.getStyle().equals("mr")) {
                                if (prevParagraph1.getStyle().equals("mr")) {
                                    SpannableString emptyM1 = new SpannableString("\n\n");
                                    emptyM1.setSpan(new RelativeSizeSpan(0.2f), 0, emptyM1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    builder.append(emptyM1);
                                }
                            } else {
                                spanBuilder.insert(0, "\n\n\n");
                            }
                        }
                        // The text is uppercased before the spans are set, so the spans cover the
                        // final text.
                        spanBuilder.replace(0, spanBuilder.length(), spanBuilder.toString().toUpperCase());
                        Typeface typefaceMain1 = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_bold), Typeface.NORMAL);
                        spanBuilder.setSpan(new CustomTypefaceSpan(typefaceMain1), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new RelativeSizeSpan(1.1925f), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorPrimary)), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        Tag nextParagraph1 = child.next();
                        // A newline follows the heading unless the next paragraph is r, or d with
                        // a book other than BOOK_LUT.
                        if (nextParagraph1 != null) {
                            if (nextParagraph1.getStyle().equals("r") || nextParagraph1.getStyle().equals("d")) {
                                if (mProfileManager.getBibleBook().equals(BibleFragment.BOOK_LUT) && nextParagraph1.getStyle().equals("d")) {
                                    spanBuilder.append("\n");
                                }
                            } else {
                                spanBuilder.append("\n");
                            }
                        }
                        break;
                    case "qm1":

                        // qm1 is indented by half of indentValue and starts on a new line.
                        spanBuilder.setSpan(new LeadingMarginSpan.Standard((int) indentValue / 2), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append("\n");
                        break;

                    case "q2":

                        // q2 is indented by the full indentValue.
                        spanBuilder.setSpan(new LeadingMarginSpan.Standard((int) indentValue), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append("\n");
                        break;

                    case "q3":

                        // q3 is set in italics over the whole paragraph and starts on a new line.
                        Typeface fontItalic1 = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_italic), Typeface.NORMAL);
                        spanBuilder.setSpan(new CustomTypefaceSpan(fontItalic1), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        positionList.clear();
                        positionList.addAll(getStartEndPositions(spanBuilder));
                        for (Pair<Integer, Integer> position : positionList) {
                            spanBuilder.setSpan(new CustomTypefaceSpan(fontItalic1), position.first, position.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        builder.append("\n");
                        break;

                    case "q4":

                        // q4 is italic and indented by the full indentValue.
                        Typeface fontItalic2 = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_italic), Typeface.NORMAL);
                        spanBuilder.setSpan(new CustomTypefaceSpan(fontItalic2), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new LeadingMarginSpan.Standard((int) indentValue), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append("\n");
                        break;

                    case "r":

                        // r gets its own appearance and italics. A 0.2-size newline at its end
                        // adds only a thin gap.
                        Typeface fontItalic3 = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_italic), Typeface.NORMAL);

                        spanBuilder.setSpan(new TextAppearanceSpan(getActivity(), R.style.Verse_TextAppearance_lut_r), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.setSpan(new CustomTypefaceSpan(fontItalic3), 0, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        SpannableString emptyR = new SpannableString("\n");
                        emptyR.setSpan(new RelativeSizeSpan(0.2f), 0, emptyR.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanBuilder.append(emptyR);
                        builder.append("\n");
                        break;

                    case "d" :

                        // Starting at 0, this pair covers the whole
                        // paragraph. With BOOK_BB the whole paragraph gets the bb style. Otherwise
                        // the list is swapped for the span-free ranges, and only those are
                        // uppercased and styled.
                        positionList.add(new Pair<>(0, spanBuilder.length()));
                        int style = R.style.Verse_TextAppearance_lut_d;
                        Typeface fontRegular = Typeface.create(ResourcesCompat.getFont(getActivity(), R.font.noto_sans_regular), Typeface.NORMAL);
                        if (mProfileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                            style = R.style.Verse_TextAppearance_bb_d;
                        } else {
                            positionList.clear();
                            positionList.addAll(getStartEndPositions(spanBuilder));
                            for (Pair<Integer, Integer> position : positionList) {
                                spanBuilder.replace(position.first, position.second, spanBuilder.toString().substring(position.first, position.second).toUpperCase());
                            }
                        }
                        // Each range in positionList gets the regular font and the chosen d
                        // appearance. Parts already covered by spans from renderTags are left out
                        // of the list unless the book is BOOK_BB.
                        for (Pair<Integer, Integer> position : positionList) {
                            spanBuilder.setSpan(new CustomTypefaceSpan(fontRegular), position.first, position.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanBuilder.setSpan(new TextAppearanceSpan(getActivity(), style), position.first, position.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        builder.append("\n");
                        // Only BOOK_BB adds a line break after a d paragraph.
                        if (mProfileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                            spanBuilder.append("\n");
                        }
                        break;

                    case "nb" :
                        // An nb paragraph that follows a d gets the same uppercasing and
                        // appearance as d, without the font span. It then falls through to
                        // default.
                        Tag prevTag = child.prev();
                        if (prevTag != null && prevTag.getStyle().equals("d")) {
                            positionList.add(new Pair<>(0, spanBuilder.length()));
                            int style_1 = R.style.Verse_TextAppearance_lut_d;
                            if (mProfileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                                style_1 = R.style.Verse_TextAppearance_bb_d;
                            } else {
                                positionList.clear();
                                positionList.addAll(getStartEndPositions(spanBuilder));
                                for (Pair<Integer, Integer> position : positionList) {
                                    spanBuilder.replace(position.first, position.second, spanBuilder.toString().substring(position.first, position.second).toUpperCase());
                                }
                            }
                            for (Pair<Integer, Integer> position : positionList) {
                                spanBuilder.setSpan(new TextAppearanceSpan(getActivity(), style_1), position.first, position.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                   // Reached by every other style and by nb through fall-through. Every paragraph
                   // except nb starts on a new line, so nb text joins the end of the previous
                   // paragraph.
                   default:

                        if (!child.getStyle().equals("nb")) {
                            builder.append("\n");
                        }
                }

                builder.append(spanBuilder);
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The movement method is set before setText. A TextView with a movement method keeps its
        // text as a Spannable, created by the default factory as a SpannableString, and the casts
        // to SpannableString below depend on that.
        textViewVerse.setMovementMethod(LinkMovementMethod.getInstance());
        textViewVerse.setText(builder);

        // The helper is attached to the text view and scroll view once the final text is set.
        final TalkBackSegmentedTextHelper talkBackHelper = new TalkBackSegmentedTextHelper(textViewVerse, scrollView);
        talkBackHelper.attach();

        if (verseNr != null) {
            Log.d(TAG, verseNr);
            getResources();
            UnitConverter unitConverter = new UnitConverter(getActivity());
            // 155 dp in pixels, added to the line top when scrolling.
            float scrollOffsetPx = unitConverter.dpToPx(155);

            // Layout is null until the text has been measured, so the scroll waits for a layout
            // pass. The listener removes itself once it has scrolled to the verse.
            textViewVerse.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    SpannableString spannableString = (SpannableString) textViewVerse.getText();
                    SuperscriptSpan[] spans = spannableString.getSpans(0, textViewVerse.getText().length(), SuperscriptSpan.class);
                    final Spanned s = (Spanned) textViewVerse.getText();
                    // The spans are sorted by start offset so the first match in text order wins.
                    Arrays.sort(spans, new Comparator<SuperscriptSpan>() {
                        @Override
                        public int compare(SuperscriptSpan superscriptSpan, SuperscriptSpan superscriptSpan1) {
                            int position = s.getSpanStart(superscriptSpan);
                            int position1 = s.getSpanStart(superscriptSpan1);
                            return position - position1;
                        }
                    });

                    for (SuperscriptSpan span : spans) {
                        int location = s.getSpanStart(span);
                        int end = s.getSpanEnd(span);
                        Layout layout = textViewVerse.getLayout();
                        // Layout may still be null. The listener then stays registered and tries
                        // again on the next layout pass.
                        if (layout != null) {
                            int line = layout.getLineForOffset(location);
                            int xCoord = (int) layout.getPrimaryHorizontal(location);
                            int yCoord = layout.getLineTop(line);
                            // Trimmed span text is compared with verseNr, so " 12 " matches "12".
                            // If no span matches, the listener stays and runs on every later
                            // layout.
                            if (verseNr.equals(s.subSequence(location, end).toString().trim())) {
                                // Scrolls to the matching line's top plus the 155 dp offset, then
                                // unregisters so later layouts do not scroll again.
                                scrollView.smoothScrollTo(0, (int) (yCoord + scrollOffsetPx));
                                textViewVerse.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                break;
                            }
                        }

                    }
                }
            });
        }

        return rootView;

    }

    /**
     * Closes the column, reads the range back from the label, sends it on according to
     * currentAddState, and always clears the state at the end.
     */
    private void shareVerses(LayoutInflater inflater, ViewGroup container, FrameLayout layoutCheckBoxes, TextView textViewVerse, String verseChapterUid) {
        // The column is open whenever the share buttons are visible, so this call closes it and
        // removes the checkboxes.
        toggleCheckboxes(inflater, container, layoutCheckBoxes, textViewVerse);
        // The label holds the ordered range. For "<place>,7-3" picked in click order 7 then 3, the
        // label reads "<place>,3-7", so firstChecked becomes "3" and secondChecked "7". A label
        // without a comma keeps the values set by the clicks.
        String[] saveText = mTextSaveVerse.getText().toString().split(",");
        if (saveText.length > 1) {
            String verseText = saveText[1];
            if (verseText.indexOf("-") > -1) {
                String[] verses = verseText.split("-");
                if (TextUtils.isDigitsOnly(verses[0].trim())) {
                    firstChecked = verses[0].trim();
                }
                if (TextUtils.isDigitsOnly(verses[1].trim())) {
                    secondChecked = verses[1].trim();
                }
            } else {
                if (TextUtils.isDigitsOnly(verseText.trim())) {
                    firstChecked = verseText.trim();
                }
            }
        }

        // With no verse picked, nothing is opened and only the reset below runs.
        if (firstChecked != null) {
            switch (currentAddState) {
                case STATE_ADD_BOOKMARK:
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Bookmark mode opens AddEntryDialog for this chapter's range, with "global"
                    // false. It is put on the back stack under "ADD_ENTRY_DIALOG".
                    AddEntryDialog addEntryDialog = new AddEntryDialog();
                    addEntryDialog.setOnSavedListener(new AddEntryDialog.OnSavedListener() {
                        @Override
                        public void onSaved(boolean result) {
                            ((MainActivity) getActivity()).onNewEntrySaved(result);
                        }
                    });
                    Bundle addEntryArgs = new Bundle();
                    addEntryArgs.putString("verse_chapter_uid", verseChapterUid);
                    addEntryArgs.putString("start_verse", firstChecked);

                    if (secondChecked != null) {
                        addEntryArgs.putString("end_verse", secondChecked);
                    }

                    addEntryArgs.putBoolean("global", false);
                    addEntryDialog.setArguments(addEntryArgs);
                    FragmentTransaction addEntryFragmentTransaction = fragmentManager.beginTransaction();
                    addEntryFragmentTransaction.addToBackStack("ADD_ENTRY_DIALOG");
                    addEntryDialog.show(addEntryFragmentTransaction, "ADD_ENTRY_DIALOG");
                    break;

                case STATE_ADD_ENTRY:
                    // When a caller has set a listener, the range goes back to it. The picker's
                    // DialogFragments, opened above the "ADD_ENTRY_DIALOG" or "CHAT_DIALOG"
                    // fragment, are dismissed (the group feed below it stays), and the back stack
                    // is popped down to "ADD_ENTRY_DIALOG". Flag 0 leaves that entry itself on the
                    // stack.
                    if (mListener != null) {
                        mListener.onSelectedVerses(verseChapterUid, firstChecked, secondChecked);
                        FragmentManager fm = MainActivity.getInstance().getSupportFragmentManager();
                        Fragment parentFragment = fm.findFragmentByTag("ADD_ENTRY_DIALOG");
                        if (parentFragment == null) {
                            parentFragment = fm.findFragmentByTag("CHAT_DIALOG");
                        }
                        if (parentFragment != null) {
                            boolean abovePicker = false;
                            for (Fragment f : fm.getFragments()) {
                                if (f instanceof DialogFragment && abovePicker) {
                                    ((DialogFragment) f).dismissAllowingStateLoss();
                                }
                                // The flag is updated after the check, so the parent itself is
                                // never dismissed, only DialogFragments added after it.
                                abovePicker = abovePicker || f == parentFragment;
                            }
                        }
                        fm.popBackStack("ADD_ENTRY_DIALOG", 0);
                    } else {
                        // With no listener, entry mode opens ShareDialog with the same range
                        // arguments. It is not added to the back stack.
                        FragmentManager fragmentManager1 = requireActivity().getSupportFragmentManager();

                        ShareDialog shareDialog = new ShareDialog();
                        shareDialog.setOnSavedListener(new AddEntryDialog.OnSavedListener() {
                        @Override
                        public void onSaved(boolean result) {
                            ((MainActivity) requireActivity()).onNewEntrySaved(result);
                            }
                        });

                        Bundle shareArgs = new Bundle();
                        shareArgs.putString("verse_chapter_uid", verseChapterUid);
                        shareArgs.putString("start_verse", firstChecked);
                        if (secondChecked != null) {
                           shareArgs.putString("end_verse", secondChecked);
                        }
                        shareDialog.setArguments(shareArgs);
                        shareDialog.show(fragmentManager1.beginTransaction(), "SHARE_DIALOG");
                    }
                    break;

                default: break;
            }
        }

        // The reset runs whether or not anything was sent, so the next opening starts with no
        // selection and the base label.
        mTextSaveVerse.setText(mVersePlace);
        currentAddState = STATE_ADD_NOTHING;
        firstChecked = null;
        secondChecked = null;
        ((MainActivity)getActivity()).hideKeyboard();
    }

    /**
     * Width 0 marks the column as closed. Opening swaps in the share controls and animates the
     * width from 0 to 50 dp over 500 ms, and only when the animation ends are the checkboxes
     * placed. Closing restores the controls, sets the width to 0 and drops all checkboxes.
     */
    private void toggleCheckboxes(final LayoutInflater inflater, final ViewGroup container, final FrameLayout layoutCheckBoxes, final TextView textViewVerse) {

        if (layoutCheckBoxes.getLayoutParams().width == 0) {
            mLayoutControls.setVisibility(View.GONE);
            mLayoutControlsShare.setVisibility(View.VISIBLE);
            buttonBook.setVisibility(View.GONE);
            mLayoutSaveVerse.setVisibility(View.VISIBLE);

            // 50 dp is both the column width and the checkbox size, for example 150 px at density
            // 3.0.
            float px = new UnitConverter(getActivity()).dpToPx(50);

            ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) px);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    if (valueAnimator.isPaused()) {
                        Log.d(TAG, "animation is paused");
                    }
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    // The layout params are changed in place, so requestLayout is needed for each
                    // new width to show.
                    layoutCheckBoxes.getLayoutParams().width = value;
                    layoutCheckBoxes.requestLayout();
                }
            });

            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Shifts the column right by a tenth of its width, 15 px for 150 px.
                    layoutCheckBoxes.setTranslationX(px / 10);

                    // get all superscript spans and their location
                    SpannableString spannableString = (SpannableString) textViewVerse.getText();
                    SuperscriptSpan[] spans = spannableString.getSpans(0, textViewVerse.getText().length(), SuperscriptSpan.class);
                    final Spanned s = (Spanned) textViewVerse.getText();
                    // The spans are sorted so checkboxes are added in text order. The spacing with
                    // prevYCoord and the start, between and end scan in handleCheckboxClick both
                    // depend on that order.
                    Arrays.sort(spans, new Comparator<SuperscriptSpan>() {
                        @Override
                        public int compare(SuperscriptSpan superscriptSpan, SuperscriptSpan superscriptSpan1) {
                            int position = s.getSpanStart(superscriptSpan);
                            int position1 = s.getSpanStart(superscriptSpan1);
                            return position - position1;
                        }
                    });

                    int prevYCoord = 0;
                    for (SuperscriptSpan span : spans) {
                        final int location = s.getSpanStart(span);
                        final int end = s.getSpanEnd(span);
                        Layout layout = textViewVerse.getLayout();
                        if (layout != null) {
                            int line = layout.getLineForOffset(location);
                            int xCoord = (int) layout.getPrimaryHorizontal(location);
                            int yCoord = layout.getLineTop(line);
                            // Inflated with the container only to resolve layout params; the
                            // params are replaced just below.
                            View checkBoxView = inflater.inflate(R.layout.cell_checkbox, container, false);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) px, (int) px);
                            // Each box is raised by px/8 from its line top, then pushed down to at
                            // least px/1.5 below the previous box. With px 150, a line top of 400
                            // gives 381; if the previous box is at 300, the minimum is 400, so it
                            // goes to 400. The first box is compared with 0, so it is never above
                            // 100.
                            yCoord = (int) (yCoord - px/8);

                            if (yCoord < (prevYCoord + px/1.5)) {
                                yCoord = (int) (prevYCoord + px/1.5);
                            }
                            layoutParams.setMargins(0, yCoord, 0, 0);
                            checkBoxView.setLayoutParams(layoutParams);
                            CheckBox checkBox = checkBoxView.findViewById(R.id.checkBox);

                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Raw span text, untrimmed; it is trimmed only when parsed.
                                    String verseClicked = s.subSequence(location, end).toString();
                                    handleCheckboxClick(verseClicked, (CheckBox) v);
                                }
                            });
                            checkBox.setButtonDrawable(R.drawable.checkbox);
                            mCheckboxes.add(checkBox);
                            layoutCheckBoxes.addView(checkBoxView);
                            prevYCoord = yCoord;
                        }

                    }

                }

            });

            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(500);

            valueAnimator.start();

        } else {
            mLayoutControls.setVisibility(View.VISIBLE);
            mLayoutControlsShare.setVisibility(View.GONE);
            buttonBook.setVisibility(View.VISIBLE);
            mLayoutSaveVerse.setVisibility(View.GONE);

            layoutCheckBoxes.getLayoutParams().width = 0;
            layoutCheckBoxes.removeAllViews();
            mCheckboxes.clear();
        }
    }

    /**
     * Keeps at most a two-verse selection. Checking a box fills the first slot, or else the second
     * slot, replacing any old value. Unchecking empties the matching slot, and the second value
     * moves up when the first is removed.
     */
    private void handleCheckboxClick(String verseClicked, CheckBox checkbox) {
        if (checkbox.isChecked()) {
            if (firstChecked == null) {
                firstChecked = verseClicked;
            } else {
                secondChecked = verseClicked;
            }
            ArrayList<CheckBox> checked = new ArrayList<>();
            for (CheckBox cb : mCheckboxes) {
                if (cb.isChecked()) {
                    checked.add(cb);
                }
            }
            // A third checked box starts a new selection. For example, with 3 and 7 checked,
            // checking 9 unchecks all three and sets firstChecked to "9", then checks 9 again.
            if (checked.size() > 2) {
                for (CheckBox cb : checked) {
                    cb.setChecked(false);
                }
                secondChecked = null;
                firstChecked = verseClicked;
                checkbox.setChecked(true);
            }

        } else {

            if (secondChecked != null && secondChecked.equals(verseClicked)) {
                secondChecked = null;
            }
            if (firstChecked.equals(verseClicked)) {
                if (secondChecked != null) {
                    firstChecked = secondChecked;
                    secondChecked = null;
                } else {
                    firstChecked = null;
                }
            }

        }
        // All drawables are reset first and then marked again for the current range.
        for (CheckBox cb : mCheckboxes) {
            cb.setButtonDrawable(R.drawable.checkbox);
        }
        if (secondChecked != null) {
            // Numbers are compared, not strings, so the range is ordered whatever the click order.
            // First "7" and second "3" give "3-7".
            String start = String.valueOf(Math.min(Integer.parseInt(firstChecked.trim()), Integer.parseInt(secondChecked.trim())));
            String end = String.valueOf(Math.max(Integer.parseInt(firstChecked.trim()), Integer.parseInt(secondChecked.trim())));
            mTextSaveVerse.setText(mVersePlace + "," + start + "-" + end);
            CheckBox firstBox = null;
            CheckBox secondBox = null;
            // In text order, the first checked box gets the start drawable, unchecked boxes after
            // it get "between", and the next checked box gets the end drawable. After that no
            // branch matches, so later boxes stay plain.
            for (CheckBox cb : mCheckboxes) {
                if (firstBox == null && cb.isChecked()) {
                    cb.setButtonDrawable(R.drawable.checkbox_start);
                    firstBox = cb;
                } else if (firstBox != null && !cb.isChecked() && secondBox == null) {
                    cb.setButtonDrawable(R.drawable.checkbox_between);
                } else if (secondBox == null && cb.isChecked()) {
                    cb.setButtonDrawable(R.drawable.checkbox_end);
                    secondBox = cb;
                }
            }
        } else if (firstChecked != null) {
            mTextSaveVerse.setText(mVersePlace + "," + firstChecked);
        } else {
            // With nothing selected, the label goes back to the place alone.
            mTextSaveVerse.setText(mVersePlace);
            checkbox.setButtonDrawable(R.drawable.checkbox);
        }
    }

    /**
     * Returns the ranges that no span touches at all, using span transitions as borders. For six
     * characters with one span on 2..4, the transitions give 0..2, 2..4 and 4..6. Spans that only
     * touch a range's edge are not returned for it, so the result is [0,2] and [4,6].
     */
    private ArrayList<Pair<Integer, Integer>> getStartEndPositions(SpannableStringBuilder spanBuilder) {
        ArrayList<Pair<Integer, Integer>> positions = new ArrayList<>();
        int i = 0;
        int end = 0;
        while (i < spanBuilder.length()) {
            end = spanBuilder.nextSpanTransition(i, spanBuilder.length(), Object.class);
            Object[] spans = spanBuilder.getSpans(i, end, Object.class);
            int spanCount = 0;
            for (int j = 0; j < spans.length; j++) {
                spanCount++;
            }
            if (spanCount == 0) {
                positions.add(new Pair<Integer, Integer>(i, end));
            }
            i = end;
        }
        return positions;
    }

    /**
     * Default rendering: styled spannable output, not the indented text dump.
     */
    private void renderTags(Tag tag, SpannableStringBuilder builder, int level) {
        renderTags(tag, builder, level, false);
    }


    /**
     * In spannable mode each tag adds its own spannable, then its children depth-first. In the
     * other mode each tag goes on its own line as its toString, indented four spaces per level.
     */
    private void renderTags(Tag tag, SpannableStringBuilder builder, int level, boolean renderAsXml) {
        if (!renderAsXml) {
            SpannableString tagString = tag.toSpannableString();
            builder.append(tagString);
            // Children of "note" tags are not rendered, so a note adds only its own spannable.
            if (tag.hasChildren() && !tag.getTagName().equals("note")) {
                for (Tag child : tag.getChildren()) {
                    renderTags(child, builder, level + 1);
                }
            }
        } else {
            for (int i = 0; i < level * 4; i++) {
                builder.append(" ");
            }
            builder.append(tag.toString() + "\n");
            if (tag.hasChildren()) {
                for (Tag child : tag.getChildren()) {
                    renderTags(child, builder, level + 1, renderAsXml);
                }
            }
        }
    }

    /**
     * For the fragment to open in entry mode at once, the listener must be set before onCreateView
     * runs. The search button reads it at click time.
     */
    public void setOnSelectedVersesListener(OnSelectedVersesListener listener) {
        mListener = listener;
    }

    /**
     * Opens the Bible view, then pops back to the first back stack entry inclusive, which empties
     * the whole stack.
     */
    private void goBackToBibleFragment() {
        // go back to bible fragment
        ((MainActivity)getActivity()).openBible();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private static String TAG = "BIBLE_VERSE_DIALOG";
}
