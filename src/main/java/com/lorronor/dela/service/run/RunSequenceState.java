/*
 * Holds a sequence's state in memory: a fixed id, definition code and start time, plus a data map,
 * a finish time and an ordered list of status ids. The id list is copy-on-write. Each change
 * builds a new array under this object's lock and publishes it through a volatile field, so a
 * reader gets a consistent snapshot without locking.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService.SequenceState;

import java.time.Instant;
import java.util.Map;

public class RunSequenceState implements SequenceState {

    private final String _id;
    private final String _defCd;
    private volatile String[] _statusIds = new String[0]; // read without the lock
    private Map<String, Object> _data;
    private final Instant _startTime;
    /**
     * Null while the sequence runs; RunStateService.create starts it as null, and
     * setFinishTimeAndRemoveStatusIds sets it.
     */
    private Instant _finishTime;

    public RunSequenceState(String id, String definitionCode, Instant startTime, String[] statusIds, Map<String, Object> data, Instant finishTime) {
        _id = id;
        _defCd = definitionCode;
        _startTime = startTime;
        _statusIds = statusIds;
        _data = data;
        _finishTime = finishTime;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getDefinitionCode() {
        return _defCd;
    }

    @Override
    public String[] getStatusIds() {
        // Returns the live array. The methods here replace it rather than write into it, so a
        // caller's copy stays a stable snapshot.
        return _statusIds;
    }

    @Override
    public Map<String, Object> getData() {
        return _data;
    }

    @Override
    public Instant getStartTime() {
        return _startTime;
    }

    @Override
    public Instant getFinishTime() {
        return _finishTime;
    }

    @Override
    public synchronized void setFinishTimeAndRemoveStatusIds(Instant time) {
        _finishTime = time;
        _statusIds = new String[0];
    }

    @Override
    public synchronized String[] addStatusIds(String... stateIds) {
        // Example: [a, b] plus [c] gives [a, b, c]; there is no duplicate check.
        String[] newArr = new String[_statusIds.length+stateIds.length];
        System.arraycopy(_statusIds,0,newArr,0, _statusIds.length);
        System.arraycopy(stateIds,0,newArr, _statusIds.length, stateIds.length);
        _statusIds = newArr;
        return _statusIds;
    }

    @Override
    public synchronized String[] removeStatusIds(String... toRemove) {
        // ids to remove need not all be present, so size for the worst case
        String[] tmpArr = new String[_statusIds.length];
        int newLen = 0;
        // The label lets a match skip copying the outer element. Example: [a, b, a] minus [a, x]
        // gives [b].
        covering:
        for (int i=0; i<_statusIds.length; i++) {
            for (String curRemoveId : toRemove) {
                if (_statusIds[i].equals(curRemoveId)) {
                    continue covering;
                }
            }
            tmpArr[newLen] = _statusIds[i];
            newLen++;
        }
        String[] newArr = new String[newLen];
        System.arraycopy(tmpArr, 0, newArr, 0, newLen);
        _statusIds = newArr;
        return _statusIds;
    }

    @Override
    public void persist() {

    }

}
