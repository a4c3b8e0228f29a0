/*
 * Stand-in for CalendarView 1.x's ViewContainer (com.github.kizitonwose:CalendarView), which no
 * registry here serves: holds the view of a day cell or month header; the app subclasses it.
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;

public class ViewContainer {

    private final View view;

    public ViewContainer(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
