/*
 * Fills the views of one feed list row from a FeedEntry: headlines, body text, manager badge, icon
 * or avatar, link and document rows, and the divider, plus an options menu that only the entry's
 * author sees. The helper keeps the owning FeedAdapter and the activity, and gets the
 * ProfileManager and DatabaseManager singletons once in the constructor. Menu actions cast the
 * activity to MainActivity to open dialogs and refresh data. Deleting removes private entries from
 * the database directly and sends global ones through ApiManager, whose callbacks show a Snackbar.
 * Tapping an image animates an overlay, waits 100 ms, then starts ImageDetailActivity with a
 * shared-element transition.
 */
package dbg.de.konapp.utils;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.transition.Explode;
import android.transition.Transition;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.ImageDetailActivity;
import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.dialogs.AddAnswerDialog;
import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.dialogs.ConfirmDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.HeaderEntry;

import java.util.ArrayList;

public class FeedEntryViewHolderHelper {

    /**
     * The activity serves Glide, the fragment manager, window transitions and Snackbars. The menu
     * handlers cast it to MainActivity, so those paths need that activity.
     */
    private FragmentActivity mContext;

    private ProfileManager profileManager;
    private DatabaseManager databaseManager;

    /**
     * Supplies the optional dialog-dismiss and activity-transition listeners, read when a menu
     * item or an image is used.
     */
    private FeedAdapter feedAdapter;

    public FeedEntryViewHolderHelper(FeedAdapter adapter, FragmentActivity context) {
        this.feedAdapter = adapter;
        this.mContext = context;
        profileManager = ProfileManager.getInstance(context);
        databaseManager = DatabaseManager.getInstance(context);
    }

    public void setHeadlines(FeedEntry entry, TextView headline, TextView subHeadline) {
        headline.setText(entry.getHeadline());
        AccessibilityHelper.toHeadline(headline);

        subHeadline.setText(entry.getSubHeadline());
    }

    public void setBodyText(FeedEntry entry, TextView body) {
        // HTML bodies are parsed with the compact flag on API 24 and above, and with the older
        // single-argument overload below that.
        if (entry.hasHtmlBody()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
                body.setText(Html.fromHtml(entry.getBody(), Html.FROM_HTML_MODE_COMPACT));
            else
                body.setText(Html.fromHtml(entry.getBody()));
        } else
            body.setText(entry.getBody());
    }

    /**
     * The badge shows only for entries that have a user whom the database lists as manager in at
     * least one group.
     */
    public void handleBadgeView(FeedEntry entry, ImageView badge) {
        if (entry.getUser() != null && databaseManager.userIsManagerInAnyGroup(entry.getUser().getId()))
            badge.setVisibility(View.VISIBLE);
        else
            badge.setVisibility(View.GONE);
    }

    public void setIconOrUser(FeedEntry entry, ImageView icon, ImageView user) {
        // Private entries, or entries without a user or image URL, show the icon. Otherwise the
        // avatar is loaded with Glide, and the icon turns INVISIBLE rather than GONE, so it still
        // takes up its layout space.
        if (entry.isPrivate() || entry.getUser() == null || entry.getUser().getImageUrl() == null) {
            user.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);

            icon.setImageDrawable(entry.getIcon());
        } else {
            icon.setVisibility(View.INVISIBLE);
            user.setVisibility(View.VISIBLE);

            Glide.with(mContext).load(entry.getUser().getImageUrl()).into(user);
        }
    }

    public void handleMoreButton(FeedEntry entry, ImageButton moreBtn) {
        // Only the signed-in author sees the button; entries without a user, or by someone else,
        // hide it entirely.
        if (entry.getUser() == null || entry.getUser().getId() != profileManager.getUserId())
            moreBtn.setVisibility(View.GONE);
        else {
            moreBtn.setVisibility(View.VISIBLE);
            moreBtn.setContentDescription("Optionen für deinen Eintrag " + entry.getSubHeadline());

            // Screen readers hear the image button as a Button that opens a popup, and its click
            // action is announced as "Menü öffnen".
            ViewCompat.setAccessibilityDelegate(moreBtn, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setCanOpenPopup(true);
                    info.setClassName(Button.class.getName());
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, "Menü öffnen"));
                }
            });

            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFeedItemMenu(view, entry);
                }
            });
        }
    }

    /**
     * Builds the edit/delete popup for one entry. Edit reopens the matching dialog with the
     * entry's data, and delete asks for confirmation first.
     */
    public void showFeedItemMenu(View view, FeedEntry entry) {
        PopupMenu popup = new PopupMenu(mContext, view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.edit_feed_item:
                        Bundle data = new Bundle();

                        // "global" is the inverse of isPrivate, and together with "edit" and
                        // "entryId" it tells the dialog which existing entry to load.
                        data.putBoolean("global", !entry.isPrivate());
                        data.putBoolean("edit", true);
                        data.putInt("entryId", entry.getId());
                        Log.i("FEED_ADAPTER", String.valueOf(entry.getId()));
                        Log.i("FEED_ADAPTER", data.toString());

                        // Ordinary entries go to MainActivity's add-entry dialog, whose save
                        // callback is forwarded to onNewEntrySaved.
                        if (!entry.isTaskAnswer())
                            ((MainActivity) mContext).openAddEntryDialog(data, new AddEntryDialog.OnSavedListener() {
                                @Override
                                public void onSaved(boolean entrySaved) {
                                    ((MainActivity) mContext).onNewEntrySaved(entrySaved);
                                }
                            });
                        else {
                            // Task answers also carry their id under "task_answer_id". The
                            // adapter's dialog listener, if any, is told to dismiss before
                            // AddAnswerDialog opens.
                            data.putInt("task_answer_id", entry.getId());

                            FeedAdapter.OnDialogActionListener onDialogActionListener = feedAdapter.getOnDialogActionListener();
                            if (onDialogActionListener != null)
                                onDialogActionListener.onDismiss();

                            openTaskAnswerDialog(data);
                        }
                        return true;

                    case R.id.delete_feed_item:
                        // Chat entries get a message-specific confirmation text; every other entry
                        // gets the generic one.
                        String message = entry.isChatEntry()
                                ? "Möchtest du deine Nachricht wirklich löschen?"
                                : "Möchtest du deinen Eintrag wirklich löschen?";

                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext, message, (dialog, which) -> {
                            DatabaseManager databaseManager = DatabaseManager.getInstance(mContext);

                            // Private entries are deleted in the database without a network call.
                            // Global ones go through ApiManager, and their local row is removed
                            // only in onDeleted, after the server call succeeds.
                            if (entry.isPrivate()) {
                                databaseManager.deleteFeedEntry(entry.getId(), true);
                                Log.i("FEED_ADAPTER", "should have deleted " + entry.getId());

                            } else {
                                ApiManager apiManager = ApiManager.getInstance(mContext);
                                // The listener is set on the shared ApiManager before the request
                                // starts, so it is in place when the result arrives.
                                apiManager.setOnDeleteListener(new ApiManager.OnDeletedListener() {
                                    @Override
                                    public void onDeleted() {
                                        Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.mainLayout), "Dein Eintrag wurde erfolgreich gelöscht", Snackbar.LENGTH_LONG);
                                        snackbar.getView().setBackgroundColor(mContext.getResources().getColor(R.color.colorSuccess));
                                        snackbar.show();

                                        if (!entry.isTaskAnswer()) {
                                            databaseManager.deleteFeedEntry(entry.getId(), false);
                                            ((MainActivity) mContext).updateData();
                                        } else {
                                            databaseManager.deleteTaskAnswer(entry.getId());
                                            ((MainActivity) mContext).updateData();
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.mainLayout), "Beim Löschen des Eintrags ist etwas schief gelaufen.\nBitte prüfe deine Internetverbindung und versuche es später noch mal.", Snackbar.LENGTH_LONG);
                                        snackbar.getView().setBackgroundColor(mContext.getResources().getColor(R.color.colorError));
                                        snackbar.show();
                                    }
                                });
                                if (!entry.isTaskAnswer()) {
                                    apiManager.deleteFeedEntryById(entry.getId());
                                } else {
                                    apiManager.deleteTaskAnswerById(entry.getId());
                                }
                                Log.i("FEED_ADAPTER", "should have deleted " + entry.getId());
                            }

                            // This refresh runs right after confirmation in both branches, so for
                            // global entries it happens before the server answers, and onDeleted
                            // refreshes again. Failures are only printed, so a failed refresh does
                            // not crash the dialog.
                            try {
                                ((MainActivity) mContext).updateData();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        confirmDialog.setPositiveText("Löschen");
                        confirmDialog.show();
                        return true;
                }

                return false;
            }
        });

        // The listener is attached before inflating. Chat entries then lose the edit item, leaving
        // only delete.
        popup.getMenuInflater().inflate(R.menu.feed_item_menu, popup.getMenu());

        if (entry.isChatEntry())
            popup.getMenu().findItem(R.id.edit_feed_item).setVisible(false);

        popup.setGravity(Gravity.END);

        popup.show();
    }

    /**
     * Shows AddAnswerDialog with the given bundle as its arguments, under the tag
     * "ADD_ANSWER_DIALOG", through a new transaction.
     */
    public void openTaskAnswerDialog(Bundle data) {
        FragmentTransaction ft;
        FragmentManager fm = mContext.getSupportFragmentManager();
        DialogFragment dialog = new AddAnswerDialog();
        dialog.setArguments(data);
        ft = fm.beginTransaction();
        dialog.show(ft, "ADD_ANSWER_DIALOG");
    }

    public void showIconOnly(FeedEntry entry, ImageView bg, ImageView icon) {
        bg.setVisibility(View.GONE);
        icon.setVisibility(View.VISIBLE);
        icon.setImageDrawable(entry.getIcon());
    }

    /**
     * The link row shows only when the entry has a link. LinkHelper formats the text and supplies
     * the click handler.
     */
    public void setLink(FeedEntry entry, ImageView icon, TextView text) {
        if (entry.getLink() != null) {
            icon.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            text.setText(LinkHelper.formatLinkForOutput(entry.getLink()));
            text.setOnClickListener(LinkHelper.getLinkOnClickListener(mContext, entry.getLink()));

        } else {
            icon.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Works like setLink, but shows the document's title and opens the document's link on click.
     */
    public void setDocument(FeedEntry entry, ImageView icon, TextView text) {
        if (entry.getDocument() != null) {
            icon.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            text.setText(entry.getDocument().getTitle());
            text.setOnClickListener(LinkHelper.getDocumentOnClickListener(mContext, entry.getDocument().getLink()));

        } else {
            icon.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    public View.OnClickListener getOpenImageDetailClickListener(FeedEntry feedEntry, FeedAdapter.MediaEntryViewHolder mediaEntryViewHolder) {
        // The name includes the entry id, so each image is unique. It is set on the image view and
        // sent in the intent so the detail screen can use the same shared element.
        final String transitionName = "entry_image_" + feedEntry.getId();
        FeedAdapter.OnHandleActivityTransition onHandleActivityTransition = feedAdapter.getOnHandleActivityTransition();

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay fades out and slides down 70 dp over 200 ms. The 100 ms launch delay
                // below means the activity starts while it is still moving.
                mediaEntryViewHolder.imageBackgroundOverlayWave
                        .animate()
                        .alpha(0)
                        .translationY(new UnitConverter(mContext).dpToPx(70))
                        .setDuration(200);

                if (onHandleActivityTransition != null)
                    onHandleActivityTransition.onExit();

                // The launch is posted to the main thread 100 ms after the tap.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fresh Explode transitions are set on the window for each tap, so the
                        // listener added below attaches to that tap's exit transition.
                        mContext.getWindow().setSharedElementExitTransition(new Explode());
                        mContext.getWindow().setSharedElementEnterTransition(new Explode());
                        mediaEntryViewHolder.imageView.setTransitionName(transitionName);
                        Intent intent = new Intent(mContext, ImageDetailActivity.class);
                        intent.putExtra("IMAGE_URL", feedEntry.getImageUrl());
                        intent.putExtra("TRANSITION_NAME", transitionName);

                        mContext.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(mContext, mediaEntryViewHolder.imageView, transitionName).toBundle());

                        // The listener is added after startActivity. Whether the transition ends
                        // or is cancelled, the overlay is restored and the adapter's transition
                        // listener gets onReenter.
                        mContext.getWindow().getSharedElementExitTransition().addListener(new Transition.TransitionListener() {
                            @Override
                            public void onTransitionStart(Transition transition) {
                            }

                            @Override
                            public void onTransitionEnd(Transition transition) {
                                mediaEntryViewHolder.imageBackgroundOverlayWave.animate().alpha(1).translationY(0);

                                if (onHandleActivityTransition != null)
                                    onHandleActivityTransition.onReenter();
                            }

                            @Override
                            public void onTransitionCancel(Transition transition) {
                                mediaEntryViewHolder.imageBackgroundOverlayWave.animate().alpha(1).translationY(0);

                                if (onHandleActivityTransition != null)
                                    onHandleActivityTransition.onReenter();
                            }

                            @Override
                            public void onTransitionPause(Transition transition) {
                            }

                            @Override
                            public void onTransitionResume(Transition transition) {

                            }
                        });
                    }
                }, 100);
            }
        };
    }

    /**
     * Hides the divider when the next entry is a HeaderEntry and shows it otherwise.
     */
    public void handleDivider(ArrayList<FeedEntry> feedEntries, View divider, int position) {
        // For the last position nothing changes, e.g. with 5 entries, position 4 fails 4 > 4, so a
        // recycled row keeps its earlier visibility, while position 3 checks index 4.
        if (feedEntries.size() - 1 > position) {
            FeedEntry entry = feedEntries.get(position + 1);
            if (entry instanceof HeaderEntry)
                divider.setVisibility(View.GONE);
            else
                divider.setVisibility(View.VISIBLE);
        }
    }
}
