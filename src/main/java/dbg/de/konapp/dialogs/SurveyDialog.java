/*
 * Dialog that shows one survey, loaded by id from the local database, and either lets the user
 * vote or shows the results. If the user has not voted, each option becomes a RadioButton whose
 * view id is the option id, and the chosen id is kept in checkedOptionId. The save button sends
 * that id through ApiManager, and on success the dialog switches to the result view. If the user
 * has already voted, the results are shown at once from the stored counts. showResult replaces the
 * radio group and button with one percentage row per option and a headline giving the number of
 * answers.
 */
package dbg.de.konapp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.Option;
import dbg.de.konapp.models.Survey;
import dbg.de.konapp.utils.AccessibilityHelper;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class SurveyDialog extends KonAppDialogFragment {
	
	private ProfileManager mProfileManager;
	/**
	 * -1 means no option is chosen yet; the save button does nothing until a radio button is
	 * checked.
	 */
	private int checkedOptionId = -1;
	private int surveyId;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState) {
		mProfileManager = ProfileManager.getInstance(getActivity());
		
		final View rootView = inflater.inflate(R.layout.dialog_survey, container, false);
		
		
		// Tapping the close text dismisses the dialog without sending anything.
		rootView.findViewById(R.id.textSurveyClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		//set background overlay
		final ImageView imgBackgroundOverlay = rootView.findViewById(R.id.imageBackgroundOverlay);
		imgBackgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());
		
		TextView textSurveyBody = rootView.findViewById(R.id.textSurveyBody);
		// Both survey_text and survey_id must be in the arguments; a missing id reads as 0 from
		// the bundle.
		textSurveyBody.setText(getArguments().getString("survey_text"));
		
		surveyId = getArguments().getInt("survey_id");
		
		TextView textActivateSuccessHeadline = rootView.findViewById(R.id.textActivateSuccessHeadline);
		TextView textSurveyHeadline = rootView.findViewById(R.id.textSurveyHeadline);
		final ImageView imgBackgroundGroup = rootView.findViewById(R.id.imageBackgroundGroup);
		AccessibilityHelper.toHeadline(textActivateSuccessHeadline);
		AccessibilityHelper.toHeadline(textSurveyHeadline);
		EdgeToEdgeHelper.updateDialogElements(getActivity(), imgBackgroundGroup, R.dimen.row_start_height_medium, textActivateSuccessHeadline);
		
		DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());
		// Expects getSurveyById to return a survey for this id, since its options and vote state
		// are read directly.
		final Survey survey = databaseManager.getSurveyById(surveyId);
		//RadioButton creation
		final RadioGroup radioGroup = rootView.findViewById(R.id.radioGroupSurvey);
		final Button btnSave = rootView.findViewById(R.id.buttonSurveySave);
		ArrayList<Option> options = survey.getOptions();
		if(!survey.isVotedByMe()) {
			for(Option option : options) {
				RadioButton radioButton = new RadioButton(getActivity());
				radioButton.setText(option.getText());
				// Using the option id as the view id means the checked id reported by the radio
				// group is the option id itself.
				radioButton.setId(option.getId());
				
				radioGroup.addView(radioButton);
			}
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					checkedOptionId = checkedId;
				}
			});
			
			final ApiManager apiManager = ApiManager.getInstance(getActivity());
			// The cast requires the hosting activity to be a MainActivity.
			apiManager.setActivity((MainActivity)getActivity());
			
			//send vote by clicking button
			btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(checkedOptionId > -1) {
						// The listener is set on the shared ApiManager on each click, before the
						// answer is sent, and replaces any earlier listener.
						apiManager.setOnSaveSurveyAnswerListener(new ApiManager.OnSaveSurveyAnswerListener() {
							@Override
							public void onSaved(JSONObject jData) {
								MainActivity.getInstance().onNewEntrySaved();
								
								// The dialog may have been closed before the answer arrived.
								Activity activity = getActivity();
								if(activity == null) return;
								activity.runOnUiThread(new Runnable() {
									public void run() {
										// calculateNew is true so that the user's own vote is
										// added, because the survey object still holds the counts
										// from before the vote.
										showResult(radioGroup, btnSave, rootView, container, inflater, options, survey, true);
									}
								});
							}
							
							@Override
							public void onError(int errorCode) {
								// Only error 2001 shows a snackbar, unless the dialog has been
								// closed meanwhile; any other code leaves the dialog unchanged.
								Activity activity = getActivity();
								if(errorCode == ApiManager.ERROR_TIMEOUT && activity != null) {
									Snackbar snackbar = Snackbar.make(activity.findViewById(R.id.mainLayout), "Deine Antwort kann leider nicht gespeichert werden. \n" +
													"Bitte überprüfe deine Internetverbindung...",
											Snackbar.LENGTH_LONG);
									View snackbarView = snackbar.getView();
									snackbarView.setBackgroundColor(getResources().getColor(R.color.colorError));
									snackbar.show();
								}
							}
						});
						apiManager.saveSurveyAnswer(surveyId, checkedOptionId);
					}
				}
			});
		} else {
			// The user has already voted, so the counts from the database are used as they are.
			showResult(radioGroup, btnSave, rootView, container, inflater, options, survey, false);
		}
		
		return rootView;
	}
	
	private void showResult(RadioGroup radioGroup, Button btnSave, View rootView, ViewGroup container, LayoutInflater inflater, ArrayList<Option> options, Survey survey, boolean calculateNew) {
		radioGroup.setVisibility(View.GONE);
		btnSave.setVisibility(View.GONE);
		
		TextView textHeadline = rootView.findViewById(R.id.textSurveyHeadline);
		LinearLayout layoutSurveyResult = rootView.findViewById(R.id.layoutSurveyResult);
		layoutSurveyResult.setVisibility(View.VISIBLE);
		
		// Example: stored total 3, with option A at 1 vote and B at 2. After voting for A the
		// total is 4 and A has 2 votes, so A shows 50 % and B shows 50 %.
		int votesSum = survey.getVotesSum();
		if(calculateNew) {
			votesSum++;
		}
		for(Option option : options) {
			View vSurveyAnswerResult = inflater.inflate(R.layout.row_survey_answer_result, container, false);
			TextView textSurveyAnswerText = vSurveyAnswerResult.findViewById(R.id.textSurveyAnswerText);
			textSurveyAnswerText.setText(option.getText());
			
			int currentAnswerVotesSum = option.getVoteCount();
			//add the own vote that was just saved to the stored vote count
			if(calculateNew && option.getId() == checkedOptionId) {
				currentAnswerVotesSum++;
			}
			TextView textSurveyAnswerPercent = vSurveyAnswerResult.findViewById(R.id.textSurveyAnswerPercent);
			
			// Each percentage is rounded on its own, so they need not add up to 100: three options
			// with one vote each show 33 % apiece. With a total of 0 the float division gives NaN,
			// and Math.round returns 0 for it.
			int percent = Math.round(
					(float)currentAnswerVotesSum / (float)votesSum * 100
			);
			
			// %% prints a literal percent sign.
			textSurveyAnswerPercent.setText(String.format("%d %%", percent));
			
			ProgressBar progressBarSurveyAnswer = vSurveyAnswerResult.findViewById(R.id.progressBarSurveyAnswer);
			progressBarSurveyAnswer.setProgress(percent);
			
			layoutSurveyResult.addView(vSurveyAnswerResult);
			
		}
		
		// The headline uses the same total as the percentages, including the new vote when one was
		// just saved.
		if(votesSum > 1) {
			textHeadline.setText(votesSum + " Antworten der Gruppe");
		} else if(votesSum == 1) {
			textHeadline.setText("Eine Antwort der Gruppe");
		} else {
			textHeadline.setText("Keine Antwort der Gruppe");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Removes the window title from the dialog built by the base class; the title feature must
		// be requested before the content is set.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// request a window without the title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}
}
