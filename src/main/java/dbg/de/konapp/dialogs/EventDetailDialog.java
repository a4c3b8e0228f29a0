/*
 * Shows one event from the local database as a full-screen dialog, with its title, owning group,
 * start and optional end date, location, participant count and HTML description. The event is
 * found by the id in the arguments; when that fails, the dialog removes itself and shows an alert
 * instead of filling the views. When responses are enabled, the accept and decline buttons send
 * status 1 or 2 through the shared ApiManager. The success callback then updates the event model
 * on the UI thread, reads the new participant count from the server response, and refreshes the
 * buttons and the count. setParticipants and toggleButtonsByStatus read mEventEntry and the view
 * fields that onCreateView assigns, so they only work after those assignments.
 */
package dbg.de.konapp.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import dbg.de.konapp.MainActivity;
import dbg.de.konapp.R;
import dbg.de.konapp.managers.ApiManager;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.EventEntry;
import dbg.de.konapp.models.Group;
import dbg.de.konapp.utils.ButtonHandler;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;
import dbg.de.konapp.utils.KonAppDialogFragment;
import dbg.de.konapp.utils.ScrollUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailDialog extends KonAppDialogFragment {

    public static final String FRAGMENT_TAG = "EVENT_DETAIL_DIALOG";

    /**
     * Argument key read in onCreateView. A missing value falls back to -1, which is treated as "no
     * event".
     */
    public static final String BUNDLE_KEY_EVENT_ID = "EVENT_ID";

    /**
     * Loaded once in onCreateView and then changed in place by the response callbacks (user status
     * and participant count). It is null only when the lookup failed, and in that case none of the
     * view fields below are assigned.
     */
    EventEntry mEventEntry;

    ImageView
            imageEventDetailGroupCount;

    TextView textEventDetailGroupCount;
    /**
     * Hidden by setParticipants when the event is full for a user who has not accepted, and by
     * onCreateView when responses are disabled.
     */
    LinearLayout layoutDecisionButtons;
    FrameLayout layoutEventAccepted, layoutEventDeclined;
    /**
     * Both buttons are only assigned when the event accepts responses, and toggleButtonsByStatus
     * relies on them being set.
     */
    Button buttonAccept;
    Button buttonDecline;

    ProfileManager mProfileManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_event_detail, container, false);

        // The light navigation bar flag exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        ImageView
                imageBackgroundOverlay = v.findViewById(R.id.imageBackgroundOverlay),
                imageBackgroundGroup = v.findViewById(R.id.imageBackgroundGroup);

        ButtonHandler.initDialogBackButton(this, v.findViewById(R.id.buttonEventBack));

        mProfileManager = ProfileManager.getInstance(getActivity());
        final DatabaseManager databaseManager = DatabaseManager.getInstance(getActivity());

        // Get event by id
        int eventId = getArguments().getInt(BUNDLE_KEY_EVENT_ID, -1);
        // Any id below zero, including the -1 default, skips the database lookup.
        if(eventId > -1) {
            mEventEntry = databaseManager.getEventById(eventId);
        } else {
            mEventEntry = null;
        }

        if(mEventEntry == null) {
            // If no event entry was found, show a message and return
            // Dismiss the dialog, if it was opened via DialogFragment
            if(!DialogUtils.dismissTopMostDialogAllowingStateLoss(MainActivity.getInstance())) {
                // If dialog was not dismissed because it wasn't opened via DialogFragment,
                // remove the fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
            // Alert with error message
            DialogUtils.showAlert(
                    getActivity(),
                    getString(R.string.headline_event_not_found),
                    getString(R.string.desc_event_not_found));
            // Returning the inflated but unfilled view keeps the code below from reading the null
            // entry.
            return v;
        }

        imageBackgroundOverlay.setImageDrawable(mProfileManager.getOverlayDrawable());
        // The group background is always desaturated with the grayscale filter, whatever overlay
        // the profile supplies.
        imageBackgroundGroup.setColorFilter(ProfileManager.getGrayscaleColorMatrixFilter());

        // Get reference to toolbar
        Toolbar toolbar = v.findViewById(R.id.toolbarEventDialog);
        // Init scroll behaviour
        ScrollUtils.setScrollHandling(v.findViewById(R.id.scrollViewEvent), toolbar);
        // Update toolbar height
        EdgeToEdgeHelper.updateToolbarHeight(getActivity(), toolbar);

        // Set content of UI views
        TextView textHeadlineHeadline = v.findViewById(R.id.textRowHeadlineHeadline);
        textHeadlineHeadline.setText(R.string.headline_event_description);

        TextView textEventDialogHeadline = v.findViewById(R.id.textEventDialogHeadline);
        textEventDialogHeadline.setText(mEventEntry.getTitle());
        // Pads the headline so it is not drawn under the status bar in edge-to-edge mode.
        EdgeToEdgeHelper.updateTopViewPadding(textEventDialogHeadline);

        TextView subHeadline = v.findViewById(R.id.textEventDialogSubHeadline);
        Group eventsGroup = databaseManager.getGroup(mEventEntry.getGroupId());
        // Without a matching group the subheadline is hidden rather than left empty.
        if(eventsGroup != null) {
            subHeadline.setText("von " + eventsGroup.getTitle());
        } else {
            subHeadline.setVisibility(View.GONE);
        }

        TextView dateLeftTop = v.findViewById(R.id.textViewEventDateTopLeft);
        TextView dateRightTop = v.findViewById(R.id.textViewEventDateTopRight);
        TextView dateLeftBottom = v.findViewById(R.id.textViewEventDateBottomLeft);
        TextView dateRightBottom = v.findViewById(R.id.textViewEventDateBottomRight);
        TextView hyphen = v.findViewById(R.id.textEventDetailHyphen);

        String timeSuffix = getString(R.string.suffix_time);

        // Without an end date only the top row is used: the date on the left and the start time
        // plus suffix on the right. With an end date, the left column holds the start date and
        // time and the right column holds the end date and time, separated by the hyphen view.
        // Dates use pattern "c, dd. MMMM", giving the weekday, two-digit day and month name in the
        // device locale.
        if(mEventEntry.getEventEndDate() == null) {
            dateLeftBottom.setVisibility(View.GONE);
            dateRightBottom.setVisibility(View.GONE);
            hyphen.setVisibility(View.GONE);

            dateLeftTop.setText(DateFormat.format("c, dd. MMMM", mEventEntry.getEventStartDate()).toString());
            dateRightTop.setText(DateFormat.format("HH:mm", mEventEntry.getEventStartDate()).toString() + timeSuffix);
        } else {
            dateLeftTop.setText(DateFormat.format("c, dd. MMMM", mEventEntry.getEventStartDate()).toString());
            dateLeftBottom.setText(DateFormat.format("HH:mm", mEventEntry.getEventStartDate()).toString() + timeSuffix);
            dateRightTop.setText(DateFormat.format("c, dd. MMMM", mEventEntry.getEventEndDate()).toString());
            dateRightBottom.setText(DateFormat.format("HH:mm", mEventEntry.getEventEndDate()).toString() + timeSuffix);
        }

        TextView textEventDetailLocation = v.findViewById(R.id.textEventDetailLocation);
        ImageView imageEventDetailLocation = v.findViewById(R.id.imageEventDetailLocation);

        // A null or empty location hides both the text and its icon.
        if(mEventEntry.getLocation() != null && mEventEntry.getLocation().length() > 0) {
            textEventDetailLocation.setText(mEventEntry.getLocation());
        } else {
            textEventDetailLocation.setVisibility(View.GONE);
            imageEventDetailLocation.setVisibility(View.GONE);
        }

        layoutDecisionButtons = v.findViewById(R.id.layoutDecisionButtons);
        textEventDetailGroupCount = v.findViewById(R.id.textEventDetailGroupCount);
        imageEventDetailGroupCount = v.findViewById(R.id.imageEventDetailGroupCount);
        // This runs only after layoutDecisionButtons and the two count views above are assigned,
        // because setParticipants writes to them.
        setParticipants(
                mEventEntry.getNumberOfParticipants(),
                mEventEntry.getMaxNumberOfParticipants());

        TextView textEventDescription = v.findViewById(R.id.textEventDetailDescription);
        if(mEventEntry.getBody() != null && mEventEntry.getBody().length() > 0) {
            textEventDescription.setText(Html.fromHtml(mEventEntry.getBody()));
        } else {
            textEventDescription.setText(Html.fromHtml(getString(R.string.desc_event_no_desc)));
        }
        // Pads the description so its last lines clear the navigation bar.
        EdgeToEdgeHelper.updateBottomViewPadding(textEventDescription);

        // If the event accepts responses, initialize and handle the accept and
        // decline buttons
        if(!mEventEntry.isResponsesDisabled()) {

            buttonAccept = v.findViewById(R.id.buttonEventDetailAccept);
            layoutEventAccepted = v.findViewById(R.id.layoutEventAccepted);

            buttonDecline = v.findViewById(R.id.buttonEventDetailDecline);
            layoutEventDeclined = v.findViewById(R.id.layoutEventDeclined);

            // Toggle decision buttons based on current user status
            toggleButtonsByStatus();

            final ApiManager apiManager = ApiManager.getInstance(getActivity());
            // The cast means this dialog must be hosted by MainActivity, or a ClassCastException
            // is thrown here.
            apiManager.setActivity((MainActivity)getActivity());

            // The listener is set on the shared ApiManager just before each request, so the button
            // pressed last decides which callback receives the next save result.
            buttonAccept.setOnClickListener(vAccept -> {

                apiManager.setOnSaveEventStatusListener(new ApiManager.OnSaveEventStatusListener() {

                    @Override
                    public void onSaved(final JSONObject response) {
                        // The view and model updates are posted to the UI thread, so the callback
                        // itself needs no particular thread. A dialog closed meanwhile only has
                        // the feed updated.
                        if (getActivity() == null) {
                            apiManager.updateGroupFeed();
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Status is set before the count is refreshed. setParticipants
                                // then sees the user as accepted and keeps the decision buttons
                                // visible even when this acceptance filled the event.
                                mEventEntry.setCurrentUserStatus(1);

                                toggleButtonsByStatus();

                                // Reads feedItem.attachments[0].numberOfParticipants from the
                                // response. If the response is malformed, the previous count
                                // stays.
                                updateParticipantCountFromResponse(response);

                                setParticipants(
                                        mEventEntry.getNumberOfParticipants(),
                                        mEventEntry.getMaxNumberOfParticipants());

                                // Refreshes the group feed so lists outside this dialog pick up
                                // the new status.
                                apiManager.updateGroupFeed();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {
                        // 1201: event is fully booked
                        if(errorCode == 1201) {
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.showAlert(
                                            getActivity(),
                                            "Veranstaltung ausgebucht",
                                            "Die maximale Teilnehmeranzahl der Veranstaltung wurde bereits erreicht.");

                                    // Passing the maximum as the current count makes
                                    // setParticipants show, for example, "20/20" plus the label.
                                    // For a user who has not accepted, this also hides the
                                    // decision buttons.
                                    setParticipants(
                                            mEventEntry.getMaxNumberOfParticipants(),
                                            mEventEntry.getMaxNumberOfParticipants());
                                }
                            });
                        }
                    }
                });
                // Status 1 is the accepted state that toggleButtonsByStatus checks for.
                apiManager.saveEventStatus(mEventEntry.getEventId(), 1);
            });

            buttonDecline.setOnClickListener(vDecline -> {

                apiManager.setOnSaveEventStatusListener(new ApiManager.OnSaveEventStatusListener() {
                    @Override
                    public void onSaved(final JSONObject response) {
                        if (getActivity() == null) {
                            apiManager.updateGroupFeed();
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Status 2 is the declined state: toggleButtonsByStatus hides the
                                // decline button, shows the declined layout and brings the accept
                                // button back.
                                mEventEntry.setCurrentUserStatus(2);

                                toggleButtonsByStatus();

                                updateParticipantCountFromResponse(response);

                                setParticipants(
                                        mEventEntry.getNumberOfParticipants(),
                                        mEventEntry.getMaxNumberOfParticipants());

                                apiManager.updateGroupFeed();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode) {

                    }
                });
                apiManager.saveEventStatus(mEventEntry.getEventId(), 2);
            });
        } else {
            // If no decision buttons were displayed (because responses are disabled),
            // hide the layout
            layoutDecisionButtons.setVisibility(View.GONE);
            // The early return leaves the bottom spacer view at its inflated height; only the
            // response branch resizes it for the navigation bar.
            return v;
        }

        EdgeToEdgeHelper.updateBottomViewHeight(v.findViewById(R.id.paddingBottomView));

        return v;
    }

    /**
     * A missing key or an empty attachments array makes org.json throw JSONException, which is
     * printed, and the stored count stays unchanged.
     */
    private void updateParticipantCountFromResponse(JSONObject response) {
        // Update participants count
        try {
            JSONObject feedItem = response.getJSONObject("feedItem");

            JSONArray attachments = feedItem.getJSONArray("attachments");

            mEventEntry.setNumberOfParticipants(attachments.getJSONObject(0).getInt("numberOfParticipants"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Integer parameters allow null, meaning no count is known. A null count, or disabled
     * responses, hides the count row and leaves the buttons alone. A maximum above zero shows
     * "n/max", with 0 or null as the maximum counting as no limit. Without a limit, zero shows the
     * no-participants hint and any other number shows "n" plus the plural label.
     */
    private void setParticipants(Integer numberParticipants, Integer maxParticipants) {
        boolean hasMaxParticipants = (maxParticipants != null && maxParticipants > 0);

        if(numberParticipants == null || mEventEntry.isResponsesDisabled()) {
            // If no number to be displayed was passed:
            // Hide participants count
            textEventDetailGroupCount.setVisibility(View.GONE);
            imageEventDetailGroupCount.setVisibility(View.GONE);
            // Abort method
            return;
        }

        if(hasMaxParticipants) {
            // For 12 participants out of 20 this yields "12/20 " followed by the plural label
            // string.
            textEventDetailGroupCount.setText(String.format("%d/%d " + getString(R.string.participants_plural), numberParticipants, maxParticipants));
            // If the number of confirmed participants is greater or equal to the max participants AND the current user
            // has not accepted the events invitation, hide decline/accept options completely.
            if(numberParticipants >= maxParticipants && !(mEventEntry.getCurrentUserStatus() == 1)) {
                layoutDecisionButtons.setVisibility(View.GONE);
            } else {
                // Set explicitly so that the buttons reappear once the count drops below the
                // maximum again.
                layoutDecisionButtons.setVisibility(View.VISIBLE);
            }
        } else if(numberParticipants == 0) {
            textEventDetailGroupCount.setText(getString(R.string.hint_no_participants));
        } else {
            textEventDetailGroupCount.setText(String.format("%d " + getString(R.string.participants_plural), numberParticipants));
        }
    }

    /**
     * Status 1 and status 2 each replace their own button with the matching confirmation layout,
     * and give the opposite button the bordered background. Any other status leaves the views as
     * inflated. It needs the button and layout fields assigned in the response branch of
     * onCreateView.
     */
    public void toggleButtonsByStatus() {

        int status = mEventEntry.getCurrentUserStatus();

        if(status == 1) {
            // current user has accepted
            buttonDecline.setBackground(getActivity().getDrawable(R.drawable.button_colored_border));

            buttonAccept.setVisibility(View.GONE);
            layoutEventAccepted.setVisibility(View.VISIBLE);

            buttonDecline.setVisibility(View.VISIBLE);
            layoutEventDeclined.setVisibility(View.GONE);


        } else if(status == 2) {
            // current user has declined
            buttonAccept.setBackground(getActivity().getDrawable(R.drawable.button_colored_border));

            buttonDecline.setVisibility(View.GONE);
            layoutEventDeclined.setVisibility(View.VISIBLE);

            buttonAccept.setVisibility(View.VISIBLE);
            layoutEventAccepted.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
