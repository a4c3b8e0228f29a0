package dbg.de.konapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.adapters.ChatGroupAdapter;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

/**
 * This Fragment holds a Recyclerview that shows the available ChatGroups. The ChatGroups are retrieved from the SQlite database.
 *
 */
public class MainFragment extends Fragment
{
    /**
     * Log tag used for every message from this fragment.
     */
    public static final String TAG = "MAIN_FRAGMENT";

    // RecyclerView
    ArrayList<ChatGroupListItem> items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "called onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        // header
        TextView textMainTitle = view.findViewById(R.id.textMainTitle);
        AccessibilityHelper.toHeadline(textMainTitle);

        // profile button
        ImageButton buttonOpenProfile = view.findViewById(R.id.buttonOpenProfile);
        ButtonHandler.initProfileButton(getActivity(), buttonOpenProfile);

        // Handle recyclerview
        //gets the fragment's parent activity context
        final DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());

        // The adapter is built on this same list, and onUpdate changes it in place, so the adapter
        // never needs to be replaced.
        items =  databaseManager.getChatGroupList();

        // group list
        RecyclerView recyclerView = view.findViewById(R.id.listGroupChat);

        //fragments activity context
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        //"links" the layoutmanager to the recyclerview
        recyclerView.setLayoutManager(layoutManager);

        //"links" the topbar with the recyclerview adapter for scroll on/off
        Toolbar toolbar = view.findViewById(R.id.toolbarMain);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(),toolbar);
        ScrollUtils.setScrollHandling(recyclerView, layoutManager, toolbar);

        // add an empty view for recyclerview header
        final ChatGroupAdapter adapter = new ChatGroupAdapter(getActivity(), items);
        // Adapter position 0 is a header holding the top inset, so list item i sits at adapter
        // position i + 1.
        EdgeToEdgeHelper.setTopInsetToListAdapter(recyclerView,adapter);
        recyclerView.setAdapter(adapter);

        // listener
        ((MainActivity)getActivity()).addOnUpdateListener(new MainActivity.OnUpdateDataListener()
        {
            @Override
            public void onUpdate()
            {
                // Fresh copy from the database, compared against the list currently shown.
                ArrayList<ChatGroupListItem> newItems = new ArrayList<>();

                newItems.addAll(databaseManager.getChatGroupList());

                ArrayList<ChatGroupListItem> oldItems = items;

                // Refill only when the size differs or either list holds an element the other
                // lacks, judged by equals. For example, [A, B] against [B, A] passes all three
                // checks and is left unchanged.
                if((oldItems.size() != newItems.size()) || !oldItems.containsAll(newItems) || !newItems.containsAll(oldItems))
                {
                    Log.i(TAG, "will refill group list now");
                    int oldItemCount = oldItems.size();

                    // Same size but different contents: only the differing positions are replaced,
                    // so the whole list is not rebound.
                    if(!oldItems.containsAll(newItems) && oldItemCount == newItems.size())
                    {
                        // workaround to avoid whole list update
                        adapter.notifyItemChanged(0); // dummy for header
                        for (int i = 0; i < oldItems.size(); i++)
                        {
                            if (!oldItems.get(i).equals(newItems.get(i)))
                            {
                                Log.i(TAG, "update " + i);
                                items.set(i, newItems.get(i));
                                // The + 1 skips the header, and the new item is passed as a
                                // payload for a partial rebind.
                                adapter.notifyItemChanged(i + 1, newItems.get(i));
                            }
                        }
                    }
                    else
                    {
                        // Clear and refill rather than reassign, so the adapter keeps pointing at
                        // the list it holds.
                        items.clear();
                        items.addAll(newItems);
                        adapter.notifyDataSetChanged();
                    }
                }

                // check the group list for changes that only affect the appearance of a certain item (notification count, status)
                for (int i = 0; i < items.size(); i++)
                {
                    if (i >= newItems.size())
                    {
                        break;
                    }

                    ChatGroupListItem item = items.get(i);
                    ChatGroupListItem newItem = newItems.get(i);

                    if (item.getNotificationCount() != newItem.getNotificationCount() || item.getStatus() != newItem.getStatus())
                        adapter.notifyItemChanged(i + 1, newItems.get(i));
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on its own thread on every resume, keeping the network login off the main thread.
        // The activity is taken here, as the fragment may be detached by the time the thread runs.
        final Activity activity = getActivity();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ApiManager apiManager = ApiManager.getInstance(activity);
                ProfileManager profileManager = ProfileManager.getInstance(activity);

                // log in again if a profile exists
                if (profileManager.isInitialized() && profileManager.getUserId() > -1)
                    apiManager.loginUser(profileManager.getLoginName(), profileManager.getLoginPassword());
            }
        }).start();
    }
}
