/*
 * Shows a scrolling list of events with two fixed rows above it: a start banner at position 0 and
 * a collapsible month calendar at position 1. Rows from position 2 onward map to `entries` at
 * index position minus 2 and are either section headers or event rows. The calendar draws a marker
 * per event in `allEvents` on the day that event starts, and it keeps the chosen day in
 * `selectedDate`. Each change of that date goes through `setSelectedDate`, which passes it to the
 * registered listener. A filter button opens or closes the calendar, tracked by
 * `calendarIsActive`.
 */
package dbg.de.konapp.adapters;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.kizitonwose.calendarview.CalendarView;
import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.CalendarMonth;
import com.kizitonwose.calendarview.model.DayOwner;
import com.kizitonwose.calendarview.ui.DayBinder;
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder;
import com.kizitonwose.calendarview.ui.ViewContainer;

import dbg.de.konapp.R;
import dbg.de.konapp.dialogs.EventDetailDialog;
import dbg.de.konapp.managers.DatabaseManager;
import dbg.de.konapp.managers.ProfileManager;
import dbg.de.konapp.models.EventEntry;
import dbg.de.konapp.models.FeedEntry;
import dbg.de.konapp.models.HeaderEntry;
import dbg.de.konapp.utils.DateHelper;
import dbg.de.konapp.utils.DialogUtils;
import dbg.de.konapp.utils.EdgeToEdgeHelper;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Date;

public class EventAdapter extends AbstractTopInsetAdapter {

    /**
     * Used as the context for database and profile lookups, resources and strings, and as the host
     * whose fragment manager opens the event detail dialog.
     */
    private final FragmentActivity mContext;
    /**
     * Rows shown below the two fixed rows; every position from 2 upward reads this list at
     * position minus `PSEUDO_ENTRIES_COUNT`.
     */
    private final ArrayList<FeedEntry> entries;
    /**
     * Source for the calendar day markers only, so a day can show events that are not among the
     * listed rows.
     */
    private final ArrayList<FeedEntry> allEvents;
    /**
     * Number of fixed rows (banner and calendar) placed before the first list entry; every
     * position-to-index mapping subtracts it.
     */
    private static final int PSEUDO_ENTRIES_COUNT = 2;
    /**
     * Serves both as the banner's adapter position and as its view type.
     */
    private static final int START_ENTRY = 0;
    /**
     * View type of the calendar row; its position is `START_ENTRY + 1`.
     */
    private static final int CALENDAR_ENTRY = -1;

    /**
     * False hides the calendar view when the row is bound; the filter button flips it.
     */
    private boolean calendarIsActive = false;
    /**
     * Compared with each day while binding to pick the highlighted button; it starts as today and
     * becomes null whenever the calendar is opened or closed.
     */
    private LocalDate selectedDate = LocalDate.now();
    /**
     * Month the calendar scrolls to when the row is bound; the header arrows and the filter button
     * overwrite it.
     */
    private YearMonth currentMonth = YearMonth.now();

    /**
     * Stores both lists by reference, so changes the caller makes to them appear after the next
     * notify or rebind.
     */
    public EventAdapter(FragmentActivity context, ArrayList<FeedEntry> entries, ArrayList<FeedEntry> allEvents) {
        this.mContext = context;
        this.entries = entries;
        this.allEvents = allEvents;
    }

    /**
     * Every change of selection, including clearing it to null, is passed on to the listener, so
     * the listener must accept a null date.
     */
    public void setSelectedDate(LocalDate selectedDate) {
        this.selectedDate = selectedDate;

        if(mOnSelectedDateListener != null) {
            mOnSelectedDateListener.onSelectedDate(selectedDate);
        }
    }

    /**
     * Holds the views of one event row, looked up once when the view is inflated so that rebinding
     * does not search the layout again.
     */
    static class EventItemHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout layoutEventRow;
        public TextView textEventTitle;
        public TextView textEventDateDayFrom;
        public TextView textEventDateDayHyphen;
        public TextView textEventDateDayTo;
        public TextView textEventDateWeekDays;
        public TextView textEventDateTime;
        public TextView textEventLocation;
        public ImageView imageEventLocation;
        public TextView textEventGroupName;
        public TextView textEventGroupCount;
        public ImageView imageEventGroupCount;
        public Button buttonEventMakeDecision;

        public EventItemHolder(View itemView) {
            super(itemView);
            layoutEventRow = itemView.findViewById(R.id.layoutEventRow);
            textEventTitle = itemView.findViewById(R.id.textEventTitle);
            textEventDateDayFrom = itemView.findViewById(R.id.textEventDateDayFrom);
            textEventDateDayHyphen = itemView.findViewById(R.id.textEventDateDayHyphen);
            textEventDateDayTo = itemView.findViewById(R.id.textEventDateDayTo);
            textEventDateWeekDays = itemView.findViewById(R.id.textEventDateWeekDays);
            textEventDateTime = itemView.findViewById(R.id.textEventDateTime);
            textEventLocation = itemView.findViewById(R.id.textEventLocation);
            imageEventLocation = itemView.findViewById(R.id.imageEventLocation);
            textEventGroupName = itemView.findViewById(R.id.textEventGroupName);
            textEventGroupCount = itemView.findViewById(R.id.textEventGroupCount);
            imageEventGroupCount = itemView.findViewById(R.id.imageEventGroupCount);
            buttonEventMakeDecision = itemView.findViewById(R.id.buttonEventMakeDecision);
        }
    }

    /**
     * Holds the banner's main image, which is sized from the top inset, and its overlay image,
     * which comes from the profile.
     */
    static class StartViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundOverlayImage;
        public ImageView backgroundImage;

        public StartViewHolder(View itemView) {
            super(itemView);
            backgroundOverlayImage = itemView.findViewById(R.id.imageBackgroundOverlay);
            backgroundImage = itemView.findViewById(R.id.imageBackgroundMain);
        }
    }

    /**
     * Holds the calendar, the button that opens or closes it, and the frame that is announced to
     * accessibility services as a radio group.
     */
    static class CalendarViewHolder extends RecyclerView.ViewHolder {
        public CalendarView calendarView;
        public Button filterCalendarButton;
        public FrameLayout calendarFrameLayout;

        public CalendarViewHolder(View itemView) {
            super(itemView);
            calendarView = itemView.findViewById(R.id.calendarView);
            filterCalendarButton = itemView.findViewById(R.id.filterCalendarButton);
            calendarFrameLayout = itemView.findViewById(R.id.calendarFrameLayout);
        }
    }

    /**
     * Views of one calendar day cell: the button showing the day number and the text that holds
     * one marker per event.
     */
    static class DayViewContainer extends ViewContainer {
        public Button calendarButton;
        public TextView textViewCalendarEvents;

        public DayViewContainer(@NonNull View itemView) {
            super(itemView);
            calendarButton = itemView.findViewById(R.id.buttonCalendarDay);
            textViewCalendarEvents = itemView.findViewById(R.id.textViewCalendarEvents);
        }
    }

    /**
     * Views of a month header: the month title and the arrows that step one month back or forward.
     */
    static class MonthViewContainer extends ViewContainer {
        public TextView headerTextView;
        public ImageButton buttonPrev;
        public ImageButton buttonNext;

        public MonthViewContainer(@NonNull View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.headerTextView);
            buttonPrev = itemView.findViewById(R.id.buttonCalendarPrev);
            buttonNext = itemView.findViewById(R.id.buttonCalendarNext);
        }
    }

    // The one and only event that will be triggered in this adapter
    public interface OnSelectedDateListener {
        void onSelectedDate(LocalDate date);
    }

    // Holds the listener that will be triggered when the
    // event should be triggered
    public OnSelectedDateListener mOnSelectedDateListener = null;

    // Method that will be invoked in order to register a listener from a
    // client activity
    public void setOnSelectedDateListener(OnSelectedDateListener onSelectedDateListener) {
        mOnSelectedDateListener = onSelectedDateListener;
    }

    /**
     * Positions 0 and 1 return fixed types 0 and -1; any later position returns the type of its
     * entry. For example, position 4 returns `entries.get(2).getType()`.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == START_ENTRY) {
            return START_ENTRY;
        } else if(position == START_ENTRY + 1) {
            return CALENDAR_ENTRY;
        } else {
            return entries.get(position - PSEUDO_ENTRIES_COUNT).getType();
        }
    }

    /**
     * Maps a view type to a layout: 0 gives the banner, -1 the calendar, a header type the
     * headline row, and any other type the event row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        if(viewType == START_ENTRY) {
            View v = layoutInflater
                    .inflate(R.layout.row_events_start, parent, false);

            return new StartViewHolder(v);
        } else if(viewType == CALENDAR_ENTRY) {
            View v = layoutInflater
                    .inflate(R.layout.row_calendar, parent, false);

            return new CalendarViewHolder(v);
        } else if(viewType == FeedEntry.Type.HEADER) {
            // headline entry
            View v = layoutInflater
                    .inflate(R.layout.row_headline, parent, false);

            // Reuses the header holder of `FeedAdapter`, so headline rows here bind the same
            // `textTitle` field.
            return new FeedAdapter.HeaderViewHolder(v);
        } else {
            View v = layoutInflater
                    .inflate(R.layout.row_event_item, parent, false);

            return new EventItemHolder(v);
        }
    }

    /**
     * Dispatches on position rather than on the holder's class, so the cast in each branch depends
     * on `getItemViewType` giving the same answer for that position.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Position 2 and above are list entries; position 2 reads `entries.get(0)`.
        if(position >= PSEUDO_ENTRIES_COUNT) {
            FeedEntry entry = entries.get(position - PSEUDO_ENTRIES_COUNT);
            if(entry.getType() == FeedEntry.Type.HEADER) {
                HeaderEntry headerEntry = (HeaderEntry) entry;
                FeedAdapter.HeaderViewHolder headerViewHolder = (FeedAdapter.HeaderViewHolder) holder;

                headerViewHolder.textTitle.setText(headerEntry.getHeaderTitle());
            } else {
                // Any entry that is not a header is cast to `EventEntry`, matching
                // `onCreateViewHolder`, which creates an event row for every non-header type.
                EventEntry eventEntry = (EventEntry) entry;

                // get group name by group id in event Entry
                String groupName = DatabaseManager.getInstance(mContext).getGroup(eventEntry.getGroupId()).getTitle();

                // cast RecyclerViewHolder to EventItemHolder
                EventItemHolder eventItemHolder = (EventItemHolder) holder;

                // check if event is over and display it in a disabled style
                if(eventEntry.getEventStartDate().before(new Date())) {
                    // The check uses the start date, so an event that has started but not ended is
                    // already dimmed. Both branches set the alpha because recycled rows keep the
                    // value from their last binding.
                    eventItemHolder.layoutEventRow.setAlpha(0.6f);
                } else {
                    eventItemHolder.layoutEventRow.setAlpha(1f);
                }

                // set event title text
                eventItemHolder.textEventTitle.setText(eventEntry.getTitle());

                // set event location text
                if(eventEntry.getLocation() != null && eventEntry.getLocation().length() > 0) {
                    eventItemHolder.textEventLocation.setVisibility(View.VISIBLE);
                    eventItemHolder.imageEventLocation.setVisibility(View.VISIBLE);
                    eventItemHolder.textEventLocation.setText(eventEntry.getLocation());
                } else {
                    eventItemHolder.textEventLocation.setVisibility(View.GONE);
                    eventItemHolder.imageEventLocation.setVisibility(View.GONE);
                }

                // set event group name
                eventItemHolder.textEventGroupName.setText(groupName);

                // show number of participants only if a maximum participant count is set
                if(eventEntry.getMaxNumberOfParticipants() > 0) {
                    eventItemHolder.textEventGroupCount.setVisibility(View.VISIBLE);
                    eventItemHolder.imageEventGroupCount.setVisibility(View.VISIBLE);
                    // Shows the count as "joined/maximum", for example "3/10".
                    eventItemHolder.textEventGroupCount.setText(String.format("%d/%d", eventEntry.getNumberOfParticipants(), eventEntry.getMaxNumberOfParticipants()));
                } else {
                    eventItemHolder.textEventGroupCount.setVisibility(View.GONE);
                    eventItemHolder.imageEventGroupCount.setVisibility(View.GONE);
                }

                // set event start date DAY
                eventItemHolder.textEventDateDayFrom.setText(DateFormat.format("dd", eventEntry.getEventStartDate()));

                // check if some dates exists
                String weekDaysText = DateFormat.format("c", eventEntry.getEventStartDate()).toString();
                // Time starts as the start time. If there is an end date, " - HH:mm" of the end is
                // added, giving for example "18:00 - 20:00", and in every case the suffix string
                // from resources is appended.
                String timeText = DateFormat.format("HH:mm", eventEntry.getEventStartDate()).toString();

                // Each branch sets the hyphen and end-day visibility again, because a recycled row
                // may still show them from a multi-day event.
                if(eventEntry.getEventEndDate() != null) {
                    // check if the prompt end date is on another day than start date
                    if(!DateHelper.isSameDay(eventEntry.getEventStartDate(), eventEntry.getEventEndDate())) {
                        eventItemHolder.textEventDateDayHyphen.setVisibility(View.VISIBLE);
                        eventItemHolder.textEventDateDayTo.setVisibility(View.VISIBLE);

                        // if so: update textfields
                        weekDaysText += DateFormat.format(" - c", eventEntry.getEventEndDate()).toString();

                        // check if the month is equal
                        if(!DateHelper.isSameMonth(eventEntry.getEventStartDate(), eventEntry.getEventEndDate())) {
                            // if not, add additional month to date string
                            eventItemHolder.textEventDateDayFrom.setText(DateFormat.format("dd.M.", eventEntry.getEventStartDate()));
                            // When the months differ, both day fields carry the month, for example
                            // "30.9." and "02.10.". This overrides the plain "dd" start day set
                            // above; within one month the end day shows only "dd".
                            eventItemHolder.textEventDateDayTo.setText(DateFormat.format("dd.M.", eventEntry.getEventEndDate()));
                        } else {
                            eventItemHolder.textEventDateDayTo.setText(DateFormat.format("dd", eventEntry.getEventEndDate()));
                        }
                    } else {
                        eventItemHolder.textEventDateDayHyphen.setVisibility(View.GONE);
                        eventItemHolder.textEventDateDayTo.setVisibility(View.GONE);
                    }

                    // always add time
                    timeText += DateFormat.format(" - HH:mm", eventEntry.getEventEndDate()).toString();
                } else {
                    eventItemHolder.textEventDateDayHyphen.setVisibility(View.GONE);
                    eventItemHolder.textEventDateDayTo.setVisibility(View.GONE);
                }

                // add time suffix to timeText
                timeText += mContext.getString(R.string.suffix_time);

                // set week days and time text
                eventItemHolder.textEventDateWeekDays.setText(weekDaysText);
                eventItemHolder.textEventDateTime.setText(timeText);

                // When responses are enabled, the button is not made visible again here, so a
                // recycled row whose button was hidden stays hidden.
                if(eventEntry.isResponsesDisabled()) {
                    // hide responses button
                    eventItemHolder.buttonEventMakeDecision.setVisibility(View.GONE);
                } else {
                    // set decision button background based on user status and set corresponding text
                    int userStatus = eventEntry.getCurrentUserStatus();

                    // Status 1 means joined, 2 means declined, and any other value shows the
                    // prompt to decide.
                    switch (userStatus) {
                        case 1:
                            // User has joined
                            eventItemHolder.buttonEventMakeDecision.setBackgroundResource(R.drawable.button_colored_border_small_accept);
                            eventItemHolder.buttonEventMakeDecision.setText(R.string.button_event_accepted);
                            break;

                        case 2:
                            // User has declined
                            eventItemHolder.buttonEventMakeDecision.setBackgroundResource(R.drawable.button_colored_border_small_decline);
                            eventItemHolder.buttonEventMakeDecision.setText(R.string.button_event_rejected);
                            break;

                        default:
                            // User has to make a decision
                            eventItemHolder.buttonEventMakeDecision.setBackgroundResource(R.drawable.button_colored_border_small);
                            eventItemHolder.buttonEventMakeDecision.setText(R.string.button_event_decide);
                            break;
                    }
                }

                // Only the event id goes into the bundle under "EVENT_ID", so the dialog has to
                // load the full event itself.
                eventItemHolder.layoutEventRow.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    bundle.putInt("EVENT_ID", eventEntry.getId());
                    DialogUtils.openDialog(mContext, mContext.getSupportFragmentManager(), new EventDetailDialog(), "EVENT_DETAIL_DIALOG", bundle);
                });
            }
        } else if(position == START_ENTRY) {
            ProfileManager profileManager = ProfileManager.getInstance(mContext);
            StartViewHolder startViewHolder = (StartViewHolder) holder;
            // The banner height comes from the dimension resource plus the inherited `topInset`,
            // so content is pushed below the system bar.
            EdgeToEdgeHelper.setViewHeightByResourceAndInset(mContext, startViewHolder.backgroundImage, R.dimen.row_start_height_small, topInset);

            startViewHolder.backgroundOverlayImage.setImageDrawable(profileManager.getOverlayDrawable());
        } else if(position == START_ENTRY + 1) {
            CalendarViewHolder calendarViewHolder = (CalendarViewHolder) holder;

            // The frame is announced as a radio group so that the day buttons, announced as radio
            // buttons below, read as one choice.
            ViewCompat.setAccessibilityDelegate(calendarViewHolder.calendarFrameLayout, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(RadioGroup.class.getName());
                }
            });

            // The binders are replaced on every bind of this row, and their callbacks read the
            // adapter's current `selectedDate`, `allEvents` and `calendarViewHolder`.
            calendarViewHolder.calendarView.setDayBinder(new DayBinder<ViewContainer>() {
                // Called only when a new container is needed.
                @NonNull
                @Override
                public ViewContainer create(@NonNull View view) {
                    return new DayViewContainer(view);
                };

                // Called every time we need to reuse a container.
                @Override
                public void bind(@NonNull ViewContainer container, CalendarDay calendarDay) {
                    // The cast holds because `create` above returns only `DayViewContainer`.
                    DayViewContainer dayViewContainer = (DayViewContainer) container;

                    // one dot per event starting on this day
                    StringBuilder eventsIconString = new StringBuilder();
                    // This scans the whole event list for each day cell bound, so binding a month
                    // costs the number of cells times the number of events.
                    for(FeedEntry feedEntry : allEvents) {
                        if(feedEntry.getType() == FeedEntry.Type.EVENT) {
                            EventEntry eventEntry = (EventEntry) feedEntry;
                            // Converts the event start to a date in the device time zone before
                            // comparing. An event starting shortly after midnight therefore marks
                            // the date that is local on the device.
                            if(calendarDay.getDate().equals(eventEntry.getEventStartDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate())) {
                                // Appends one marker per matching event; two events starting that
                                // day give two markers and a count of 2 in the description below.
                                eventsIconString.append("\u25CF");
                            }
                        }
                    }

                    // The spoken description starts from the readable date. "heute" is added only
                    // for today when today is not selected, and then the event count is added.
                    String desc = DateHelper.localDateToHumanReadableString(calendarDay.getDate());
                    dayViewContainer.textViewCalendarEvents.setText(eventsIconString.toString());
                    dayViewContainer.calendarButton.setText(String.valueOf(calendarDay.getDate().getDayOfMonth()));

                    // Selection is checked before the month owner. Because only days of the shown
                    // month can be clicked, a selected date in a neighbouring month's cell would
                    // also get the filled style.
                    if(calendarDay.getDate().equals(selectedDate)) {
                        // selected item
                        dayViewContainer.calendarButton.setBackground(mContext.getResources().getDrawable(R.drawable.button_colored_background));
                        dayViewContainer.calendarButton.setSelected(true);
                        dayViewContainer.calendarButton.setTextColor(Color.WHITE);
                        dayViewContainer.textViewCalendarEvents.setTextColor(Color.WHITE);
                    } else {
                        // not selected item
                        dayViewContainer.calendarButton.setSelected(false);
                        // Days owned by the previous or next month are greyed out and have no
                        // background, so they read as outside the shown month.
                        if(calendarDay.getOwner() == DayOwner.THIS_MONTH) {
                            if(calendarDay.getDate().equals(LocalDate.now())) {
                                // today, but not selected
                                ProfileManager profileManager = ProfileManager.getInstance(mContext);
                                dayViewContainer.calendarButton.setTextColor(profileManager.getColorFromResource());
                                dayViewContainer.textViewCalendarEvents.setTextColor(profileManager.getColorFromResource());
                                desc += ", heute";
                            } else {
                                // other day of this month
                                dayViewContainer.calendarButton.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                                dayViewContainer.textViewCalendarEvents.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            }
                            dayViewContainer.calendarButton.setBackground(mContext.getResources().getDrawable(R.drawable.button_transparent_background));
                        } else {
                            // other month
                            dayViewContainer.calendarButton.setTextColor(mContext.getResources().getColor(R.color.colorGreySemiLight));
                            dayViewContainer.textViewCalendarEvents.setTextColor(mContext.getResources().getColor(R.color.colorGreySemiLight));
                            dayViewContainer.calendarButton.setBackground(null);
                        }
                    }

                    // add event count to the content description
                    if(eventsIconString.length() > 0) {
                        // For example, one marker gives ", 1 Termin" and three give ", 3 Termine".
                        desc += ", " + eventsIconString.length();

                        desc += (eventsIconString.length() == 1) ? " Termin" : " Termine";
                    }
                    dayViewContainer.calendarButton.setContentDescription(desc);

                    // Announces the day as a checkable radio button whose checked state follows
                    // `isSelected()`, which the branches above set from `selectedDate`.
                    ViewCompat.setAccessibilityDelegate(dayViewContainer.calendarButton, new AccessibilityDelegateCompat() {
                        @Override
                        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                            super.onInitializeAccessibilityNodeInfo(host, info);
                            info.setClassName(RadioButton.class.getName());
                            info.setCheckable(true);
                            info.setChecked(host.isSelected());
                        }
                    });

                    // Days of neighbouring months ignore clicks, so selection stays inside the
                    // shown month.
                    dayViewContainer.calendarButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // is this_month day
                            if(calendarDay.getOwner() == DayOwner.THIS_MONTH) {
                                // The old date is saved before `setSelectedDate` overwrites it, so
                                // both cells can be rebound. The old cell loses its highlight and
                                // the new one gains it.
                                LocalDate lastSelectedDate = selectedDate;
                                v.setSelected(true);
                                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
                                // The listener hears about the new date before the calendar
                                // redraws the affected cells.
                                setSelectedDate(calendarDay.getDate());
                                // Only the two affected dates are rebound instead of the whole
                                // month. The old one is skipped when it is null, which is the case
                                // after opening the calendar.
                                calendarViewHolder.calendarView.notifyDateChanged(calendarDay.getDate());
                                if(lastSelectedDate != null) {
                                    calendarViewHolder.calendarView.notifyDateChanged(lastSelectedDate);
                                }
                            }
                        }
                    });
                }
            });

            // The header binder uses the month it was bound for, so each arrow steps from the
            // month shown rather than from `currentMonth`.
            calendarViewHolder.calendarView.setMonthHeaderBinder(new MonthHeaderFooterBinder<ViewContainer>() {
                @NonNull
                @Override
                public ViewContainer create(@NonNull View view) {
                    return new MonthViewContainer(view);
                }

                @Override
                public void bind(@NonNull ViewContainer container, CalendarMonth calendarMonth) {
                    MonthViewContainer monthViewContainer = (MonthViewContainer) container;
                    // The month name uses the device's default locale, for example a full month
                    // name followed by a four-digit year.
                    monthViewContainer.headerTextView.setText(calendarMonth.getYearMonth().format(DateTimeFormatter.ofPattern("MMMM yyyy")));

                    // set button listeners
                    monthViewContainer.buttonPrev.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Steps from calendarMonth of the header being bound, the month shown,
                            // which a swipe may have changed since currentMonth was set.
                            currentMonth = calendarMonth.getYearMonth().minusMonths(1);
                            // Stores the target in `currentMonth`, so a later rebind of this row
                            // returns to it instead of jumping back.
                            calendarViewHolder.calendarView.smoothScrollToMonth(currentMonth);
                        }
                    });

                    monthViewContainer.buttonNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same as the back arrow: one month forward from the header's own
                            // month.
                            currentMonth = calendarMonth.getYearMonth().plusMonths(1);
                            calendarViewHolder.calendarView.smoothScrollToMonth(currentMonth);
                        }
                    });
                }
            });

            // The start, the end and Monday as the first weekday are fixed here, and
            // `currentMonth` must fall inside this range for the scroll below to reach it.
            YearMonth startMonth = YearMonth.of(2019, 10);// Adjust as needed
            YearMonth endmonth = YearMonth.of(2100, 12);  // Adjust as needed
            DayOfWeek firstDayOfWeek = DayOfWeek.MONDAY;  // Adjust as needed

            // `setup` runs before the scroll, so `scrollToMonth` targets the months it has just
            // set.
            calendarViewHolder.calendarView.setup(startMonth, endmonth, firstDayOfWeek);
            calendarViewHolder.calendarView.scrollToMonth(currentMonth);

            // When closed, only the calendar view is hidden and the button keeps the look it last
            // had. When open, the button is tinted again because rebinding does not keep the tint.
            if(!calendarIsActive) {
                calendarViewHolder.calendarView.setVisibility(View.GONE);
            } else {
                calendarViewHolder.filterCalendarButton.getBackground().mutate().setTint(ProfileManager.getInstance(mContext).getColorFromResource());
            }

            // Toggles the calendar. Opening clears the selection and jumps to the current month;
            // closing restores the button style and clears the selection too. Both paths call
            // `setSelectedDate(null)`, so the listener receives null on each toggle.
            calendarViewHolder.filterCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!calendarIsActive) {
                        calendarViewHolder.filterCalendarButton.getBackground().mutate().setTint(ProfileManager.getInstance(mContext).getColorFromResource());
                        Button button = (Button) view;
                        button.setTextColor(Color.WHITE);
                        button.setText("Kalender schließen");
                        // Cleared so that no day is highlighted when the calendar appears; the
                        // first tap then has no previous cell to rebind.
                        setSelectedDate(null);
                        currentMonth = YearMonth.now();
                        calendarViewHolder.calendarView.scrollToMonth(currentMonth);
                        calendarViewHolder.calendarView.setVisibility(View.VISIBLE);
                        calendarIsActive = true;
                    } else {
                        view.setBackground(mContext.getResources().getDrawable(R.drawable.button_colored_border_small));
                        Button button = (Button) view;
                        button.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                        button.setText("Kalender");
                        calendarIsActive = false;
                        currentMonth = YearMonth.now();
                        calendarViewHolder.calendarView.scrollToMonth(currentMonth);
                        // Keeps the old date so its cell can be rebound without the highlight
                        // after `setSelectedDate(null)`. Otherwise it would still look selected
                        // when the calendar is opened again.
                        LocalDate tmpSelectedDate = selectedDate;
                        setSelectedDate(null);
                        if(tmpSelectedDate != null) {
                            calendarViewHolder.calendarView.notifyDateChanged(tmpSelectedDate);
                        }
                        calendarViewHolder.calendarView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Always at least 2, so the banner and the calendar row show even when `entries` is empty.
     */
    @Override
    public int getItemCount() {
        return entries.size() + PSEUDO_ENTRIES_COUNT;
    }
}
