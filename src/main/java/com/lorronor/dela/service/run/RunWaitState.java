/*
 * Describes one wait in memory: its id, category, handler, tags and sorter, which never change,
 * plus a deleted flag. delete() only sets the flag. The wait step classes check for exactly this
 * class and the flag to decide whether to pass the state to createWait.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.StateService;

public class RunWaitState implements StateService.WaitState{

    private final String _id; 
    private final String _cat; 
    private final String _handler; 
    private final String[] _tags; 
    private final Object _sorter;
    /**
     * Starts false and can only be set; nothing clears it.
     */
    private boolean _isDeleted;

    public RunWaitState( String id, String cat, String handler, String[] tags, Object sorter ) {
        _id = id; 
        _cat = cat; 
        _handler = handler; 
        _tags = tags;
        _sorter = sorter;
        _isDeleted = false;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getCategory() {
        return _cat;
    }

    @Override
    public String getHandler() {
        return _handler;
    }

    @Override
    public String[] getTags() {
        return _tags;
    }

    @Override
    public Object getSorter() {
        return _sorter;
    }
    
    @Override
    public void delete(){
        _isDeleted = true;
    }

    @Override
    public boolean isDeleted(){
        return _isDeleted;
    }
}
