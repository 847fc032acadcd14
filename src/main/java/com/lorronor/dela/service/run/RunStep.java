/*
 * Wraps a stored step state so the run engine can read a step and move through a run. Previous,
 * next and sequence steps are fetched through the service, each with this step's transaction
 * context. The constructor reuses state holders it is given and otherwise loads them through the
 * engine's StateService. Copies made by the copy constructor share the one-element holders, so
 * state replaced in save() and changes made under the holder locks are seen by every copy. save()
 * stores a still in-memory state through the state service, or asks any other state to persist
 * itself.
 */
package com.lorronor.dela.service.run;

import com.lorronor.dela.RunService;
import com.lorronor.dela.StateService;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.model.Model;
import com.lorronor.dela.run.Step;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class RunStep implements Step {

    /**
     * Supplies the engine (_runService) and the state store (_state) used for navigation and
     * saving.
     */
    protected final RunStateService _service;

    final Domain _activators;
    
    /**
     * Private copy of the context; it is handed to every lookup of a related step.
     */
    private final Map<String, Object> _tranContext;
    
    // single-element holders shared between copies so a replaced state is seen by all of them
    private final StateService.StepState[] _stepState;

    /**
     * Shared like _stepState; its element stays null when the step names no parallel and the
     * caller passes no filled holder.
     */
    final  StateService.ParallelState[] _parallelState;

    // a copy keeps the cached original reachable, so that it is not built anew from the database beside the copy
    private RunStep _original = null;

    /**
     * A given stepStateReady array is kept as is, so it is shared with the caller; an empty slot
     * is filled from the store. If no state can be found, a RuntimeException carries the id.
     */
    RunStep( 
        RunStateService service, 
        String id, 
        Domain activators, 
        Map<String, Object> transactionContext,
        StateService.StepState[] stepStateReady,
        StateService.ParallelState[] parStateReady
    ) {
        _service = service;
        
        final RunService engine = service._runService;
        final StateService stateService = engine.getStateService();
        _stepState = stepStateReady == null ? 
                new StateService.StepState[]{stateService.loadStep(id)} : 
                stepStateReady;
        
        if( _stepState[0] == null ) 
            _stepState[0] = stateService.loadStep(id);
        if( _stepState[0] == null ) 
            throw new RuntimeException( "Not Found Step with Id=" + id );
        
        // Without given activators, the domain is taken from the model found by the step's
        // definition code and the item found by its item id.
        if( activators == null ){
            final Model model = engine.getModelService().get( _stepState[0].getDefinitionCode() );
            final Item item = model.getItem(_stepState[0].getItemId());
            _activators = service._runService.getDomain(item);
        } else {
            _activators = activators;
        }
        
        if( _stepState[0].getParallelId() != null ){
            // A ready parallel holder is reused only if it holds the parallel this step points to.
            // Otherwise the parallel is loaded into a new holder, so a holder for another parallel
            // is never shared.
            if( parStateReady != null && parStateReady[0] != null && parStateReady[0].getId().equals(_stepState[0].getParallelId()) ){
                _parallelState = parStateReady;
            } else{
                _parallelState = new StateService.ParallelState[] {
                    stateService.loadParallel(_stepState[0].getParallelId())
                };
            }
        } else{
            // A step that names no parallel still adopts the caller's filled holder and shares its
            // counters; otherwise it gets a holder with a null element.
            if( parStateReady != null && parStateReady.length >= 1 && parStateReady[0] != null ) 
                _parallelState = parStateReady; else 
                _parallelState = new StateService.ParallelState[] {null};
        }
        
        // Copying the entries keeps later changes to this map away from the caller's map; a null
        // map fails here.
        _tranContext = new HashMap(transactionContext);
    }

    /**
     * Shares the domain and state holders with copied but takes its own context copy, and keeps
     * copied reachable through _original.
     */
    RunStep( RunStep copied, Map<String, Object> transactionContext ) {
        _activators = copied._activators;
        _service = copied._service;
        _tranContext = new HashMap(transactionContext);
        _stepState = copied._stepState;
        _parallelState = copied._parallelState;
        _original = copied;
    }

    public Domain getDomain() {
        return _activators;
    }

    @Override
    public RunService getEngine() {
        return _service._runService;
    }

    @Override
    public String getId() {
        return _stepState[0].getId();
    }

    @Override
    public Item getItem() {
        return _activators.getItem();
    }

    @Override
    public Map<String, Object> getTransactionContext() {
        return _tranContext;
    }

    @Override
    public Map<String, Object> getHistoryData() {
        return _stepState[0].getHistoryData();
    }

    @Override
    public RunSequence getSequence() {
        final String seqId = _stepState[0].getSequenceId();
        final String id = _stepState[0].getId();
        // A step whose sequence id is its own id is the head of its sequence, so it has no
        // enclosing sequence and null is returned.
        if( id.equals(seqId) )
            return null;
        return (RunSequence) _service.get( seqId, _tranContext );
    }

    @Override
    public RunStep getPreviousStep() {

        return _service.get( _stepState[0].getPreviousStepId(), _tranContext );
    }

    @Override
    public Instant getEnterTime() {
        return _stepState[0].getStepTime();
    }

    @Override
    public Instant getLeaveTime() {
        return _stepState[0].getLeaveTime();
    }

    @Override
    public RunStep[] getNextSteps() {

        // Each next id is resolved through the service in stored order, for example ids [a, b]
        // give steps [a, b].
        final String[] tmp = _stepState[0].getNextStepIds();
        final RunStep[] ret = new RunStep[tmp.length];
        for( int i = 0; i < ret.length; i++ ){
            ret[i] = _service.get( tmp[i], _tranContext );
        }
        return ret;
    }

    @Override
    public String getLeapId() {
        return _stepState[0].getLeapId();
    }

    @Override
    public Long getParallelNumber() {
        return _stepState[0].getParallelNumber();
    }

    @Override
    public Long getRepeatNumber(){
        return _stepState[0].getRepeatNumber();
    }

    /**
     * The exact-class test, not instanceof, marks a plain RunStepState as not yet stored.
     * createStep returns the stored state, which replaces it in the shared holder so every copy
     * sees it. Locking the holder array serialises saves between copies.
     */
    void save() {

        synchronized(_stepState){
            if( _stepState[0].getClass().equals(RunStepState.class) )
                _stepState[0] = _service._state.createStep( _stepState[0] ); 
            else
                _stepState[0].persist(); 
        }
        synchronized(_parallelState){
            // A step without a parallel has only its step state saved.
            if( _parallelState[0] != null ){
                if( _parallelState[0].getClass().equals(RunParallelState.class) )
                    _parallelState[0] = _service._state.createParallel( _parallelState[0] ); 
                else
                    _parallelState[0].persist(); 
            }
        }
    }

    /**
     * Needs a parallel state in the holder; a step without one fails here.
     */
    long increaseParallelCountByGetRemaining( long addendum ){
        synchronized(_parallelState){
            return _parallelState[0].increaseCountByGetRemaining( addendum );
        }
    }

    void increaseParallelTotalBy( long addendum ){
        synchronized(_parallelState){
            _parallelState[0].increaseTotalBy(addendum);
        }
    }

    void setLeaveTimeAndHistoryDataAddNextStepIds( Instant time, Map<String, Object> historyData, String...nextStepIds ){
        synchronized(_stepState){
            _stepState[0].setLeaveTimeAndHistoryDataAddNextStepIds(time, historyData, nextStepIds);
        }
    }

    void setLeaveTimeAndAddNextStepIds( Instant time, String...nextStepIds ){
        synchronized(_stepState){
            _stepState[0].setLeaveTimeAndAddNextStepIds(time, nextStepIds);
        }
    }

    long increaseRepeatNumberBy( long addendum ){
        synchronized(_stepState){
            return _stepState[0].increaseRepeatNumberBy( addendum );
        }
    }

    void removeForkId( String forkId ){
        synchronized(_stepState){
            _stepState[0].removeForkId(forkId);
        }
    }

    String[] getForkIds(){
        return _stepState[0].getForkIds();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hash and equality use only the step id, so copies with different contexts count as
        // equal. equals also requires the same runtime class, so a RunStep and a RunWait with the
        // same id differ.
        hash = 37 * hash + this.getId().hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        if ( getClass() != obj.getClass() ) {
            return false;
        }
        final RunStep other = (RunStep) obj;
        return this.getId().equals(other.getId());
    }
    
}
