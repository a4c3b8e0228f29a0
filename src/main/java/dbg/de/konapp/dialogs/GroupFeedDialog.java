/*
 * Shows one group's feed as a dialog. The list holds a start entry with the group image, then a
 * filter entry, then that group's stored feed entries, shown in a RecyclerView under a toolbar
 * that reacts to scrolling. onCreate builds the list from the database using the "id" argument.
 * updateFeed later rebuilds it, either fully or limited to the types reported by the filter entry,
 * and passes only the differences to the adapter. Updates come from the filter listener and from a
 * MainActivity update listener that is registered in onCreateView and removed in onDestroyView.
 * onResume asks ApiManager to reload the group's feed and info. The group is marked as opened in
 * the database when the dialog is created, dismissed and destroyed.
 */
package dbg.de.konapp.dialogs;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.FilterEntry;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

public class GroupFeedDialog extends KonAppDialogFragment {

    public static final String TAG = "GROUP_FRAGMENT";
    /**
     * This is the same list object handed to feedAdapter. updateFeed only changes its contents and
     * never replaces it, so the adapter keeps seeing the current data.
     */
    private ArrayList<FeedEntry> feedEntries;
    /**
     * Holds the last filter ids reported by filterEntry. They are reapplied on each data update so
     * a refresh keeps the user's filter.
     */
    private ArrayList<Integer> mActiveFilters;

    private Group group;
    private DatabaseManager databaseManager;

    private Toolbar mToolbarGroupFeedDialog;
    private ImageButton mButtonBack,
            mButtonAddEntry, mButtonGroupFeedInfo;
    private TextView mTextGroupFeedGroupName;
    private ImageView mCircleImageViewGroupFeed;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    private FeedAdapter feedAdapter;


    /**
     * The same instance sits at position 1 of every rebuilt list, so its filter state survives
     * updateFeed.
     */
    private FilterEntry filterEntry;
    private MainActivity.OnUpdateDataListener updateListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActiveFilters = new ArrayList<>();

        filterEntry = new FilterEntry(getActivity());
        filterEntry.setOnFilterChangedListener(new FilterEntry.OnFilterChangedListener() {

            @Override
            public void onFilterChanged(final ArrayList<Integer> filterIds) {

                // Update active filters
                mActiveFilters = filterIds;

                if(filterIds.size() > 0) {
                    Log.d("FILTER", "should filter now");
                    updateFeed(filterIds);
                } else {
                    updateFeed();
                }
            }
        });

        Bundle args = getArguments();
        // args is dereferenced directly, so the dialog must be created with an arguments bundle
        // holding the group id.
        int id = args.getInt("id");

        databaseManager = DatabaseManager.getInstance(getActivity());
        group = databaseManager.getGroup(id);

        // Marks the group as opened as soon as the dialog is created; onDismiss and onDestroy
        // repeat this when it closes.
        databaseManager.openedGroup(id);

        feedEntries = new ArrayList<>();

        // The start entry carries the group image and an empty body. Together with the filter
        // entry it fills positions 0 and 1, ahead of the feed entries.
        StartEntry startEntry = new StartEntry(getActivity(), group.getImageUrl(), null, false);
        startEntry.setBody("");
        feedEntries.add(startEntry);
        feedEntries.add(filterEntry);

        feedEntries.addAll(databaseManager.getGroupFeedEntries(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_group_feed, container, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        mButtonBack = v.findViewById(R.id.buttonGroupFeedBack);
        ButtonHandler.initDialogBackButton(this, mButtonBack);

        mTextGroupFeedGroupName = v.findViewById(R.id.textGroupFeedHeadline);
        //Dynamically accessibility headline
        AccessibilityHelper.toHeadline(mTextGroupFeedGroupName);
        mTextGroupFeedGroupName.setText(group.getTitle());

        mCircleImageViewGroupFeed = v.findViewById(R.id.circleImageViewGroupFeed);
        mButtonGroupFeedInfo = v.findViewById(R.id.buttonGroupFeedInfo);

        mCircleImageViewGroupFeed.setClipToOutline(true);
        // Loads the image URL when present, otherwise a generated initials bitmap. Casting both
        // branches to Object gives the conditional one type for Glide's load.
        Glide.with(getActivity())
                .load(group.getImageUrl() != null ? (Object) group.getImageUrl() : (Object) group.getInitialsBitmap(getActivity(), 38f, 20f))
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(mCircleImageViewGroupFeed);

        mRecyclerView = v.findViewById(R.id.recyclerViewGroup);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        feedAdapter = new FeedAdapter(feedEntries, getActivity());

        mToolbarGroupFeedDialog = v.findViewById(R.id.toolbarGroupFeedDialog);
        mButtonAddEntry = v.findViewById(R.id.buttonAddEntry);

        ScrollUtils.setScrollHandling(mRecyclerView, mLayoutManager, mToolbarGroupFeedDialog);

        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), mToolbarGroupFeedDialog);

        // Applies the top inset through the adapter and adds the bottom padding from the dimension
        // resource to the list.
        EdgeToEdgeHelper.setTopInsetToListAdapterAndBottomPadding(
                getActivity(),
                mRecyclerView,
                feedAdapter,
                R.dimen.groupfeed_recycler_view_padding_bottom);

        EdgeToEdgeHelper.updateBottomViewMargin(getActivity(), mButtonAddEntry, R.dimen.fab_button_margin_bottom);

        // Init exit transitions here
        feedAdapter.setOnHandleActivityTransition(new FeedAdapter.OnHandleActivityTransition() {
            @Override
            public void onExit() {

                // Moving the button down by twice its height takes it off screen, while the header
                // views move up by the toolbar height. onResume animates all six back to zero.
                mButtonAddEntry
                        .animate()
                        .setDuration(150)
                        .translationY(mButtonAddEntry.getHeight() * 2);

                // Read at animation time so the offset matches the toolbar height after the
                // edge-to-edge adjustment.
                int toolbarHeight = mToolbarGroupFeedDialog.getHeight();

                mToolbarGroupFeedDialog
                        .animate()
                        .setDuration(150)
                        .translationY(-toolbarHeight);

                mButtonBack
                        .animate()
                        .setDuration(150)
                        .translationY(-toolbarHeight);

                mCircleImageViewGroupFeed
                        .animate()
                        .setDuration(150)
                        .translationY(-toolbarHeight);

                mTextGroupFeedGroupName
                        .animate()
                        .setDuration(150)
                        .translationY(-toolbarHeight);

                mButtonGroupFeedInfo
                        .animate()
                        .setDuration(150)
                        .translationY(-toolbarHeight);
            }

            @Override
            public void onReenter() {
                // empty for now
            }
        });

        mRecyclerView.setAdapter(feedAdapter);

        // Registered each time the view is created and removed in onDestroyView. On update it
        // reapplies the stored filters, or shows all entries when none are active.
        updateListener = new MainActivity.OnUpdateDataListener() {
            @Override
            public void onUpdate() {
                Log.d(TAG, "called onUpdate");

                if(mActiveFilters.size() > 0) {
                    Log.d("FILTER", "should filter now");
                    updateFeed(mActiveFilters);
                } else {
                    updateFeed();
                }
            }
        };
        MainActivity.getInstance().addOnUpdateListener(updateListener);


        // Write mode 1: adding entries is not allowed
        if(group.getWriteMode() == 1) {
            mButtonAddEntry.setVisibility(View.GONE);
        } else {
            mButtonAddEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Arguments for the add-entry dialog: the target group id and a global flag.
                    Bundle args = new Bundle();
                    args.putBoolean("global", true);
                    args.putInt("groupId", group.getId());

                    MainActivity.getInstance().openAddEntryDialog(args, new AddEntryDialog.OnSavedListener() {
                        @Override
                        public void onSaved(boolean notified) {
                            MainActivity.getInstance().onNewEntrySaved(notified);
                        }
                    });
                }
            });
        }

        mButtonGroupFeedInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

                DialogFragment dialogFragment = new GroupInfoDialog();

                Bundle bundle = new Bundle();
                bundle.putInt("id", group.getId());

                dialogFragment.setArguments(bundle);

                // Opens the group info dialog on top of this one, passing the same group id under
                // the "id" key.
                dialogFragment.show(fragmentManager.beginTransaction(), "GROUP_INFO_DIALOG");
            }
        });

        // Triggers a data update right away, which reaches the listener registered above.
        MainActivity.getInstance().updateData();

        return v;
    }

    /**
     * Each call rebuilds a complete candidate list from the database, led by a fresh start entry
     * and the shared filter entry. It then compares that list with the current one and changes the
     * adapter only when they differ.
     */
    public void updateFeed(ArrayList<Integer> filterIds) {

        ArrayList<FeedEntry> tempEntries = new ArrayList<>();

        StartEntry startEntry = new StartEntry(getActivity(), group.getImageUrl(), null, false);
        startEntry.setBody("");
        tempEntries.add(startEntry);
        tempEntries.add(filterEntry);

        if(filterIds.size() == 0) {
            tempEntries.addAll(databaseManager.getGroupFeedEntries(group.getId()));
        } else {
            // Filter type 2 also includes entries of type 6
            if(filterIds.contains(2)) {
                // The list is copied before 6 is added, so the caller's list is not changed; when
                // called from the update listener, that list is mActiveFilters.
                filterIds = new ArrayList<>(filterIds);
                filterIds.add(6);
            }

            tempEntries.addAll(databaseManager.getGroupFeedEntriesByType(MainActivity.convertIntegers(filterIds), group.getId(), -1));
        }

        // Do not update feedEntries if the result of entries equals
        // the old list
        if(feedEntries.size() != tempEntries.size() || !feedEntries.containsAll(tempEntries) || !tempEntries.containsAll(feedEntries)) {
            Log.i(TAG, "will refill list now");

            int oldSize = feedEntries.size();

            // When the size is unchanged and some new entry is missing from the old list,
            // positions are replaced one by one with notifyItemChanged. Every other change
            // replaces the whole list and notifies the full data set.
            if(!(feedEntries.containsAll(tempEntries)) && oldSize == tempEntries.size()) {
                // notify changed range function
                for(int i = 0; i < feedEntries.size(); i++) {
                    if(!feedEntries.get(i).equals(tempEntries.get(i))) {
                        feedEntries.set(i, tempEntries.get(i));
                        feedAdapter.notifyItemChanged(i, tempEntries.get(i));
                    }
                }
                // END notify changed range function
            } else {
                feedEntries.clear();
                feedEntries.addAll(tempEntries);
                feedAdapter.notifyDataSetChanged();
            }

            // When the list grew, it scrolls to position 1, the filter entry.
            if(oldSize < tempEntries.size()) {
                // smoothscrollto position 1 in recyclerview
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, 1);
            }
        }
    }

    /**
     * An empty filter list makes updateFeed load all entries of the group.
     */
    public void updateFeed() {
        updateFeed(new ArrayList<>());
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "resumed");

        ApiManager apiManager = ApiManager.getInstance(getContext());

        // Requests fresh feed and info for this group from the server each time the dialog
        // resumes.
        apiManager.updateGroupFeed(group.getId());
        apiManager.loadGroupInfo(group.getId());

        // Undoes the exit transition's offsets so the header and add button are back in place on
        // return.
        mButtonAddEntry.animate().translationY(0.0f);
        mToolbarGroupFeedDialog.animate().translationY(0.0f);
        mButtonBack.animate().translationY(0.0f);
        mCircleImageViewGroupFeed.animate().translationY(0.0f);
        mTextGroupFeedGroupName.animate().translationY(0.0f);
        mButtonGroupFeedInfo.animate().translationY(0.0f);
    }

    @Override
    public void onDestroyView() {
        // Removes the listener added in onCreateView, so MainActivity no longer calls updateFeed
        // on a destroyed view.
        MainActivity.getInstance().removeOnUpdateListener(updateListener);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Marks the group as opened again on close, and onDestroy below does the same.
        this.databaseManager.openedGroup(group.getId());
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        this.databaseManager.openedGroup(group.getId());
        super.onDestroy();
    }
}
