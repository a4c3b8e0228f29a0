/*
 * Lists chat groups and chats in a RecyclerView, with one header row at position 0 and each list
 * item shifted down by one. The isShareDialog flag decides which header layout and height are
 * used, and what a tap on a row does. In normal mode a tap opens the group feed or chat for that
 * item. In share mode a tap closes the topmost dialog and opens an entry or chat dialog, using the
 * Bundle set through setArguments and the listener set through setOnSavedListener, so both must be
 * set before rows can be tapped in that mode.
 */
package dbg.de.konapp.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.bumptech.glide.Glide;

import dbg.de.konapp.ActivateActivity;
import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.dialogs.AddEntryDialog;
import dbg.de.konapp.dialogs.AddEntryDialog.OnSavedListener;
import dbg.de.konapp.dialogs.ChatDialog;
import dbg.de.konapp.dialogs.GroupFeedDialog;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.utils.DateHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;

import java.util.ArrayList;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class ChatGroupAdapter extends AbstractTopInsetAdapter {
    /**
     * START_ENTRY is also compared with the position in onBindViewHolder, so the header must stay
     * at position 0 and this constant must stay 0.
     */
    private final static int START_ENTRY = 0;
    private final static int LIST_ENTRY = 1;

    /**
     * The activity serves as the Glide context, starts ActivateActivity and supplies the fragment
     * manager that shows dialogs.
     */
    private final FragmentActivity mContext;
    private ArrayList<ChatGroupListItem> entries;

    /**
     * Chooses both the header layout and height and the click behaviour of rows.
     */
    private boolean isShareDialog;

    /**
     * Caller-supplied bundle that share-mode clicks add keys to and pass on to the dialog they
     * open; a null value would fail on the first share-mode tap.
     */
    private Bundle args;

    /**
     * Handed to AddEntryDialog only in share mode; in normal mode it is never used.
     */
    private OnSavedListener onSavedListener;

    /**
     * The list is kept by reference, so changes to it show up after the adapter is notified.
     */
    public ChatGroupAdapter(FragmentActivity context, ArrayList<ChatGroupListItem> entries) {
        mContext = context;
        this.entries = entries;
        this.isShareDialog = false;
    }

    public ChatGroupAdapter(FragmentActivity context, ArrayList<ChatGroupListItem> entries, boolean isShareDialog) {
        mContext = context;
        this.entries = entries;
        this.isShareDialog = isShareDialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if (viewType == START_ENTRY) {
            View startView;

            // Normal mode uses the large greeting header, while share mode uses the events header
            // layout.
            if (!this.isShareDialog) {
                startView = layoutInflater.inflate(R.layout.row_main_start, parent, false);
            } else {
                startView = layoutInflater.inflate(R.layout.row_events_start, parent, false);
            }

            return new StartViewHolder(startView);
        } else {
            View itemView = layoutInflater.inflate(R.layout.row_main_group_chat, parent, false);
            return new ChatGroupListItemHolder(itemView);
        }
    }

    /**
     * Position 0 binds the header; every other position binds entries[position - 1].
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (position == START_ENTRY) {
            ProfileManager pm = ProfileManager.getInstance(mContext);

            StartViewHolder startHolder = (StartViewHolder) holder;

            // Header height comes from the large or small dimension for the mode, adjusted by
            // topInset through the helper.
            EdgeToEdgeHelper.setViewHeightByResourceAndInset(mContext, startHolder.backgroundImage, !this.isShareDialog ? R.dimen.row_start_height_large : R.dimen.row_start_height_small, this.topInset);
            startHolder.backgroundOverlayImage.setImageDrawable(pm.getOverlayDrawable());

            if (!this.isShareDialog) {
                startHolder.textName.setText("Hallo " + pm.getName());

                Drawable imageDrawable = pm.getProfileImage();

                // Without a profile image, the background keeps whatever the layout shows by
                // default.
                if (imageDrawable != null) {
                    Glide.with(mContext)
                            .load(imageDrawable)
                            .transition(withCrossFade(200))
                            .into(startHolder.backgroundImage);
                }

                // The add-group button is only wired in normal mode and opens ActivateActivity.
                startHolder.buttonAddGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ActivateActivity.class);
                        mContext.startActivity(intent);
                    }
                });
            }
        } else {
            // Example: position 3 binds entries.get(2), because row 0 is the header.
            ChatGroupListItem item = entries.get(position - 1);

            ChatGroupListItemHolder itemHolder = (ChatGroupListItemHolder) holder;

            itemHolder.textGroupTitle.setText(item.getTitle());
            itemHolder.textGroupMessage.setText(item.getLastMessage());

            // Clipping to the outline lets the avatar take the shape of its view's background.
            itemHolder.imageAvatar.setClipToOutline(true);

            // Falls back to a generated initials bitmap when the item has no image URL.
            Glide.with(mContext).load(item.getImageUrl() != null ? item.getImageUrl() : item.getInitialsBitmap(mContext, 42f, 21f))
                    .transition(withCrossFade(200))
                    .into(itemHolder.imageAvatar);

            // A group whose status is not 1 is shown as pending: dimmed, badge hidden, time
            // cleared and its text replaced. Chats skip this check whatever their status is.
            if (item.getStatus() != 1 && !item.isChat()) {
                itemHolder.layout.setClickable(false);
                itemHolder.layout.setAlpha(0.7f);
                itemHolder.textGroupMessage.setText("Warten auf Freischaltung");
                // Typeface, badge visibility, alpha and time are set in every branch because
                // holders are recycled and would otherwise keep the previous item's state.
                itemHolder.textGroupMessage.setTypeface(null, Typeface.NORMAL);
                itemHolder.layoutEntryBatch.setVisibility(View.GONE);
                itemHolder.textGroupTime.setText("");
            } else {
                itemHolder.layout.setAlpha(1f);
                itemHolder.layout.setClickable(true);

                // Time label: today shows "HH:mm" (e.g. 14:05), yesterday shows "gestern", and
                // older dates show day and month (e.g. "03.03."). A missing date clears the label.
                if (item.getLastMessageDate() != null) {
                    if (DateHelper.isToday(item.getLastMessageDate())) {
                        itemHolder.textGroupTime.setText(DateFormat.format("HH:mm", item.getLastMessageDate()));
                    } else if (DateHelper.isYesterday(item.getLastMessageDate())) {
                        itemHolder.textGroupTime.setText("gestern");
                    } else {
                        itemHolder.textGroupTime.setText(DateFormat.format("dd.MM.", item.getLastMessageDate()));
                    }
                } else {
                    itemHolder.textGroupTime.setText("");
                }

                // The unread badge shows counts 1 to 9 as digits and 10 or more as "9+". For
                // example, 12 shows "9+", and 0 hides the badge and unbolds the message.
                if (item.getNotificationCount() > 0) {
                    itemHolder.layoutEntryBatch.setVisibility(View.VISIBLE);
                    itemHolder.textGroupMessage.setTypeface(null, Typeface.BOLD);

                    if (item.getNotificationCount() < 10) {
                        itemHolder.textEntryBatch.setText(String.valueOf(item.getNotificationCount()));
                    } else {
                        itemHolder.textEntryBatch.setText("9+");
                    }
                } else {
                    itemHolder.textGroupMessage.setTypeface(null, Typeface.NORMAL);
                    itemHolder.layoutEntryBatch.setVisibility(View.GONE);
                }

                itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentManager fm = mContext.getSupportFragmentManager();

                        // In normal mode a fresh bundle carries only the id. The tag is
                        // "GROUP_FRAGMENT" for groups and "CHAT_DIALOG" for chats.
                        if (!isShareDialog) {
                            DialogFragment df = new GroupFeedDialog();
                            if (item.isChat()) {
                                df = new ChatDialog();
                            }

                            Bundle args = new Bundle();
                            args.putInt("id", item.getId());

                            df.setArguments(args);
                            df.show(fm.beginTransaction(), !item.isChat() ? "GROUP_FRAGMENT" : "CHAT_DIALOG");
                        } else {
                            // The topmost dialog is dismissed first; the back stack is popped only
                            // when there was no dialog to dismiss.
                            if (!DialogUtils.dismissTopMostDialogAllowingStateLoss(MainActivity.getInstance())) {
                                mContext.getSupportFragmentManager().popBackStack();
                            }

                            // Groups open AddEntryDialog with groupId and global=true added to the
                            // shared args bundle, so the same bundle keeps keys from earlier taps.
                            if (!item.isChat()) {
                                AddEntryDialog entryDialog = new AddEntryDialog();
                                entryDialog.setOnSavedListener(onSavedListener);
                                args.putInt("groupId", item.getId());
                                args.putBoolean("global", true);

                                entryDialog.setArguments(args);

                                entryDialog.show(fm.beginTransaction(), "ADD_ENTRY_DIALOG");
                            } else {
                                DialogFragment df = new ChatDialog();
                                args.putInt("id", item.getId());

                                df.setArguments(args);
                                df.show(fm.beginTransaction(), "CHAT_DIALOG");
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra count is the header row, so an empty list still shows one row.
        return entries.size() + 1;
    }

    public Bundle getArguments() {
        return this.args;
    }

    public void setArguments(Bundle args) {
        this.args = args;
    }

    public OnSavedListener getOnSavedListener() {
        return this.onSavedListener;
    }

    public void setOnSavedListener(OnSavedListener listener) {
        this.onSavedListener = listener;
    }

    /**
     * Only position 0 is the header; every other position is a list entry.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return START_ENTRY;
        }
        return LIST_ENTRY;
    }

    /**
     * Caches the row views once per inflated item so binding does not repeat the view lookups.
     */
    static class ChatGroupListItemHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout layout;
        public ImageView imageAvatar;
        public TextView textGroupTitle;
        public TextView textGroupMessage;
        public TextView textGroupTime;
        public FrameLayout layoutEntryBatch;
        public TextView textEntryBatch;

        public ChatGroupListItemHolder(View view) {
            super(view);
            this.layout = view.findViewById(R.id.layoutGroupRow);

            this.imageAvatar = view.findViewById(R.id.imageAvatar);
            this.textGroupTitle = view.findViewById(R.id.textGroupTitle);
            this.textGroupMessage = view.findViewById(R.id.textGroupMessage);
            this.textGroupTime = view.findViewById(R.id.textGroupTime);
            this.layoutEntryBatch = view.findViewById(R.id.layoutEntryBatch);
            this.textEntryBatch = view.findViewById(R.id.textEntryBatch);
        }
    }

    /**
     * textName and buttonAddGroup are only filled in by onBindViewHolder in normal mode; in share
     * mode they stay as inflated.
     */
    static class StartViewHolder extends RecyclerView.ViewHolder {
        public TextView textName;
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public Button buttonAddGroup;

        public StartViewHolder(View view) {
            super(view);
            this.textName = view.findViewById(R.id.textProfileInfoName);
            this.backgroundOverlayImage = view.findViewById(R.id.imageBackgroundOverlay);
            this.backgroundImage = view.findViewById(R.id.imageBackgroundMain);
            this.buttonAddGroup = view.findViewById(R.id.buttonAddGroup);
        }
    }
}
