/*
 * Shows one chat as a full-screen dialog fragment with three parts: a message list read from
 * DatabaseManager, a compose bar whose send goes through AttachmentHelper and ApiManager, and a
 * menu for deleting the chat. onCreate loads the chat and its partner from the arguments.
 * onCreateView wires the views and registers an update listener with MainActivity whose callbacks
 * rebuild the list through updateFeed. While the dialog is resumed, a Timer refreshes the partner
 * every 30 seconds, and each refresh re-reads the feed so the read marks from addReceivedCheck can
 * change. The timer is cancelled in onPause, onDismiss and onDestroy, and the update listener is
 * removed in onDestroy.
 */
package dbg.de.konapp.dialogs;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.Chat;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.User;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.AttachmentHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The host activity must be MainActivity, since mContext is cast to it for updates, keyboard
 * handling and attachment setup. The arguments must carry "id" and may carry "user_id" and verse
 * data.
 */
public class ChatDialog extends KonAppDialogFragment {

    public final static String FRAGMENT_TAG = "CHAT_DIALOG";
    ImageButton imageButtonAddAttachment;
    /**
     * Activity captured in onCreate; every UI-thread post and Snackbar in this class goes through
     * it.
     */
    private FragmentActivity mContext;
    private AttachmentHelper attachmentHelper;
    private ConstraintLayout layoutAttachments;
    private FeedAdapter feedAdapter;
    /**
     * List owned by the dialog and handed to feedAdapter; updateFeed edits this same instance in
     * place so the adapter sees the changes.
     */
    private ArrayList<FeedEntry> feedEntries;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    /**
     * A new Timer is created in each onResume and cancelled in onPause, because a cancelled Timer
     * accepts no new tasks.
     */
    private Timer mUpdateTimer;
    /**
     * Kept so the exact same listener object can be removed from MainActivity in onDestroy.
     */
    private MainActivity.OnUpdateDataListener mUpdateListener;

    private DatabaseManager databaseManager;
    private Chat chat;
    /**
     * Member whose chats-fetched timestamp decides the ✓ marks; when null, no marks are added and
     * updateUser does nothing.
     */
    private User chatPartner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // A missing "user_id" reads as -1, so the partner is then taken from the chat's members
        // instead of being looked up by id.
        int chatId = getArguments().getInt("id");
        int userId = getArguments().getInt("user_id", -1);
        databaseManager = DatabaseManager.getInstance(mContext);
        chat = databaseManager.getChat(chatId);
        chatPartner = userId > -1 ? databaseManager.getUser(userId) : databaseManager.getMemberOfChat(chat.getId());

        // The same call is made again in onDismiss and onDestroy, so DatabaseManager is told about
        // this chat both on opening and on closing.
        databaseManager.openedChat(chatId);

        // Starts empty and is filled only by updateFeed.
        feedEntries = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_chat, container, false);

        // The light navigation bar flag exists from API 26 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        layoutAttachments = view.findViewById(R.id.layoutAttachments);

        ApiManager apiManager = ApiManager.getInstance(mContext);

        ButtonHandler.initDialogBackButton(this, view.findViewById(R.id.buttonChatBack));

        TextView title = view.findViewById(R.id.textChatHeadline);
        AccessibilityHelper.toHeadline(title);
        title.setText(this.chat.getTitle());

        ImageView image = view.findViewById(R.id.circleImageViewChat);
        final EditText editTextMessage = view.findViewById(R.id.editTextChatMessage);
        final ImageButton imageButtonSend = view.findViewById(R.id.imageButtonSend);
        final ProgressBar progressSending = view.findViewById(R.id.progressSending);

        imageButtonAddAttachment = view.findViewById(R.id.imageButtonAddAttachment);
        final TextView textLink = view.findViewById(R.id.editTextLink);

        ImageButton buttonMore = view.findViewById(R.id.buttonChatDialogMore);

        // The overflow menu handles chat_delete only; any other item id returns false so the click
        // is not consumed.
        buttonMore.setOnClickListener((View view1) -> {
            PopupMenu popup = new PopupMenu(mContext, view1);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.chat_delete: {
                            // The delete listener is set on the shared ApiManager before the
                            // confirmation is shown, so it is in place when deleteChatById reports
                            // back.
                            apiManager.setOnDeleteListener(new ApiManager.OnDeletedListener() {
                                @Override
                                public void onDeleted() {
                                    Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.mainLayout), "Dein Chat wurde erfolgreich gelöscht", Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(mContext.getResources().getColor(R.color.colorSuccess));
                                    snackbar.show();

                                    // The local chat is removed only after the server reports
                                    // success; then MainActivity refreshes its data and this
                                    // dialog closes. On error the chat stays and the dialog
                                    // remains open.
                                    databaseManager.deleteChat(chat.getId());
                                    ((MainActivity) mContext).updateData();
                                    dismiss();
                                }

                                @Override
                                public void onError() {
                                    Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.mainLayout), "Beim Löschen des Chats ist etwas schief gelaufen.\nBitte prüfe deine Internetverbindung und versuche es später noch mal.", Snackbar.LENGTH_LONG);
                                    snackbar.getView().setBackgroundColor(mContext.getResources().getColor(R.color.colorError));
                                    snackbar.show();
                                }
                            });

                            // The delete request is sent only from the positive button;
                            // ConfirmDialog's default negative button just closes the prompt.
                            ConfirmDialog dialog = new ConfirmDialog(getActivity(), "Achtung: Der Chat wird für alle Teilnehmer gelöscht. Willst du diesen Chat wirklich dauerhaft löschen?", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    apiManager.deleteChatById(chat.getId());
                                }
                            });
                            dialog.setPositiveText("Löschen");
                            dialog.show();
                            return true;
                        }
                        default:
                            return false;
                    }
                }
            });

            popup.getMenuInflater().inflate(R.menu.chat_menu, popup.getMenu());

            popup.setGravity(GravityCompat.END);
            popup.show();
        });

        imageButtonAddAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAttachmentLayout();
            }
        });

        // Send stays disabled until the message field holds at least one character. The watcher
        // re-checks after every edit, so clearing the text, including the reset after a successful
        // send, disables it again.
        imageButtonSend.setEnabled(false);
        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    imageButtonSend.setEnabled(true);
                } else {
                    imageButtonSend.setEnabled(false);
                }
            }
        });

        // Must be built before the send listener and the verse preselection below, since both use
        // it.
        attachmentHelper = new AttachmentHelper((MainActivity) mContext, view);

        final TextView editLink = view.findViewById(R.id.editTextLink);
        // On success MainActivity is told about the new entry, then on the UI thread the compose
        // bar is reset. The text and link are cleared, the attachments are closed with the add
        // button turned back, the keyboard is hidden, and the send button replaces the spinner.
        apiManager.setOnSaveEntryListener(new ApiManager.OnSaveEntryListener() {
            @Override
            public void onSaved(JSONObject response) {
                ((MainActivity) mContext).onNewEntrySaved(false);

                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editTextMessage.setText("");
                        textLink.setText("");
                        layoutAttachments.setVisibility(View.GONE);
                        imageButtonAddAttachment.setRotation(0);
                        attachmentHelper.resetAttachments();
                        ((MainActivity) mContext).hideKeyboard();
                        progressSending.setVisibility(View.GONE);
                        imageButtonSend.setVisibility(View.VISIBLE);
                    }
                });
            }

            // The typed message is kept on error so it can be sent again; only the spinner is
            // swapped back for the send button.
            @Override
            public void onError(int error) {
                // like onSaved, this callback comes on the request's thread
                mContext.runOnUiThread(() -> {
                Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.mainLayout), "Beim Senden deiner Nachricht ist etwas schief gegangen.\nBitte prüfe deine Internetverbindung und versuche es später noch mal.", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(mContext.getResources().getColor(R.color.colorError));
                snackbar.show();
                progressSending.setVisibility(View.GONE);
                imageButtonSend.setVisibility(View.VISIBLE);
                });
            }
        });

        // The send click is handled by AttachmentHelper with this chat's id. beforeSave swaps the
        // send button for the spinner, and the save callbacks above swap them back.
        imageButtonSend.setOnClickListener(attachmentHelper.getSaveListener(false, false, null, -1,
                this.chat.getId(), -1, null, editTextMessage, editLink, true, new AttachmentHelper.OnBeforeSaveInterface() {
                    @Override
                    public void beforeSave() {
                        progressSending.setVisibility(View.VISIBLE);
                        imageButtonSend.setVisibility(View.INVISIBLE);
                    }
                }));

        // Clipping to the outline lets the view's background shape crop the loaded image.
        image.setClipToOutline(true);
        RequestManager glide = Glide.with(mContext);
        // Falls back to an initials bitmap when the chat has no image URL; either one fades in
        // over 200 ms.
        glide.load(this.chat.getImageUrl() != null ? this.chat.getImageUrl() : this.chat.getInitialsBitmap(mContext, 38, 20))
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(image);

        mRecyclerView = view.findViewById(R.id.recyclerViewChat);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        feedAdapter = new FeedAdapter(feedEntries, mContext);
        mRecyclerView.setAdapter(feedAdapter);
        // Stacking from the end anchors the list to the bottom, so the newest entries at the
        // list's end sit just above the compose bar.
        mLayoutManager.setStackFromEnd(true);

        Toolbar toolbar = view.findViewById(R.id.toolbarChatDialog);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        View chatView = view.findViewById(R.id.includeChat);
        ProfileManager profileManager = ProfileManager.getInstance(mContext);
        ImageView imageBackground = chatView.findViewById(R.id.imageBackgroundMain);
        ImageView backgroundOverlay = chatView.findViewById(R.id.imageBackgroundOverlay);
        EdgeToEdgeHelper.updateDialogElements(getActivity(), imageBackground, R.dimen.row_start_height_small, null);
        backgroundOverlay.setImageDrawable(profileManager.getOverlayDrawable());

        ArrayList<View> imageHeaders = new ArrayList<>();
        imageHeaders.add(chatView);
        ScrollUtils.setScrollHandling(mRecyclerView, mLayoutManager, toolbar, imageHeaders);

        ConstraintLayout layoutChatMessage = view.findViewById(R.id.layoutChatMessage);
        EdgeToEdgeHelper.updateBottomViewPadding(layoutChatMessage);

        // Optional verse arguments preselect a verse attachment and open the attachment panel. The
        // add button turns to 135 degrees, the same open state toggleAttachmentLayout uses.
        Bundle data = getArguments();
        if (data != null && data.getString("verse_chapter_uid") != null) {
            attachmentHelper.setSelectedVerse(data.getString("verse_chapter_uid"), data.getString("start_verse"), data.getString("end_verse"));
            layoutAttachments.setVisibility(View.VISIBLE);
            imageButtonAddAttachment.animate()
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .rotation(135);
        }

        // Each data update from MainActivity re-reads the feed; the listener is added before
        // updateData is requested so that update can reach it.
        mUpdateListener = new MainActivity.OnUpdateDataListener() {
            @Override
            public void onUpdate() {
                Log.d("CHAT_DIALOG", "called onUpdate");
                updateFeed();
            }
        };
        ((MainActivity) mContext).addOnUpdateListener(mUpdateListener);
        ((MainActivity) mContext).updateData();

        return view;
    }

    /**
     * Loads the chat's entries from the database and adds read marks. The adapter is touched only
     * when the new list differs from the shown one, judged by size and by containment both ways
     * using FeedEntry.equals.
     */
    private void updateFeed() {
        ArrayList<FeedEntry> newEntryList = new ArrayList<>();
        newEntryList.addAll(this.databaseManager.getChatFeedEntries(this.chat.getId()));

        newEntryList = addReceivedCheck(newEntryList);

        // Same size with each list containing the other counts as unchanged, so nothing is
        // redrawn.
        if (feedEntries.size() != newEntryList.size() || !feedEntries.containsAll(newEntryList) || !newEntryList.containsAll(feedEntries)) {
            Log.i("GROUP_FRAGMENT", "will refill list now");
            int oldFeedEntriesSize = feedEntries.size();

            // Same length with some entry different: only the differing positions are replaced and
            // notified, which avoids a full redraw. Example: 10 shown, 10 loaded, and only index 9
            // gained its ✓, so just item 9 is updated. Any size change falls through to the full
            // refill below.
            if (!feedEntries.containsAll(newEntryList) && oldFeedEntriesSize == newEntryList.size()) {
                for (int i = 0; i < feedEntries.size(); i++) {
                    if (!feedEntries.get(i).equals(newEntryList.get(i))) {

                        feedEntries.set(i, newEntryList.get(i));
                        feedAdapter.notifyItemChanged(i, newEntryList.get(i));
                    }
                }
            } else {
                feedEntries.clear();
                feedEntries.addAll(newEntryList);

                feedAdapter.notifyDataSetChanged();
            }

            // Scrolls only when the list grew. For example, going from 5 to 6 entries scrolls
            // smoothly to position 6, the new item count. Shrinking or in-place changes leave the
            // scroll position alone.
            if (oldFeedEntriesSize < newEntryList.size()) {
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, feedAdapter.getItemCount());
            }
        }
    }

    /**
     * Appends " ✓" to the sub-headline of each entry written by the logged-in user whose date is
     * not later than the partner's chats-fetched timestamp. Dates are in milliseconds and the
     * timestamp in seconds, hence the division by 1000. A message at 5_000_500 ms counts as 5_000
     * s and is marked once the partner's timestamp is 5_000 or more. Entries are changed in place
     * and the same list is returned.
     */
    private ArrayList<FeedEntry> addReceivedCheck(ArrayList<FeedEntry> feedEntries) {
        for (FeedEntry feedEntry : feedEntries) {
            if (feedEntry.getUser() != null && feedEntry.getUser().getId() == ProfileManager.getInstance(mContext).getUserId() && this.chatPartner != null && this.chatPartner.getChatsFetchedTimestamp() >= feedEntry.getDate().getTime() / 1000) {
                feedEntry.setSubHeadline(feedEntry.getSubHeadline() + " ✓");
            }
        }
        return feedEntries;
    }

    /**
     * Each resume asks ApiManager to refresh the group feed, fetches the partner at once, and then
     * starts a fresh refresh timer.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("CHAT_DIALOG", "resumed");
        ApiManager.getInstance(MainActivity.getInstance()).updateGroupFeed();
        updateUser();

        // With delay 0 and period 30_000 ms, the task also fires right away on the Timer's own
        // background thread. updateUser's callback moves back to the UI thread.
        this.mUpdateTimer = new Timer();
        this.mUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("CHAT_DIALOG", "run timertask");
                updateUser();
            }
        }, 0, 30_000);
    }

    /**
     * Fetches the partner through ApiManager. On a result, it reloads the chat's member from the
     * database, whose fetch timestamp may have moved, and re-runs updateFeed on the UI thread so
     * new ✓ marks appear. Errors and onUpdatedData are ignored, and nothing is requested without a
     * partner.
     */
    private void updateUser() {
        if (chatPartner != null) {
            ApiManager.getInstance(getContext()).updateUser(chatPartner.getId(), new ApiManager.OnResponseListener() {
                @Override
                public void onResult(final JSONObject result) {
                    mContext.runOnUiThread(() -> {
                        chatPartner = databaseManager.getMemberOfChat(chat.getId());
                        updateFeed();
                    });
                }

                @Override
                public void onError(int error) {

                }

                @Override
                public void onUpdatedData() {

                }
            });
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Reports the chat again on close, matching the call in onCreate, and stops the timer so
        // no refresh runs after the dialog is gone.
        databaseManager.openedChat(this.chat.getId());
        this.mUpdateTimer.cancel();

        super.onDismiss(dialog);
    }

    /**
     * Besides the steps of onDismiss, also removes the update listener, so later MainActivity
     * updates no longer reach this fragment.
     */
    @Override
    public void onDestroy() {
        databaseManager.openedChat(this.chat.getId());
        this.mUpdateTimer.cancel();
        ((MainActivity) mContext).removeOnUpdateListener(mUpdateListener);
        super.onDestroy();
    }

    /**
     * Stops refreshes while paused; onResume starts a new Timer.
     */
    @Override
    public void onPause() {
        this.mUpdateTimer.cancel();
        super.onPause();
    }

    /**
     * Returns the helper built in onCreateView; it is null before that runs.
     */
    public AttachmentHelper getAttachmentHelper() {
        return attachmentHelper;
    }

    /**
     * Any visibility other than GONE counts as open, so this call closes the panel. The add button
     * turns to 135 degrees when the panel opens and back to 0 when it closes, over 200 ms.
     */
    private void toggleAttachmentLayout() {
        if (layoutAttachments.getVisibility() != View.GONE) {
            layoutAttachments.setVisibility(View.GONE);
            imageButtonAddAttachment.animate()
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .rotation(0);
        } else {
            layoutAttachments.setVisibility(View.VISIBLE);
            imageButtonAddAttachment.animate()
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .rotation(135);
        }
    }

}
