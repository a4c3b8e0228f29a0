/*
 * Stand-in for CalendarView 1.x's DayBinder (com.github.kizitonwose:CalendarView), which no
 * registry here serves: creates the container of a day cell and binds a day to it.
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;

import com.kizitonwose.calendarview.model.CalendarDay;

public interface DayBinder<T extends ViewContainer> {
    T create(View view);

    void bind(T container, CalendarDay day);
}
