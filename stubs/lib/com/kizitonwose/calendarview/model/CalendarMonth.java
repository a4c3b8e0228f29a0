/*
 * Stand-in for CalendarView 1.x's CalendarMonth (com.github.kizitonwose:CalendarView), which no
 * registry here serves: the shown month.
 */
package com.kizitonwose.calendarview.model;

import java.time.YearMonth;

public class CalendarMonth {

    private final YearMonth yearMonth;

    public CalendarMonth(YearMonth yearMonth) {
        this.yearMonth = yearMonth;
    }

    public YearMonth getYearMonth() {
        return yearMonth;
    }
}
