/*
 * Tracks, in memory, the total number of parallel branches expected for one parallel id and how
 * many have been counted so far.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService;

public class RunParallelState implements StateService.ParallelState {

    private final String _id;
    private long _total = 0;
    private long _count = 0;

    public RunParallelState(String id) {
        _id = id;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public long getTotal() {
        return _total;
    }

    @Override
    public long getCount() {
        return _count;
    }

    /**
     * Adds to the count and returns how many remain: for example, total 5, count 3 and addendum 2
     * give 0.
     */
    @Override
    public synchronized long increaseCountByGetRemaining(long addendum) {
        _count += addendum;
        return _total - _count;
    }

    @Override
    public synchronized void increaseTotalBy(long addendum) {
        _total += addendum;
    }

    @Override
    public void persist() {

    }

}
