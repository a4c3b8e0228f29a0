/*
 * RecyclerView adapter that turns a list of FeedEntry objects into rows for the feed, learning
 * content, filter and Bible screens, choosing a layout and view holder from each entry's type.
 * onCreateViewHolder inflates one layout per type, and onBindViewHolder fills that layout and
 * wires click handlers, which mostly open dialogs through the activity's support fragment manager
 * or call one of the registered listener interfaces. Bible book rows keep their expanded chapter
 * cells in bibleBookVerseViews, keyed by adapter position, so the cells survive rebinding; that
 * store is set back to null whenever the Bible edition or testament changes. The testament toggle
 * saves the choice in ProfileManager, animates a highlight and then notifies
 * OnChangedBibleSettingsListener. Several handlers cast the activity to MainActivity, so that is
 * the host they expect.
 */
package dbg.de.konapp.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import dbg.de.konapp.ActivateActivity;
import dbg.de.konapp.BibleFragment;
import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.dialogs.AddAnswerDialog;
import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.dialogs.BibleChooseDialog;
import dbg.de.konapp.dialogs.BibleLexiconDialog;
import dbg.de.konapp.dialogs.BibleLexiconEntryDialog;
import dbg.de.konapp.dialogs.BibleSearchDialog;
import dbg.de.konapp.dialogs.BibleVersesDialog;
import dbg.de.konapp.dialogs.EditFilterDialog;
import dbg.de.konapp.dialogs.InfoContentDialog;
import dbg.de.konapp.dialogs.LearningContentDialog;
import dbg.de.konapp.dialogs.SurveyDialog;
import dbg.de.konapp.dialogs.TaskAnswerFeedDialog;
import dbg.de.konapp.dialogs.VideoDialog;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.BibleBookEntry;
import dbg.de.konapp.models.BibleBookmarkEntry;
import dbg.de.konapp.models.BibleLexiconEntry;
import dbg.de.konapp.models.BibleVerse;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.Filter;
import dbg.de.konapp.models.FilterEntry;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.models.MediaFeedEntry;
import dbg.de.konapp.models.SearchResultEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.models.SurveyEntry;
import dbg.de.konapp.models.TaskEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.Colors;
import dbg.de.konapp.utils.CustomTypefaceSpan;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.FeedEntryViewHolderHelper;
import dbg.de.konapp.utils.UnitConverter;

import java.util.ArrayList;

/**
 * Extends AbstractTopInsetAdapter, whose topInset value is used in the start rows to size header
 * images and pad headlines, so their content begins below the top inset.
 */
public class FeedAdapter extends AbstractTopInsetAdapter {

    /**
     * Screen width in pixels, read once in the constructor; media rows scale image heights to it,
     * and it is not updated afterwards.
     */
    private int mDisplayWidth;
    /**
     * The caller's list, held by reference rather than copied; getItemViewType, onBindViewHolder
     * and getItemCount all index into it by adapter position.
     */
    private ArrayList<FeedEntry> entries;
    /**
     * Used for inflating, resources, the support fragment manager and starting activities; several
     * click handlers also cast it to MainActivity.
     */
    private FragmentActivity mContext;
    /**
     * Shared binding steps for feed rows (dividers, headlines, body, badges, links, documents,
     * more button), built with a reference back to this adapter.
     */
    private FeedEntryViewHolderHelper helper;

    // listeners
    private OnDialogActionListener onDialogActionListener;
    /**
     * Only stored and returned by its getter; nothing in this adapter calls it.
     */
    private OnHandleActivityTransition onHandleActivityTransition;
    /**
     * Fired after a new Bible edition is chosen and after a testament toggle animation ends, so
     * the host can reload its Bible content.
     */
    private OnChangedBibleSettingsListener onChangedBibleSettingsListener;
    /**
     * Receives the query from the search and lexicon start rows, whether it comes from the search
     * button or from the keyboard action.
     */
    private OnSearchListener onSearchListener;
    /**
     * Receives verse selections forwarded from BibleVersesDialog or BibleSearchDialog instances
     * opened by this adapter; when it is null those dialogs get no forwarding listener.
     */
    private OnSelectedVersesListener onSelectedVersesListener;

    /**
     * Expanded chapter cells of Bible book rows as (adapter position, cell view) pairs. Null means
     * nothing is cached; the helper methods recreate the list lazily, and choosing an edition or
     * toggling the testament resets it to null, which collapses every book row on its next bind.
     */
    private ArrayList<Pair<Integer, View>> bibleBookVerseViews;

    /**
     * Values passed as toggleType to getToggleOnClickListener: 0 selects the AT side of the
     * testament toggle, 1 the NT side.
     */
    private static final int TOGGLE_AT = 0;
    private static final int TOGGLE_NT = 1;
    /**
     * Records the side last chosen in the toggle click handler; it starts on the AT side.
     */
    private int toggleSelected = TOGGLE_AT;

    /**
     * Besides its callbacks, having this listener set marks the adapter as hosted in a dialog:
     * Bible book rows bound while it is set forward verse selections from chapter cells to
     * OnSelectedVersesListener.
     */
    public interface OnDialogActionListener {
        /**
         * Called just before the AddAnswerDialog is shown from the task answers header, so the
         * host dialog can close first.
         */
        public void onDismiss();

        /**
         * Called by the back button that the task answers header shows.
         */
        public void onGoBack();
    }

    public interface OnHandleActivityTransition {
        public void onExit();

        public void onReenter();
    }

    public interface OnChangedBibleSettingsListener {
        public void onChanged();
    }

    /**
     * The string is the search field's text; the lexicon start row's button trims surrounding
     * whitespace, the other paths pass the text as typed.
     */
    public interface OnSearchListener {
        public void onSearch(String s);
    }

    /**
     * The three strings are handed on unchanged from BibleVersesDialog.OnSelectedVersesListener.
     */
    public interface OnSelectedVersesListener {
        public void onSelectedVerses(String verseChapterUid, String verseStart, String verseEnd);
    }

    public void setOnSelectedVersesListener(OnSelectedVersesListener onSelectedVersesListener) {
        this.onSelectedVersesListener = onSelectedVersesListener;
    }

    public void setOnHandleActivityTransition(OnHandleActivityTransition onHandleActivityTransition) {
        this.onHandleActivityTransition = onHandleActivityTransition;
    }

    public OnHandleActivityTransition getOnHandleActivityTransition() {
        return onHandleActivityTransition;
    }

    /**
     * Because rows check this field at bind time to decide dialog mode, it should be set before
     * the list is bound.
     */
    public void setOnDialogActionListener(OnDialogActionListener onDialogActionListener) {
        this.onDialogActionListener = onDialogActionListener;
    }

    public OnDialogActionListener getOnDialogActionListener() {
        return onDialogActionListener;
    }

    public void setOnChangedBibleSettingsListener(OnChangedBibleSettingsListener onChangedBibleSettingsListener) {
        this.onChangedBibleSettingsListener = onChangedBibleSettingsListener;
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    /**
     * Stores the caller's list and activity and measures the default display once; getSize fills
     * the Point with the width and height in pixels, and only the width is kept.
     */
    public FeedAdapter(ArrayList<FeedEntry> feedEntries, FragmentActivity context) {
        this.entries = feedEntries;
        mContext = context;
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayWidth = size.x;
        helper = new FeedEntryViewHolderHelper(this, mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type is the view type, so the same integer picks the layout in
        // onCreateViewHolder and the binding branch in onBindViewHolder.
        return entries.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false lets the layout params from the XML
        // resolve against the RecyclerView while the RecyclerView itself attaches the row.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView;
        RecyclerView.ViewHolder vh;

        switch (viewType) {
            // Photo, video and claim entries share one media layout; the binding branch decides
            // which of image, play button and claim texts are visible.
            case FeedEntry.Type.PHOTO:
            case FeedEntry.Type.VIDEO:
            case FeedEntry.Type.CLAIM:
                itemView = inflater.inflate(R.layout.row_feed_media, parent, false);
                vh = new MediaEntryViewHolder(itemView);
                return vh;
            case FeedEntry.Type.HEADER:
                itemView = inflater.inflate(R.layout.row_headline, parent, false);
                vh = new HeaderViewHolder(itemView);
                return vh;
            case FeedEntry.Type.LEARNING_CONTENT:
                itemView = inflater.inflate(R.layout.row_learning_entry, parent, false);
                vh = new LearningContentViewHolder(itemView);
                return vh;
            // Settings rows get their own layout but a LearningContentViewHolder and the same
            // binding branch as learning content, so row_settings needs the
            // textLearningContentTitle and layoutLearningContentRoot ids.
            case FeedEntry.Type.SETTINGS:
                itemView = inflater.inflate(R.layout.row_settings, parent, false);
                vh = new LearningContentViewHolder(itemView);
                return vh;
            case FeedEntry.Type.LEARNING_CONTENT_START:
                itemView = inflater.inflate(R.layout.row_info_start, parent, false);
                vh = new LearningContentStartViewHolder(itemView);
                return vh;
            case FeedEntry.Type.START:
                itemView = inflater.inflate(R.layout.row_profile_info, parent, false);
                vh = new StartViewHolder(itemView);
                return vh;
            case FeedEntry.Type.FILTER:
                itemView = inflater.inflate(R.layout.row_filter, parent, false);
                vh = new FilterViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_START:
                itemView = inflater.inflate(R.layout.row_bible_start, parent, false);
                vh = new BibleStartViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_BOOK:
                itemView = inflater.inflate(R.layout.row_bible_book, parent, false);
                vh = new BibleBookViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_LEXICON_START:
                itemView = inflater.inflate(R.layout.row_bible_lexicon_start, parent, false);
                vh = new BibleLexiconStartViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_LEXICON_HEADER:
                itemView = inflater.inflate(R.layout.row_bible_lexicon_headline, parent, false);
                vh = new BibleLexiconHeaderViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_LEXICON_ENTRY:
                itemView = inflater.inflate(R.layout.row_bible_lexicon_entry, parent, false);
                vh = new BibleLexiconEntryViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_REFERENCE_START:
                itemView = inflater.inflate(R.layout.row_bible_references_start, parent, false);
                vh = new BibleReferencesStartViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_BOOKMARK:
                itemView = inflater.inflate(R.layout.row_bible_bookmark, parent, false);
                vh = new BibleBookmarkViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_SEARCH_START:
                itemView = inflater.inflate(R.layout.row_bible_search_start, parent, false);
                vh = new BibleSearchStartViewHolder(itemView);
                return vh;
            case FeedEntry.Type.BIBLE_SEARCH_ENTRY:
                itemView = inflater.inflate(R.layout.row_search_result_entry, parent, false);
                vh = new BibleSearchResultViewholder(itemView);
                return vh;
            // These listed types and any unknown type fall through to the generic feed row with a
            // SimpleViewHolder.
            case FeedEntry.Type.SIMPLE:
            case FeedEntry.Type.TASK:
            case FeedEntry.Type.EVENT:
            case FeedEntry.Type.SURVEY:
            case FeedEntry.Type.LINK:
            default:
                itemView = inflater.inflate(R.layout.row_feed_entry, parent, false);
                vh = new SimpleViewHolder(itemView);
                return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FeedEntry entry;
        // Both managers are fetched as singletons from the activity; dbManager is final because
        // some click listeners below capture it.
        ProfileManager profileManager = ProfileManager.getInstance(mContext);
        final DatabaseManager dbManager = DatabaseManager.getInstance(mContext);

        switch (holder.getItemViewType()) {
            case FeedEntry.Type.START: {
                // Start header of the feed: background image, overlay, greeting or claim, and a
                // button whose label and action depend on the entry's name.
                final StartEntry startEntry = (StartEntry) entries.get(position);
                final StartViewHolder startViewHolder = (StartViewHolder) holder;
                // The entry's background image is loaded with Glide and a 200 ms crossfade;
                // without one the profile image is used. The grayscale filter is applied in both
                // cases.
                startViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
                if (startEntry.getBackgroundImage() != null) {
                    Glide.with(mContext)
                            .load(startEntry.getBackgroundImage())
                            .transition(DrawableTransitionOptions.withCrossFade(200))
                            .into(startViewHolder.backgroundImage);
                } else {
                    startViewHolder.backgroundImage.setImageDrawable(ProfileManager.getInstance(mContext).getProfileImage());
                }
                startViewHolder.backgroundImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

                // Claim-only mode hides name, body and underline with INVISIBLE rather than GONE,
                // so they keep their space and the header height does not change.
                if (startEntry.showClaimOnly()) {
                    // hide name and timestamp and only show claim and author
                    startViewHolder.layoutClaim.setVisibility(View.VISIBLE);
                    startViewHolder.textBody.setVisibility(View.INVISIBLE);
                    startViewHolder.textName.setVisibility(View.INVISIBLE);
                    startViewHolder.underlineView.setVisibility(View.INVISIBLE);

                    // The claim is wrapped in quotes only when it is non-empty, so an empty claim
                    // never shows a bare pair of quote marks.
                    if (startEntry.getClaimText() != null && !startEntry.getClaimText().equals("")) {
                        startViewHolder.textClaim.setText("\"" + startEntry.getClaimText() + "\"");
                    }
                    if (startEntry.getClaimAuthor() != null) {
                        startViewHolder.textClaimAuthor.setText(startEntry.getClaimAuthor());
                    }
                } else {
                    // Normal mode hides the claim block completely (GONE) and shows name, body and
                    // underline.
                    startViewHolder.layoutClaim.setVisibility(View.GONE);
                    startViewHolder.textName.setVisibility(View.VISIBLE);
                    startViewHolder.textBody.setVisibility(View.VISIBLE);
                    startViewHolder.underlineView.setVisibility(View.VISIBLE);

                    if (startEntry.getName() != null) {
                        // The entry's name is a format template filled with the profile's name,
                        // e.g. a name of "Hallo %s" with profile name X becomes "Hallo X".
                        startViewHolder.textName.setText(String.format(startEntry.getName(), profileManager.getName()));
                    }
                    if (startEntry.getBody() != null) {
                        // The body is parsed as HTML, so markup in it is rendered rather than
                        // shown literally.
                        startViewHolder.textBody.setText(Html.fromHtml(startEntry.getBody()));
                    }
                }

                // A null name gives a compact header: headline, name, underline and button are
                // hidden, overriding the visibility set just above, and the image height drops to
                // row_start_height_small.
                if (startEntry.getName() == null) {
                    // hide headline, name and button
                    startViewHolder.textHeadline.setVisibility(View.GONE);
                    startViewHolder.textName.setVisibility(View.GONE);
                    startViewHolder.underlineView.setVisibility(View.GONE);
                    startViewHolder.btnNewEntry.setVisibility(View.GONE);
                    // The height from the dimension is written into the params first, the helper
                    // then applies its inset-aware height, and the params object is set again at
                    // the end.
                    ViewGroup.LayoutParams params =
                            startViewHolder.backgroundImage.getLayoutParams();
                    params.height = Math.round(mContext.getResources().getDimension(R.dimen.row_start_height_small));
                    EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                            mContext, startViewHolder.backgroundImage,
                            R.dimen.row_start_height_small, topInset);
                    startViewHolder.backgroundImage.setLayoutParams(params);
                } else if (startEntry.getName().equals(mContext.getString(R.string.HEADLINE_GROUP_NO_ACTIVE_GROUP))) {
                    // For the no-active-group header the button label becomes "Gruppe beitreten"
                    // and it starts ActivateActivity.
                    startViewHolder.btnNewEntry.setText("Gruppe beitreten");
                    startViewHolder.btnNewEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, ActivateActivity.class);
                            mContext.startActivity(intent);
                        }
                    });
                    EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                            mContext, startViewHolder.backgroundImage,
                            R.dimen.row_start_height_extra_large, topInset);
                } else if (startEntry.getName().equals(mContext.getString(R.string.HEADLINE_TASK_ANSWERS))) {
                    // Task answers header: a visible headline padded by the top inset, a back
                    // button and no background image.
                    startViewHolder.btnNewEntry.setText("Antworten");
                    startViewHolder.textHeadline.setVisibility(View.VISIBLE);
                    startViewHolder.textHeadline.setText("Aufgaben");
                    AccessibilityHelper.toHeadline(startViewHolder.textHeadline);
                    startViewHolder.textHeadline.setPadding(0, topInset, 0, 0);
                    startViewHolder.btnGoBack.setVisibility(View.VISIBLE);
                    // Clears the image set or loaded earlier in this bind, so this header shows no
                    // picture even though one was requested above.
                    startViewHolder.backgroundImage.setImageDrawable(null);

                    // Here the claim text holds the task text; it is shown without quote marks and
                    // padded below the top inset.
                    if (startEntry.getClaimText() != null && !startEntry.getClaimText().equals("")) {
                        startViewHolder.textClaim.setText(startEntry.getClaimText());
                        startViewHolder.textClaim.setPadding(0, topInset, 0, 0);
                    }

                    startViewHolder.btnGoBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDialogActionListener != null) {
                                onDialogActionListener.onGoBack();
                            }
                        }
                    });

                    // Closes the host dialog through onDismiss first, then opens AddAnswerDialog
                    // with the task id and the claim text as task_text.
                    startViewHolder.btnNewEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDialogActionListener != null) {
                                onDialogActionListener.onDismiss();
                            }
                            FragmentManager fm = mContext.getSupportFragmentManager();
                            AddAnswerDialog dialog = new AddAnswerDialog();
                            Bundle args = new Bundle();
                            args.putInt("task_id", startEntry.getId());
                            args.putString("task_text", startEntry.getClaimText());
                            dialog.setArguments(args);
                            dialog.show(fm.beginTransaction(), "ADD_ANSWER_DIALOG");
                        }
                    });
                    EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                            mContext, startViewHolder.backgroundImage,
                            R.dimen.row_start_height_extra_large, topInset);
                } else {
                    // Default start header: the button opens AddEntryDialog, and a saved entry is
                    // reported to MainActivity.onNewEntrySaved with the dialog's showFilter flag.
                    startViewHolder.btnNewEntry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager fragmentManager = mContext.getSupportFragmentManager();
                            AddEntryDialog addEntryDialog = new AddEntryDialog();
                            addEntryDialog.setOnSavedListener(new AddEntryDialog.OnSavedListener() {
                                @Override
                                public void onSaved(boolean showFilter) {
                                    ((MainActivity) mContext).onNewEntrySaved(showFilter);
                                }
                            });
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            // Adding the transaction to the back stack lets a back press pop the
                            // dialog through the fragment manager.
                            transaction.addToBackStack("ADD_ENTRY_DIALOG");
                            addEntryDialog.show(transaction, "ADD_ENTRY_DIALOG");
                        }
                    });
                    EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                            mContext, startViewHolder.backgroundImage,
                            R.dimen.row_start_height_extra_large, topInset);
                }
                break;
            }
            case FeedEntry.Type.SIMPLE:
                entry = entries.get(position);
                final SimpleViewHolder newsViewHolder = (SimpleViewHolder) holder;
                helper.handleDivider(entries, newsViewHolder.divider, position);
                // Headline texts are set directly first and then passed to helper.setHeadlines,
                // which can change them further.
                newsViewHolder.textHeadline.setText(entry.getHeadline());
                newsViewHolder.textSubHeadline.setText(entry.getSubHeadline());
                helper.setHeadlines(entry, newsViewHolder.textHeadline, newsViewHolder.textSubHeadline);
                helper.setBodyText(entry, newsViewHolder.textBody);
                helper.handleMoreButton(entry, newsViewHolder.btnMore);
                helper.handleBadgeView(entry, newsViewHolder.imageViewBadge);
                helper.setIconOrUser(entry, newsViewHolder.imageIcon, newsViewHolder.imageUser);

                // link
                helper.setLink(entry, newsViewHolder.imageLink, newsViewHolder.textLink);

                // document
                helper.setDocument(entry, newsViewHolder.imageDocument, newsViewHolder.textDocument);
                break;
            case FeedEntry.Type.BIBLE_BOOKMARK:
                // A bookmark row shows its headline and opens BibleVersesDialog at the bookmark's
                // start verse.
                final BibleBookmarkViewHolder bibleBookmarkViewHolder = (BibleBookmarkViewHolder) holder;
                final BibleBookmarkEntry bookmarkEntry = (BibleBookmarkEntry) entries.get(position);
                bibleBookmarkViewHolder.textTitle.setText(bookmarkEntry.getHeadline());
                // The start verse needs at least three dot-separated parts, e.g. "LUT_AT_ESG.2.5"
                // gives ["LUT_AT_ESG", "2", "5"]; fewer parts make the click throw
                // ArrayIndexOutOfBoundsException.
                final String[] startVerseParts = bookmarkEntry.getStartVerse().split("\\.");

                bibleBookmarkViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        BibleVersesDialog dialog = new BibleVersesDialog();

                        Bundle args = new Bundle();
                        // The chapter uid is rebuilt from the first two parts ("LUT_AT_ESG.2" in
                        // the example) and the third part is passed as the verse.
                        args.putString("verse_chapter_uid", startVerseParts[0] + "." + startVerseParts[1]);
                        args.putString("verse", startVerseParts[2]);
                        dialog.setArguments(args);

                        dialog.show(fm.beginTransaction(), BibleVersesDialog.TAG);

                    }
                });

                break;
            case FeedEntry.Type.PHOTO:
            case FeedEntry.Type.VIDEO:
            case FeedEntry.Type.CLAIM: {
                // Media rows: an image scaled to the screen width, an optional video play button
                // and an optional claim that links to its Bible verse.
                final MediaFeedEntry mediaFeedEntry = (MediaFeedEntry) entries.get(position);
                MediaEntryViewHolder mediaEntryViewHolder = (MediaEntryViewHolder) holder;
                helper.handleDivider(entries, mediaEntryViewHolder.divider, position);
                mediaEntryViewHolder.imageUser.setVisibility(View.GONE);
                helper.handleBadgeView(mediaFeedEntry, mediaEntryViewHolder.imageViewBadge);
                helper.handleMoreButton(mediaFeedEntry, mediaEntryViewHolder.btnMore);
                helper.setIconOrUser(mediaFeedEntry, mediaEntryViewHolder.imageIcon, mediaEntryViewHolder.imageUser);

                // Clears any image left from a previous bind of this holder, so it never shows
                // while a new one loads or when the entry has no image.
                mediaEntryViewHolder.imageView.setImageDrawable(null);
                if (mediaFeedEntry.getImageUrl() != null) {

                    mediaEntryViewHolder.imageView.setVisibility(View.VISIBLE);
                    mediaEntryViewHolder.imageBackgroundOverlayWave.setVisibility(View.VISIBLE);

                    // Height over width of the picture times the screen width keeps the aspect
                    // ratio, e.g. a 800×600 (w×h) picture on a 1080 px screen gives 0.75 × 1080 =
                    // 810 px.
                    float pictureRatio = (float) mediaFeedEntry.getImageHeight() / mediaFeedEntry.getImageWidth();
                    int imageHeight = Math.round(pictureRatio * mDisplayWidth);

                    mediaEntryViewHolder.imageView.getLayoutParams().height = imageHeight;
                    Glide.with(mContext).load(mediaFeedEntry.getImageUrl()).into(mediaEntryViewHolder.imageView);
                    mediaEntryViewHolder.imageView.setOnClickListener(helper.getOpenImageDetailClickListener(mediaFeedEntry, mediaEntryViewHolder));
                } else {
                    // Without an image URL the image view still gets a fixed height of 240 dp; it
                    // is hidden below if there is no video either.
                    mediaEntryViewHolder.imageView.getLayoutParams().height = Math.round(new UnitConverter(mContext).dpToPx(240f));
                }

                // A video shows the play button, and its click listener replaces the image detail
                // listener set above, so tapping opens VideoDialog with the video URL.
                if (mediaFeedEntry.getVideoUrl() != null) {
                    mediaEntryViewHolder.imageView.setVisibility(View.VISIBLE);
                    mediaEntryViewHolder.imageBackgroundOverlayWave.setVisibility(View.VISIBLE);
                    mediaEntryViewHolder.imagePlayBtn.setVisibility(View.VISIBLE);
                    mediaEntryViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager fm = mContext.getSupportFragmentManager();
                            VideoDialog dialog = new VideoDialog();
                            Bundle args = new Bundle();
                            args.putString("video", mediaFeedEntry.getVideoUrl());

                            dialog.setArguments(args);
                            dialog.show(fm.beginTransaction(), null);
                        }
                    });
                } else {
                    mediaEntryViewHolder.imagePlayBtn.setVisibility(View.GONE);
                }

                // Only when there is neither image nor video are the image and its wave overlay
                // removed from the layout.
                if (mediaFeedEntry.getImageUrl() == null && mediaFeedEntry.getVideoUrl() == null) {
                    mediaEntryViewHolder.imageView.setVisibility(View.GONE);
                    mediaEntryViewHolder.imageBackgroundOverlayWave.setVisibility(View.GONE);
                }

                helper.setHeadlines(mediaFeedEntry, mediaEntryViewHolder.textHeadline, mediaEntryViewHolder.textSubHeadline);
                helper.setBodyText(mediaFeedEntry, mediaEntryViewHolder.textBody);

                // A claim is shown in quotes, and its source names the Bible book; both texts open
                // the verse when tapped.
                if (mediaFeedEntry.getClaimText() != null) {

                    mediaEntryViewHolder.textClaim.setVisibility(View.VISIBLE);
                    mediaEntryViewHolder.textClaim.setText(String.format("\"%s\"", mediaFeedEntry.getClaimText()));

                    // The start verse is parsed like a bookmark: "LUT_AT_ESG.2.5" splits into
                    // three parts, and the third underscore-separated piece of the first part
                    // ("ESG") is the book code. It needs three parts, and the first part needs at
                    // least three underscore-separated pieces.
                    final String[] verseParts = mediaFeedEntry.getStartVerse().split("\\.");
                    String verseName = verseParts[0].split("_")[2];

                    // resolve the book name from the database for three-letter book codes
                    if (verseName.length() == 3) {
                        verseName = dbManager.getBibleBookNameByChapterUid(verseParts[0] + "." + verseParts[1]);
                    }

                    mediaEntryViewHolder.textClaimSource.setVisibility(View.VISIBLE);
                    String claimSource = mediaFeedEntry.getClaimSource();
                    // Every occurrence of the book code in the claim source is replaced with the
                    // resolved name; when the code is not three characters long the text stays as
                    // it was.
                    claimSource = claimSource.replace(verseParts[0].split("_")[2], verseName);
                    mediaEntryViewHolder.textClaimSource.setText(claimSource);

                    // One listener serves both the claim and its source, opening BibleVersesDialog
                    // at the chapter and verse parsed above.
                    View.OnClickListener onBibleVerseSourceClicked = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // open verse dialog
                            FragmentManager fm = mContext.getSupportFragmentManager();
                            BibleVersesDialog dialog = new BibleVersesDialog();

                            Bundle args = new Bundle();
                            args.putString("verse_chapter_uid", verseParts[0] + "." + verseParts[1]);
                            args.putString("verse", verseParts[2]);
                            dialog.setArguments(args);

                            dialog.show(fm.beginTransaction(), BibleVersesDialog.TAG);
                        }
                    };

                    mediaEntryViewHolder.textClaim.setOnClickListener(onBibleVerseSourceClicked);
                    mediaEntryViewHolder.textClaimSource.setOnClickListener(onBibleVerseSourceClicked);

                } else {
                    mediaEntryViewHolder.textClaim.setVisibility(View.GONE);
                    mediaEntryViewHolder.textClaimSource.setVisibility(View.GONE);
                }

                // link
                helper.setLink(mediaFeedEntry, mediaEntryViewHolder.imageLink, mediaEntryViewHolder.textLink);

                // document
                helper.setDocument(mediaFeedEntry, mediaEntryViewHolder.imageDocument, mediaEntryViewHolder.textDocument);
                break;
            }
            case FeedEntry.Type.TASK:
                // Task rows show only an icon instead of a user image and a primary button
                // labelled "Zur Aufgabe".
                final TaskEntry taskEntry = (TaskEntry) entries.get(position);
                SimpleViewHolder taskViewHolder = (SimpleViewHolder) holder;
                helper.handleDivider(entries, taskViewHolder.divider, position);
                helper.setHeadlines(taskEntry, taskViewHolder.textHeadline, taskViewHolder.textSubHeadline);
                helper.setBodyText(taskEntry, taskViewHolder.textBody);
                helper.showIconOnly(taskEntry, taskViewHolder.imageUser, taskViewHolder.imageIcon);
                helper.handleBadgeView(taskEntry, taskViewHolder.imageViewBadge);
                taskViewHolder.buttonPrimary.setVisibility(View.VISIBLE);
                taskViewHolder.buttonPrimary.setText("Zur Aufgabe");
                taskViewHolder.buttonPrimary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatabaseManager dbManager = DatabaseManager.getInstance(mContext);
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        Bundle args = new Bundle();
                        args.putInt("task_id", taskEntry.getId());
                        args.putString("task_text", taskEntry.getBody());
                        // Whether the task is answered is checked in the database at click time,
                        // not at bind time, so an answer given after the row was bound still opens
                        // TaskAnswerFeedDialog.
                        if (!dbManager.taskIsAnswered(taskEntry.getId())) {
                            helper.openTaskAnswerDialog(args);
                        } else {
                            TaskAnswerFeedDialog dialog = new TaskAnswerFeedDialog();
                            dialog.setArguments(args);
                            dialog.show(fm.beginTransaction(), null);
                        }
                    }
                });
                break;
            case FeedEntry.Type.SURVEY:
                // Survey rows add a secondary button labelled "Zur Umfrage" that opens
                // SurveyDialog with the survey id and body text.
                final SurveyEntry surveyEntry = (SurveyEntry) entries.get(position);
                SimpleViewHolder surveyViewHolder = (SimpleViewHolder) holder;
                helper.handleDivider(entries, surveyViewHolder.divider, position);
                helper.setHeadlines(surveyEntry, surveyViewHolder.textHeadline, surveyViewHolder.textSubHeadline);
                helper.setBodyText(surveyEntry, surveyViewHolder.textBody);
                helper.handleBadgeView(surveyEntry, surveyViewHolder.imageViewBadge);
                helper.showIconOnly(surveyEntry, surveyViewHolder.imageUser, surveyViewHolder.imageIcon);
                helper.handleBadgeView(surveyEntry, surveyViewHolder.imageViewBadge);
                helper.handleMoreButton(surveyEntry, surveyViewHolder.btnMore);
                surveyViewHolder.buttonSecondary.setVisibility(View.VISIBLE);
                surveyViewHolder.buttonSecondary.setText("Zur Umfrage");
                surveyViewHolder.buttonSecondary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        SurveyDialog dialog = new SurveyDialog();
                        Bundle args = new Bundle();
                        args.putInt("survey_id", surveyEntry.getId());
                        args.putString("survey_text", surveyEntry.getBody());
                        dialog.setArguments(args);
                        dialog.show(fm.beginTransaction(), null);
                    }
                });
                break;
            case FeedEntry.Type.LEARNING_CONTENT:
            case FeedEntry.Type.SETTINGS:
                // Learning and settings rows pick one of three behaviours: a non-empty body opens
                // LearningContentDialog, otherwise a link opens in a viewer activity, otherwise
                // InfoContentDialog opens. The body must be non-null, since isEmpty is called on
                // it.
                final FeedEntry contentEntry = entries.get(position);

                LearningContentViewHolder learningContentViewHolder = (LearningContentViewHolder) holder;
                AccessibilityHelper.toHeadline(learningContentViewHolder.textTitle);

                // layout for entry with content
                if (!contentEntry.getBody().isEmpty()) {
                    // Rows with content show the subheadline as title; the other two modes show
                    // the headline.
                    learningContentViewHolder.textTitle.setText(contentEntry.getSubHeadline());

                    learningContentViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String headline = contentEntry.getHeadline();
                            String subheadline = contentEntry.getSubHeadline();
                            String content = contentEntry.getBody();

                            FragmentManager fm = mContext.getSupportFragmentManager();
                            LearningContentDialog dialog = new LearningContentDialog();

                            Bundle args = new Bundle();
                            args.putString("learning_headline", headline);
                            args.putString("learning_headline_2", subheadline);
                            args.putString("learning_content", content);
                            // The adapter position captured at bind time is passed as the dialog's
                            // index.
                            args.putInt("index", position);
                            dialog.setArguments(args);
                            dialog.show(fm.beginTransaction(), null);
                        }
                    });
                } else if (contentEntry.getLink() != null) {
                    // Layout for link to a content
                    learningContentViewHolder.textTitle.setText(contentEntry.getHeadline());

                    learningContentViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The link is parsed into a Uri and opened with ACTION_VIEW, so
                            // whatever app handles that Uri shows it.
                            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(contentEntry.getLink()));
                            mContext.startActivity(i);
                        }
                    });
                } else {
                    // Layout for entry with info-content
                    learningContentViewHolder.textTitle.setText(contentEntry.getHeadline());

                    learningContentViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String headline = contentEntry.getHeadline();
                            String subheadline = contentEntry.getSubHeadline();
                            String content = contentEntry.getBody();

                            FragmentManager fm = mContext.getSupportFragmentManager();
                            InfoContentDialog dialog = new InfoContentDialog();

                            Bundle args = new Bundle();
                            args.putString("learning_headline", headline);
                            args.putString("learning_headline_2", subheadline);
                            args.putString("learning_content", content);
                            // This dialog gets position - 1 as its index, e.g. a row at adapter
                            // position 3 passes 2.
                            args.putInt("index", position - 1);
                            dialog.setArguments(args);
                            dialog.show(fm.beginTransaction(), null);
                        }
                    });
                }
                break;
            case FeedEntry.Type.HEADER:
                // Header rows only set their title; the heading role was given once in the
                // holder's constructor.
                final HeaderEntry headerEntry = (HeaderEntry) entries.get(position);
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.textTitle.setText(headerEntry.getHeaderTitle());
                break;
            case FeedEntry.Type.LEARNING_CONTENT_START:
                // Learning start header: grayscale background with overlay, medium height adjusted
                // for the inset, an optional top headline, headline and subheadline.
                StartEntry learningFeedEntry = (StartEntry) entries.get(position);
                LearningContentStartViewHolder startViewHolder = (LearningContentStartViewHolder) holder;

                startViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
                startViewHolder.backgroundImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

                EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                        mContext, startViewHolder.backgroundImage,
                        R.dimen.row_start_height_medium, topInset);

                // move the headline below the top inset
                if (topInset > 0) {
                    startViewHolder.textHeadline.setPadding(0, topInset, 0, 0);
                }

                // A non-empty header title shows the top headline padded by the inset and marked
                // as a heading; a null or empty title removes it from the layout.
                if (learningFeedEntry.getHeaderTitle() != null && learningFeedEntry.getHeaderTitle().length() > 0) {
                    startViewHolder.textHeadline.setVisibility(View.VISIBLE);
                    startViewHolder.textHeadline.setPadding(0, topInset, 0, 0);
                    startViewHolder.textHeadline.setText(learningFeedEntry.getHeaderTitle());
                    AccessibilityHelper.toHeadline(startViewHolder.textHeadline);
                } else {
                    startViewHolder.textHeadline.setVisibility(View.GONE);
                }

                startViewHolder.textHeadline2.setText(learningFeedEntry.getHeadline());
                startViewHolder.textSubheadline.setText(learningFeedEntry.getSubHeadline());
                break;
            case FeedEntry.Type.BIBLE_LEXICON_HEADER: {
                // Lexicon section headers set their title and mark it as a heading at every bind.
                HeaderEntry headlineEntry = (HeaderEntry) entries.get(position);
                BibleLexiconHeaderViewHolder bibleLexiconHeaderViewHolder = (BibleLexiconHeaderViewHolder) holder;
                bibleLexiconHeaderViewHolder.textHeadline.setText(headlineEntry.getHeaderTitle());
                AccessibilityHelper.toHeadline(bibleLexiconHeaderViewHolder.textHeadline);
                break;
            }

            case FeedEntry.Type.BIBLE_BOOK: {
                final BibleBookViewHolder bibleBookViewHolder;
                final BibleBookEntry bibleBookEntry;
                bibleBookEntry = (BibleBookEntry) entries.get(position);
                // Bible book rows expand into a grid of chapter cells on tap and collapse on the
                // next tap; the cells are cached in bibleBookVerseViews under this position.
                bibleBookViewHolder = (BibleBookViewHolder) holder;

                // Keeps RecyclerView from putting this holder into its recycled pool, so its grid
                // and listeners are not handed to other books.
                bibleBookViewHolder.setIsRecyclable(false);
                // Both title views carry the book name: textTitle is shown when collapsed,
                // textTitle2 together with the choose-chapter hint when expanded.
                bibleBookViewHolder.textTitle.setText(bibleBookEntry.getHeadline());
                bibleBookViewHolder.textTitle2.setText(bibleBookEntry.getHeadline());
                bibleBookViewHolder.textTitle.setVisibility(View.VISIBLE);
                AccessibilityHelper.toHeadline(bibleBookViewHolder.textTitle);
                bibleBookViewHolder.textTitle2.setVisibility(View.GONE);
                AccessibilityHelper.toHeadline(bibleBookViewHolder.textTitle2);
                bibleBookViewHolder.textChooseChapter.setVisibility(View.GONE);


                // The grid is rebuilt from the cache, so a row that was expanded before rebinding
                // comes back expanded; the expanded flag follows whether any cached cells exist.
                bibleBookViewHolder.gridLayout.removeAllViews();
                showBibleBookVerseViewsForPosition(bibleBookViewHolder.gridLayout, position);
                bibleBookViewHolder.expanded = bibleBookViewHolder.gridLayout.getChildCount() > 0;

                if (bibleBookViewHolder.gridLayout.getChildCount() > 0) {
                    bibleBookViewHolder.textTitle.setVisibility(View.GONE);
                    bibleBookViewHolder.textTitle2.setVisibility(View.VISIBLE);
                    bibleBookViewHolder.textChooseChapter.setVisibility(View.VISIBLE);
                }

                // Captured at bind time: when the adapter has a dialog action listener, chapter
                // cells forward verse selections to onSelectedVersesListener.
                final boolean isDialog = onDialogActionListener != null;

                bibleBookViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // An empty grid means collapsed, so the tap expands: one cell per chapter
                        // entry in getVerses(), then spacer cells if there are fewer than six.
                        if (bibleBookViewHolder.gridLayout.getChildCount() < 1) {
                            bibleBookViewHolder.textTitle.setVisibility(View.GONE);
                            bibleBookViewHolder.textTitle2.setVisibility(View.VISIBLE);
                            bibleBookViewHolder.textChooseChapter.setVisibility(View.VISIBLE);
                            for (final BibleVerse verse : bibleBookEntry.getVerses()) {
                                // Inflated without a parent, so the XML layout params are dropped;
                                // the GridLayout params are set explicitly just below.
                                final View view = mContext.getLayoutInflater().inflate(R.layout.cell_bible_verse, null);
                                final TextView textView = view.findViewById(R.id.textBibleVerse);

                                // Chapters whose uid contains "LUT_AT_ESG" get letters instead of
                                // numbers: labels "1" to "6" become "A" to "F", e.g. "3" shows
                                // "C". Here a label must be an integer from 1 to 6.
                                if (verse.getChapterUid().contains("LUT_AT_ESG")) {
                                    String[] esgVerses = {"A", "B", "C", "D", "E", "F"};
                                    textView.setText(esgVerses[Integer.parseInt(verse.getLabel()) - 1]);
                                } else {
                                    textView.setText(verse.getLabel());
                                }

                                // Each cell takes weight 1 in both row and column with a width of
                                // 0, so the cells split the grid width equally instead of sizing
                                // to their text. The height wraps the cell (the list row has no
                                // height to share out).
                                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f), GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                                // Width 0 together with the weight from the column spec makes the
                                // cells share the grid width equally.
                                params.width = 0;
                                view.setLayoutParams(params);
                                // The cell is stored in the cache rather than added to the grid
                                // directly; showBibleBookVerseViewsForPosition adds it after the
                                // loop.
                                addBibleBookVerseViewForPosition(view, position);

                                view.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // A chapter cell opens BibleVersesDialog with only the
                                        // chapter uid and no verse.
                                        FragmentManager fm = mContext.getSupportFragmentManager();
                                        BibleVersesDialog dialog = new BibleVersesDialog();

                                        if (isDialog) {
                                            dialog.setOnSelectedVersesListener(new BibleVersesDialog.OnSelectedVersesListener() {
                                                @Override
                                                public void onSelectedVerses(String verseChapterUid, String verseStart, String verseEnd) {
                                                    if (onSelectedVersesListener != null) {
                                                        onSelectedVersesListener.onSelectedVerses(verseChapterUid, verseStart, verseEnd);
                                                    }
                                                }
                                            });
                                        }
                                        Bundle args = new Bundle();
                                        args.putString("verse_chapter_uid", verse.getChapterUid());

                                        dialog.setArguments(args);

                                        dialog.show(fm.beginTransaction(), BibleVersesDialog.TAG);
                                    }
                                });
                            }

                            // Pads short books with empty cells, e.g. 4 chapters get 6 − 4 = 2
                            // spacers; each has zero width and height but weight 1, so the real
                            // cells share the width as if six cells were present.
                            if (bibleBookEntry.getVerses().size() < 6) {
                                for (int i = 0; i < 6 - bibleBookEntry.getVerses().size(); i++) {
                                    final View view = new View(mContext);
                                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f), GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                                    params.height = 0;
                                    params.width = 0;
                                    view.setLayoutParams(params);
                                    addBibleBookVerseViewForPosition(view, position);
                                }
                            }
                        } else {
                            // The grid was not empty, so the tap collapses: single title back,
                            // hint hidden, and every cached cell for this position dropped.
                            bibleBookViewHolder.textTitle.setVisibility(View.VISIBLE);
                            bibleBookViewHolder.textTitle2.setVisibility(View.GONE);
                            bibleBookViewHolder.textChooseChapter.setVisibility(View.GONE);
                            removeAllBibleBookVerseViewsForPosition(position);
                        }

                        // The accessibility delegate reads this flag when building node info, so
                        // it must be flipped before the event below.
                        bibleBookViewHolder.expanded = !bibleBookViewHolder.expanded;

                        // Shows the cache's current contents: after an expand the new cells, after
                        // a collapse nothing, which clears the grid and its top padding.
                        showBibleBookVerseViewsForPosition(bibleBookViewHolder.gridLayout, position);

                        // Tells accessibility services the row changed, so they fetch new node
                        // info with the expand or collapse action and hint.
                        bibleBookViewHolder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                    }
                });
                break;
            }

            case FeedEntry.Type.BIBLE_LEXICON_ENTRY: {
                // Lexicon entries open BibleLexiconEntryDialog with their link name; without a
                // link name the row gets no click listener in this bind.
                final BibleLexiconEntry bibleLexiconEntry = (BibleLexiconEntry) entries.get(position);
                BibleLexiconEntryViewHolder bibleLexiconEntryViewHolder = (BibleLexiconEntryViewHolder) holder;
                bibleLexiconEntryViewHolder.textTitle.setText(bibleLexiconEntry.getHeadline());

                if (bibleLexiconEntry.getLinkName() != null) {
                    bibleLexiconEntryViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BibleLexiconEntryDialog dialog = new BibleLexiconEntryDialog();
                            Bundle args = new Bundle();
                            args.putString("link", bibleLexiconEntry.getLinkName());
                            dialog.setArguments(args);
                            dialog.show(mContext.getSupportFragmentManager().beginTransaction(), "BIBLE_LEXICON_ENTRY_DIALOG");
                        }
                    });
                }
                break;
            }

            case FeedEntry.Type.BIBLE_REFERENCE_START: {
                // The references header sets only overlay, grayscale filter and subheadline;
                // unlike the other start rows its height is not adjusted for the inset.
                final BibleReferencesStartViewHolder bibleReferencesStartViewHolder = (BibleReferencesStartViewHolder) holder;
                StartEntry startEntry1 = (StartEntry) entries.get(position);
                bibleReferencesStartViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
                bibleReferencesStartViewHolder.backgroundImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());
                bibleReferencesStartViewHolder.textSubheadline.setText(startEntry1.getSubHeadline());

                break;
            }

            case FeedEntry.Type.BIBLE_START:
                // Bible start header: edition label and chooser, search and lexicon buttons, and
                // the AT/NT toggle that starts from the saved testament.
                final BibleStartViewHolder bibleStartViewHolder = (BibleStartViewHolder) holder;
                final StartEntry startEntry1 = (StartEntry) entries.get(position);
                bibleStartViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
                bibleStartViewHolder.backgroundImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());
                bibleStartViewHolder.textToggleAt.setTextColor(profileManager.getColorFromResource());

                EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                        mContext, bibleStartViewHolder.backgroundImage,
                        R.dimen.row_start_height_medium, topInset);

                // The saved testament and edition decide the toggle colours and the edition label
                // in this bind.
                String bibleTestament = profileManager.getBibleTestament();
                String bibleBook = profileManager.getBibleBook();

                AccessibilityHelper.toHeadline(bibleStartViewHolder.textBibleBook);

                // Search opens BibleSearchDialog; only if onSelectedVersesListener is set does the
                // dialog get a listener that forwards verse selections.
                bibleStartViewHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        BibleSearchDialog dialog = new BibleSearchDialog();
                        if (onSelectedVersesListener != null) {
                            dialog.setOnSelectedVersesListener(new BibleVersesDialog.OnSelectedVersesListener() {
                                @Override
                                public void onSelectedVerses(String verseChapterUid, String verseStart, String verseEnd) {
                                    onSelectedVersesListener.onSelectedVerses(verseChapterUid, verseStart, verseEnd);
                                }
                            });
                        }
                        dialog.show(fm.beginTransaction(), BibleSearchDialog.TAG);
                    }
                });

                bibleStartViewHolder.btnLexicon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        BibleLexiconDialog dialog = new BibleLexiconDialog();
                        dialog.show(fm.beginTransaction(), null);
                    }
                });


                // Any edition other than BOOK_LUT is shown as BasisBibel; the content description
                // holds the same choice for screen readers.
                if (bibleBook.equals(BibleFragment.BOOK_LUT)) {
                    bibleStartViewHolder.textBibleBook.setText("Lutherbibel 2017");
                    bibleStartViewHolder.layoutBibleChoose.setContentDescription("Ausgewählt Lutherbibel 2017. Bibelausgabe wechseln.");
                } else {
                    bibleStartViewHolder.textBibleBook.setText("BasisBibel");
                    bibleStartViewHolder.layoutBibleChoose.setContentDescription("Ausgewählt Basis Bibel. Bibelausgabe wechseln.");
                }
                bibleStartViewHolder.layoutBibleChoose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        BibleChooseDialog dialog = new BibleChooseDialog();
                        dialog.setOnSavedListener(new BibleChooseDialog.OnSavedListener() {
                            @Override
                            public void onSaved(final String selectedBook) {
                                profileManager.setBibleBook(selectedBook);
                                if (selectedBook.equals(BibleFragment.BOOK_BB)) {
                                    bibleStartViewHolder.textBibleBook.setText("BasisBibel");
                                    bibleStartViewHolder.layoutBibleChoose.setContentDescription("Ausgewählt Basis Bibel. Bibelausgabe wechseln.");
                                } else {
                                    bibleStartViewHolder.textBibleBook.setText("Lutherbibel 2017");
                                    bibleStartViewHolder.layoutBibleChoose.setContentDescription("Ausgewählt Lutherbibel 2017. Bibelausgabe wechseln.");
                                }
                                bibleBookVerseViews = null;

                                if (onChangedBibleSettingsListener != null) {
                                    onChangedBibleSettingsListener.onChanged();
                                }
                            }
                        });
                        dialog.show(fm.beginTransaction(), null);
                    }
                });

                // When the saved testament is NT the highlight is moved with an instant toggle
                // click posted to the main thread; views have width 0 before layout, and deferring
                // the click lets the toggle texts be measured. That click also saves NT again,
                // clears cached cells and fires onChangedBibleSettingsListener.
                if (bibleTestament.equals(BibleFragment.TESTAMENT_NT)) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            View.OnClickListener ntOnClickListener = getToggleOnClickListener(TOGGLE_NT, bibleStartViewHolder, profileManager.getColorFromResource(), profileManager, true);
                            ntOnClickListener.onClick(bibleStartViewHolder.textToggleNt);
                        }
                    }, 0);
                }

                // The active colour is the profile colour, darkened by a factor of 0.3 through
                // Colors.darkenColor when high contrast is on.
                int activeToggleColor = profileManager.getColorFromResource();
                if (profileManager.getHighContrast()) {
                    activeToggleColor = Colors.darkenColor(activeToggleColor, 0.3f);
                }


                // Sets the text colours right away for the saved testament, overriding the colour
                // given to the AT text above; the inactive side is white.
                if (bibleTestament.equals(BibleFragment.TESTAMENT_NT)) {
                    bibleStartViewHolder.textToggleAt.setTextColor(Color.WHITE);
                    bibleStartViewHolder.textToggleNt.setTextColor(activeToggleColor);
                } else {
                    bibleStartViewHolder.textToggleAt.setTextColor(activeToggleColor);
                    bibleStartViewHolder.textToggleNt.setTextColor(Color.WHITE);
                }


                // Each side gets a non-instant listener that animates the highlight over 100 ms
                // and uses the contrast-adjusted colour.
                bibleStartViewHolder.textToggleAt.setOnClickListener(getToggleOnClickListener(TOGGLE_AT, bibleStartViewHolder, activeToggleColor, profileManager));
                bibleStartViewHolder.textToggleNt.setOnClickListener(getToggleOnClickListener(TOGGLE_NT, bibleStartViewHolder, activeToggleColor, profileManager));


                break;
            case FeedEntry.Type.BIBLE_SEARCH_START: {
                // Search start header: a search field whose text goes to onSearchListener from
                // either the button or the keyboard action.
                final BibleSearchStartViewHolder bibleSearchStartViewHolder = (BibleSearchStartViewHolder) holder;
                bibleSearchStartViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
                bibleSearchStartViewHolder.backgroundImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

                EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                        mContext, bibleSearchStartViewHolder.backgroundImage,
                        R.dimen.row_start_height_medium_small, topInset);

                // onCLick
                bibleSearchStartViewHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSearchListener != null) {
                            // After a search the keyboard is hidden through MainActivity and the
                            // field loses focus.
                            onSearchListener.onSearch(bibleSearchStartViewHolder.textSearch.getText().toString());
                        }
                        ((MainActivity) mContext).hideKeyboard();
                        bibleSearchStartViewHolder.textSearch.clearFocus();
                    }
                });
                bibleSearchStartViewHolder.textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Only action ids 0 and 42 run the search; returning true consumes them,
                        // and any other action returns false so the default handling applies.
                        if (actionId == 42 || actionId == 0) {
                            if (onSearchListener != null) {
                                onSearchListener.onSearch(bibleSearchStartViewHolder.textSearch.getText().toString());
                            }
                            ((MainActivity) mContext).hideKeyboard();
                            textView.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });
                break;
            }
            case FeedEntry.Type.BIBLE_LEXICON_START: {
                // Lexicon start header: same search wiring as the search header, with medium
                // height.
                final BibleLexiconStartViewHolder bibleLexiconStartViewHolder = (BibleLexiconStartViewHolder) holder;
                bibleLexiconStartViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
                bibleLexiconStartViewHolder.backgroundImage.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

                EdgeToEdgeHelper.setViewHeightByResourceAndInset(
                        mContext, bibleLexiconStartViewHolder.backgroundImage,
                        R.dimen.row_start_height_medium, topInset);

                // onCLick
                bibleLexiconStartViewHolder.btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSearchListener != null) {
                            // The button path trims surrounding whitespace from the query before
                            // handing it on.
                            onSearchListener.onSearch(bibleLexiconStartViewHolder.textSearch.getText().toString().trim());
                        }
                        ((MainActivity) mContext).hideKeyboard();
                        bibleLexiconStartViewHolder.textSearch.clearFocus();
                    }
                });
                bibleLexiconStartViewHolder.textSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        if (actionId == 42 || actionId == 0) {
                            if (onSearchListener != null) {
                                // The keyboard path hands on the text untrimmed.
                                onSearchListener.onSearch(bibleLexiconStartViewHolder.textSearch.getText().toString());
                            }
                            ((MainActivity) mContext).hideKeyboard();
                            textView.clearFocus();
                            return true;
                        }
                        return false;
                    }
                });
                break;
            }
            case FeedEntry.Type.FILTER:
                // The filter row's button opens EditFilterDialog with the entry's current filters;
                // saving updates the button, the info text and the entry.
                final FilterEntry filterEntry = (FilterEntry) entries.get(position);
                final FilterViewHolder filterViewHolder = (FilterViewHolder) holder;

                filterViewHolder.btnFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        EditFilterDialog dialog = new EditFilterDialog();
                        dialog.setOnSavedListener(new EditFilterDialog.OnSavedListener() {
                            @Override
                            public void onSaved(ArrayList<Integer> activeFilterTypes) {
                                // The list passed in is the dialog's full selection: non-empty
                                // means filters are active, empty means they were reset.
                                Log.d("FILTER", "filter should be saved now");

                                // some filters chosen
                                if (activeFilterTypes.size() > 0) {
                                    // Read at save time, since a reset swaps in a new background.
                                    // mutate() before setTint keeps the tint from reaching other
                                    // views that share this drawable's state.
                                    filterViewHolder.btnFilter.getBackground().mutate().setTint(ProfileManager.getInstance(mContext).getColorFromResource());
                                    filterViewHolder.btnFilter.setText("Filter aktiv");
                                    filterViewHolder.btnFilter.setTextColor(Color.WHITE);

                                    // Builds "Alle " followed by the filter titles, with " & "
                                    // before the last title and ", " between the others, e.g.
                                    // three types give "Alle A, B & C", two give "Alle A & B" and
                                    // one gives "Alle A".
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Alle ");
                                    for (int i = 0; i < activeFilterTypes.size(); i++) {
                                        int activeFilter = activeFilterTypes.get(i);
                                        sb.append(Filter.getDefaultTitleForType(activeFilter));

                                        // append comma or "and" if it's not the last element
                                        if (i == activeFilterTypes.size() - 2) {
                                            sb.append(" & ");
                                        } else if (i != (activeFilterTypes.size() - 1)) {
                                            sb.append(", ");
                                        }
                                    }
                                    filterViewHolder.textInfo.setText(sb.toString());
                                } else {

                                    // no filter chosen, i.e. filter has been reset
                                    filterViewHolder.btnFilter.setText("Filtern");
                                    // A reset puts back the bordered button drawable and the
                                    // primary text colour, replacing the tinted background used
                                    // while filters are active.
                                    filterViewHolder.btnFilter.setBackground(mContext.getResources().getDrawable(R.drawable.button_colored_border_small));
                                    filterViewHolder.btnFilter.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                    filterViewHolder.textInfo.setText("Alle Inhalte werden angezeigt");
                                }

                                // save active filters to the entry
                                filterEntry.setActiveFilters(activeFilterTypes);
                            }
                        });

                        Bundle args = new Bundle();
                        // The private flag is only added when true; the current filters are passed
                        // so the dialog opens with them selected.
                        if (filterEntry.isPrivate()) {
                            args.putBoolean("private", true);
                        }
                        args.putIntegerArrayList("active_filters", filterEntry.getActiveFilters());

                        dialog.setArguments(args);
                        dialog.show(fm.beginTransaction(), null);
                    }
                });
                break;
            case FeedEntry.Type.BIBLE_SEARCH_ENTRY: {
                // Search results show a readable reference, a shortened verse text with the search
                // term in bold, and open the verse on tap.
                final BibleSearchResultViewholder bibleSearchResultViewholder = (BibleSearchResultViewholder) holder;
                SearchResultEntry searchResultEntry = (SearchResultEntry) entries.get(position);
                // The verse uid is parsed like the start verse above; e.g. "LUT_AT_ESG.2.5" gives
                // the code "ESG", and three-letter codes are replaced by the book name from the
                // database.
                final String[] verseParts = searchResultEntry.getVerseUid().split("\\.");
                String verseName = verseParts[0].split("_")[2];
                // resolve the book name from the database for three-letter book codes
                if (verseName.length() == 3) {
                    verseName = dbManager.getBibleBookNameByChapterUid(verseParts[0] + "." + verseParts[1]);
                }

                // The reference reads book, chapter, comma, verse, e.g. the example gives "<book
                // name> 2,5".
                final String verseReference = verseName + " " + verseParts[1] + "," + verseParts[2];

                bibleSearchResultViewholder.textTitle.setText(verseReference);
                bibleSearchResultViewholder.rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fm = mContext.getSupportFragmentManager();
                        BibleVersesDialog dialog = new BibleVersesDialog();
                        // Verse selections made in the dialog are forwarded only when
                        // onSelectedVersesListener is set.
                        if (onSelectedVersesListener != null) {
                            dialog.setOnSelectedVersesListener(new BibleVersesDialog.OnSelectedVersesListener() {
                                @Override
                                public void onSelectedVerses(String verseChapterUid, String verseStart, String verseEnd) {
                                    onSelectedVersesListener.onSelectedVerses(verseChapterUid, verseStart, verseEnd);
                                }
                            });
                        }
                        Bundle args = new Bundle();
                        args.putString("verse_chapter_uid", verseParts[0] + "." + verseParts[1]);
                        args.putString("verse", verseParts[2]);
                        dialog.setArguments(args);
                        dialog.show(fm.beginTransaction(), BibleVersesDialog.TAG);
                    }
                });

                // limit bible text
                String bibleText = searchResultEntry.getBibleText();
                String searchTerm = searchResultEntry.getSearchTerm();
                // The term is located case-insensitively by lowercasing both texts; a term that is
                // not found gives -1.
                int index = bibleText.toLowerCase().indexOf(searchTerm.toLowerCase());
                // Texts over 250 characters are cut. If the term ends before character 250 (or is
                // missing) the first 250 characters are kept plus "[...]"; otherwise a window of
                // 125 characters on each side of the term is kept, e.g. length 400, term of 5 at
                // index 300 keeps 175 to 400 between markers.
                if (bibleText.length() > 250) {
                    if (index + searchTerm.length() < 250) {
                        bibleText = bibleText.substring(0, 250) + "[...]";
                    } else {
                        int startCutIndex = Math.max(index - 125, 0);
                        int endCutIndex = Math.min(index + searchTerm.length() + 125, bibleText.length());
                        bibleText = "[...]" + bibleText.substring(startCutIndex, endCutIndex) + "[...]";

                    }
                }

                // set search term bold
                SpannableString bibleTextSpannable = new SpannableString(bibleText);
                // Searches the shortened text again, since its offsets differ from the original's;
                // each search starts at the end of the previous match, so matches never overlap
                // and the loop ends at -1.
                if (searchTerm != null && searchTerm.length() > 0) {
                    index = bibleText.toLowerCase().indexOf(searchTerm.toLowerCase());
                    while (index > -1) {
                        int end = index + searchTerm.length();
                        // The bold Noto Sans font is loaded from resources and wrapped in a
                        // typeface for each match, then applied through CustomTypefaceSpan.
                        Typeface notoBoldTypeface = Typeface.create(ResourcesCompat.getFont(mContext, R.font.noto_sans_bold), Typeface.NORMAL);
                        bibleTextSpannable.setSpan(new CustomTypefaceSpan(notoBoldTypeface), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        index = bibleText.toLowerCase().indexOf(searchTerm.toLowerCase(), end);
                    }
                }

                bibleSearchResultViewholder.textText.setText(bibleTextSpannable);
            }
        }

    }

    /**
     * Replaces the grid's children with the cached cells for this position, in the order they were
     * added.
     */
    private void showBibleBookVerseViewsForPosition(GridLayout gridLayout, int position) {
        ArrayList<View> views = getBibleBookVerseViewsForPosition(position);
        gridLayout.removeAllViews();
        if (views.size() > 0) {
            for (View view : views) {
                // A view can have only one parent, so a cell still attached to an older grid is
                // detached first; adding it while attached would throw IllegalStateException.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                gridLayout.addView(view);
            }
            // A grid with cells gets a top padding of 15 dp converted to pixels, e.g. 45 px at
            // density 3; an empty grid gets none.
            gridLayout.setPadding(0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, mContext.getResources().getDisplayMetrics())), 0, 0);
        } else {
            gridLayout.setPadding(0, 0, 0, 0);
        }

    }

    /**
     * Appends one cell under the given position, creating the cache first if it is null.
     */
    private void addBibleBookVerseViewForPosition(View view, int position) {
        if (bibleBookVerseViews == null) {
            bibleBookVerseViews = new ArrayList<>();
        }
        bibleBookVerseViews.add(new Pair<Integer, View>(position, view));
    }

    /**
     * Drops every cached cell of one position; a null cache is replaced with an empty list, since
     * there is nothing to remove.
     */
    private void removeAllBibleBookVerseViewsForPosition(int position) {
        if (bibleBookVerseViews == null) {
            bibleBookVerseViews = new ArrayList<>();
            return;
        }
        ArrayList<Pair<Integer, View>> removeList = new ArrayList<>();
        // Matches are gathered first and removed afterwards, because removing from the list while
        // iterating over it would throw ConcurrentModificationException.
        for (Pair<Integer, View> pair : bibleBookVerseViews) {
            if (pair.first == position) {
                removeList.add(pair);
            }
        }
        for (Pair<Integer, View> pair : removeList) {
            bibleBookVerseViews.remove(pair);
        }
    }

    /**
     * Returns the cached cells of one position in insertion order, or an empty list; it never
     * returns null and creates the cache if needed.
     */
    private ArrayList<View> getBibleBookVerseViewsForPosition(final int position) {
        ArrayList<View> result = new ArrayList<>();
        if (bibleBookVerseViews == null) {
            bibleBookVerseViews = new ArrayList<>();
        }
        for (Pair<Integer, View> pair : bibleBookVerseViews) {
            if (pair.first == position) {
                result.add(pair.second);
            }
        }
        return result;
    }


    /**
     * Holder for the generic feed row used by simple, task, survey and the other fallback types;
     * views not needed for a type are left for the binding code and helper to hide.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageViewBadge;
        public TextView textHeadline;
        public TextView textSubHeadline;
        public TextView textBody;
        public TextView textLink;
        public TextView textDocument;
        public Button buttonPrimary;
        public Button buttonSecondary;
        public ImageView imageIcon;
        public ImageButton btnMore;

        public ImageView imageUser;
        public ImageView imageLink;
        public ImageView imageDocument;

        public View divider;

        public SimpleViewHolder(View itemView) {
            super(itemView);

            textHeadline = itemView.findViewById(R.id.textFeedEntryHeadline);
            imageViewBadge = itemView.findViewById(R.id.imageViewBadge);
            textSubHeadline = itemView.findViewById(R.id.textFeedEntrySubHeadline);
            textBody = itemView.findViewById(R.id.textFeedEntryBody);

            textLink = itemView.findViewById(R.id.textViewLink);
            // The link text gets its link role once here rather than at every bind.
            AccessibilityHelper.toLink(textLink);

            textDocument = itemView.findViewById(R.id.textViewDocument);
            imageIcon = itemView.findViewById(R.id.imageWelcomeProfileImageChooser);
            imageUser = itemView.findViewById(R.id.imageFeedEntryUser);
            imageLink = itemView.findViewById(R.id.imageLink);
            imageDocument = itemView.findViewById(R.id.imageDocument);
            buttonPrimary = itemView.findViewById(R.id.buttonFeedEntryPrimary);
            buttonSecondary = itemView.findViewById(R.id.buttonFeedEntrySecondary);
            btnMore = itemView.findViewById(R.id.btnMore);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Holder for the media row used by photo, video and claim entries, including the image, play
     * button, wave overlay and claim texts.
     */
    public class MediaEntryViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageViewBadge;
        public TextView textHeadline;
        public TextView textSubHeadline;
        public TextView textBody;
        public TextView textLink;
        public TextView textDocument;
        public ImageView imageIcon;

        public ImageView imageUser;
        public ImageView imageLink;
        public ImageView imageDocument;
        public ImageView imageView;
        public ImageView imagePlayBtn;
        public ImageButton btnMore;

        public TextView textClaimSource;
        public ImageView imageBackgroundOverlayWave;
        public TextView textClaim;

        public View divider;

        public MediaEntryViewHolder(View itemView) {
            super(itemView);

            textHeadline = itemView.findViewById(R.id.textFeedEntryHeadline);
            imageViewBadge = itemView.findViewById(R.id.imageViewBadge);
            textSubHeadline = itemView.findViewById(R.id.textFeedEntrySubHeadline);
            textBody = itemView.findViewById(R.id.textFeedEntryBody);
            textLink = itemView.findViewById(R.id.textViewLink);
            textDocument = itemView.findViewById(R.id.textViewDocument);
            imageIcon = itemView.findViewById(R.id.imageWelcomeProfileImageChooser);
            imageUser = itemView.findViewById(R.id.imageFeedEntryUser);
            imageLink = itemView.findViewById(R.id.imageLink);
            AccessibilityHelper.toLink(textLink);
            imageDocument = itemView.findViewById(R.id.imageDocument);
            imageView = itemView.findViewById(R.id.imageFeedEntryPhotoImage);
            imagePlayBtn = itemView.findViewById(R.id.imagePlayBtn);
            btnMore = itemView.findViewById(R.id.btnMore);

            textClaimSource = itemView.findViewById(R.id.textFeedEntryClaimSource);
            imageBackgroundOverlayWave = itemView.findViewById(R.id.imageBackgroundOverlayWave);
            textClaim = itemView.findViewById(R.id.textFeedEntryClaim);

            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Static, since it uses no adapter state; the heading role is set once in the constructor.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView textTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textRowHeadlineHeadline);
            AccessibilityHelper.toHeadline(textTitle);
        }
    }

    /**
     * Holder for learning content and settings rows; the whole root layout is the click target.
     */
    class LearningContentViewHolder extends RecyclerView.ViewHolder {

        public TextView textTitle;
        public ConstraintLayout itemLayout;

        public LearningContentViewHolder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textLearningContentTitle);
            itemLayout = itemView.findViewById(R.id.layoutLearningContentRoot);
        }
    }

    /**
     * Holder for the learning start header with two headlines, subheadline and layered background
     * images.
     */
    class LearningContentStartViewHolder extends RecyclerView.ViewHolder {

        public TextView textHeadline;
        public TextView textHeadline2;
        public TextView textSubheadline;
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;

        public LearningContentStartViewHolder(View itemView) {
            super(itemView);

            textHeadline = itemView.findViewById(R.id.textInfoHeadline);
            textHeadline2 = itemView.findViewById(R.id.textInfoHeadline2);
            textSubheadline = itemView.findViewById(R.id.textInfoSubheadline);
            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
        }
    }

    /**
     * Holder for the feed start header; textBody is bound to the view with id textProfileInfoTime.
     */
    class StartViewHolder extends RecyclerView.ViewHolder {

        public TextView textHeadline;
        public TextView textName;
        public TextView textBody;
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public Button btnNewEntry;
        public ImageView btnGoBack;
        public ConstraintLayout layoutClaim;
        public TextView textClaim;
        public TextView textClaimAuthor;
        public View underlineView;

        public StartViewHolder(View itemView) {
            super(itemView);

            textHeadline = itemView.findViewById(R.id.textProfileInfoHeadline);
            btnGoBack = itemView.findViewById(R.id.textProfileInfoClose);
            textName = itemView.findViewById(R.id.textProfileInfoName);
            textBody = itemView.findViewById(R.id.textProfileInfoTime);
            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
            btnNewEntry = itemView.findViewById(R.id.buttonNewEntry);
            layoutClaim = itemView.findViewById(R.id.layoutProfileInfoClaim);
            textClaim = itemView.findViewById(R.id.textProfileInfoClaim);
            textClaimAuthor = itemView.findViewById(R.id.textProfileInfoClaimAuthor);
            underlineView = itemView.findViewById(R.id.textProfileInfoNameUnderline);
        }
    }

    /**
     * Holder for the filter row: the button opens the filter dialog and textInfo describes the
     * active filters.
     */
    class FilterViewHolder extends RecyclerView.ViewHolder {
        public TextView textInfo;
        public Button btnFilter;

        public FilterViewHolder(View itemView) {
            super(itemView);

            textInfo = itemView.findViewById(R.id.filterRowInfo);
            btnFilter = itemView.findViewById(R.id.filterRowButton);
        }
    }

    /**
     * Holder for the Bible start header; toggleView is the moving highlight behind the AT and NT
     * texts.
     */
    class BibleStartViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public View toggleView;
        public TextView textToggleAt;
        public TextView textToggleNt;
        public TextView textBibleBook;
        public ConstraintLayout layoutBibleChoose;
        public ImageButton btnSearch;
        public ImageButton btnLexicon;

        public BibleStartViewHolder(View itemView) {
            super(itemView);

            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
            toggleView = itemView.findViewById(R.id.viewToggle);
            textToggleAt = itemView.findViewById(R.id.textToggleAt);
            textToggleNt = itemView.findViewById(R.id.textToggleNt);
            textBibleBook = itemView.findViewById(R.id.textBibleBook);
            layoutBibleChoose = itemView.findViewById(R.id.layoutBibleChoose);
            btnSearch = itemView.findViewById(R.id.btnSearch);
            btnLexicon = itemView.findViewById(R.id.btnLexicon);
        }
    }

    /**
     * Holder for a Bible book row with its collapsed and expanded titles and the chapter grid.
     */
    class BibleBookViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public TextView textTitle2;
        public GridLayout gridLayout;
        public ConstraintLayout itemLayout;
        public TextView textChooseChapter;
        /**
         * Mirrors whether chapter cells are shown; set at bind time and flipped on each tap, and
         * read by the accessibility delegate.
         */
        boolean expanded;

        public BibleBookViewHolder(View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.textBibleBookTitle);
            itemLayout = itemView.findViewById(R.id.layoutBibleBookRoot);
            gridLayout = itemView.findViewById(R.id.layoutVersesBibleBook);
            textTitle2 = itemView.findViewById(R.id.textBibleBookTitle2);
            textChooseChapter = itemView.findViewById(R.id.textBibleBookChooseChapter);

            // The node info is built when a service asks for it, so it reflects expanded at that
            // moment.
            ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);

                    // Announce the entry as a button with expand or collapse action and hint.
                    info.setClassName(Button.class.getName());
                    // Expanded rows offer collapse and collapsed rows offer expand, each with a
                    // German hint for the double tap.
                    if (expanded) {
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE);
                        info.setHintText("Zum Einklappen doppeltippen");
                    } else {
                        info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND);
                        info.setHintText("Zum Ausklappen doppeltippen");
                    }
                }
            });
        }
    }

    /**
     * Holder for the lexicon start header with its search field and button.
     */
    class BibleLexiconStartViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public ImageButton btnSearch;
        public EditText textSearch;

        public BibleLexiconStartViewHolder(View itemView) {
            super(itemView);

            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
            btnSearch = itemView.findViewById(R.id.btnSearch);
            textSearch = itemView.findViewById(R.id.textLexiconSearch);
        }
    }

    /**
     * Holder for lexicon section headers; the heading role is set during binding.
     */
    class BibleLexiconHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView textHeadline;

        public BibleLexiconHeaderViewHolder(View itemView) {
            super(itemView);

            textHeadline = itemView.findViewById(R.id.textRowHeadlineHeadline);
        }
    }

    /**
     * Holder for lexicon entries; the root layout gets a click listener only when the entry has a
     * link name.
     */
    class BibleLexiconEntryViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public ConstraintLayout itemLayout;

        public BibleLexiconEntryViewHolder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textLexiconEntryTitle);
            itemLayout = itemView.findViewById(R.id.layoutLexiconEntryRoot);
        }
    }

    /**
     * Holder for the references header; rootLayout is looked up but not used by the binding code.
     */
    class BibleReferencesStartViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public TextView textSubheadline;
        public ConstraintLayout rootLayout;

        public BibleReferencesStartViewHolder(View itemView) {
            super(itemView);

            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
            textSubheadline = itemView.findViewById(R.id.textInfoSubheadline);
            rootLayout = itemView.findViewById(R.id.layoutBibleBookmarkRoot);
        }
    }

    /**
     * Holder for bookmark rows; the root layout opens the bookmarked verse.
     */
    class BibleBookmarkViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;
        public ConstraintLayout itemLayout;

        public BibleBookmarkViewHolder(View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textBibleBookTitle);
            itemLayout = itemView.findViewById(R.id.layoutBibleBookmarkRoot);
        }
    }

    /**
     * Holder for the search start header with its search field and button.
     */
    class BibleSearchStartViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public ImageButton btnSearch;
        public EditText textSearch;

        public BibleSearchStartViewHolder(View itemView) {
            super(itemView);

            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
            btnSearch = itemView.findViewById(R.id.btnSearch);
            textSearch = itemView.findViewById(R.id.textSearch);
        }
    }

    /**
     * Holder for a search result: reference title, shortened verse text and a clickable root.
     */
    class BibleSearchResultViewholder extends RecyclerView.ViewHolder {
        public ConstraintLayout rootLayout;
        public TextView textTitle;
        public TextView textText;


        public BibleSearchResultViewholder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.layoutSearchResultEntryRoot);
            textTitle = itemView.findViewById(R.id.textSearchResultEntryTitle);
            textText = itemView.findViewById(R.id.textSearchResultText);
        }
    }

    /**
     * Non-instant form, animating the highlight over 100 ms.
     */
    private View.OnClickListener getToggleOnClickListener(final int toggleType, final BibleStartViewHolder vh, final int activeColor, final ProfileManager profileManager) {
        return getToggleOnClickListener(toggleType, vh, activeColor, profileManager, false);
    }

    /**
     * Builds the click handler for one toggle side. It saves the testament, clears the chapter
     * cell cache, animates the highlight's start margin and width to the chosen text, and after
     * the width animation ends sets the text colours and notifies onChangedBibleSettingsListener.
     */
    private View.OnClickListener getToggleOnClickListener(final int toggleType, final BibleStartViewHolder vh, final int activeColor, final ProfileManager profileManager, final boolean instant) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cached chapter cells belong to the previous testament's book list, so all are
                // dropped.
                bibleBookVerseViews = null;

                toggleSelected = toggleType;
                // The highlight's current width and start margin are where both animations begin.
                final int startWidth = vh.toggleView.getWidth();
                final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) vh.toggleView.getLayoutParams();
                final int startMargin = mlp.getMarginStart();
                int nextMargin;
                int nextWidth;
                // NT moves the highlight right by the AT text's width and sizes it to the NT text;
                // AT moves it back to margin 0 at the AT text's width. E.g. AT 200 px and NT 180
                // px wide: NT gives margin 200, width 180.
                if (toggleType == TOGGLE_NT) {
                    nextWidth = vh.textToggleNt.getWidth();
                    nextMargin = vh.textToggleAt.getWidth();
                    // The testament is saved before the animation, so it is stored even if the
                    // animation never finishes.
                    profileManager.setBibleTestament(BibleFragment.TESTAMENT_NT);
                } else {
                    nextWidth = vh.textToggleAt.getWidth();
                    nextMargin = 0;
                    profileManager.setBibleTestament(BibleFragment.TESTAMENT_AT);
                }

                // Animates from the start margin read above to the target; each update writes
                // leftMargin and requests a layout.
                ValueAnimator animator = ValueAnimator.ofInt(startMargin, nextMargin);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        mlp.leftMargin = (Integer) valueAnimator.getAnimatedValue();
                        vh.toggleView.requestLayout();
                    }
                });
                int duration = 100;
                // An instant toggle uses duration 0, so both animations jump to their end values.
                if (instant) duration = 0;
                animator.setDuration(duration);
                animator.start();

                // Animates the highlight's width in step with the margin animation, over the same
                // duration.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, nextWidth);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        mlp.width = (Integer) valueAnimator.getAnimatedValue();
                        vh.toggleView.requestLayout();
                    }
                });
                // Colours and the settings callback wait for the end of the width animation, so
                // the host is notified once the highlight has settled.
                widthAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (toggleType == TOGGLE_NT) {
                            vh.textToggleAt.setTextColor(Color.WHITE);
                            vh.textToggleNt.setTextColor(activeColor);
                        } else {
                            vh.textToggleAt.setTextColor(activeColor);
                            vh.textToggleNt.setTextColor(Color.WHITE);
                        }

                        if (onChangedBibleSettingsListener != null) {
                            onChangedBibleSettingsListener.onChanged();
                        }
                    }
                });
                widthAnimator.setDuration(duration);
                widthAnimator.start();

            }
        };

    }

    /**
     * One row per entry, so the count follows the list held by reference in entries.
     */
    @Override
    public int getItemCount() {
        return entries.size();
    }
}
