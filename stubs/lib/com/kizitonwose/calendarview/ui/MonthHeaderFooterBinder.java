/*
 * Stand-in for CalendarView 1.x's MonthHeaderFooterBinder (com.github.kizitonwose:CalendarView),
 * which no registry here serves: creates the container of a month header and binds a month to it.
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;

import com.kizitonwose.calendarview.model.CalendarMonth;

public interface MonthHeaderFooterBinder<T extends ViewContainer> {
    T create(View view);

    void bind(T container, CalendarMonth month);
}
