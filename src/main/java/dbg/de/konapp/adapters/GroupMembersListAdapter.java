/*
 * Builds a group info screen as one list: a start row first, then the entries. The start row shows
 * the group's title, member count, days until confirmation and background image. Each entry is
 * either a section headline or a user row, and adapter positions are shifted by one against the
 * entries list because row 0 is always the start row. User rows may show a chat button. Tapping it
 * registers a callback on the shared ApiManager and then asks it to create a chat, and the result
 * either opens a ChatDialog or shows an error snackbar, both on the main thread. The group and the
 * current user are read from the database once, in the constructor.
 */
package dbg.de.konapp.adapters;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.dialogs.ChatDialog;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.models.MembersListItem;
import dbg.de.konapp.models.User;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.LinkHelper;

import java.util.ArrayList;

import static com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade;

public class GroupMembersListAdapter extends AbstractTopInsetAdapter {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. The values
     * only need to differ from each other.
     */
    private static final int START_ENTRY = 0;
    private static final int LIST_ENTRY = 1;
    private static final int HEADER_ENTRY = 2;

    private final DatabaseManager databaseManager;
    private final FragmentActivity mContext;
    private final ProfileManager profileManager;
    private final ApiManager apiManager;
    private ArrayList<MembersListItem> entries;
    private final User currentUser;
    private final Group group;

    public GroupMembersListAdapter(FragmentActivity context, ArrayList<MembersListItem> entries, int groupId) {
        this.mContext = context;
        this.entries = entries;
        this.databaseManager = DatabaseManager.getInstance(context);
        // Loaded once here, so later database changes to the group appear only in a newly built
        // adapter.
        this.group = databaseManager.getGroup(groupId);
        this.profileManager = ProfileManager.getInstance(context);
        this.apiManager = ApiManager.getInstance(context);

        int currentUserId = profileManager.getUserId();
        this.currentUser = databaseManager.getUser(currentUserId);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return START_ENTRY;
        // The entry index is the position minus one. With three entries the adapter has four rows,
        // and position 2 reads entries.get(1).
        MembersListItem item = entries.get(position - 1);
        if (item.isHeader()) return HEADER_ENTRY;
        return LIST_ENTRY;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        if (viewType == START_ENTRY) {
            View view = inflater.inflate(R.layout.row_groupinfo_start, viewGroup, false);
            return new StartViewHolder(view);
        } else if (viewType == HEADER_ENTRY) {
            View view = inflater.inflate(R.layout.row_headline, viewGroup, false);
            // Headline rows reuse FeedAdapter's holder class and its textTitle field.
            return new FeedAdapter.HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.row_user, viewGroup, false);
            return new UserItemHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position 0 matches START_ENTRY in getItemViewType.
        if (position == 0) {
            StartViewHolder vh = (StartViewHolder) holder;
            // Sizes the background image from the large start-row dimension together with the
            // inherited topInset.
            EdgeToEdgeHelper.setViewHeightByResourceAndInset(mContext, vh.backgroundImage, R.dimen.row_start_height_large, topInset);
            vh.textHeadline.setVisibility(View.GONE);
            vh.textHeadline.setPadding(0, topInset, 0, 0);
            vh.textName.setText(group.getTitle());
            StringBuilder sb = new StringBuilder();
            // The subtitle is built as HTML and rendered by Html.fromHtml. For 12 members and 30
            // days it gives two lines with the numbers in bold.
            sb.append(String.format("<b>%d</b> Teilnehmende", group.getUserCount()));
            int daysToConfirmation = group.getDaysToConfirmation();
            // A value of -1 or lower leaves out the countdown line, while 0 still prints "Noch 0
            // Tage".
            if (daysToConfirmation > -1) {
                sb.append(String.format("<br>Noch <b>%d</b> Tage bis zur <b>Konfirmation</b>.", daysToConfirmation));
            }
            vh.textSub.setText(Html.fromHtml(sb.toString()));
            // Without an image URL Glide is not called, and the view keeps whatever it already
            // shows.
            if (group.getImageUrl() != null) {
                Glide.with(mContext)
                        .load(group.getImageUrl())
                        .transition(withCrossFade(200))
                        .into(vh.backgroundImage);
            }
            vh.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
            // Only managers of this group see the portal button. Its link carries the group id
            // inside a URL-encoded referrer parameter, and the else branch hides the button
            // explicitly.
            if (databaseManager.userIsManagerInGroup(currentUser.getId(), group.getId())) {
                vh.buttonGoToManagerPortal.setVisibility(View.VISIBLE);
                vh.buttonGoToManagerPortal.setOnClickListener(LinkHelper.getLinkOnClickListener(mContext, "https://www.webportal.example/Login.html?referrer=%2FWebinterface%2FGruppe.html%3Fgroup%3D" + group.getId()));
            } else {
                vh.buttonGoToManagerPortal.setVisibility(View.GONE);
            }
        } else {
            MembersListItem item = entries.get(position - 1);

            if (item.isHeader()) {
                FeedAdapter.HeaderViewHolder vh = (FeedAdapter.HeaderViewHolder) holder;
                vh.textTitle.setText(item.getTitle());
            } else {
                final User user = item.getUser();
                UserItemHolder vh = (UserItemHolder) holder;
                vh.imageAvatar.setClipToOutline(true);
                // Users without an image URL get a generated initials bitmap, loaded through the
                // same Glide request.
                Glide.with(mContext)
                        .load(user.getImageUrl() != null ? user.getImageUrl() : user.getInitialsBitmap(mContext, 38, 20))
                        .transition(withCrossFade(200))
                        .into(vh.imageAvatar);
                vh.textUserRowName.setText(user.getNickname());
                // The button is shown only when the row's user is someone else and one of two
                // things holds. Either the current user manages this group, or the row's user is a
                // manager and the group's chat mode allows chats between managers and users. So a
                // plain member sees it next to managers only in that mode, and never on their own
                // row.
                if (!(databaseManager.userIsManagerInGroup(currentUser.getId(), group.getId()) || (user.isManager() && group.getChatMode() == Group.CHAT_MODE_MANAGERS_AND_USERS)) || currentUser.getId() == user.getId()) {
                    vh.buttonCreateChat.setVisibility(View.GONE);
                } else {
                    vh.buttonCreateChat.setVisibility(View.VISIBLE);
                    vh.buttonCreateChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is set before createChat, so a callback is in place
                            // when the request finishes. It captures this row's user for the
                            // dialog arguments.
                            apiManager.setOnCreatedChatListener(new ApiManager.OnCreatedChatListener() {
                                @Override
                                public void onCreated(final int chatId) {
                                    // Requests fresh group info on the callback's thread. Dialog
                                    // and activity work is posted to the main thread through
                                    // runOnUiThread.
                                    apiManager.loadGroupInfo(group.getId());
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            FragmentManager fm = mContext.getSupportFragmentManager();
                                            ChatDialog chatDialog = new ChatDialog();
                                            Bundle bundle = new Bundle();
                                            // ChatDialog receives the new chat id and the other
                                            // user's id through its arguments bundle.
                                            bundle.putInt("id", chatId);
                                            bundle.putInt("user_id", user.getId());
                                            chatDialog.setArguments(bundle);
                                            chatDialog.show(fm.beginTransaction(), "CHAT_DIALOG");
                                            ((MainActivity)mContext).updateData();
                                        }
                                    });
                                }

                                @Override
                                public void onError() {
                                    mContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The error snackbar is attached to the activity's
                                            // mainLayout view and coloured with colorError.
                                            Snackbar snackbar = Snackbar.make(mContext.findViewById(R.id.mainLayout), "Dein Chat konnte leider nicht erstellt werden. \nBitte überprüfe deine Internetverbindung und versuche es später noch einmal...", Snackbar.LENGTH_LONG);
                                            View snackbarView = snackbar.getView();
                                            snackbarView.setBackgroundColor(mContext.getResources().getColor(R.color.colorError));
                                            snackbar.show();
                                        }
                                    });
                                }
                            });
                            apiManager.createChat(user.getId(), group.getId());
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the entry count for the start row, so an empty entries list still shows
        // the group header.
        return entries.size() + 1;
    }

    /**
     * Views of the start row. textHeadline is hidden on bind, and textName carries the group
     * title.
     */
    static class StartViewHolder extends RecyclerView.ViewHolder {
        public TextView textHeadline;
        public TextView textName;
        public TextView textSub;
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;
        public Button buttonGoToManagerPortal;

        public StartViewHolder(@NonNull View itemView) {
            super(itemView);
            textHeadline = itemView.findViewById(R.id.textInfoHeadline);
            textName = itemView.findViewById(R.id.textInfoHeadline2);
            textSub = itemView.findViewById(R.id.textInfoSubheadline);
            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundGroup);
            buttonGoToManagerPortal = itemView.findViewById(R.id.buttonGoToManagerPortal);
        }
    }

    /**
     * Views of one user row: avatar, nickname and the chat button.
     */
    static class UserItemHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout layout;
        public ImageView imageAvatar;
        public TextView textUserRowName;
        public ImageButton buttonCreateChat;

        public UserItemHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layoutUserRow);
            imageAvatar = itemView.findViewById(R.id.imageUserRowAvatar);
            textUserRowName = itemView.findViewById(R.id.textUserRowName);
            buttonCreateChat = itemView.findViewById(R.id.buttonCreateChat);
        }
    }
}
