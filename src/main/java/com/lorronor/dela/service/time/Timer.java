/*
 * Exposes a timer activator's settings used to compute due times: date, duration and cycle
 * expressions, zone, business-day calendar, direction and hour-window flags.
 */
package com.lorronor.dela.service.time;

import com.lorronor.dela.activator.Activator;

public interface Timer extends Activator {

    String getTimeDateExpression();

    String getTimeDurationExpression();

    String getTimeCycleExpression();

    boolean getUseBusinessDays();

    boolean getUseBusinessTime();

    boolean getUseFreeTime();

    String getBusinessDaysCalendarName();

    boolean getMoveBackwardsIfDayOff();

    String getTimeZoneExpression();

}
