/*
 * Dialog that shows the chat groups stored in the local database as a list. onCreateView reads the
 * groups from DatabaseManager and sets up the back button, the headline, toolbar scrolling and the
 * top insets. It then passes the dialog's arguments and its OnSavedListener on to the
 * ChatGroupAdapter.
 */
package dbg.de.konapp.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.R;
import dbg.de.konapp.adapters.ChatGroupAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.ChatGroupListItem;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import java.util.ArrayList;

public class ShareDialog extends KonAppDialogFragment {
	private AddEntryDialog.OnSavedListener onSavedListener;
	ArrayList<ChatGroupListItem> items;
	
	/**
	 * Fragments are recreated by the framework through this public no-argument constructor, so any
	 * data must come in through the arguments or setOnSavedListener.
	 */
	public ShareDialog() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		Log.d(TAG, "called onCreateView");
		View rootView = inflater.inflate(R.layout.dialog_share, container, false);
		
		//set up buttons
		ImageButton btnClose = rootView.findViewById(R.id.buttonShareDialogBack);
		ButtonHandler.initDialogBackButton(this, btnClose);
		
		//set up headlines
		TextView headline = rootView.findViewById(R.id.textShareDialogTitle);
		AccessibilityHelper.toHeadline(headline);
		
		DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
		// The group list is read synchronously each time the view is created.
		items = dbManager.getChatGroupList();
		
		RecyclerView recyclerView = rootView.findViewById(R.id.listShareDialog);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		
		Toolbar toolbar = rootView.findViewById(R.id.toolbarShareDialog);
		ScrollUtils.setScrollHandling(recyclerView, layoutManager, toolbar);
		EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);
		
		ChatGroupAdapter chatGroupAdapter = new ChatGroupAdapter(getActivity(), items, true);
		EdgeToEdgeHelper.setTopInsetToListAdapter(recyclerView, chatGroupAdapter);
		
		// Arguments are forwarded unchanged, so whatever the caller put in the bundle reaches the
		// adapter.
		chatGroupAdapter.setArguments(this.getArguments());
		// The listener is read only when the view is created, so setOnSavedListener must be called
		// before that; a later call does not reach this adapter.
		chatGroupAdapter.setOnSavedListener(this.onSavedListener);
		recyclerView.setAdapter(chatGroupAdapter);
		
		return rootView;
	}
	
	public AddEntryDialog.OnSavedListener getOnSavedListener() {
		return onSavedListener;
	}
	
	public void setOnSavedListener(AddEntryDialog.OnSavedListener onSavedListener) {
		this.onSavedListener = onSavedListener;
	}
	
	public static final String TAG = "SHARE_DIALOG";
}
