/*
 * Dialog that shows the answers to one task as a feed. It builds a list of a StartEntry holding
 * the task id, a fixed headline and the task text, then a HeaderEntry, then the task's answers
 * from DatabaseManager. The list is shown through a FeedAdapter, and both its dismiss and back
 * actions close the dialog.
 */
package dbg.de.konapp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dbg.de.konapp.R;
import dbg.de.konapp.adapters.FeedAdapter;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.models.StartEntry;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;

import java.util.ArrayList;

public class TaskAnswerFeedDialog extends KonAppDialogFragment {
	private int taskId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_task_answer_feed, container, false);
		
		RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewTaskAnswerFeed);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
		
		// task_id and task_text are read from the arguments; a missing id reads as 0.
		taskId = getArguments().getInt("task_id");
		
		ArrayList<FeedEntry> items = new ArrayList<>();
		
		StartEntry startEntry = new StartEntry(getActivity());
		startEntry.setId(taskId);
		startEntry.setName(getActivity().getString(R.string.HEADLINE_TASK_ANSWERS));
		startEntry.setShowClaimOnly(true);
		startEntry.setClaimText(getArguments().getString("task_text"));
		// The list order is the display order: the start entry first, then the header, then the
		// answers.
		items.add(startEntry);
		
		items.add(new HeaderEntry(getActivity(), "Antworten der Gruppe"));
		items.addAll(dbManager.getAnswersByTaskId(taskId));
		
		FeedAdapter feedAdapter = new FeedAdapter(items, getActivity());
		EdgeToEdgeHelper.setTopInsetToListAdapter(recyclerView, feedAdapter);
		
		// Both callbacks only dismiss, so the back and dismiss actions behave the same here.
		feedAdapter.setOnDialogActionListener(new FeedAdapter.OnDialogActionListener() {
			public void onDismiss() {
				dismiss();
			}
			
			public void onGoBack() {
				dismiss();
			}
		});
		recyclerView.setAdapter(feedAdapter);
		
		return rootView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The title feature is removed on the base dialog before its content is set.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// request a window without the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
}
