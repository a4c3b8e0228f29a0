/*
 * Turns a tree of parsed verse markup nodes into styled, clickable Android text. The tree is built
 * with addChild, the setters and setInnerText. toSpannableString then renders one node, choosing
 * spans from its tag name and style. Some cases read the parent or the siblings through getParent,
 * prev and next. Click handlers open dialogs through the held activity's fragment manager: notes
 * go to NoteDialog as a serialized Tag, words to LexiconEntrySmallDialog and verse references to
 * BibleVersesDialog.
 */
package dbg.de.konapp.utils.bible;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.color.MaterialColors;

import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.R;
import dbg.de.konapp.dialogs.BibleVersesDialog;
import dbg.de.konapp.dialogs.LexiconEntrySmallDialog;
import dbg.de.konapp.dialogs.NoteDialog;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.utils.CustomTypefaceSpan;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of the parsed verse markup tree. tagName and style decide how toSpannableString draws
 * innerText, and parent and children link the tree. It is Serializable so a note node can be put
 * into a Bundle for NoteDialog; its activity is not serialized with it.
 */
public class Tag implements Serializable {
    String tagName; //name of the tag
    String style; //style of the tag if it is "note" or "char"
    String refLoc; //reference to a location in a book
    String lexiconLink; //location link in lexicon
    ArrayList<Tag> children = new ArrayList<>();
    Tag parent;
    String innerText;

    /**
     * Transient, so a Tag read back from a serialized Bundle carries a null activity.
     */
    transient FragmentActivity context;

    public Tag(FragmentActivity context) {
        this.context = context;
    }

    public void setTagName(String tagName) { this.tagName = tagName; }

    public String getTagName() {
        return tagName;
    }

    public void setStyle(String style) { this.style = style; }

    public String getStyle() {
        return style;
    }

    public boolean hasStyle() { return style != null; }

    public void setRefLoc(String refLoc) {
        this.refLoc = refLoc;
    }

    public String getRefLoc() {
        return refLoc;
    }

    public void setLexiconLink(String lexiconLink) {
        this.lexiconLink = lexiconLink;
    }

    public String getLexiconLink() {
        return lexiconLink;
    }

    /**
     * The back link is set before the child joins the list, so parent and children stay in step;
     * prev and next depend on the node being in its parent's children list.
     */
    public void addChild(Tag child) {
        // sets parent
        child.setParent(this);
        this.children.add(child);
    }

    public void setParent(Tag parent) {
        this.parent = parent;
    }

    public Tag getParent() {
        return this.parent;
    }

    public Boolean hasParent() {
        return this.parent != null;
    }

    /**
     * Styles only this node's innerText and never visits its children. A missing innerText yields
     * an empty string, except for "note", whose display is an icon rather than its text.
     */
    public SpannableString toSpannableString() {
        if (this.innerText == null && !this.tagName.equals("note")) {
            return new SpannableString("");
        }
        // Fetched up front but only the "k" style reads it, to pick its look from the selected
        // Bible book setting.
        ProfileManager profileManager = ProfileManager.getInstance(this.context);
        SpannableString spannableString = null;

        // This is the default string that spans are added to; the vp, qs, nd and note cases build
        // their own string instead.
        if (this.innerText != null) {
            spannableString = new SpannableString(this.innerText);
        }
        // A tag name or char style that matches no case below returns innerText with no spans.
        switch(this.tagName) {
            case "char":
                switch (getStyle()) {
                    case "vp":
                        Typeface font = Typeface.create(ResourcesCompat.getFont(this.context,R.font.noto_sans_regular ), Typeface.NORMAL);
                        // The space is appended before styling, so it is also raised and shrunk;
                        // superscript at 60% size in the regular Noto font.
                        spannableString = new SpannableString(this.innerText + " ");
                        spannableString.setSpan(new CustomTypefaceSpan(font), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new SuperscriptSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "qs":
                        // The text is upper-cased before the appearance span is applied, so the
                        // span covers the upper-cased string.
                        spannableString = new SpannableString(this.innerText.toUpperCase());
                        spannableString.setSpan(new TextAppearanceSpan(this.context, R.style.Verse_TextAppearance_lut_qs), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "xk":
                        spannableString.setSpan(new TextAppearanceSpan(this.context, R.style.Verse_TextAppearance_lut_xk ), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "em":
                        // Outside a note, em is drawn bold; inside a note it takes the same
                        // appearance as xk.
                        if (!getParent().getTagName().equals("note")) {
                            Typeface em_font = Typeface.create(ResourcesCompat.getFont(this.context,R.font.noto_sans_bold ), Typeface.NORMAL);
                            spannableString.setSpan(new CustomTypefaceSpan(em_font), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableString.setSpan(new TextAppearanceSpan(this.context, R.style.Verse_TextAppearance_lut_xk ), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        break;

                    case "cp":
                        // Bold font, primary colour and 110% size together mark this text.
                        Typeface cp_font = Typeface.create(ResourcesCompat.getFont(this.context,R.font.noto_sans_bold ), Typeface.NORMAL);
                        spannableString.setSpan(new CustomTypefaceSpan(cp_font), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.colorPrimary)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new RelativeSizeSpan(1.1f), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "nd":
                        // innerText itself is upper-cased, so the change stays on the node and
                        // carries into the recursive call. Example: a char/nd child of a char/qs
                        // parent adopts "qs", re-enters toSpannableString and lands in the qs case
                        // with the upper-cased text. The recursion stops there because the style
                        // is no longer "nd". If the parent is not a char tag, or is itself nd, the
                        // upper-cased text is returned without spans.
                        this.innerText = this.innerText.toUpperCase();
                        // check if parent has the same tag name and another style
                        if (getParent().getTagName().equals(this.tagName) && !"nd".equals(getParent().getStyle())) {
                            // set style before calling recursive function
                            setStyle(getParent().style);
                            // Calling recursive this function again
                            return this.toSpannableString();
                        } else {
                            spannableString = new SpannableString(this.innerText);
                        }
                        break;

                    case "xo":
                        Typeface xo_font = Typeface.create(ResourcesCompat.getFont(this.context,R.font.noto_sans_bold ), Typeface.NORMAL);
                        spannableString.setSpan(new CustomTypefaceSpan(xo_font), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "it":
                        // An "it" node inside a "k" node gets the note click here, since the k
                        // node's own span covers only the k node's innerText. The search starts
                        // from this it node's siblings and can fall back to the k parent's
                        // siblings.
                        if (this.hasParent() && "k".equals(this.getParent().getStyle())) {
                            // the clickableSpan from kapitel tag must be apply here for text
                            ClickableSpan cs_for_kapital1 = this.getClickableSpanForNote(this);
                            spannableString.setSpan(cs_for_kapital1, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        spannableString.setSpan(new TextAppearanceSpan(this.context, R.style.Verse_TextAppearance_bb_it), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "k":
                        // The BB book colours the text with the theme's colorOnTertiary, falling
                        // back to black; every other book uses italics.
                        if (profileManager.getBibleBook().equals(BibleFragment.BOOK_BB)) {
                            spannableString.setSpan(new ForegroundColorSpan(MaterialColors.getColor(this.context, R.attr.colorOnTertiary, Color.BLACK)),0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // Either way, tapping the text opens the note that getClickableSpanForNote
                        // finds near this node.
                        ClickableSpan cs_for_kapital = this.getClickableSpanForNote(this);
                        spannableString.setSpan(cs_for_kapital, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;

                    case "w":
                        // Opens the lexicon entry named by lexiconLink. updateDrawState does not
                        // call super, so ClickableSpan's default link colour and underline are
                        // skipped and the ForegroundColorSpan below sets the colour.
                        ClickableSpan cs_for_word = new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fragmentManager = Tag.this.context.getSupportFragmentManager();
                                LexiconEntrySmallDialog lexiconEntrySmallDialog = new LexiconEntrySmallDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("link", Tag.this.lexiconLink);
                                lexiconEntrySmallDialog.setArguments(bundle);
                                lexiconEntrySmallDialog.show(fragmentManager.beginTransaction(), null);
                            }

                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                ds.setUnderlineText(false);
                            }
                        };
                        spannableString.setSpan(cs_for_word,0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // color name
                        spannableString.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.colorWLink)),0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                }
                break;

            case "note":
                // A note node may have no innerText, so spannableString can be null at this point;
                // every branch below builds its own string rather than using it.
                ClickableSpan noteSpan = new ClickableSpan() {
                    private final Tag self = Tag.this;
                    @Override
                    public void onClick(@NonNull View widget) {
                        FragmentManager fragmentManager = Tag.this.context.getSupportFragmentManager();
                        NoteDialog noteDialog = new NoteDialog();
                        Bundle args = new Bundle();
                        // Because parent and children are not transient, serializing this node
                        // also takes the whole linked tree into the Bundle.
                        args.putSerializable("tag", self);
                        noteDialog.setArguments(args);
                        noteDialog.show(fragmentManager.beginTransaction(), null);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        // Unlike the word and ref spans, this one calls super, so the paint takes
                        // the link colour; only the underline is then turned off.
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };

                switch (getStyle()) {
                    case "x":
                        SpannableStringBuilder sB = new SpannableStringBuilder();
                        // The "[note]" text is covered by an ImageSpan, so the arrow icon shows in
                        // place of those six characters. The trailing space is appended
                        // afterwards, and noteSpan then covers both, making the icon and the space
                        // clickable.
                        sB.append("[note]", new ImageSpan(this.context, R.drawable.ic_arrow_up_right,DynamicDrawableSpan.ALIGN_BASELINE), 0);
                        sB.append(" ");

                        spannableString = SpannableString.valueOf(sB);
                        spannableString.setSpan(noteSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    // Other note styles render as empty text; such a note can still open when
                    // getClickableSpanForNote finds it next to a k or it span.
                    default:
                        spannableString = new SpannableString("");
                    break;
                }
                break;

            case "ref":
                ClickableSpan cs_for_ref = new ClickableSpan() {

                    private final Tag self = Tag.this;
                    @Override
                    public void onClick(@NonNull View widget) {
                        FragmentManager fragmentManager = Tag.this.context.getSupportFragmentManager();
                        BibleVersesDialog bibleVersesDialog = new  BibleVersesDialog();
                        Bundle bundle = new Bundle();
                        // refLoc is dot-separated, and the chapter uid is looked up from the whole
                        // code.
                        bundle.putString("verse_chapter_uid", DatabaseManager.getInstance(Tag.this.context).getChapterUidByVerseCode(self.getRefLoc()));
                        // Example: "BOOK.3.16" splits into three parts, so verse "16" is passed as
                        // well. "BOOK.3" has two parts and opens the chapter alone.
                        String[] v_code = self.getRefLoc().split("\\.");
                        // if this is a link to a single verse
                        if (v_code.length == 3)
                            bundle.putString("verse", v_code[2].trim());
                        bibleVersesDialog.setArguments(bundle);
                        bibleVersesDialog.show(fragmentManager.beginTransaction(), BibleVersesDialog.TAG);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                };
                spannableString.setSpan(cs_for_ref,0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // DottedUnderlineSpan takes over drawing of the reference text and adds the dotted
                // line, while the ClickableSpan still handles taps on the same range.
                spannableString.setSpan(new DottedUnderlineSpan(this.context.getResources().getColor(R.color.colorPrimary), this.innerText, this.context), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
        }
        return spannableString;
    }

    public void setInnerText(String innerText) {
        // "\\n" is a backslash followed by n, not a newline character. Runs of two or more spaces
        // are deleted outright, not collapsed, so "a  b" becomes "ab"; single spaces stay.
        this.innerText = innerText
                .replace("\\n", "")
                .replaceAll(" {2,}", "");
    }

    public Tag prev() {
        // Needs a parent. indexOf uses equals, which Tag does not override, so it finds this exact
        // node; the first child gets null.
        ArrayList<Tag> children = this.getParent().getChildren();
        int index_of_prev = children.indexOf(this);
        if (index_of_prev > 0) {
            return children.get((index_of_prev - 1));
        }
        return null;
    }

    public Tag next() {
        // The last child gets null; a lone child at index 0 fails 0 < 0 and also gets null.
        ArrayList<Tag> children = this.getParent().getChildren();
        int index_of_next = children.indexOf(this);
        if (index_of_next < children.size() - 1) {
            return children.get((index_of_next + 1));
        }
        return null;
    }

    public String getInnerText() {
        return this.innerText;
    }

    public boolean hasChildren() {
        return this.children.size() > 0;
    }

    public ArrayList<Tag> getChildren() {
        return this.children;
    }

    @Override
    public String toString() {
        // A debug form such as [char style="vp" innerText="3"], with "null" printed for unset
        // fields.
        return "[" + getTagName() + " style=\"" + this.getStyle() + "\" innerText=\"" + this.getInnerText() + "\"]";
    }

    /**
     * @return ClickableSpan with NoteDialog link
     * First check if the next tag is a "note"
     * second if the tag after the next one is a "note"
     * third if parent has style "k" and the tag after the parent's next tag exists
     */
    private ClickableSpan getClickableSpanForNote(Tag tag) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The search below runs on each click, not when the span is made, so it sees the
                // tree as it is at that moment. When no branch matches, NoteDialog opens with an
                // empty Bundle.
                FragmentManager fragmentManager = Tag.this.context.getSupportFragmentManager();
                NoteDialog noteDialog = new NoteDialog();
                Bundle bundle = new Bundle();
                if (tag.next() != null && tag.next().getTagName().equals("note")) {
                    bundle.putSerializable("tag", tag.next());
                } else if (tag.next() != null && !tag.next().getTagName().equals("note") && tag.next().next() != null && tag.next().next().getTagName().equals("note")) {
                    bundle.putSerializable("tag", tag.next().next());
                } else if (tag.getParent() != null && "k".equals(tag.getParent().getStyle()) && tag.getParent() != null && tag.getParent().next() != null && tag.getParent().next().next() != null) {
                    bundle.putSerializable("tag", tag.getParent().next().next());
                }
                noteDialog.setArguments(bundle);
                noteDialog.show(fragmentManager.beginTransaction(), null);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * Replaces normal drawing of its range: it draws the text unchanged and adds a dashed line
     * under it in the span's own colour.
     */
    private static class DottedUnderlineSpan extends ReplacementSpan {
        private Paint p;
        private String mSpan;
        private float mSpanLength;

        private float mOffsetY;
        private int mWidth;

        private float mStrokeWidth; //  width of Dotted Line
        private float mDashLength;

        private boolean mLengthIsCached = false;

        public DottedUnderlineSpan(int color, String span, Context context) {
            // At a density of 2.0, oneDp is 2px. That gives a 2px mStrokeWidth, halved to a 1px
            // paint width, with 3px dashes and 3px gaps, and the line sits 7px below the baseline.
            float oneDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

            mStrokeWidth = oneDp * 2;
            mDashLength = oneDp * 1.5f;
            mOffsetY = oneDp * 3.5f;

            p = new Paint();
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            // The interval array alternates on and off lengths, so dash and gap are equal.
            p.setPathEffect(new DashPathEffect(new float[]{mDashLength, mDashLength}, 0));
            p.setStrokeWidth(mStrokeWidth / 2);
            mSpan = span;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            // The width is that of the plain text, and fm is left unchanged, so line height comes
            // from the surrounding text.
            mWidth = (int) paint.measureText(text, start, end);
            return mWidth;
        }

        @Override public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            float baseline = y; // the underline is drawn mOffsetY below it
            // A ReplacementSpan draws nothing by default, so the text must be drawn here with the
            // incoming paint at the given baseline.
            canvas.drawText(text, start, end, x, baseline, paint);
            if (!mLengthIsCached) {
                // The line length comes from measuring the whole mSpan string with the drawing
                // paint, not the start..end range being drawn.
                mSpanLength = paint.measureText(mSpan);
            }

            // A new Path is built on each draw, running horizontally from x at a fixed offset
            // below the baseline.
            Path path = new Path();
            path.moveTo(x, (baseline + mOffsetY));
            path.lineTo(x + mSpanLength, (baseline + mOffsetY));

            canvas.drawPath(path, p);
        }
    }
}
