/*
 * Stand-in for CalendarView 1.x's CalendarDay (com.github.kizitonwose:CalendarView), which no
 * registry here serves: a shown day and the month it belongs to.
 */
package com.kizitonwose.calendarview.model;

import java.time.LocalDate;

public class CalendarDay {

    private final LocalDate date;
    private final DayOwner owner;

    public CalendarDay(LocalDate date, DayOwner owner) {
        this.date = date;
        this.owner = owner;
    }

    public LocalDate getDate() {
        return date;
    }

    public DayOwner getOwner() {
        return owner;
    }
}
