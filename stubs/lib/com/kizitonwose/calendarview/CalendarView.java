/*
 * Stand-in for CalendarView 1.x (com.github.kizitonwose:CalendarView), which no registry here
 * serves (the served 2.x is another package with another API). A small month grid: the month
 * header inflated from app:cv_monthHeaderResource, then one row per week the month spans, each
 * with seven day cells inflated from app:cv_dayViewResource (days of the neighbouring months fill
 * the first and last week). Cells and header are bound through the binders set on it. Scrolling
 * to a month shows that month (between the months given to setup), without animation.
 */
package com.kizitonwose.calendarview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.CalendarMonth;
import com.kizitonwose.calendarview.model.DayOwner;
import com.kizitonwose.calendarview.ui.DayBinder;
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder;
import com.kizitonwose.calendarview.ui.ViewContainer;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;

public class CalendarView extends LinearLayout {

    // a month spans at most six weeks
    private static final int WEEKS = 6;

    private final int dayViewResource;
    private final int monthHeaderResource;
    private DayBinder<ViewContainer> dayBinder;
    private MonthHeaderFooterBinder<ViewContainer> monthHeaderBinder;
    private ViewContainer header;
    private LinearLayout[] weekRows;
    private final ViewContainer[] cells = new ViewContainer[WEEKS * 7];
    private final CalendarDay[] days = new CalendarDay[WEEKS * 7];
    private int shownWeeks;
    private YearMonth startMonth;
    private YearMonth endMonth;
    private YearMonth month;
    private DayOfWeek firstDayOfWeek;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        dayViewResource = getLayoutAttribute(context, attrs, "cv_dayViewResource");
        // Only the day and header layouts are read here. The library also takes
        // app:cv_monthFooterResource for a footer under each month, but this stub ignores that
        // attribute and never shows a footer.
        monthHeaderResource = getLayoutAttribute(context, attrs, "cv_monthHeaderResource");
    }

    // the attrs are the app's; they are looked up by name
    private static int getLayoutAttribute(Context context, AttributeSet attrs, String name) {
        int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[]{attr});
        int layout = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return layout;
    }

    public void setDayBinder(DayBinder<ViewContainer> dayBinder) {
        this.dayBinder = dayBinder;
        // the cells' containers come from the binder: make new ones
        if (weekRows != null) {
            for (LinearLayout weekRow : weekRows) {
                removeView(weekRow);
            }
            weekRows = null;
        }
        show();
    }

    public void setMonthHeaderBinder(MonthHeaderFooterBinder<ViewContainer> monthHeaderBinder) {
        this.monthHeaderBinder = monthHeaderBinder;
        if (header != null) {
            removeView(header.getView());
            header = null;
        }
        show();
    }

    public void setup(YearMonth startMonth, YearMonth endMonth, DayOfWeek firstDayOfWeek) {
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.firstDayOfWeek = firstDayOfWeek;
        month = startMonth;
        show();
    }

    public void scrollToMonth(YearMonth month) {
        if (startMonth == null || month.isBefore(startMonth) || month.isAfter(endMonth)) {
            return;
        }
        this.month = month;
        show();
    }

    /**
     * In this stub this jumps straight to the month, exactly as scrollToMonth does. The library
     * instead scrolls its month list to the target with an animation.
     */
    public void smoothScrollToMonth(YearMonth month) {
        scrollToMonth(month);
    }

    public void notifyDateChanged(LocalDate date) {
        if (weekRows == null) {
            return;
        }
        for (int i = 0; i < shownWeeks * 7; i++) {
            if (days[i].getDate().equals(date)) {
                dayBinder.bind(cells[i], days[i]);
            }
        }
    }

    private void show() {
        if (month == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (header == null && monthHeaderBinder != null && monthHeaderResource != 0) {
            View view = inflater.inflate(monthHeaderResource, this, false);
            addView(view, 0);
            header = monthHeaderBinder.create(view);
        }
        if (header != null) {
            monthHeaderBinder.bind(header, new CalendarMonth(month));
        }
        if (dayBinder == null || dayViewResource == 0) {
            return;
        }
        if (weekRows == null) {
            weekRows = new LinearLayout[WEEKS];
            for (int week = 0; week < WEEKS; week++) {
                weekRows[week] = new LinearLayout(getContext());
                addView(weekRows[week], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                for (int day = 0; day < 7; day++) {
                    View view = inflater.inflate(dayViewResource, weekRows[week], false);
                    LayoutParams params = (LayoutParams) view.getLayoutParams();
                    params.width = 0;
                    params.weight = 1;
                    weekRows[week].addView(view, params);
                    cells[week * 7 + day] = dayBinder.create(view);
                }
            }
        }
        LocalDate firstOfMonth = month.atDay(1);
        int daysBefore = (firstOfMonth.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        shownWeeks = (daysBefore + month.lengthOfMonth() + 6) / 7;
        LocalDate date = firstOfMonth.minusDays(daysBefore);
        for (int i = 0; i < shownWeeks * 7; i++) {
            int order = YearMonth.from(date).compareTo(month);
            DayOwner owner = order < 0 ? DayOwner.PREVIOUS_MONTH : order == 0 ? DayOwner.THIS_MONTH : DayOwner.NEXT_MONTH;
            days[i] = new CalendarDay(date, owner);
            dayBinder.bind(cells[i], days[i]);
            date = date.plusDays(1);
        }
        for (int week = 0; week < WEEKS; week++) {
            weekRows[week].setVisibility(week < shownWeeks ? VISIBLE : GONE);
        }
    }
}
