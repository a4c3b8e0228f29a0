/*
 * Shows the members of one group as a list and lets the user leave that group. onCreate reads the
 * group id from the arguments, loads the members from the local database and flattens them into a
 * list of header rows and member rows. onCreateView hands that same list to the adapter, so
 * onCreate must have run first. Leaving goes through a confirmation dialog and then the API
 * manager, whose delete listener restarts the main activity on success or shows an error snackbar
 * on failure.
 */
package dbg.de.konapp.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.adapters.GroupMembersListAdapter;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.MembersListItem;
import dbg.de.konapp.models.User;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

public class GroupInfoDialog extends KonAppDialogFragment {

    public static final String FRAGMENT_TAG = "GROUP_INFO_DIALOG";

    private DatabaseManager databaseManager;
    private ApiManager apiManager;

    private ArrayList<MembersListItem> entries;
    private RecyclerView mRecyclerView;
    private GroupMembersListAdapter groupMembersListAdapter;
    private LinearLayoutManager mLayoutManager;

    private int groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 when "id" is missing, so a caller that forgets the argument
        // loads the members of group 0.
        groupId = getArguments().getInt("id");

        apiManager = ApiManager.getInstance(getActivity());
        databaseManager = DatabaseManager.getInstance(getActivity());
        entries = new ArrayList<MembersListItem>();

        ArrayList<User> persons = new ArrayList<User>();
        // Copied into a local list so each member can be read by index and compared with the one
        // before it.
        persons.addAll(databaseManager.getMembersOfGroup(groupId));

        // The first header is always added, even when the group has no members or its first member
        // is not a manager.
        entries.add(new MembersListItem("Gruppenleitung"));

        for(int u=0; u<persons.size();u++) {
            User person = persons.get(u);

            // members are ordered managers first; insert the participants header at the transition
            if((u > 0) && !person.isManager() && persons.get(u-1).isManager()) {
                // Example: managers A and B followed by participants C and D give the rows
                // Gruppenleitung, A, B, Teilnehmende, C, D. If no member is a manager, the check
                // never matches, so the participants header is never added.
                entries.add(new MembersListItem("Teilnehmende"));
            }

            entries.add(new MembersListItem(person));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_group_info, container, false);

        ButtonHandler.initDialogBackButton(this, v.findViewById(R.id.buttonGroupInfoBack));

        mRecyclerView = v.findViewById(R.id.recyclerViewGroupInfo);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets the list instance built in onCreate, together with the group id.
        groupMembersListAdapter = new GroupMembersListAdapter(getActivity(), entries, groupId);

        EdgeToEdgeHelper.setTopInsetToListAdapterAndBottomPadding(getActivity(), mRecyclerView, groupMembersListAdapter, R.dimen.default_list_padding_bottom);

        mRecyclerView.setAdapter(groupMembersListAdapter);

        ImageButton logoutButton = v.findViewById(R.id.buttonGroupInfoLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Nothing is sent until the user confirms; the positive button text is set below,
                // before the dialog is shown.
                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),
                        "Möchtest du dich wirklich aus dieser Gruppe abmelden?",

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The listener is registered before logoutFromGroup is called, so
                                // it is in place when the request starts.
                                apiManager.setOnDeleteListener(new ApiManager.OnDeletedListener() {
                                    @Override
                                    public void onDeleted() {
                                        ((MainActivity)getActivity()).triggerRestart();
                                    }
                                    @Override
                                    public void onError() {

                                        // The snackbar is built inside runOnUiThread because view
                                        // work must happen on the main thread; the restart in
                                        // onDeleted is not wrapped this way.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The snackbar is anchored to the activity's
                                                // mainLayout, not to this dialog's view.
                                                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.mainLayout), "Die Abmeldung aus der Gruppe " +
                                                        "war leider nicht erfolgreich. \nBitte überprüfe deine Internetverbindung und versuche es später noch einmal...", Snackbar.LENGTH_LONG);
                                                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorError));
                                                snackbar.show();
                                            }
                                        });
                                    }
                                });

                                apiManager.logoutFromGroup(groupId);
                            }
                        });
                confirmDialog.setPositiveText("Abmelden");
                confirmDialog.show();
            }
        });


        Toolbar toolbar = v.findViewById(R.id.toolbarGroupInfo);

        // Scroll handling uses the same layout manager that was attached to the list above.
        ScrollUtils.setScrollHandling(mRecyclerView, mLayoutManager, toolbar);
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        TextView topHeadline = v.findViewById(R.id.textInfoTitle);
        AccessibilityHelper.toHeadline(topHeadline);

        return v;
    }
}
