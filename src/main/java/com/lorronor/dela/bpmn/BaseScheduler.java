/*
 * A timer for one BPMN element, built on the scheduler base with the element's item and the BPMN
 * time service. The constructor reads each timer setting from item attributes once. The date,
 * cycle, duration and time-zone expressions and the calendar name are kept as raw strings, and
 * four flags are true only when their attribute is exactly "true". The getters just return those
 * values, while the other answers are fixed: null handler and tags, false pause choices, true
 * doState, no parallelizing, and a parallel maximum of one.
 */
package com.lorronor.dela.bpmn;

import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;
import com.lorronor.dela.service.time.AbstractScheduler;

public class BaseScheduler extends AbstractScheduler {
    /**
     * Kept for getItem, which answers with this timer element's item.
     */
    private final BpmnActivator _timeElement;

    private final String _timeDateExpression;
    private final String _timeCycleExpression;
    private final String _timeDurationExpression;
    private final String _timeZoneExpression;
    private final boolean _businessDays;
    private final boolean _businessTime;
    private final boolean _freeTime;
    private final boolean _backwardsIfDayOff;
    private final String _businessDaysCalendarName;

    public BaseScheduler(BpmnActivator timerElement) {
        super(timerElement.item, timerElement.bpmn.time);
        this._timeElement = timerElement;

        // The expressions are stored as raw attribute text, not evaluated here.
        this._timeDateExpression = timerElement.item.getAttribute("timeDate");
        this._timeCycleExpression = timerElement.item.getAttribute("timeCycle");
        this._timeDurationExpression = timerElement.item.getAttribute("timeDuration");
        // The flags compare exactly with "true", so "TRUE", "yes" or an attribute that is not set
        // all give false.
        this._businessDays = "true".equals(timerElement.item.getAttribute("businessDays"));
        this._businessTime = "true".equals(timerElement.item.getAttribute("businessTime"));
        this._freeTime = "true".equals(timerElement.item.getAttribute("freeTime"));
        this._timeZoneExpression = timerElement.item.getAttribute("timeZone");
        this._businessDaysCalendarName = timerElement.item.getAttribute("businessDaysCalendar");
        this._backwardsIfDayOff = "true".equals(timerElement.item.getAttribute("backwardsIfDayOff"));
    }

    @Override
    public String getHandler(Wait wait) {
        return null;
    }

    @Override
    public String[] getTags(Wait wait) {
        return null;
    }

    @Override
    public boolean waitCoDependantPausesInsteadOfProceed(Step step) {
        return false;
    }

    @Override
    public boolean replenishCoDependantPausesUponProceed(Step step) {
        return false;
    }

    @Override
    public boolean doState() {
        return true;
    }

    @Override
    public void onProceed(Step step) {
    }

    @Override
    public Item getItem() {
        return _timeElement.item;
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void beforeActivate() {
    }

    /**
     * This timer never parallelizes, and its parallel maximum is fixed at one.
     */
    @Override
    public boolean doParallelize() {
        return false;
    }

    @Override
    public long getParallelMaximum(Step step) {
        return 1;
    }

    @Override
    public boolean doSkipFromParallel(Step step) {
        return false;
    }

    @Override
    public void afterParallel(Step step) {

    }

    @Override
    public String getTimeDateExpression() {
        return _timeDateExpression;
    }

    @Override
    public String getTimeDurationExpression() {
        return _timeDurationExpression;
    }

    @Override
    public String getTimeCycleExpression() {
        return _timeCycleExpression;
    }

    @Override
    public boolean getUseBusinessDays() {
        return _businessDays;
    }

    @Override
    public String getBusinessDaysCalendarName() {
        return _businessDaysCalendarName;
    }

    @Override
    public boolean getMoveBackwardsIfDayOff() {
        return _backwardsIfDayOff;
    }

    @Override
    public String getTimeZoneExpression() {
        return _timeZoneExpression;
    }

    @Override
    public boolean getUseFreeTime() {
        return _freeTime;
    }

    @Override
    public boolean getUseBusinessTime() {
        return _businessTime;
    }
}
