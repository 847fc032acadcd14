/*
 * Holds a step's state in memory: ids linking it to its sequence, previous step, leap and
 * parallel, plus fork ids, definition code, item id, enter and leave times, history data and next
 * step ids. Most fields are fixed at construction. The synchronized mutators swap in new arrays
 * instead of editing old ones, so an array returned earlier keeps its contents. persist() does
 * nothing, and RunStep.save treats an instance of exactly this class as not yet stored and passes
 * it to createStep.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService;

import java.time.Instant;
import java.util.Map;

public class RunStepState implements StateService.StepState{

    private final String _id ;
    private final String _seqId;
    private final String _prevId;
    private final String _leapId;
    private final String _parId;
    private final Long _parNum;
    /**
     * Always starts at zero, since the constructor takes no repeat number; it changes only through
     * increaseRepeatNumberBy.
     */
    private long _repNum = 0;
    private String[] _forkIds;
    private final String _defCode;
    private final String _itemId;
    /**
     * Package-visible, so same-package code can set the history map directly.
     */
    Map<String,Object> _historyData;
    private String[] _nextIds;
    private final Instant _stepTime;
    private Instant _leaveTime = null;

    public RunStepState(
            String id, 
            String seqId, 
            String prevId, 
            String leapId, 
            String parId, 
            Long parNum,
            String[] forkIds,
            String defCode, 
            String itemId, 
            Instant stepTime, 
            String[] nextIds,
            Instant leaveTime, 
            Map<String,Object> data
    ) {
        _id = id;
        _seqId = seqId;
        _prevId = prevId;
        _leapId = leapId;
        _parId = parId;
        _parNum = parNum;
        _forkIds = forkIds;
        _defCode = defCode;
        _itemId = itemId;
        _stepTime = stepTime;
        _nextIds = nextIds;
        _leaveTime = leaveTime;
        _historyData = data;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getSequenceId() {
        return _seqId;
    }

    @Override
    public String getPreviousStepId() {
        return _prevId;
    }

    @Override
    public String getLeapId() {
        return _leapId;
    }

    @Override
    public String getParallelId() {
        return _parId;
    }

    @Override
    public Long getRepeatNumber(){
        return _repNum;
    }

    @Override
    public Long getParallelNumber() {
        return _parNum;
    }

    @Override
    public String[] getForkIds() {
        return _forkIds;
    }

    @Override
    public String getDefinitionCode() {
        return _defCode;
    }

    @Override
    public String getItemId() {
        return _itemId;
    }

    @Override
    public Map<String, Object> getHistoryData() {
        return _historyData;
    }

    @Override
    public String[] getNextStepIds() {
        return _nextIds;
    }

    @Override
    public Instant getStepTime() {
        return _stepTime;
    }

    @Override
    public Instant getLeaveTime() {
        return _leaveTime;
    }

    @Override
    public synchronized long increaseRepeatNumberBy( long addendum ){
        // Returns the new total, for example 0 increased by 2 returns 2 and then by 1 returns 3.
        return _repNum += addendum;
    }

    @Override
    public synchronized void setLeaveTimeAndHistoryDataAddNextStepIds( Instant time, Map<String, Object> historyData,  String...nextStepIds ){
        // A null argument leaves its field as it was, so callers can update only some fields.
        if( time != null )
            _leaveTime = time;
        if( historyData!= null )
            _historyData = historyData;
        // New ids go after the existing ones, for example [a] plus (b, c) gives [a, b, c]. Calling
        // with no ids passes an empty array, which still copies the array. _nextIds must not be
        // null here.
        if( nextStepIds != null ){
            final String[] newArr = new String[_nextIds.length + nextStepIds.length];
            System.arraycopy(_nextIds, 0, newArr, 0, _nextIds.length);
            System.arraycopy(nextStepIds, 0, newArr, _nextIds.length, nextStepIds.length);
            _nextIds = newArr;
        }
    }

    @Override
    public synchronized void setLeaveTimeAndAddNextStepIds( Instant time, String...nextStepIds ){
        if( time != null )
            _leaveTime = time;
        if( nextStepIds != null ){
            final String[] newArr = new String[_nextIds.length + nextStepIds.length];
            System.arraycopy(_nextIds, 0, newArr, 0, _nextIds.length);
            System.arraycopy(nextStepIds, 0, newArr, _nextIds.length, nextStepIds.length);
            _nextIds = newArr;
        }
    }

    @Override
    public void removeForkId( String forkId ){
        if( _forkIds != null ){
            synchronized(this){
                final String[] newForkIds = new String[_forkIds.length];
                int k = 0;
                for( int i = 0; i < _forkIds.length; i++ ){
                    if( !_forkIds[i].equals( forkId ) ){
                        newForkIds[k] = _forkIds[i];
                        k++;
                    }
                }
                final String[] newForkIdsFinal = new String[k];
                System.arraycopy(newForkIds, 0, newForkIdsFinal, 0, k  );
                _forkIds = newForkIdsFinal;
            }
        }
    }

    @Override
    public void persist() {
    }
    
}
