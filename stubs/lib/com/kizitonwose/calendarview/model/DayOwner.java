/*
 * Stand-in for CalendarView 1.x's DayOwner (com.github.kizitonwose:CalendarView), which no
 * registry here serves: the month a shown day belongs to (days of the neighbouring months fill
 * the first and last week).
 */
package com.kizitonwose.calendarview.model;

public enum DayOwner {
    PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH
}
