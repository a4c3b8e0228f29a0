/*
 * Exposes a TextView's text to TalkBack as virtual accessibility nodes through an
 * ExploreByTouchHelper subclass. attach installs the delegate and hover forwarding on the
 * TextView, then posts a rebuild so the layout exists; rebuildItems fills the shared item list
 * that hit testing, node population, actions and bounds all read by virtual id. Focusing an item,
 * through either the focus action or the focus event, scrolls the enclosing ScrollView.
 */
package dbg.de.konapp.utils;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Segments a TextView's text for TalkBack:
 *  1) Each paragraph (blank-line separated) is its own focusable item (TYPE_PARAGRAPH).
 *  2) Each ClickableSpan inside it is its own item (TYPE_LINK), described by the span text.
 *  3) If no paragraphs, falls back to small chunks.
 *  4) Focusing an item scrolls it to about 200dp below the top.
 *
 * IMPORTANT: Host (TextView) is NOT focusable; children are.
 */
public final class TalkBackSegmentedTextHelper {

    private final TextView textView;
    private final ScrollView scrollView;

    private final SegmentA11yHelper delegate;

    /**
     * Construction only builds the delegate; nothing changes on the TextView until attach is
     * called.
     */
    public TalkBackSegmentedTextHelper(TextView textView, ScrollView scrollView) {
        this.textView = textView;
        this.scrollView = scrollView;
        this.delegate = new SegmentA11yHelper(textView, scrollView);
    }

    public void attach() {
        // The host stays important for accessibility so its virtual children are exposed, while
        // onPopulateNodeForHost strips its own text and focusability.
        textView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        ViewCompat.setAccessibilityDelegate(textView, delegate);
        // Hover events from touch exploration go to the helper, whose return value tells the view
        // whether the event was consumed.
        textView.setOnHoverListener((v, e) -> delegate.dispatchHoverEvent(e));
        // Posting waits until the TextView has been laid out, since bounds and hit testing need
        // its Layout; items reflect the text at that moment, and later text changes need another
        // rebuild and invalidateRoot.
        textView.post(() -> { delegate.rebuildItems(); delegate.invalidateRoot(); });
    }

    private static final class SegmentA11yHelper extends ExploreByTouchHelper {

        // Adjust to taste (chars) - used only when paragraphs not present
        private static final int MIN_CHUNK_LEN = 120;
        private static final int MAX_CHUNK_LEN = 420;

        private static final int TYPE_PARAGRAPH = 1;
        private static final int TYPE_LINK = 2;

        // Scroll position: ~200dp below the top
        private static final float SCROLL_TOP_OFFSET_DP = 200f;

        private final TextView host;           // non-focusable host
        private final ScrollView scroll;
        /**
         * Filled by rebuildItems, sorted by start offset and numbered 1..n; every callback reaches
         * an item by that number through findById.
         */
        private final List<Item> items = new ArrayList<>();

        SegmentA11yHelper(TextView host, ScrollView scroll) {
            super(host);
            this.host = host;
            this.scroll = scroll;
        }

        @Override
        protected void onPopulateNodeForHost(AccessibilityNodeInfoCompat node) {
            // The base class fills the default host data first; the text and description are then
            // cleared so TalkBack doesn't read the whole text as one item.
            super.onPopulateNodeForHost(node);
            node.setClassName(ViewGroup.class.getName()); // avoid TextView semantics on host
            node.setText(null);
            node.setContentDescription(null);
            node.setFocusable(false);
            node.setScreenReaderFocusable(false);
            node.setClickable(false);
        }

        // ---------- Build items ----------
        void rebuildItems() {
            items.clear();

            CharSequence cs = host.getText();
            if (!(cs instanceof Spanned)) {
                // Plain-text fallback: split by paragraphs first, then by chunks if none were found
                buildParagraphItemsFromPlainText(cs);
                return;
            }
            Spanned sp = (Spanned) cs;

            // Paragraph items first (so they get lower IDs, but we sort later anyway)
            buildParagraphItemsFromSpanned(sp);

            // Link items
            ClickableSpan[] links = sp.getSpans(0, sp.length(), ClickableSpan.class);
            for (ClickableSpan s : links) {
                int start = sp.getSpanStart(s);
                int end = sp.getSpanEnd(s);
                // Spans that are detached (start -1) or empty are skipped.
                if (start >= 0 && end > start) {
                    items.add(Item.link(start, end, s));
                }
            }

            // Ties on start put paragraphs (type 1) before links (type 2), so a link that opens a
            // paragraph follows it in traversal order.
            Collections.sort(items, (a, b) ->
                    a.start != b.start ? a.start - b.start : a.type - b.type);

            // Ids begin at 1, clear of ExploreByTouchHelper's HOST_ID (-1) and INVALID_ID.
            for (int i = 0; i < items.size(); i++) items.get(i).virtualId = i + 1;
        }

        private void buildParagraphItemsFromPlainText(CharSequence cs) {
            // Null text yields no items at all.
            if (cs == null) return;
            List<Range> paragraphs = splitIntoParagraphRanges(cs.toString());
            if (paragraphs.isEmpty()) {
                // No paragraph breaks; chunk whole text
                paragraphs.addAll(splitIntoChunks(0, cs.length()));
            }
            for (Range r : paragraphs) items.add(Item.paragraph(r.start, r.end));
        }

        private void buildParagraphItemsFromSpanned(Spanned sp) {
            List<Range> paragraphs = splitIntoParagraphRanges(sp.toString());
            if (paragraphs.isEmpty()) {
                // No paragraph breaks; fallback to simple chunking so we always have something
                paragraphs = splitIntoChunks(0, sp.length());
            }
            for (Range r : paragraphs) items.add(Item.paragraph(r.start, r.end));
        }

        /** Split on double-newlines (or more), keeping single newlines inside paragraphs. */
        private List<Range> splitIntoParagraphRanges(String text) {
            List<Range> out = new ArrayList<>();
            int n = text.length();
            int i = 0;
            // Example "A\nB\n\nC": the scan stops at the first of the two newlines (index 3),
            // giving range 0..3 "A\nB" after trimming; whitespace is then skipped to index 5 and
            // the end of text closes range 5..6 "C". Text made only of whitespace yields no range.
            while (i < n) {
                // Skip leading blank lines/spaces
                while (i < n && Character.isWhitespace(text.charAt(i))) {
                    i++;
                }
                if (i >= n) break;

                int start = i;

                // Find end = next occurrence of "\n\n", or the end of the text
                while (i < n) {
                    if (i < n - 1 && text.charAt(i) == '\n' && text.charAt(i + 1) == '\n') break;
                    i++;
                }
                int end = i; // start of the blank-line separator
                // Trim trailing whitespace/newlines
                while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;

                if (end > start) out.add(new Range(start, end));

                // Move past blank lines (\n\n...)
                i++; // step over first \n
                // The loop at top will skip remaining whitespace.
            }
            return out;
        }

        /** Used when no paragraphs are found: splits into chunks, preferably at whitespace or punctuation. */
        private List<Range> splitIntoChunks(int start, int end) {
            List<Range> out = new ArrayList<>();
            int i = start;
            while (i < end) {
                // Example over 1000 chars: the window is 0..420, findBestCut picks a break between
                // 121 and 420, the chunk is trimmed of surrounding whitespace, and the next window
                // starts at the cut.
                int rangeEnd = Math.min(end, i + MAX_CHUNK_LEN);
                int cut = findBestCut(i, rangeEnd);
                int chunkStart = i, chunkEnd = cut;
                while (chunkStart < chunkEnd && Character.isWhitespace(charAtSafe(chunkStart))) chunkStart++;
                while (chunkEnd > chunkStart && Character.isWhitespace(charAtSafe(chunkEnd - 1))) chunkEnd--;
                // A window that trims to nothing advances by one character so the loop always
                // makes progress.
                if (chunkEnd > chunkStart) { out.add(new Range(chunkStart, chunkEnd)); i = cut; }
                else { i++; }
            }
            return out;
        }

        private int findBestCut(int start, int limit) {
            // When no more than MIN_CHUNK_LEN characters remain, min equals limit and the rest is
            // taken whole. Otherwise it scans back from limit and returns the index just after the
            // last whitespace or punctuation, so that character ends the chunk and no chunk is cut
            // shorter than MIN_CHUNK_LEN plus one.
            int min = Math.min(limit, start + MIN_CHUNK_LEN);
            if (min < limit) {
                for (int j = limit; j > min; j--) {
                    char c = charAtSafe(j - 1);
                    if (c == '\n' || Character.isWhitespace(c)) return j;
                    if (c == '.' || c == '!' || c == '?' || c == ',' || c == ';' || c == ':') return j;
                }
            }
            return limit;
        }

        private char charAtSafe(int idx) {
            // Reads the host's current text; null text or an out-of-range index acts as a space,
            // which the trimming loops treat as whitespace.
            CharSequence cs = host.getText();
            if (cs == null) return ' ';
            if (idx < 0 || idx >= cs.length()) return ' ';
            return cs.charAt(idx);
        }

        // ---------- Hit testing ----------
        @Override
        protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
            for (Item it : items) virtualViewIds.add(it.virtualId);
        }

        @Override
        protected int getVirtualViewAt(float x, float y) {
            Layout layout = host.getLayout();
            if (layout == null || items.isEmpty()) return INVALID_ID;

            int padLeft = host.getTotalPaddingLeft();
            int padTop  = host.getTotalPaddingTop();
            // Touch coordinates are shifted into Layout space by removing the total padding;
            // points above or below the text give no item.
            int x2 = Math.round(x) - padLeft;
            int y2 = Math.round(y) - padTop;
            if (y2 < 0 || y2 > layout.getHeight()) return INVALID_ID;

            int line = layout.getLineForVertical(y2);
            if (line < 0) return INVALID_ID;
            // off is the character offset nearest x on that line, matched against each item's
            // half-open start..end range.
            int off = layout.getOffsetForHorizontal(line, x2);

            // A link found later replaces a paragraph hit, a paragraph never replaces a link, and
            // between two items of the same type the shorter wins, with the first found kept on
            // equal length.
            Item hit = null;
            for (Item it : items) {
                if (off >= it.start && off < it.end) {
                    if (hit == null) hit = it;
                    else {
                        // Prefer link over paragraph; choose smaller range for ties
                        if (hit.type == TYPE_LINK || it.type != TYPE_LINK) {
                            if (hit.type == it.type && (it.end - it.start) < (hit.end - hit.start)) {
                                hit = it;
                            }
                            // else keep current hit
                        } else {
                            hit = it;
                        }
                    }
                }
            }
            return hit != null ? hit.virtualId : INVALID_ID;
        }

        // ---------- Populate nodes ----------
        @Override
        protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
            Item it = findById(virtualViewId);
            if (it == null) return;

            // Node text is the item's slice of the current host text, so start and end must still
            // lie within it.
            CharSequence text = host.getText() != null ? host.getText().subSequence(it.start, it.end) : "";
            node.setClassName(TextView.class.getName());
            node.setFocusable(true);

            // Links are announced through their content description with a click action and a
            // "Link" role; paragraphs carry plain text.
            if (it.type == TYPE_LINK) {
                node.setContentDescription(text);
                node.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                node.setClickable(true);
                node.setRoleDescription("Link");
            } else {
                node.setText(text);
            }

            Rect bounds = computeItemBounds(it);
            if (bounds != null) node.setBoundsInParent(bounds);
        }

        @Override
        protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
            Item it = findById(virtualViewId);
            if (it == null) return false;

            // Both accessibility focus and show-on-screen scroll the item into place and report
            // the action handled.
            if (action == AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS
                    || action == AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_SHOW_ON_SCREEN.getId()) {
                // Focusing should scroll so the item is ~200dp from top
                scrollToItem(it);
                return true;
            }
            if (action == AccessibilityNodeInfoCompat.ACTION_CLICK && it.type == TYPE_LINK) {
                // Click is honoured only for links and is forwarded to the span with the host as
                // the widget.
                it.clickableSpan.onClick(host);
                return true;
            }
            return false;
        }

        @Override
        protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
            // The base helper takes accessibility focus itself and does not pass the action to
            // onPerformActionForVirtualView; the focus event it sends is where the item scrolls.
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                Item it = findById(virtualViewId);
                if (it != null) scrollToItem(it);
            }
        }

        private void scrollToItem(Item it) {
            Layout layout = host.getLayout();
            if (layout == null) return;

            // Example: the item's first line top at 1500 px, host top 40 px and 200 dp being 400
            // px on a 2x screen gives 1500 + 40 - 400 = 1140; results below 0 are clamped to the
            // top.
            int line = layout.getLineForOffset(it.start);
            int top = layout.getLineTop(line);

            int offsetPx = Math.round(new UnitConverter(host.getContext()).dpToPx(SCROLL_TOP_OFFSET_DP));
            int y = top + host.getTop() - offsetPx; // inside ScrollView content coords
            if (y < 0) y = 0;

            final int fy = y;
            // Posting defers the smooth scroll to a later pass of the UI thread, after the current
            // accessibility callback returns.
            scroll.post(() -> scroll.smoothScrollTo(0, fy));
        }

        private Rect computeItemBounds(Item it) {
            Layout layout = host.getLayout();
            if (layout == null) return null;

            int padLeft = host.getTotalPaddingLeft();
            int padTop  = host.getTotalPaddingTop();

            int startLine = layout.getLineForOffset(it.start);
            // it.end is exclusive, so the last character sits at end - 1.
            int endLine   = layout.getLineForOffset(it.end - 1);

            if (it.type == TYPE_PARAGRAPH) {
                // Full-width block spanning the lines
                return new Rect(0, padTop + layout.getLineTop(startLine),
                        host.getWidth(), padTop + layout.getLineBottom(endLine));
            }

            Rect bounds = null;
            for (int line = startLine; line <= endLine; line++) {
                // Each line is clipped to the item's range and to the line's visible end, so
                // trailing whitespace adds no width; lines with nothing left are skipped.
                int lineStart = Math.max(it.start, layout.getLineStart(line));
                int lineEnd   = Math.min(it.end,   layout.getLineVisibleEnd(line));
                if (lineEnd <= lineStart) continue;

                float left  = layout.getPrimaryHorizontal(lineStart);
                float right = layout.getPrimaryHorizontal(lineEnd);

                // Min and max of the two x positions keep left below right for right-to-left text;
                // floor and ceil round outward so the rect covers the glyphs.
                Rect r = new Rect(
                        padLeft + (int) Math.floor(Math.min(left, right)),
                        padTop  + layout.getLineTop(line),
                        padLeft + (int) Math.ceil (Math.max(left, right)),
                        padTop  + layout.getLineBottom(line));
                if (bounds == null) bounds = r; else bounds.union(r);
            }
            // Null when no line contributed, the same result as when there is no layout.
            return bounds;
        }

        private Item findById(int id) {
            for (Item it : items) if (it.virtualId == id) return it;
            return null;
        }

        // ---------- Types ----------
        private static final class Item {
            /**
             * type is TYPE_PARAGRAPH or TYPE_LINK; start and end are host-text offsets with end
             * exclusive.
             */
            final int type;
            final int start, end;
            final ClickableSpan clickableSpan; // null for paragraphs
            /**
             * Assigned after sorting in rebuildItems; zero until then.
             */
            int virtualId;

            private Item(int type, int s, int e, ClickableSpan span) {
                this.type = type; this.start = s; this.end = e; this.clickableSpan = span;
            }
            static Item paragraph(int s, int e) { return new Item(TYPE_PARAGRAPH, s, e, null); }
            static Item link(int s, int e, ClickableSpan span) { return new Item(TYPE_LINK, s, e, span); }
        }

        private static final class Range {
            final int start, end;
            Range(int s, int e) { this.start = s; this.end = e; }
        }
    }
}
